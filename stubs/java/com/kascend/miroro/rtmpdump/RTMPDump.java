// Stand-in for the maker's native RTMP publisher: it writes the stream it is sent as an FLV file named after the push URL.
package com.kascend.miroro.rtmpdump;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RTMPDump {
    public static final int FLAG_VIDEO = 0;
    public static final int FLAG_AUDIO = 1;

    /**
     * Every publisher that connected, oldest first.
     */
    public static final List<RTMPDump> connections = Collections.synchronizedList(new ArrayList<RTMPDump>());

    public static class Packet {
        public final boolean header;
        public final int flag;
        public final long timestamp;
        public final byte[] data;

        Packet(boolean header, int flag, long timestamp, byte[] data) {
            this.header = header;
            this.flag = flag;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Everything sent while connected, in order.
     */
    public final List<Packet> packets = Collections.synchronizedList(new ArrayList<Packet>());
    public volatile String url = null;
    public volatile File file = null;
    public volatile boolean connected = false;
    public volatile boolean closed = false;
    public volatile int headerCount = 0, audioCount = 0, videoCount = 0;
    public volatile long bytesSent = 0;

    private OutputStream out = null;

    public RTMPDump() {
    }

    /**
     * Opens <java.io.tmpdir>/rtmpdump/<url with every character but [A-Za-z0-9._-] as '_'>.flv
     * and writes the FLV file header.
     */
    public synchronized boolean connect(String url) {
        if (url == null || url.length() == 0 || connected || closed) {
            return false;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "rtmpdump");
        dir.mkdirs();
        File f = new File(dir, url.replaceAll("[^A-Za-z0-9._-]", "_") + ".flv");
        try {
            out = new BufferedOutputStream(new FileOutputStream(f));
            // "FLV", version 1, audio and video, header size 9, then PreviousTagSize0.
            out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
            out.flush();
        } catch (IOException e) {
            return false;
        }
        this.url = url;
        this.file = f;
        connected = true;
        connections.add(this);
        return true;
    }

    /**
     * The codec config: AAC AudioSpecificConfig, or the AVC parameter sets in Annex-B form.
     */
    public synchronized boolean sendHeaderPacket(byte[] data, int flag, int size) {
        if (!connected) {
            return false;
        }
        byte[] payload = Arrays.copyOf(data, size);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (flag == FLAG_AUDIO) {
            body.write(0xAF);
            body.write(0);
            body.write(payload, 0, size);
        } else {
            body.write(0x17);
            body.write(0);
            write24(body, 0);
            byte[] sps = null, pps = null;
            for (byte[] nal : splitNals(payload)) {
                int type = nal[0] & 0x1F;
                if (type == 7 && sps == null) {
                    sps = nal;
                } else if (type == 8 && pps == null) {
                    pps = nal;
                }
            }
            if (sps != null && sps.length >= 4 && pps != null) {
                // AVCDecoderConfigurationRecord with 4-byte NAL lengths.
                body.write(1);
                body.write(sps, 1, 3);
                body.write(0xFF);
                body.write(0xE1);
                write16(body, sps.length);
                body.write(sps, 0, sps.length);
                body.write(1);
                write16(body, pps.length);
                body.write(pps, 0, pps.length);
            } else {
                body.write(payload, 0, size);
            }
        }
        if (!writeTag(flag, 0, body.toByteArray())) {
            return false;
        }
        headerCount++;
        bytesSent += size;
        packets.add(new Packet(true, flag, 0, payload));
        return true;
    }

    /**
     * An AAC frame, or an AVC frame in Annex-B form; timestamp in ms.
     */
    public synchronized boolean sendDataPacket(byte[] data, int flag, int size, long timestamp) {
        if (!connected) {
            return false;
        }
        byte[] payload = Arrays.copyOf(data, size);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (flag == FLAG_AUDIO) {
            body.write(0xAF);
            body.write(1);
            body.write(payload, 0, size);
        } else {
            List<byte[]> nals = splitNals(payload);
            boolean keyFrame = false;
            for (byte[] nal : nals) {
                if ((nal[0] & 0x1F) == 5) {
                    keyFrame = true;
                }
            }
            body.write(keyFrame ? 0x17 : 0x27);
            body.write(1);
            write24(body, 0);
            for (byte[] nal : nals) {
                write16(body, nal.length >>> 16);
                write16(body, nal.length);
                body.write(nal, 0, nal.length);
            }
        }
        long ts = Math.max(0, timestamp);
        if (!writeTag(flag, ts, body.toByteArray())) {
            return false;
        }
        if (flag == FLAG_AUDIO) {
            audioCount++;
        } else {
            videoCount++;
        }
        bytesSent += size;
        packets.add(new Packet(false, flag, ts, payload));
        return true;
    }

    public synchronized void closeConnection() {
        if (closed) {
            return;
        }
        closed = true;
        connected = false;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
    }

    private boolean writeTag(int flag, long ts, byte[] body) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(flag == FLAG_AUDIO ? 8 : 9);
        write24(tag, body.length);
        write24(tag, (int) ts);
        tag.write((int) (ts >>> 24));
        write24(tag, 0);
        tag.write(body, 0, body.length);
        write16(tag, (11 + body.length) >>> 16);
        write16(tag, 11 + body.length);
        try {
            tag.writeTo(out);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * NAL units between 00 00 01 start codes; data without a start code is one unit.
     */
    private static List<byte[]> splitNals(byte[] data) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < data.length) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                if (start >= 0) {
                    addNal(nals, data, start, i);
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start < 0) {
            if (data.length > 0) {
                nals.add(data);
            }
        } else {
            addNal(nals, data, start, data.length);
        }
        return nals;
    }

    private static void addNal(List<byte[]> nals, byte[] data, int from, int to) {
        // A four-byte start code leaves a zero at the end of the previous unit.
        while (to > from && data[to - 1] == 0) {
            to--;
        }
        if (to > from) {
            nals.add(Arrays.copyOfRange(data, from, to));
        }
    }

    private static void write16(ByteArrayOutputStream out, int v) {
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static void write24(ByteArrayOutputStream out, int v) {
        out.write((v >>> 16) & 0xFF);
        write16(out, v);
    }
}
