/*
 * Mirrors the files of the ad storage in memory. restore reads the file list, purging it when the
 * SDK version changed, and sorts files by CacheKeys.getType into permanent and temporary resource
 * entries, one user setting and the OMID JS libraries, deleting what it cannot use. After that,
 * getEntry hands out one CacheStore per resource key. User settings and OMID libraries change in
 * memory at once and are written to files later, on a handler from the pool. Every access to the
 * maps, userSetting, userSettingKey and lastModified holds lock, while file I/O in the save
 * methods runs outside it.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.AdConfig;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceCache {

    @NonNull
    public final StorageManager storage;

    @NonNull
    public final HandlerThreadPool handlerProvider;

    @NonNull
    public final Clock clock;

    @NonNull
    public final AdContext reporter;

    @NonNull
    public final Object lock = new Object();

    /**
     * Keys are the "res-5." names from makeResourceKey. Only getEntry and restore add entries, and
     * nothing in this class removes them.
     */
    @NonNull
    public final Map<String, CacheStore> permanentCache;

    /**
     * Holds "res-6." keys; removeResource is the only method that drops one.
     */
    @NonNull
    public final Map<String, CacheStore> temporaryCache;

    @NonNull
    public UserSetting userSetting;

    // 現在のユーザ設定を保存しているファイル
    @Nullable
    public String userSettingKey;

    /**
     * Maps an "omidjs-" key to the library text. After restore it can hold several entries, until
     * the next saveOmidJs prunes all but one.
     */
    @NonNull
    public final Map<String, String> omidJsLibs;

    // OMID JS ライブラリのエントリが最後に更新された時刻
    public long lastModified;

    /**
     * Failures are reported, not returned, so restore and the savers keep going past a file that
     * cannot be deleted.
     */
    public final void deleteEntry(@NonNull String key) {
        Result<Void> deleteResult = this.storage.fileStorage.deleteFile(key);
        if (!deleteResult.success) {
            reporter.reportError(deleteResult.error);
        }
    }

    /**
     * Runs on a pool handler after putOmidJs, and the timestamp decides which library survives. If
     * no newer put has changed lastModified, every other key is dropped; otherwise the key just
     * saved is dropped. Example: A is put at 10 and B at 20 before A's save runs. A's save sees
     * 20, so it drops and deletes A; B's save then sees 20 and drops everything but B.
     */
    public final void saveOmidJs(@NonNull final String key, @NonNull final String omidJsLib, final long lastModified) {
        VoidResult saveResult = storage.fileStorage.saveData(key, omidJsLib.getBytes());
        if (!saveResult.success) {
            reporter.reportError(saveResult.error);
            return;
        }
        List<String> removedKeys = new ArrayList<>();
        synchronized (lock) {
            if (this.lastModified == lastModified) {
                for (String e : omidJsLibs.keySet()) {
                    if (!e.equals(key)) {
                        removedKeys.add(e);
                    }
                }
            } else {
                removedKeys.add(key);
            }
            for (String e : removedKeys) {
                omidJsLibs.remove(e);
            }
        }
        // Deletion happens after leaving the lock, which keeps file I/O out of the critical
        // section.
        for (String e : removedKeys) {
            deleteEntry(e);
        }
    }

    /**
     * The new file is written before userSettingKey is switched and the old file deleted, so a
     * failed write leaves the previous file and key in place. restore later reads back only lines
     * of the form soundEnabled:<SoundState name> from the text written here.
     */
    public final void saveUserSetting(@NonNull final UserSetting request) {
        // save
        String newUserSettingKey = CacheKeys.makeUserSettingKey(this.clock.now());
        VoidResult saveResult = this.storage.fileStorage.saveData(newUserSettingKey, request.toString().getBytes());
        if (!saveResult.success) {
            // fail to save
            reporter.reportMessage("fail to save user setting with error " + saveResult.error.getDescription());
            return;
        }
        // delete previous settings
        String previousUserSettingKey;
        synchronized (lock) {
            previousUserSettingKey = this.userSettingKey;
            this.userSettingKey = newUserSettingKey;
        }
        // Two saves in one clock tick share a key: the file just written is not deleted.
        if (previousUserSettingKey != null && !previousUserSettingKey.equals(newUserSettingKey)) {
            this.deleteEntry(previousUserSettingKey);
        }
    }

    // Restores the cache entries, the user setting and the OMID JS libraries from the storage.
    @NonNull
    public VoidResult restore(int rootVersionId) {

        // Any failure before the final locked block returns early with the in-memory maps and
        // settings untouched.
        VoidResult initializationResult = storage.fileStorage.initialize();
        if (!initializationResult.success) {
            return initializationResult;
        }
        // sdk のバージョンを読み込み
        Result<Boolean> purgeRequiredResult;
        // A missing sdk.version counts as a changed version and triggers the purge.
        Result<Boolean> exists = storage.fileStorage.fileExists("sdk.version");
        if (!exists.success) {
            purgeRequiredResult = Result.failure(exists.error);
        } else if (!exists.value) {
            purgeRequiredResult = Result.success(true);
        } else {
            Result<LoadedData> loadedDataResult = storage.fileStorage.loadData("sdk.version");
            if (!loadedDataResult.success) {
                purgeRequiredResult = Result.failure(loadedDataResult.error);
            } else {
                // 前のバージョンと異なる場合は purge を要求する
                purgeRequiredResult = Result.success(!loadedDataResult.value.asString().equals("" + rootVersionId));
            }
        }
        // Example: stored text "41" with rootVersionId 42 compares "41" to "42" and purges. Any
        // other difference in the stored text also triggers a purge.
        if (!purgeRequiredResult.success) {
            return VoidResult.failure(purgeRequiredResult.error);
        }
        // purge が必要な場合は実行
        if (purgeRequiredResult.value) {
            // 削除対象を列挙
            Result<List<String>> listResult = storage.fileStorage.listFiles();
            if (!listResult.success) {
                return VoidResult.failure(listResult.error);
            }
            // ユーザ設定以外のファイルを削除
            for (String key : listResult.value) {
                // The purge also deletes sdk.version itself, which is rewritten just below, while
                // user setting files survive the version change. Delete failures are only
                // reported.
                CacheKeys.KeyType type = CacheKeys.getType(key);
                boolean isUserSetting = type == CacheKeys.KeyType.USER_SETTING;
                if (!isUserSetting) {
                    deleteEntry(key);
                }
            }
            // バージョンを更新
            VoidResult putVersionResult =
                    storage.fileStorage.saveData("sdk.version", ("" + rootVersionId).getBytes());
            if (!putVersionResult.success) {
                return putVersionResult;
            }
        }
        // キーを列挙
        Result<List<String>> listResult = storage.fileStorage.listFiles();
        if (!listResult.success) {
            return VoidResult.failure(listResult.error);
        }
        // 直前セッションの状態を復元する

        // キーを種類ごとに分類する
        List<String> permanentResourceKeys = new ArrayList<>();
        List<String> temporaryResourceKeys = new ArrayList<>();
        List<String> successEntryKeys = new ArrayList<>();
        List<String> userSettingKeys = new ArrayList<>();
        List<String> mediaUserAttributeHashKeys = new ArrayList<>();
        List<String> omidJsKeys = new ArrayList<>();
        List<String> unknownKeys = new ArrayList<>();
        for (String cacheResourceKey : listResult.value) {
            switch (CacheKeys.getType(cacheResourceKey)) {
                case UNKNOWN:
                    unknownKeys.add(cacheResourceKey);
                    break;
                case PERMANENT_RESOURCE:
                    permanentResourceKeys.add(cacheResourceKey);
                    break;
                case TEMPORARY_RESOURCE:
                    temporaryResourceKeys.add(cacheResourceKey);
                    break;
                case SUCCESS:
                    successEntryKeys.add(cacheResourceKey);
                    break;
                case USER_SETTING:
                    userSettingKeys.add(cacheResourceKey);
                    break;
                case MEDIA_USER_ATTRIBUTE_HASH:
                    mediaUserAttributeHashKeys.add(cacheResourceKey);
                    break;
                case OMID_JS_LIB:
                    omidJsKeys.add(cacheResourceKey);
                    break;
                // sdk.version is classified as SDK_VERSION and falls through to here, so it is
                // neither loaded nor deleted.
                default:
                    break;
            }
        }
        // 対応するリソースファイルがない SUCCESS エントリは削除する。
        for (String successKey : successEntryKeys) {
            // Any name ending in ".success" has at least 8 characters, so stripping cannot throw;
            // "res-6.abc.mp4.success" becomes "res-6.abc.mp4".
            String resourceKey = CacheKeys.removeSuccessSuffix(successKey);
            if (!permanentResourceKeys.contains(resourceKey) &&
                    !temporaryResourceKeys.contains(resourceKey)) {
                deleteEntry(successKey);
            }
        }
        // 認識するタイプに分類されないファイルは削除する。
        for (String unknownKey : unknownKeys) {
            deleteEntry(unknownKey);
        }
        // 最新のユーザ設定を解析し、読み込めないものや古いものを削除する。
        UserSetting finalUserSetting = UserSetting.DEFAULT;
        // Newest wins: a key is loaded only if its number is at least the current pick's. Starting
        // the bar at 0 rejects unparseable keys, which get -1. Example for us-5, us-9, us-7 in
        // that order: us-5 is picked, us-9 replaces it and deletes us-5, and us-7 is below 9 and
        // deleted. With equal numbers, the later key in the list wins.
        long currentUserSettingKeyNumber = 0;
        String currentUserSettingKey = null;
        for (String key : userSettingKeys) {
            long userSettingKeyNumber;
            if (CacheKeys.isUserSettingKey(key)) {
                try {
                    // 3 skips the "us-" prefix, leaving the timestamp written by
                    // makeUserSettingKey.
                    userSettingKeyNumber = Long.parseLong(key.substring(3));
                } catch (NumberFormatException e) {
                    userSettingKeyNumber = -1L;
                }
            } else {
                userSettingKeyNumber = -1L;
            }
            if (userSettingKeyNumber >= currentUserSettingKeyNumber) {
                // 読み込み
                Result<LoadedData> loadedDataResult = this.storage.fileStorage.loadData(key);
                if (loadedDataResult.success) {
                    // デシリアライズ
                    String data = loadedDataResult.value.asString();
                    // key:value 形式の各行から soundEnabled の値を読み取る
                    AdConfig.SoundState soundState = AdConfig.SoundState.UNSPECIFIED;
                    for (String kvLine : data.split("\n")) {
                        // A line that does not split into exactly two parts, has another name, or
                        // holds a value that is not a SoundState name is ignored, leaving
                        // UNSPECIFIED. A readable file is still picked even if nothing in it
                        // parses.
                        String[] kv = kvLine.split(":");
                        if (kv.length == 2) {
                            String name = kv[0];
                            String value = kv[1];
                            if (name.equals("soundEnabled")) {
                                try {
                                    soundState = AdConfig.SoundState.valueOf(value);
                                } catch (Throwable t) {
                                    // 不正な値は無視する
                                }
                            }
                        }
                    }

                    // A newer readable file replaces the previous pick, which is deleted.
                    if (currentUserSettingKey != null) {
                        deleteEntry(currentUserSettingKey);
                    }
                    finalUserSetting = new UserSetting(soundState);
                    currentUserSettingKeyNumber = userSettingKeyNumber;
                    currentUserSettingKey = key;
                    continue;
                }
            }
            // not eligible -> delete
            deleteEntry(key);
        }
        // 最新の media user attribute hash を残し、古いものを削除する。
        String currentMediaUserAttributeHashKey = null;
        // Same newest-wins rule as for user settings, using the number after "mua-" (4
        // characters). Loading only proves the file is readable: its content is discarded and the
        // surviving key is not kept in memory.
        long currentMediaUserAttributeHashKeyNumber = 0;
        for (String key : mediaUserAttributeHashKeys) {
            long mediaUserAttributeHashKeyNumber;
            if (CacheKeys.isMediaUserAttributeHash(key)) {
                try {
                    mediaUserAttributeHashKeyNumber = Long.parseLong(key.substring(4));
                } catch (NumberFormatException e) {
                    mediaUserAttributeHashKeyNumber = -1;
                }
            } else {
                mediaUserAttributeHashKeyNumber = -1;
            }
            if (mediaUserAttributeHashKeyNumber < currentMediaUserAttributeHashKeyNumber) {
                deleteEntry(key);
                continue;
            }
            // データ読み込み
            Result<LoadedData> getContentResult = storage.fileStorage.loadData(key);
            // 読み込みに成功したら最新のものとして保持する。
            if (!getContentResult.success) {
                // fail
                deleteEntry(key);
            } else {
                // success
                if (currentMediaUserAttributeHashKey != null) {
                    deleteEntry(currentMediaUserAttributeHashKey);
                }
                currentMediaUserAttributeHashKey = key;
                currentMediaUserAttributeHashKeyNumber = mediaUserAttributeHashKeyNumber;
            }
        }
        // OMID
        Map<String, String> omidJsLibs = new HashMap<>();
        // Every readable OMID library is kept, not just one; unreadable files are deleted.
        for (String omidJsKey : omidJsKeys) {
            Result<LoadedData> contentResult = storage.fileStorage.loadData(omidJsKey);
            if (contentResult.success) {
                omidJsLibs.put(omidJsKey, contentResult.value.asString());
            } else {
                deleteEntry(omidJsKey);
            }
        }

        // restore stamps lastModified with the current time, so a later saveOmidJs carrying an
        // earlier put's timestamp no longer matches and drops its own key.
        long currentModified = this.clock.now();
        synchronized (lock) {
            // permanent
            for (String permanentResourceKey : permanentResourceKeys) {
                // make success key from resource key
                String successKey = CacheKeys.makeSuccessKey(permanentResourceKey);
                // check the existence of success entry
                boolean succeed = successEntryKeys.contains(successKey);
                // register resource
                this.permanentCache.put(permanentResourceKey,
                        createEntry(permanentResourceKey, succeed));
            }
            // temporary
            for (String temporaryResourceKey : temporaryResourceKeys) {
                // A resource counts as complete only when its ".success" marker was listed;
                // otherwise its CacheStore starts with succeeded false. put replaces any entry
                // already mapped, so a second restore discards earlier CacheStore objects for
                // those keys.
                String successKey = CacheKeys.makeSuccessKey(temporaryResourceKey);
                boolean succeed = successEntryKeys.contains(successKey);
                this.temporaryCache.put(temporaryResourceKey,
                        createEntry(temporaryResourceKey, succeed));
            }
            // user setting
            this.userSetting = finalUserSetting;
            // Stays null when no user setting file survived, so the next saveUserSetting has no
            // old file to delete.
            this.userSettingKey = currentUserSettingKey;
            // omid
            this.omidJsLibs.putAll(omidJsLibs);
            // modified
            this.lastModified = currentModified;
        }

        return VoidResult.success();
    }

    public ResourceCache(@NonNull final StorageManager storage,
                         @NonNull final HandlerThreadPool handlerProvider,
                         @NonNull final Clock clock,
                         @NonNull final AdContext reporter) {
        this.permanentCache = new HashMap<>();
        this.temporaryCache = new HashMap<>();
        this.userSetting = UserSetting.DEFAULT;
        this.userSettingKey = null;
        this.omidJsLibs = new HashMap<>();
        this.lastModified = 0;
        this.storage = storage;
        this.handlerProvider = handlerProvider;
        this.clock = clock;
        this.reporter = reporter;
    }

    @NonNull
    public final CacheStore createEntry(@NonNull final String resourceKey,
                                        boolean succeeded) {
        // Both sources use the storage's timeout. The success source points at the ".success"
        // marker whose presence restore reads as completion.
        ResourceSource resourceSource = new ResourceSource(this.storage.fileStorage, resourceKey, this.storage.fileStorage.timeout);
        String successKey = CacheKeys.makeSuccessKey(resourceKey);
        ResourceSource successSource = new ResourceSource(this.storage.fileStorage, successKey, this.storage.fileStorage.timeout);
        // The handler is chosen once, when the entry is created.
        Handler handler = this.handlerProvider.nextHandler();
        return new CacheStore(handler, resourceSource, successSource, succeeded);
    }

    @NonNull
    public CacheStore getEntry(@NonNull final AdResource resource) {
        String resourceKey = CacheKeys.makeResourceKey(resource);
        Map<String, CacheStore> cache;
        if (resource.permanent) {
            cache = this.permanentCache;
        } else {
            cache = this.temporaryCache;
        }
        // Lookup and insert happen under one lock hold, so two threads asking for the same
        // resource get the same CacheStore. A new entry starts with succeeded false and touches no
        // file.
        synchronized (lock) {
            CacheStore entry = cache.get(resourceKey);
            if (entry == null) {
                entry = createEntry(resourceKey, false);
                cache.put(resourceKey, entry);
            }
            return entry;
        }
    }

    @NonNull
    public List<String> listTemporaryResources() {
        // Returns a copy built under the lock, so callers can iterate it while other threads
        // change the map.
        synchronized (lock) {
            List<String> result = new ArrayList<>();
            for (CacheStore entry : this.temporaryCache.values()) {
                result.add(entry.getResourceKey());
            }
            return result;
        }
    }

    public VoidResult removeResource(@NonNull final String resourcePath) {
        synchronized (lock) {
            // Only the temporary map is cleared. If deleting the resource file fails, the success
            // marker stays on storage and the error is returned.
            this.temporaryCache.remove(resourcePath);
        }
        Result<Void> deleteResult = this.storage.fileStorage.deleteFile(resourcePath);
        if (!deleteResult.success) {
            return VoidResult.failure(deleteResult.error);
        }
        // remove success file
        final String successPath = CacheKeys.makeSuccessKey(resourcePath);
        Result<Void> deleteSuccessResult = this.storage.fileStorage.deleteFile(successPath);
        if (!deleteSuccessResult.success) {
            return VoidResult.failure(deleteSuccessResult.error);
        }
        return VoidResult.success();
    }

    public UserSetting getUserSetting() {
        synchronized (this.lock) {
            return userSetting;
        }
    }

    /**
     * getUserSetting sees the new value at once. If no handler is available, the value is kept in
     * memory only and never saved.
     */
    public void setUserSetting(@NonNull final UserSetting request) {
        synchronized (this.lock) {
            this.userSetting = request;
        }
        // save on I/O thread
        Handler handler = this.handlerProvider.nextHandler();
        if (handler == null) {
            this.reporter.reportMessage("fail to get IO thread handler");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveUserSetting(request);
            }
        });
    }

    @Nullable
    public String getOmidJs(@NonNull final String networkName) {
        // Returns null when no library for this network was loaded or put.
        String key = CacheKeys.makeOmidJsKey(networkName);
        synchronized (lock) {
            return omidJsLibs.get(key);
        }
    }

    public void putOmidJs(@NonNull final String networkName, @NonNull final String omidJsLib) {
        final String key = CacheKeys.makeOmidJsKey(networkName);
        // The timestamp is taken before the lock and passed to saveOmidJs, which uses it to tell
        // whether this put is still the latest.
        final long lastModified = this.clock.now();
        synchronized (lock) {
            // A network whose key is already present keeps its first library; the new text is
            // neither stored nor saved.
            if (this.omidJsLibs.containsKey(key)) {
                // 既に同じキーのエントリが保持されている。ファイルI/Oは行わない。
                return;
            }
            // 未保持の場合。
            this.omidJsLibs.put(key, omidJsLib);
            this.lastModified = lastModified;
        }
        handlerProvider.nextHandler().post(new Runnable() {
            @Override
            public void run() {
                saveOmidJs(key, omidJsLib, lastModified);
            }
        });
    }
}
