/*
 * Keeps files under one directory and returns Result or VoidResult values carrying an AdError
 * instead of throwing for the cases it catches. initialize creates the directory and sets its
 * permissions, and saveData needs the directory to exist because it creates its temp file inside
 * it. saveData writes to a temp file and then renames it onto the target. loadData first asks
 * getFileLength for the size, then reads that many bytes with a bounded number of read calls. The
 * remaining methods resolve each name through getFile and either wrap single java.io.File calls or
 * hand open streams to the caller.
 */
package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;
import android.util.Log;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory based file storage.
 */
public class FileStorage {
    /**
     * Root that getFile resolves every name against, so all methods here work relative to it.
     */
    @NonNull
    public final File directory;
    /**
     * Used in this class only to log the stack trace when closing a stream fails.
     */
    @NonNull
    public final AdContext context;
    /** Milliseconds that a reader of a cached file waits for more of it. */
    public final int timeout = 10_000;

    /**
     * Does no I/O, so the directory may not exist until initialize runs.
     */
    public FileStorage(@NonNull File directory, @NonNull AdContext context) {
        this.directory = directory;
        this.context = context;
    }

    /**
     * Creates the directory if needed and opens it to all users for reading; only the owner writes.
     */
    public VoidResult initialize() {
        try {
            // An existing directory returns success without its permissions being changed, so
            // permissions are set only when this call creates the directory.
            if (directory.exists()) {
                return VoidResult.success();
            }
            if (!directory.mkdirs()) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_MKDIRS_FAILED, "Data directory path: " + directory.getAbsolutePath(), null));
            }
            // Passing false for ownerOnly grants the permission to every user, not just the owner:
            // every user may read and enter the directory, but only the owner may write to it.
            if (!directory.setReadable(true, false)) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_READABLE_FAILED, "Data directory path: " + directory.getAbsolutePath(), null));
            }
            // The one-argument form keeps ownerOnly true, so only the owner gets write permission.
            if (!directory.setWritable(true)) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_WRITABLE_FAILED, "Data directory path: " + directory.getAbsolutePath(), null));
            }
            if (!directory.setExecutable(true, false)) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_EXECUTABLE_FAILED, "Data directory path: " + directory.getAbsolutePath(), null));
            }
            return VoidResult.success();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SECURITY_EXCEPTION, "Data directory path: " + directory.getAbsolutePath(), e));
        }
    }

    @NonNull
    public final File getFile(@NonNull String filename) {
        return new File(directory, filename);
    }

    /**
     * Save the specified data atomically.
     *
     * @param filename a key for saved data.
     * @param data raw data.
     * @return success, or a failure with its AdError
     */
    @NonNull
    public VoidResult saveData(@NonNull String filename, @NonNull byte[] data) {
        // The target path is computed first so that every failure below can report it, even when
        // the temp file was never created.
        final File file = getFile(filename);
        FileOutputStream out = null;
        File tempFile = null;
        try {
            // The temp file is created inside the same directory, so the rename below does not
            // cross filesystems and the target name moves to complete content in one step.
            tempFile = File.createTempFile("tmp", null, directory);
            out = new FileOutputStream(tempFile);
            out.write(data);
            out.flush();
            // Forces the bytes to the device before the rename, so the target name never points at
            // data that is still only buffered.
            out.getFD().sync();
            // When the rename fails, the target keeps its previous content and the finally block
            // removes the temp file.
            if (!tempFile.renameTo(file)) {
                return VoidResult.failure(
                        new AdError(ErrorCode.FIVE_DIRECTORY_SAVE_DATA_RENAME_FAILED, "File path: " + file.getAbsolutePath()));
            }
            // Passing false for ownerOnly makes the saved file readable by every user, matching
            // the directory permissions.
            if (!file.setReadable(true, false)) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED, "File path: " + file.getAbsolutePath(), null));
            }
            return VoidResult.success();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        } catch (IOException e) {
            return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        } finally {
            // Runs on every path, after any return value has been computed, so the stream is
            // closed whether the save succeeded or not.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    context.log(FileStorage.class.getName(), Log.getStackTraceString(ignored));
                }
            }
            // A temp file that was not renamed is left over from a failed save.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Caps the number of read calls in loadData, not the time spent. A 100-byte file delivered one
     * byte per read stops at 16 bytes and fails, while 8 bytes per read finishes on the 13th call.
     */
    private static final int N_RETRIES = 16;

    /**
     * Load data.
     *
     * @param filename a key for saved data.
     * @return success with the LoadedData, or a failure with its AdError
     */
    @NonNull
    public Result<LoadedData> loadData(@NonNull String filename) {
        // A missing file reports length 0, which gives an empty buffer, but opening the stream
        // then throws FileNotFoundException, so the result is the IO_EXCEPTION failure.
        Result<Integer> lengthResult = getFileLength(filename);
        if (!lengthResult.success) {
            return Result.failure(lengthResult.error);
        }
        int dataLength = lengthResult.value;
        final File file = getFile(filename);
        BufferedInputStream in = null;
        try {
            // The buffer size is fixed by the length read earlier: bytes appended after that point
            // are ignored, and a file that shrank runs into end of stream below.
            byte[] rawData = new byte[dataLength];
            in = new BufferedInputStream(new FileInputStream(file));
            int fileCursor = 0;
            for (int i = 0; fileCursor < dataLength && i < N_RETRIES; i++) {
                // read may return fewer bytes than requested, so the cursor advances by nRead. A
                // return of 0 still uses up one of the retries.
                int nRead = in.read(rawData, fileCursor, dataLength - fileCursor);
                if (nRead < 0) {
                    AdError error = new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF);
                    return Result.failure(error);
                }
                fileCursor += nRead;
            }
            // Reached when the retries ran out before the buffer was full.
            if (fileCursor < dataLength) {
                AdError error = new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD);
                return Result.failure(error);
            }
            return Result.success(new LoadedData(rawData, dataLength));
        } catch (OutOfMemoryError e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY, "File path: " + file.getAbsolutePath(), e));
        } catch (SecurityException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    context.log(FileStorage.class.getName(), Log.getStackTraceString(ignored));
                }
            }
        }
    }

    /**
     * Returns bare names rather than paths, for every entry including subdirectories, in whatever
     * order File.listFiles gives them.
     */
    @NonNull
    public Result<List<String>> listFiles() {
        final File[] files;
        try {
            // File.listFiles can throw SecurityException or return null, and both cases give the
            // same error code.
            files = directory.listFiles();
        } catch (SecurityException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, "Data directory path: " + directory.getAbsolutePath(), e));
        }
        // null when the directory is missing or cannot be read
        if (files == null) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, "Data directory path: " + directory.getAbsolutePath(), null));
        }
        final List<String> fileNames = new ArrayList<>();
        for (final File file : files) {
            fileNames.add(file.getName());
        }
        return Result.success(fileNames);
    }

    /**
     * The argument goes through getFile like every other name, so it is resolved relative to the
     * directory.
     */
    public Result<Boolean> fileExists(String absolutePath) {
        final File file = getFile(absolutePath);
        try {
            return Result.success(file.exists());
        } catch (SecurityException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        }
    }

    /**
     * A missing file counts as success, so calling this twice for the same name does not fail. A
     * failure inside fileExists is passed on with its own error code.
     */
    public VoidResult deleteFile(@NonNull String path) {
        final Result<Boolean> fileExistsResult = fileExists(path);
        if (!fileExistsResult.success) {
            return VoidResult.failure(fileExistsResult.error);
        }
        if (!fileExistsResult.value) {
            // Nothing to delete
            return VoidResult.success();
        }
        final File file = getFile(path);
        try {
            if (!file.delete()) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_DELETE_FAILED, "File path: " + file.getAbsolutePath(), null));
            }
            return VoidResult.success();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        }
    }

    /**
     * File.length returns 0 for a missing file, so this reports success with 0 rather than a
     * failure for that case.
     */
    public Result<Integer> getFileLength(String filepath) {
        final File file = getFile(filepath);
        try {
            return Result.success((int) file.length());
        } catch (SecurityException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION, "File path: " + file.getAbsolutePath(), e));
        }
    }

    /**
     * The caller owns the stream and must close it. The stream is not buffered.
     */
    public Result<InputStream> openInputStream(@NonNull String path) {
        try {
            final FileInputStream fin = new FileInputStream(getFile(path));
            return Result.success((InputStream) fin);
        } catch (FileNotFoundException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_OPEN_INPUT_STREAM_FILE_NOT_FOUND, e));
        }
    }

    public Result<FileOutputStream> openOutputStream(@NonNull String path) {
        try {
            // Passing true opens the file in append mode, so writes are added after the existing
            // content instead of replacing it. The caller must close the stream.
            final FileOutputStream fout = new FileOutputStream(getFile(path), true);
            return Result.success(fout);
        } catch (FileNotFoundException e) {
            return Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_OPEN_OUTPUT_STREAM_FILE_NOT_FOUND, e));
        }
    }
}
