/*
 * Keeps raw PCM audio bytes in a Java ByteBuffer sized to hold ten seconds of audio, and loads and
 * initializes a native library when constructed. setAudioParam must run first, because it creates
 * the buffer that the other methods use. After that, onRecording appends chunks and drops the
 * oldest bytes when the buffer is full, while read takes bytes from the front. Writes, reads,
 * clear and empty all synchronize on one lock object.
 */
package tv.miroro.recordsdk;

import java.nio.ByteBuffer;

public class AudioRecordHelper {

    /**
     * These are this class's own codes, which setAudioParam compares against its arguments.
     */
    public static final int ENCODING_PCM_16BIT = 16;
    public static final int ENCODING_PCM_8BIT = 8;
    public static final int CHANNEL_IN_MONO = 1;
    public static final int CHANNEL_IN_STEREO = 2;

    private static final String TAG = "AudioRecordHelper";
    static {
        // The library must be loaded before the constructor calls _nativeInit.
        System.loadLibrary("AudioShare");
    }

    private int mNativeHandle = 0;

    private int SAMPLE_RATE = 0;
    private int bufferSizePerSecond;
    /**
     * The buffer capacity is bufferSizePerSecond times this many seconds.
     */
    private final int secondSize = 10;
    private ByteBuffer bufferPool = null;
    private Object lock = new Object();

    public AudioRecordHelper() {
        _nativeInit();
    }

    public int getNativeHandle() {
        return mNativeHandle;
    }

    protected void unint() {
        _nativeUninit();
    }

    /**
     * For example, 44100 Hz stereo 16-bit gives 44100*2*2 = 176400 bytes per second and a
     * 1764000-byte pool. An unknown channel or format code throws an exception. Calling this again
     * replaces the pool and discards any buffered audio.
     */
    public void setAudioParam(int sampleRate, int channelConfig, int audioFormat) {
        SAMPLE_RATE = sampleRate;

        int channelCount = 0;
        if (CHANNEL_IN_MONO == channelConfig) {
            channelCount = 1;
        } else if (CHANNEL_IN_STEREO == channelConfig) {
            channelCount = 2;
        }

        int bytesPerSample = 0;
        if (ENCODING_PCM_8BIT == audioFormat) {
            bytesPerSample = 1;
        } else if (ENCODING_PCM_16BIT == audioFormat) {
            bytesPerSample = 2;
        }

        if (channelCount == 0 || bytesPerSample == 0) {
            throw new IllegalStateException("audio param is wrong!");
        }
        bufferSizePerSecond = SAMPLE_RATE * channelCount * bytesPerSample;
        bufferPool = ByteBuffer.allocate(bufferSizePerSecond * secondSize);
        bufferPool.clear();
    }

    public void onRecording(byte[] rawData, int offset, int length) {
        synchronized (lock) {
            if (bufferPool == null) {
                throw new IllegalArgumentException("Argument is wrong!");
            }
            // Drop the oldest written bytes until the new chunk fits
            while (bufferPool.remaining() < length) {
                int drop = length - bufferPool.remaining();
                bufferPool.flip();
                bufferPool.position(drop);
                bufferPool.compact();
            }
            bufferPool.put(rawData, offset, length);

        }
    }

    public int read(ByteBuffer outBuff, int length) {
        synchronized (lock) {
            if (bufferPool == null) {
                throw new IllegalArgumentException("Argument is wrong!");
            }
            // flip switches the buffer to read mode, and compact afterwards keeps any unread bytes
            // for the next call.
            bufferPool.flip();
            byte[] rawData = new byte[length];
            if (bufferPool.remaining() > length) {
                bufferPool.get(rawData, 0, length);
            } else {
                bufferPool.get(rawData, 0, bufferPool.remaining());
            }
            // After the get, position equals the number of bytes copied out.
            int ret = bufferPool.position();

            bufferPool.compact();

            // If fewer bytes were buffered, outBuff still receives length bytes and the tail is
            // zeros from the new array, so callers must use the return value.
            outBuff.put(rawData, 0, length);

            return ret;
        }
    }

    public void clear() {
        synchronized (lock) {
            bufferPool.clear();
        }
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getDataSizePerSecond() {
        return bufferSizePerSecond;
    }

    public boolean empty() {
        synchronized (lock) {
            // In write mode, position counts the buffered bytes.
            return bufferPool.position() <= 0;
        }
    }

    private native void _nativeInit();

    private native void _nativeUninit();
}
