// Stand-in for the video editor library's clipper: copies a time span of a video into a new MP4 with MediaExtractor and MediaMuxer, off the main thread.
package com.yixia.videoeditor.adapter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;

public class b {

    private static b instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /**
     * Copies from startTime for duration ("mm:ss" or "hh:mm:ss") of src into dst. The copy begins
     * at the last key frame at or before startTime. cb gets dst on success, the cause on failure.
     */
    public void a(final String src, final String dst, final String startTime, final String duration, final a cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clip(src, dst, parseSeconds(startTime) * 1000000L, parseSeconds(duration) * 1000000L);
                    post(cb, true, dst);
                } catch (Exception | Error ex) {
                    new File(dst).delete();
                    post(cb, false, ex);
                }
            }
        }, "video-clip").start();
    }

    private void post(final a cb, final boolean success, final Object arg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    cb.a(arg);
                } else {
                    cb.b(arg);
                }
            }
        });
    }

    static long parseSeconds(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("not mm:ss or hh:mm:ss: " + time);
        }
        long seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds;
    }

    private static void clip(String src, String dst, long startUs, long durationUs) throws Exception {
        if (durationUs <= 0) {
            throw new IllegalArgumentException("empty span");
        }
        long endUs = startUs + durationUs;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            boolean anyTrack = false;
            for (int i = 0; i < trackCount; i++) {
                muxerTracks[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                anyTrack = true;
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
            }
            if (!anyTrack) {
                throw new IllegalStateException("no audio or video track in " + src);
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long baseUs = -1;
            int written = 0;
            while (true) {
                long sampleUs = extractor.getSampleTime();
                if (sampleUs < 0 || sampleUs > endUs) {
                    break;
                }
                if (baseUs < 0) {
                    baseUs = sampleUs;
                }
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                if (sampleUs >= baseUs) {
                    info.offset = 0;
                    info.size = size;
                    info.presentationTimeUs = sampleUs - baseUs;
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                    written++;
                }
                extractor.advance();
            }
            if (written == 0) {
                throw new IllegalStateException("nothing in the span of " + src);
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
