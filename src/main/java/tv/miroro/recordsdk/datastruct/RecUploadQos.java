/*
 * Upload quality report holding device and version strings, audio and video backlog, push address,
 * speed and bitrate, with a status type that starts at 1.
 */
package tv.miroro.recordsdk.datastruct;

public class RecUploadQos {
    public int type = 1; //qos各个异常类型的状态
    public static final int NETWORK_NOT_STABLE = 2;
    public static final int WIFI_BROKEN = 4;
    public String _modelName; //设备型号
    public String _appVersion; //app版本号
    public String _osVersion;//系统版本号
    public long backlogAudio; //音频积压
    public long backlogVideo; //视频积压
    public String pushIP;
    public long speed;
    public long bitrate;//码率
}
