/*
 * Collects the app-wide constants: IO buffer sizes, the external-storage folder, preference keys,
 * the config file location, and integer codes for data types, statuses, joke types, hot-menu
 * items, title types, image load states and vote operations. Each code group is a set of plain
 * ints that restarts at 0, not an enum, so any int is accepted where a code is expected. Joke
 * compares its type, status and digg fields against these values.
 */
package com.rensavan.joke.data;

import android.os.Environment;

public class Const {

    /**
     * Debug开关
     */
    public static final boolean DEBUG = false;

    /**
     * 网络IO缓冲数组长度
     */
    public static final int NET_BUFFER_LENGTH = 1024;

    /**
     * 本地IO缓冲数组长度
     */
    public static final int LOCAL_BUFFER_LENGTH = 1024 * 1024;

    /**
     * Computed once, when the class is loaded, from Environment.getExternalStorageDirectory. The
     * field is not final, but reassigning it later leaves STATIC_FILE_PATH unchanged, because that
     * path was built from the value at load time.
     */
    public static String FOLDER_XXHH_BASE = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/xxhh";

    /**
     * Fixed at class initialization by appending the file name to the base folder.
     */
    public static final String STATIC_FILE_PATH = FOLDER_XXHH_BASE + "/xxhh.jpg";

    // TAG标题列表的数据类型 静态数据
    public static final int DATA_TYPE_STATIC = 0;

    // TAG标题列表的数据类型 动态数据
    public static final int DATA_TYPE_DYNAMIC = 1;

    // TAG标题列表的数据类型 本地数据
    public static final int DATA_TYPE_LOCAL = 2;

    // 0状态 即，无状态【save/now】
    public static final int STATUS_ZERO = 0;

    // 1状态 即，顶【save/now】或踩【save/now】
    public static final int STATUS_ONE = 1;

    // 2状态 即，有评论【now】或收藏【save】
    public static final int STATUS_TWO = 2;

    // 3状态 即，有评论且收藏【now】或有上传段子及标题【save】
    public static final int STATUS_THREE = 3;

    /**
     * JOKE_TYPE_NONE is the type of a newly created Joke. Joke.isGif tests against JOKE_TYPE_GIF.
     */
    public static final int JOKE_TYPE_NONE = 0;

    public static final int JOKE_TYPE_TEXT = 1;

    public static final int JOKE_TYPE_IMAGE = 2;

    public static final int JOKE_TYPE_GIF = 3;

    public static final int JOKE_TYPE_MIX = 4;

    public static final int JOKE_TYPE_TOPIC = 5;

    /**
     * The hot-menu codes are not in calendar order: week is 0, day is 1 and month is 2.
     */
    public static final int HOT_MENU_ITEM_WEEK = 0;

    public static final int HOT_MENU_ITEM_DAY = 1;

    public static final int HOT_MENU_ITEM_MONTH = 2;

    /**
     * 段子未审核
     */
    public static final int JOKE_STATUS_REVIEW = 0;

    /**
     * 段子审核通过 热门
     */
    public static final int JOKE_STATUS_PASS = 1;

    /**
     * 段子被拒绝
     */
    public static final int JOKE_STATUS_NONE = 2;

    public static final int TITLE_TYPE_NONE = 0;

    public static final int TITLE_TYPE_CONTENT = 1;

    public static final int TITLE_TYPE_LOGIN = 2;

    public static final int TITLE_TYPE_REGISTER = 3;

    /**
     * Image load states run from loading (0), through failed (1), to success (2).
     */
    public static final int IMG_STATUS_LOADING = 0;

    public static final int IMG_STATUS_FAILED = 1;

    public static final int IMG_STATUS_SUCCESS = 2;

    /**
     * These are the values Joke.diggType takes. Joke.setDiggType changes the counters only for UP
     * and DOWN; NONE, or any other int, is stored without touching them.
     */
    public static final int OPER_TYPE_NONE = 0;

    public static final int OPER_TYPE_UP = 1;

    public static final int OPER_TYPE_DOWN = 2;

    /**
     * 配置文件位置
     */
    public static final String CONFIG_URL = "http://s.jokeapp-net.example/android/c.cfg";

    public static final String PREF_NAME = "com.rensavan.joke_preferences";

    public static final String PREF_AVATAR_URL = "avatar_url";

    public static final String PREF_ENCODE_TOKEN = "encodetoken";

    public static final String CHANNEL_ID = "official-android";

    public static final String CELL_TYPE_ANDROID = "android";

    /**
     * 从相册图片添加
     */
    public static String sPhotoFromPics = "photo/pics";

    /**
     * 从照相机添加
     */
    public static String sPhotoFromCamera = "photo/camera";
}
