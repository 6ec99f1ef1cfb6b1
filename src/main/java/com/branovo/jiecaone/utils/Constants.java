/*
 * Holds app-wide constants: intent-extra keys, image sizes, storage paths, broadcast actions,
 * media type codes, placeholder preview data and printf-style request URL templates that callers
 * such as PushService fill in with String.format. The private constructor keeps the class from
 * being instantiated.
 */
package com.branovo.jiecaone.utils;

import android.os.Environment;

import com.branovo.jiecaone.R;

/**
 * 常量
 */
public final class Constants {

    private Constants() {
        // cannot be instantiated
    }

    public static final String COMMENT_URL = "comment_url";

    public static final String SHARE_CONTENT = "shared_content";

    public static final String SHARE_IMG_URL = "shared_img_url";

    public static final String PIC_WIDTH = "pic_width";

    public static final String PIC_HEIGHT = "pic_height";

    public static final String CONTENT_ID = "content_id";

    public static final String FRIENDS_LIST = "frinds_list";

    public static final long OFFICIAL_UID = 3231771283L;


    /**
     * 控制当前是相对于上线的，还是联调的
     */
    public final static boolean ON_LINE = true;

    public static final int IMGVIEW_WIDTH = 142;
    public static final int IMGVIEW_HEIGHT = 120;

    /**
     * Computed once when the class is initialized, from the external storage directory the
     * platform reports at that moment; the cache and download paths below build on it.
     */
    public final static String PATH_APP = Environment
            .getExternalStorageDirectory().toString()
            + "/zhaojiecao";

    public final static String PATH_CACHE = PATH_APP + "/.imageCache";

    public final static String PATH_DOWNLOAD = PATH_APP + "/Download";

    public final static String OFFICIAL_NAME = "找节操";

    /**
     * Each %s and %d must be matched in order and type by the String.format arguments; a mismatch
     * throws IllegalFormatConversionException. For example, PUSHMESSAGE_JC_URL takes imei as a
     * string, network as an integer and channel as a string.
     */
    public final static String URL_COLLECT = "http://api.example/api/chastity.php?r=favorites/create&imei=%s&network=%d&channel=%s&wuid=%s&id=%s&cancel=%d";

    public static final String URL_JIECAO_LIST = "http://api.example/api/chastity.php?r=statuses/list&imei=%s&machine=%s&osver=%s&ver=%s&network=%d&channel=%s&wuid=%s&max_id=%d&perpage=%d";

    public static final String PUSHMESSAGE_JC_URL = "http://api.example/api/chastity.php?r=pushmessage/list&imei=%s&network=%d&channel=%s";

    public static final String FORWARD_JC_URL = "http://api.example/api/chastity.php?r=statuses/repost&imei=%s&network=%d&channel=%s&wuid=%s&id=%s";

    public static final String GET_COMMENTS_URL = "http://api.example/api/chastity.php?r=comments/list&imei=%s&network=%d&channel=%s&id=%s&max_cid=%s&perpage=%s";

    public static final String SEND_COMMENTS_URL = "http://api.example/api/chastity.php?r=comments/create&imei=%s&network=%d&channel=%s";

    /**
     * In date pattern letters MM is month and mm is minutes, so DATE_FORMAT renders a time as
     * 03-07 14:05 and DATE_FORMAT_TODAY as just 14:05.
     */
    public static String DATE_FORMAT = "MM-dd HH:mm";
    public static String DATE_FORMAT_TODAY = "HH:mm";

    public final static int AT_LIST = 100;
    public static final String ACTION_LOGIN = "com.goodnews.jiecaone.action.login";
    public static final String ACTION_SET_FRESH = "com.goodnews.jiecaone.action.setfresh";
    public static final String ACTION_SET_DISABLE_FRESH = "com.goodnews.jiecaone.action.setdisablefresh";

    public static final String INTENT_MEDIA_TYPE = "MEDIA_TYPE";

    public static final int TYPE_IMAGE = 0;

    public static final int TYPE_GIF = 1;

    /**
     * PRE_URLS, PRE_CONTENTS and PRE_DRAWABLE each hold five entries; any code that pairs them by
     * a shared index depends on the three arrays keeping the same length and order.
     */
    public static final String[] PRE_URLS =
            {"http://ww1.sinaimg.cn/bmiddle/7757a2d5jw1e3rle8xglij.jpg",
                    "http://ww1.sinaimg.cn/bmiddle/71be2037jw1e3snnc0pxjg.gif",
                    "http://ww4.sinaimg.cn/bmiddle/9902405djw1e3semd5i84j.jpg",
                    "http://ww2.sinaimg.cn/bmiddle/c5e0d744jw1e3yk3sog04j20g103udfx.jpg",
                    "http://ww1.sinaimg.cn/bmiddle/8c880a63jw1e3uwncx405j20c81bo78c.jpg"};

    public static final String[] PRE_CONTENTS =
            {"高端内涵图，看懂的举个手~~",
                    "好不节操，这是三亚的游艇吗。怎么可以这样聚众淫乱！",
                    "好伟大的屌丝啊 我在:http://t.cn/zTIKhID",
                    "#神一般的最右#",
                    "专家解释隆胸为啥不能跳水."};

    public static final int[] PRE_DRAWABLE =
            {R.drawable.prev_001,
                    R.drawable.prev_002,
                    R.drawable.prev_003,
                    R.drawable.prev_004,
                    R.drawable.prev_005};
}
