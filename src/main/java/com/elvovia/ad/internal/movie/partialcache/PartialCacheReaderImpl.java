/*
 * startReading sets up a FileReader and a PartialMovieCache target over one ReaderState, and asks
 * for a download only when the entry is incomplete. readMore asks the cache's thread for the
 * unread bytes, one request at a time, and process parses the MP4 index from state.data, then
 * reports buffering. The ReaderState holds the read bytes, the counters and both tracks. reset and
 * onError close it, and post drops work for a state that is closed or replaced. The index parser
 * builds per-sample offset, size, time and key tables, and any damaged or missing box ends as an
 * IOException.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.MovieAdController;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.http.movcache.CacheMovieTask;
import com.elvovia.ad.internal.http.movcache.MovieCacheManager;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.storage.FileReadTask;
import com.elvovia.ad.internal.storage.FileReader;
import com.elvovia.ad.internal.util.Result;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads a movie from its cache entry as the movie download fills it: the cached bytes come through
 * a FileReader on the entry's thread, the MP4 index (moov, which must come before the samples it
 * can serve) gives the H.264 video and AAC audio tracks, and the player takes their samples as
 * CacheChunks once their bytes are read; video samples keep their length-prefixed form. The
 * listener hears the formats once, that more is cached as it arrives, and the errors.
 */
public class PartialCacheReaderImpl implements PartialCacheReader {
    @NonNull public final AdContext reporter;
    @NonNull public final CacheStore cache;
    @NonNull public final SdkContext sdkContext;
    @NonNull public final MovieCacheManager movCacheManager;
    @NonNull public final PartialCacheReaderListener listener;
    @NonNull public final Looper looper;
    /**
     * The current reading: post compares queued work against it, so work for an earlier state is
     * dropped.
     */
    @NonNull public ReaderState readerState = new ReaderState();
    @NonNull public Handler handler;

    public PartialCacheReaderImpl(@NonNull AdContext reporter, @NonNull CacheStore cache, @NonNull SdkContext sdkContext,
                                  @NonNull MovieCacheManager movCacheManager, @NonNull PartialCacheReaderListener listener,
                                  @NonNull Looper looper) {
        this.reporter = reporter;
        this.cache = cache;
        this.sdkContext = sdkContext;
        this.movCacheManager = movCacheManager;
        this.listener = listener;
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    /** Reads what the cache holds, and follows the ad's movie download for the rest. */
    public void startReading() {
        ReaderState state = readerState;
        state.target = new PartialMovieCache(this, state);
        // Reads from offset 0 of the entry on the cache's handler and hands what it reads to the
        // target.
        state.fileReader = new FileReader(0, cache.getResourceKey(), cache.resource.storage, cache.handler, state.target, reporter);
        Result<Integer> cached = cache.getCachedSize();
        // A failed size lookup closes the state and reports the error, so nothing is read or
        // downloaded.
        if (!cached.success) {
            onError(cached.error);
            return;
        }
        state.available = cached.value;
        state.complete = cache.isComplete();
        readMore(state);
        // Assumes the listener is the PartialCacheMoviePlayer; any other listener fails this cast.
        MoviePlayer.MoviePlayerListener controller = ((PartialCacheMoviePlayer) listener).listener;
        // A download is requested only for an incomplete entry whose player listener is a
        // MovieAdController with an ad context. The task runs on the cache manager's handler and
        // feeds the same target.
        if (!state.complete && controller instanceof MovieAdController && ((MovieAdController) controller).adContext != null) {
            movCacheManager.handler.post(new CacheMovieTask(movCacheManager, ((MovieAdController) controller).adContext, state.target));
        }
    }

    /** Stops this reading; what it still hears is dropped. */
    public void reset() {
        ReaderState state = readerState;
        // Set first, so that post, readMore, process and chunkAt all turn away from this state,
        // even for callbacks already queued.
        state.closed = true;
        handler.removeCallbacksAndMessages(null);
        final FileReader fileReader = state.fileReader;
        if (fileReader != null) {
            // The reader is closed on the cache's thread, where its FileReadTasks run.
            cache.handler.post(new Runnable() {
                @Override
                public void run() {
                    FileReader.closeReader(fileReader);
                }
            });
        }
    }

    /** The reading's next video sample, or null until it is cached or after the last. */
    @Nullable
    public CacheChunk nextVideoChunk() {
        ReaderState state = readerState;
        // A sample whose bytes are not all read yet gives null without advancing, so the next call
        // asks for the same sample again.
        CacheChunk chunk = chunkAt(state, state.video, state.nextVideo);
        if (chunk != null) {
            state.nextVideo++;
        }
        return chunk;
    }

    @Nullable
    public CacheChunk nextAudioChunk() {
        ReaderState state = readerState;
        CacheChunk chunk = chunkAt(state, state.audio, state.nextAudio);
        if (chunk != null) {
            state.nextAudio++;
        }
        return chunk;
    }

    @Nullable
    private static CacheChunk chunkAt(@NonNull ReaderState state, @Nullable ReaderState.Track track, int i) {
        // Also gives null for a missing track (no audio, or no video before the index is read) and
        // past the last sample. For example, offset 1000 with size 200 needs state.length of at
        // least 1200.
        if (track == null || state.closed || i >= track.sizes.length || track.offsets[i] + track.sizes[i] > state.length) {
            return null;
        }
        int start = (int) track.offsets[i];
        // Each chunk gets its own copy of the sample's bytes.
        byte[] data = Arrays.copyOfRange(state.data, start, start + track.sizes[i]);
        // endOfStream marks only the track's last sample; key frames carry MediaCodec's key-frame
        // flag.
        return new CacheChunk(data, 0, data.length, track.timesUs[i], track.keys[i] ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i == track.sizes.length - 1);
    }

    public void onError(@NonNull AdError error) {
        readerState.closed = true;
        listener.onPlayerError(error);
    }

    final void post(@NonNull final ReaderState state, @NonNull final Runnable work) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs the work only for the current, open state.
                if (state == readerState && !state.closed) {
                    work.run();
                }
            }
        });
    }

    /** Asks the entry's thread for the cached bytes not read yet. */
    final void readMore(@NonNull ReaderState state) {
        // At most one read is in flight, and nothing is asked for once every available byte is
        // read.
        if (state.closed || state.reading || state.length >= state.available || state.fileReader == null) {
            return;
        }
        state.reading = true;
        // Asks for exactly the gap: with 5000 bytes available and 3000 read, the task reads 2000.
        cache.handler.post(new FileReadTask(state.fileReader, state.available - state.length));
    }

    /** Reads the index once it is there, then tells the player that more is cached. */
    final void process(@NonNull ReaderState state) {
        if (state.closed) {
            return;
        }
        if (!state.metadataRead) {
            try {
                if (!readIndex(state)) {
                    // Without the index the reader waits for more bytes. The exception is a
                    // complete entry with every cached byte read and no read pending: there the
                    // index can never arrive.
                    if (state.complete && state.length >= state.available && !state.reading) {
                        onError(new AdError(ErrorCode.PARTIAL_CACHE_READER_MOVIE_INDEX_NOT_FOUND, "no moov in " + state.length + " bytes"));
                    }
                    return;
                }
            } catch (IOException | RuntimeException e) {
                onError(new AdError(ErrorCode.PARTIAL_CACHE_READER_DAMAGED_MOVIE, e.getMessage(), e));
                return;
            }
            state.metadataRead = true;
            // The formats are handed over once. This call gives no buffering notice; later calls
            // do.
            listener.onMetaDataPrepared(state.video.index, state.video.format, state.audio == null ? null : state.audio.format);
            return;
        }
        listener.onVideoBuffering();
        if (state.audio != null) {
            listener.onAudioBuffering();
        }
    }

    // The MP4 index.

    private static int fourcc(String type) {
        // Packs the four characters big-endian, the way ByteBuffer.getInt reads a box type, so box
        // types compare as ints.
        return ByteBuffer.wrap(type.getBytes()).getInt();
    }

    private static final int MOOV = fourcc("moov");

    /** @return false while the index is not all read; throws when the movie is damaged */
    private static boolean readIndex(@NonNull ReaderState state) throws IOException {
        // Walks the top-level boxes of the bytes read so far, until it meets moov or runs out of
        // data.
        ByteBuffer data = ByteBuffer.wrap(state.data, 0, state.length);
        long pos = 0;
        while (pos + 8 <= state.length) {
            // The 32-bit size is unsigned. A size of 1 means a 64-bit size follows the type, and 0
            // means the box runs to the end of the file.
            long size = data.getInt((int) pos) & 0xffffffffL;
            int type = data.getInt((int) pos + 4);
            int header = 8;
            if (size == 1) {
                if (pos + 16 > state.length) {
                    return false;
                }
                size = data.getLong((int) pos + 8);
                header = 16;
            } else if (size == 0) {
                size = Long.MAX_VALUE - pos;
            }
            if (size < header) {
                throw new IOException("box of " + size + " bytes at " + pos);
            }
            if (type == MOOV) {
                // For example, a 24-byte ftyp followed by a 3000-byte moov needs 3024 bytes read;
                // until then, false keeps process waiting.
                if (pos + size > state.length) {
                    return false;
                }
                readMovie(state, data, (int) pos + header, (int) (pos + size));
                return true;
            }
            // Other boxes, such as the sample data, are skipped whole, so a moov placed after them
            // is found only once they are read.
            pos += size;
        }
        return false;
    }

    /** The payload start and end of the first child box of the type within [start, end), or null. */
    @Nullable
    private static int[] child(ByteBuffer data, int start, int end, String type) throws IOException {
        int wanted = fourcc(type);
        // Only 32-bit sizes are handled inside moov; a size under 8, or one crossing the parent's
        // end, throws.
        for (int pos = start; pos + 8 <= end; ) {
            int size = data.getInt(pos);
            if (size < 8 || pos + size > end) {
                throw new IOException("box of " + size + " bytes at " + pos);
            }
            if (data.getInt(pos + 4) == wanted) {
                return new int[] {pos + 8, pos + size};
            }
            pos += size;
        }
        return null;
    }

    private static int[] require(@Nullable int[] box, String type) throws IOException {
        // A missing mandatory box fails the whole movie, not just its track.
        if (box == null) {
            throw new IOException("no " + type);
        }
        return box;
    }

    private static void readMovie(ReaderState state, ByteBuffer data, int start, int end) throws IOException {
        int index = 0;
        for (int pos = start; pos + 8 <= end; ) {
            int size = data.getInt(pos);
            if (size < 8 || pos + size > end) {
                throw new IOException("box of " + size + " bytes at " + pos);
            }
            if (data.getInt(pos + 4) == fourcc("trak")) {
                // The index counts every trak in order, including ones readTrack skips, so
                // trackIndex is the track's position in moov.
                ReaderState.Track track = readTrack(data, pos + 8, pos + size, index++);
                // The first video track and the first other supported track, which is AAC audio,
                // are kept; later ones are ignored.
                if (track != null && track.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    state.video = state.video == null ? track : state.video;
                } else if (track != null) {
                    state.audio = state.audio == null ? track : state.audio;
                }
            }
            pos += size;
        }
        if (state.video == null) {
            throw new IOException("no H.264 video track");
        }
    }

    /** @return the track, or null for a track that is neither H.264 video nor AAC audio */
    @Nullable
    private static ReaderState.Track readTrack(ByteBuffer data, int start, int end, int index) throws IOException {
        int[] mdia = require(child(data, start, end, "mdia"), "mdia");
        int[] mdhd = require(child(data, mdia[0], mdia[1], "mdhd"), "mdhd");
        // An mdhd of version 1 has 64-bit creation and modification times, so its timescale sits
        // 20 bytes into the payload instead of 12.
        long timescale = data.getInt(mdhd[0] + (data.get(mdhd[0]) == 1 ? 20 : 12)) & 0xffffffffL;
        int[] minf = require(child(data, mdia[0], mdia[1], "minf"), "minf");
        int[] stbl = require(child(data, minf[0], minf[1], "stbl"), "stbl");
        MediaFormat format = readFormat(data, require(child(data, stbl[0], stbl[1], "stsd"), "stsd"));
        // Unsupported codecs, and a zero timescale that would divide by zero below, skip the
        // track.
        if (format == null || timescale == 0) {
            return null;
        }

        int[] stsz = require(child(data, stbl[0], stbl[1], "stsz"), "stsz");
        // The stsz payload holds version and flags, a fixed size and the count, then per-sample
        // sizes only when the fixed size is 0.
        int fixedSize = data.getInt(stsz[0] + 4);
        int count = data.getInt(stsz[0] + 8);
        int[] sizes = new int[count];
        int maxSize = 0;
        for (int i = 0; i < count; i++) {
            sizes[i] = fixedSize != 0 ? fixedSize : data.getInt(stsz[0] + 12 + 4 * i);
            maxSize = Math.max(maxSize, sizes[i]);
        }
        // Input buffers must hold the largest sample: sizes 3000, 12000 and 800 give 12064.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize + 64);

        // where each sample lies: chunks from stco or co64, samples per chunk from stsc
        int[] stco = child(data, stbl[0], stbl[1], "stco");
        // With neither stco nor co64, the movie fails as missing stco.
        int[] co64 = stco == null ? require(child(data, stbl[0], stbl[1], "co64"), "stco") : null;
        int chunks = data.getInt((stco != null ? stco : co64)[0] + 4);
        int[] stsc = require(child(data, stbl[0], stbl[1], "stsc"), "stsc");
        int entries = data.getInt(stsc[0] + 4);
        long[] offsets = new long[count];
        int sample = 0;
        for (int e = 0; e < entries; e++) {
            int first = data.getInt(stsc[0] + 8 + 12 * e);
            int perChunk = data.getInt(stsc[0] + 12 + 12 * e);
            // Each stsc run covers chunks from its first chunk up to the next run's first; the
            // last run extends to the final chunk.
            int next = e + 1 < entries ? data.getInt(stsc[0] + 8 + 12 * (e + 1)) : chunks + 1;
            for (int chunk = first; chunk < next && chunk <= chunks; chunk++) {
                // Chunk numbers start at 1, so chunk 1's offset is the entry 8 bytes into the
                // payload.
                long offset = stco != null ? data.getInt(stco[0] + 4 + 4 * chunk) & 0xffffffffL : data.getLong(co64[0] + 8 * chunk);
                // Samples in a chunk lie back to back. For example, runs (chunk 1, 3 each) and
                // (chunk 3, 1 each) over 4 chunks place 3+3+1+1 = 8 samples.
                for (int k = 0; k < perChunk && sample < count; k++) {
                    offsets[sample] = offset;
                    offset += sizes[sample++];
                }
            }
        }
        if (sample < count) {
            throw new IOException(count - sample + " samples outside the chunks");
        }

        // when each sample plays: decoding times from stts, composition offsets from ctts
        long[] timesUs = new long[count];
        int[] stts = require(child(data, stbl[0], stbl[1], "stts"), "stts");
        int[] ctts = child(data, stbl[0], stbl[1], "ctts");
        long dts = 0;
        sample = 0;
        for (int e = 0, n = data.getInt(stts[0] + 4); e < n; e++) {
            int samples = data.getInt(stts[0] + 8 + 8 * e);
            int delta = data.getInt(stts[0] + 12 + 8 * e);
            // dts ends as the sum of the deltas of all placed samples, and that sum becomes the
            // duration.
            for (int k = 0; k < samples && sample < count; k++, dts += delta) {
                timesUs[sample++] = dts;
            }
        }
        if (ctts != null) {
            sample = 0;
            for (int e = 0, n = data.getInt(ctts[0] + 4); e < n; e++) {
                int samples = data.getInt(ctts[0] + 8 + 8 * e);
                int offset = data.getInt(ctts[0] + 12 + 8 * e);
                for (int k = 0; k < samples && sample < count; k++) {
                    timesUs[sample++] += offset;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            // Ticks become microseconds: at a timescale of 90000, a sample at 6000 ticks plays at
            // 66666 us.
            timesUs[i] = timesUs[i] * 1000000L / timescale;
        }
        format.setLong(MediaFormat.KEY_DURATION, dts * 1000000L / timescale);

        // key frames from stss; without it every sample is one
        boolean[] keys = new boolean[count];
        int[] stss = child(data, stbl[0], stbl[1], "stss");
        if (stss == null) {
            // The MP4 rule is that, without stss, every sample is a sync sample.
            Arrays.fill(keys, true);
        } else {
            for (int e = 0, n = data.getInt(stss[0] + 4); e < n; e++) {
                int number = data.getInt(stss[0] + 8 + 4 * e);
                if (number >= 1 && number <= count) {
                    keys[number - 1] = true;
                }
            }
        }
        return new ReaderState.Track(index, format, offsets, sizes, timesUs, keys);
    }

    /** The format of the first sample entry: H.264 with its SPS and PPS, or AAC with its config. */
    @Nullable
    private static MediaFormat readFormat(ByteBuffer data, int[] stsd) throws IOException {
        int entry = stsd[0] + 8;
        int entryEnd = entry + data.getInt(entry);
        int type = data.getInt(entry + 4);
        if (type == fourcc("avc1") || type == fourcc("avc3")) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    data.getShort(entry + 32) & 0xffff, data.getShort(entry + 34) & 0xffff);
            // Width and height sit 32 and 34 bytes into the visual sample entry, and its child
            // boxes start after the 86 fixed bytes.
            int[] avcC = require(child(data, entry + 86, entryEnd, "avcC"), "avcC");
            // Skips the five avcC header bytes to the SPS count, whose low 5 bits count the SPS;
            // the PPS count that follows is a full byte.
            int pos = avcC[0] + 5;
            for (String key : new String[] {"csd-0", "csd-1"}) {
                int sets = data.get(pos++) & (key.equals("csd-0") ? 0x1f : 0xff);
                ByteBuffer csd = ByteBuffer.allocate(avcC[1] - avcC[0] + 4 * sets);
                for (int i = 0; i < sets; i++) {
                    int length = data.getShort(pos) & 0xffff;
                    // Each set gets the Annex B start code 00 00 00 01 in place of its 16-bit
                    // length: csd-0 holds the SPS and csd-1 the PPS. One 25-byte SPS gives a
                    // 29-byte csd-0.
                    csd.putInt(1).put(data.array(), pos + 2, length);
                    pos += 2 + length;
                }
                csd.flip();
                format.setByteBuffer(key, csd);
            }
            return format;
        }
        if (type == fourcc("mp4a")) {
            // Channel count and the integer part of the 16.16 sample rate sit 24 and 32 bytes into
            // the audio entry, and its children start at 36.
            int channels = data.getShort(entry + 24) & 0xffff;
            int sampleRate = data.getShort(entry + 32) & 0xffff;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            int[] esds = require(child(data, entry + 36, entryEnd, "esds"), "esds");
            // After esds's version and flags comes the ES descriptor (tag 3), whose third byte
            // flags the optional fields skipped next.
            int pos = descriptor(data, esds[0] + 4, 3)[0];
            int flags = data.get(pos + 2) & 0xff;
            pos += 3 + ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
            if ((flags & 0x40) != 0) {
                pos += 1 + (data.get(pos) & 0xff);
            }
            // The decoder config descriptor (tag 4) has 13 fixed bytes before the decoder-specific
            // info (tag 5), whose payload becomes csd-0.
            int[] config = descriptor(data, descriptor(data, pos, 4)[0] + 13, 5);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(data.array(), config[0], config[0] + config[1])));
            return format;
        }
        return null;
    }

    /** @return where the payload of the descriptor with the tag at pos starts, and its length */
    private static int[] descriptor(ByteBuffer data, int pos, int tag) throws IOException {
        if (data.get(pos) != tag) {
            throw new IOException("descriptor " + data.get(pos) + " where " + tag + " belongs");
        }
        int length = 0;
        int b;
        pos++;
        do {
            b = data.get(pos++) & 0xff;
            // The length takes 7 bits per byte, with the high bit meaning more follow: 0x80 0x80
            // 0x80 0x22 gives 34.
            length = (length << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return new int[] {pos, length};
    }
}
