/*
 * Constants shared across the SDK: intent action names, extra and preference keys, message type
 * codes, error codes and external-storage paths. Every String and int initialized with a literal
 * is a compile-time constant. It is inlined into callers, so changing one requires recompiling
 * every user. Only the four path fields built from Environment calls are computed at class
 * initialization. That same initialization runs the static block that creates the cache folders,
 * so folder creation happens on first use of one of those path fields, not of a literal constant.
 */
package tv.miroro.recordsdk.utils;

import android.os.Environment;

import java.io.File;

/**
 * 全局定义，包括常量，数据定义等
 */
public final class GlobalDef {

    /**
     * 隐私直播
     */
    public static final String START_PRIVACY = "start_privacy";
    /**
     * Pairs with START_PRIVACY as the matching stop value; both are short unprefixed strings that
     * senders and receivers must share exactly.
     */
    public static final String STOP_PRIVACY = "stop_privacy";
    /**
     * 隐私模式
     */
    public static final String PARAMS_PRIVACY_MODEL_IS_ENABLE = "com.kascend.miroro.lu.params.privacy_model_is_enable";
    /**
     * 跳转到前台界面 action
     */
    public final static String BACK_TO_LIVE_PAGE_ACTION = "back_to_live_page_action";
    /**
     * 跳转到前台不中断录屏  action
     */
    public final static String ACTION_BACK_TO_RECORDING = "com.kascend.miroro.lu.action.back_to_recording";
    /**
     * 跳转到停止界面，并停止录屏  action
     */
    public final static String ACTION_BACK_TO_STOP_RECORDING = "com.kascend.miroro.lu.action.back_to_stop_recording";
    /**
     * 拉起视频编辑界面
     */
    public final static String ACTION_RECORD_TO_VIDEO_EDIT = "com.kascend.miroro.lu.action.record_to_video_edit";
    /**
     * 开始录屏  action
     */
    public static final String ACTION_START_RECORD = "com.kascend.miroro.lu.action.start_record";
    /**
     * 停止录屏  action
     */
    public final static String ACTION_STOP_RECORD = "com.kascend.miroro.lu.action.stop_record";
    /**
     * 录屏停止完成  action
     */
    public final static String ACTION_STOP_RECORDING_FINISHED = "com.kascend.miroro.lu.action.stop_recording_finished";
    /**
     * 准备录屏  action
     */
    public final static String ACTION_PREPARE_RECORD = "com.kascend.miroro.lu.action.prepare_record";
    /**
     * 显示浮层  action
     */
    public final static String ACTION_SHOW_RECORD_FLOAT = "com.kascend.miroro.lu.action.show_record_float";
    /**
     * 显示录屏主界面  action
     */
    public final static String ACTION_SHOW_RECORD_HOME = "com.kascend.miroro.lu.action.show_record_home";
    /**
     * 显示录屏浮层时的开始时间戳
     */
    public final static String PARAMS_SHOW_RECORD_FLOAT_START_TIMESTAMP = "com.kascend.miroro.lu.params.show_record_float_start_timestamp";
    /**
     * 上传插入  action
     */
    public final static String ACTION_UPLOAD_INSERT = "com.kascend.miroro.lu.action.upload_insert";
    /**
     * 上传的视频信息
     */
    public final static String PARAMS_UPLOAD_VIDEO = "com.kascend.miroro.lu.params.upload_video";
    /**
     * 发来消息Action
     */
    public final static String RECORD_ACTION = "com.kascend.miroro.recordermsg";
    /**
     * 连接Rtmp服务器错误Action
     */
    public final static String CONNECT_RTMP_SERVER_ERROR_ACTION = "connect_rtmp_server_error_action";
    /**
     * 浮层显示action
     */
    public final static String SHOW_FLOAT_VIEW_ACTION = "show_float_view_action";
    /**
     * 浮层关闭action
     */
    public final static String HIDE_FLOAT_VIEW_ACTION = "hide_float_view_action";
    /**
     * 前置摄像头可用actoin
     */
    public final static String FRONT_CAMERA_ENABLE_ACTION = "camera_enable_action";
    /**
     * 前置摄像头不可用actoin
     */
    public final static String FRONT_CAMERA_UNABLE_ACTION = "camera_unable_action";
    /**
     * 在线直播开始 action
     */
    public final static String ONLINE_LIVE_START_ACTION = "online_live_start";
    /**
     * 停播 action
     */
    public final static String OFFLINE_LIVE_ACTION = "offline_action";
    /**
     * 在线时长 action
     */
    public final static String ONLINE_TIME_ACTION = "online_action_time";
    /**
     * 开始直播事件
     */
    public final static String START_RECORD_ACTION = "start_record_action";
    /**
     * Holds the same string as START_RECORD_ACTION, so an intent or message built with either
     * constant matches a comparison using the other.
     */
    public static final String START_REMOTE_ACTION = "start_record_action";
    /**
     * 停止直播事件
     */
    public final static String STOP_RECORD_ACTION = "stop_record_action";
    /**
     * Same string as STOP_RECORD_ACTION, so the two names are interchangeable at runtime.
     */
    public static final String STOP_REMOTE_ACTION = "stop_record_action";
    /**
     * title字段
     */
    public final static String KEY_TITLE = "title";
    /**
     * 标识分享信息
     */
    public static final String SHARE_EXTRA = "share_extra";
    /**
     * openURI拆分出来的thumbnail字段
     */
    public final static String KEY_THUMBNAIL = "thumbnail";
    /**
     * openURI拆分出来的content字段
     */
    public final static String KEY_CONTENT = "content";
    /**
     * openURI拆分出来的videoid字段
     */
    public final static String KEY_VIDEOID = "videoid";
    /**
     * openURI拆分出来的h5url字段
     */
    public final static String KEY_H5URL = "h5url";
    /**
     * openURI拆分出来的weburl字段
     */
    public static final String KEY_WEBURL = "weburl";
    /**
     * openURI的type字段
     */
    public final static String KEY_MESSAGE_TYPE = "type";
    /**
     * 消息类型 分享
     */
    public static final String MESSAGE_TYPE_SHARE = "1";
    /**
     * 消息类型 登录
     */
    public final static String MESSAGE_TYPE_LOGIN = "2";
    /**
     * 消息类型 视频点播
     */
    public final static String MESSAGE_TYPE_PLAYVIDEO = "3";
    /**
     * 消息类型 H5直链
     */
    public final static String MESSAGE_TYPE_H5 = "4";
    /**
     * 消息类型 桌面分享
     */
    public final static String MESSAGE_TYPE_DESKTOPSHARE = "5";
    /**
     * 已存在直播
     */
    public final static String NETWORK_EXIST_LIVING = "exist_living";
    /**
     * 网络状态提示
     */
    public final static String NETWORK_ERROR_EXTRA = "network_error";
    /**
     * 网络请求错误
     */
    public final static String NETWORK_REQUEST_ERROR = "request_error";
    /**
     * 资源信息
     */
    public final static String RESOURCE_INFO = "resource_info";
    /**
     * 用户信息 (登陆用户)
     */
    public final static String USER_INFO = "user_info";
    /**
     * 用户token (登陆用户)
     */
    public final static String USER_TOKEN = "token";
    /**
     * 用户uid (登陆用户)
     */
    public final static String USER_UID = "uid";
    /**
     * 用户openuid (登陆用户)
     */
    public final static String USER_OPEN_UID = "open_uid";
    /**
     * 用户gender (登陆用户)
     */
    public final static String USER_GENDER = "gender";
    /**
     * 用户nickname (登陆用户)
     */
    public final static String USER_NICKNAME = "nickname";
    /**
     * 用户头像 (登陆用户)
     */
    public final static String USER_AVATAR = "avatar";
    /**
     * 用户账号 (登陆用户)
     */
    public final static String USER_ACCOUNT = "user_account";
    /**
     * 用户房间号 (登陆用户)
     */
    public final static String USER_ROOM_ID = "room_id";
    /**
     * 用户房间地址 (登陆用户)
     */
    public final static String USER_ROOM_URL = "room_url";
    /**
     * 服务进程已停止
     */
    public static final String DEAMONDEAD = "deamon_dead";
    /**
     * 服务进程准备好
     */
    public static final String DEAMONREADY = "deamon_ready";
    /**
     * 服务进程安装失败
     */
    public static final String INSTALLDEAMONFAILED = "install_deamon_failed";
    /**
     * 发送数据错误
     */
    public static final String SEND_DATA_ERROR = "send_data_error";
    /**
     * Rtmp连接已经建立
     */
    public static final String RTMPCONNECTED = "rtmp_connected";
    /**
     * Rtmp连接建立失败
     */
    public static final String RTMPCONNECTFAILED = "rtmp_connect_failed";
    /**
     * Rtmp发送数据失败
     */
    public static final String RTMPSENDPACKFAILED = "rtmp_sendpack_failed";
    /**
     * Rtmp发送数据失败code
     */
    public static final String RTMPSENDPACKFAILED_CODE = "rtmp_sendpack_failed_code";
    /**
     * 录像打开文件失败
     */
    public static final String RTMPOPENFILEFAILED = "record_openfile_failed";
    /**
     * 录像管道失败
     */
    public static final String RTMPPIPELINEFAILED = "record_pipeline_failed";
    /**
     * 直播间id extra
     */
    public static final String ROOM_ID_EXTRA = "room_id";
    /**
     * 直播的游戏
     */
    public static final String LIVE_GAME_NAME = "live_game_name";
    /**
     * 直播间标题字段
     */
    public static final String LIVE_TITLE = "live_title";
    /**
     * Equals the value of LIVE_TITLE, and the next key equals LIVE_GAME_NAME, so extras written
     * under one name are read back under the other.
     */
    public static final String LIVE_TITLE_EXTRA = "live_title";
    public static final String LIVE_GAME_NAME_EXTRA = "live_game_name";
    /**
     * Senders and readers match on the string value, not on the constant's name, so both sides
     * must use this exact key.
     */
    public static final String RTMP_URL_EXTRA = "rtmp_url_action";
    public static final String LIVE_STARTED = "live_started";
    /**
     * 直播间公告字段
     */
    public static final String LIVE_ANNOUNCEMENT = "live_announcement";
    /**
     * 直播设置信息字段
     */
    public static final String LIVE_SETTING_INFO = "live_setting_info";
    /**
     * 直播消息type
     */
    public static final String LIVE_MSG_TYPE = "live_msg_type";
    public final static String LIVING_FOCUS = "living_focus";

    /**
     * 清除粉丝评论消息Action
     */
    public final static String DELETE_FANS_COMMENT = "delete_fans_comment";

    /**
     * cs号心跳超时
     **/
    public final static String CS_HEARTBEAT_TIMEOUT = "cs_heartbeat_timeout";
    /**
     * 新用户登录
     */
    public static final String USER_FIRST_LOGIN = "user_login";
    /**
     * 性别为男生
     */
    public static final String GENDER_MALE = "male";
    /**
     * 性别女生
     */
    public static final String GENDER_FEMALE = "female";
    /**
     * 直播浮层权限提示
     **/
    public static final String LIVE_FLOAT_PERMISSION_TIP = "live_float_permission_tip";
    /**
     * 默认每页数据大小
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * 动态文本的最大长度
     */
    public static final int DYNAMIC_TEXT_MAX_LENGTH = 500;

    /**
     * Two distinct line type codes, 0 and 1; a value outside these matches neither type.
     */
    public static final int LINE_TYPE_VIDEO = 0;
    public static final int LINE_TYPE_PIC_TEXT = 1;
    /**
     * 黑名单错误
     */
    public static final int PARSER_EC_BLACKLIST = 403;
    /**
     * 未登录
     */
    public static final int PARSER_EC_NOLOGIN = 401;
    /**
     * 未知错误
     */
    public static final int PARSER_EC_UNKNOW = -1;
    /**
     * Both fallback parser codes are negative, so they cannot collide with the positive codes 401
     * and 403 above.
     */
    public static final int PARSER_EC_NODATA = -2;

    /**
     * Fixed once at class initialization from the external storage root; the two cache folders
     * below are children of this path.
     */
    public static final String MainFolder = new File(Environment.getExternalStorageDirectory(), "kascend/chushoulusdk").getAbsolutePath();
    public static final String ImageCacheFolder = new File(MainFolder, "thumbnail").getAbsolutePath();
    public static final String ClipVideoCacheFolder = new File(MainFolder, "clip_video").getAbsolutePath();

    //视频录制的文件目录
    public static final String RECORD_VIDEO_FOLDER_PATH = "kascend/chushoulusdk/record";

    /**
     * 初始化文件夹
     */
    static {
        // Static initializers run in textual order, so the three path fields above are already set
        // here. mkdirs also creates MainFolder on the way to the thumbnail folder.
        File dir = new File(ImageCacheFolder);
        dir.mkdirs();

        // Plain mkdir creates only the last path segment, so it relies on MainFolder already
        // existing from the mkdirs call above. Swapping these two steps would leave the clip
        // folder uncreated on a fresh device.
        dir = new File(ClipVideoCacheFolder);
        dir.mkdir();
    }

    /**
     * Built by string concatenation under a different subfolder from MainFolder, and not created
     * by the static block, so this file's directory may not exist.
     */
    public static final String LIVE_BKG_ICON_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/kascend/chushoulu/test.jpg";
    /**
     * An int code, separate from the String key NETWORK_ERROR_EXTRA; compare it only against int
     * error values.
     */
    public static final int NETWORK_ERROR = 502;

    /**
     * An unprefixed action string like the other short action names here, unlike the fully
     * qualified ACTION_ constants.
     */
    public final static String SHARE_ACTION = "share_action";
    public static final int SOCKET_ERROR_WIFI_BROKEN = 110;
    public static final int SOCKET_ERROR_SERVER_BROKEN = 32;
    /**
     * Stored key strings: changing either value leaves earlier saved entries unreachable under the
     * new key, whereas renaming the constant is harmless.
     */
    public static final String PRE_KEY_FUNCSO_VERSION = "funcsoversion";
    public static final String PREF_KEY_SPLASH_IMAGE = "pref.key_splash_image";

    public static final int QINIU_ERROR_UNKNOW_RESULT = 11;

    /**
     * A key for a download id; as with the other keys, stored or passed data is matched by this
     * value, not by the constant's name.
     */
    public static final String DOWNLOAD_APK_ID = "download_apk_id";

    public static final int IMAGE_MAX_PIXEL = 1280;
    public static final int IMAGE_QUALITY = 80;

    public static final int RC_NOT_BIND = 1;

}
