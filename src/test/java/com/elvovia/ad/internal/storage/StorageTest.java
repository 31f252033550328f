/*
 * Tests of FileStorage, the layer that maps keys to files in one directory and returns results
 * carrying success and value, and of ResourceCache built on it. ResourceCache restores its state
 * from the stored files for a given SDK version and sorts the keys by kind through CacheKeys. It
 * then hands out CacheStore entries, whose bytes are written by FileWriter tasks on handler
 * threads. The chunk test traces how an entry is written at an offset, closed and then marked
 * complete with a success file.
 */
package com.elvovia.ad.internal.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.AdConfig;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.cache.ResourceCacheTask;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.util.Clock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new FileStorage over the same directory, so separate instances see the
     * same files.
     */
    private FileStorage storage() {
        return new FileStorage(new File(folder.getRoot(), "cache"), new AdContext());
    }

    private ResourceCache cache(FileStorage storage) {
        return new ResourceCache(new StorageManager(storage), new HandlerThreadPool("test", 2), new Clock(), new AdContext());
    }

    /**
     * listFiles gives no fixed order, so lists are compared as sorted copies.
     */
    private List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void savesLoadsListsAndDeletesFiles() throws Exception {
        FileStorage storage = storage();
        // a directory that is not there yet lists as an error
        assertFalse(storage.listFiles().success);
        assertTrue(storage.initialize().success);
        // other users may read the cache but not write to it
        assertFalse(Files.getPosixFilePermissions(storage.directory.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(Files.getPosixFilePermissions(storage.directory.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(storage.saveData("a", "first".getBytes()).success);
        // The second save replaces the first, so the file holds "second", which is 6 bytes long.
        assertTrue(storage.saveData("a", "second".getBytes()).success);
        assertEquals("second", storage.loadData("a").value.asString());
        // the temporary file of each save is renamed away
        assertEquals(List.of("a"), storage.listFiles().value);
        assertEquals(6, (int) storage.getFileLength("a").value);
        assertTrue(storage.fileExists("a").value);
        assertTrue(storage.deleteFile("a").success);
        // Deleting a file that is already gone still reports success.
        assertTrue(storage.deleteFile("a").success);
        assertFalse(storage.fileExists("a").value);
        assertFalse(storage.openInputStream("missing").success);
    }

    @Test
    public void restoreKeepsTheNewestUserSettingAndDropsOrphansUnknownsAndOldVersions() throws Exception {
        FileStorage storage = storage();
        storage.initialize();
        // The stored version 3 matches the restore(3) below, so the resources are kept instead of
        // being wiped.
        storage.saveData("sdk.version", "3".getBytes());
        // us-100 and us-200 are two user settings; the one under the higher number is kept.
        storage.saveData("us-100", new UserSetting(AdConfig.SoundState.DISABLED).toString().getBytes());
        storage.saveData("us-200", new UserSetting(AdConfig.SoundState.ENABLED).toString().getBytes());
        storage.saveData("res-6.abc.mp4", new byte[] {1, 2});
        // res-6.abc.mp4 has its success marker and so restores as complete; res-5.def.png has none
        // and restores as incomplete.
        storage.saveData("res-6.abc.mp4.success", new byte[0]);
        storage.saveData("res-5.def.png", new byte[] {3});
        // This marker has no resource file beside it, and stray.txt is of no known kind; restore
        // deletes both, together with the older user setting.
        storage.saveData("res-5.gone.png.success", new byte[0]);
        storage.saveData("stray.txt", new byte[0]);

        ResourceCache cache = cache(storage);
        assertTrue(cache.restore(3).success);
        assertEquals(AdConfig.SoundState.ENABLED, cache.getUserSetting().soundState);
        assertEquals("us-200", cache.userSettingKey);
        assertTrue(cache.temporaryCache.get("res-6.abc.mp4").isComplete());
        assertFalse(cache.permanentCache.get("res-5.def.png").isComplete());
        assertEquals(List.of("res-5.def.png", "res-6.abc.mp4", "res-6.abc.mp4.success", "sdk.version", "us-200"),
                sorted(storage.listFiles().value));

        // a new version keeps only the user settings
        ResourceCache upgraded = cache(storage);
        // Restoring with version 4, which differs from the stored 3, deletes every resource and
        // marker, rewrites sdk.version and keeps the user setting.
        assertTrue(upgraded.restore(4).success);
        assertEquals(List.of("sdk.version", "us-200"), sorted(storage.listFiles().value));
        assertEquals("4", storage.loadData("sdk.version").value.asString());
        assertEquals(AdConfig.SoundState.ENABLED, upgraded.getUserSetting().soundState);
        assertTrue(upgraded.temporaryCache.isEmpty());
    }

    @Test
    public void entryWrittenInChunksReadsBackWholeAndCompletesWithItsMarker() throws Exception {
        FileStorage storage = storage();
        ResourceCache cache = cache(storage);
        cache.restore(1);
        CacheStore entry = cache.getEntry(new AdResource("http://127.0.0.1/movie.mp4", false));
        // Stale bytes are already on disk before the writer opens, to show how the writer's offset
        // treats them.
        storage.saveData(entry.getResourceKey(), "stale data that is cut".getBytes());

        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        class Listener implements FileWriter.WriteListener, CacheStore.ResourceCacheListener {
            public void onSuccess() { events.add("written"); }
            public void onError(AdError error) { events.add("error"); }
            public void onCacheUpdated() { events.add("cached"); done.countDown(); }
            public void onCacheError(AdError error) { events.add("cacheError"); done.countDown(); }
        }
        Listener listener = new Listener();
        // The writer starts at offset 5 and cuts the file there, keeping "stale". The chunks add
        // "abc" (offset 1, length 3) and "def" (offset 5, length 3), which gives "staleabcdef", 11
        // bytes.
        FileWriter writer = entry.openWriter(5, listener);
        byte[] chunk = "-abc-def".getBytes();
        writer.handler.post(new FileWriteTask(writer, chunk, 1, 3));
        writer.handler.post(new FileWriteTask(writer, chunk, 5, 3));
        writer.closeAsync();
        // Closing is asynchronous and does not mark the entry complete; completion comes only from
        // the ResourceCacheTask posted next.
        assertFalse(entry.isComplete());
        entry.handler.post(new ResourceCacheTask(entry, listener));
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // Each write task reports success once, and the cache update comes after both writes.
        assertEquals(List.of("written", "written", "cached"), events);
        assertEquals("staleabcdef", storage.loadData(entry.getResourceKey()).value.asString());
        assertEquals(11, (int) entry.getCachedSize().value);
        assertTrue(entry.isComplete());
        assertTrue(storage.fileExists(CacheKeys.makeSuccessKey(entry.getResourceKey())).value);
        assertTrue(cache.listTemporaryResources().contains(entry.getResourceKey()));
    }

    @Test
    public void cacheKeysNameEachKindOfFile() {
        // The same URL is keyed once as temporary and once as permanent.
        String temporary = CacheKeys.makeResourceKey(new AdResource("http://127.0.0.1/a/movie.mp4", false));
        String permanent = CacheKeys.makeResourceKey(new AdResource("http://127.0.0.1/a/movie.mp4", true));
        assertTrue(temporary, temporary.matches("res-6\\.[0-9a-f]{64}\\.mp4"));
        // The two keys differ only in their six-character prefix; the hex part and the .mp4
        // extension are the same.
        assertEquals(temporary.substring(6), permanent.substring(6));
        assertEquals(CacheKeys.KeyType.TEMPORARY_RESOURCE, CacheKeys.getType(temporary));
        assertEquals(CacheKeys.KeyType.PERMANENT_RESOURCE, CacheKeys.getType(permanent));
        assertEquals(CacheKeys.KeyType.SUCCESS, CacheKeys.getType(CacheKeys.makeSuccessKey(permanent)));
        assertEquals(permanent, CacheKeys.removeSuccessSuffix(CacheKeys.makeSuccessKey(permanent)));
        // The same input always gives the same OMID library key.
        assertEquals(CacheKeys.makeOmidJsKey("net"), CacheKeys.makeOmidJsKey("net"));
        assertEquals(CacheKeys.KeyType.OMID_JS_LIB, CacheKeys.getType(CacheKeys.makeOmidJsKey("net")));
        assertEquals(CacheKeys.KeyType.USER_SETTING, CacheKeys.getType(CacheKeys.makeUserSettingKey(5)));
        assertEquals(CacheKeys.KeyType.SDK_VERSION, CacheKeys.getType("sdk.version"));
        assertEquals(CacheKeys.KeyType.UNKNOWN, CacheKeys.getType("other"));
    }
}
