/*
 * Collects app-wide constants: folder paths, intent and preference keys, request codes, status
 * texts, size units and prebuilt command frames. Most fields are static final. Four static fields
 * are mutable: g_AudioSampleRate, g_SupportPlayback, VERTICAL_LANDSCAPE and g_noFrameCount_global.
 * They act as process-wide shared state that any class can read and change. The host URLs depend
 * on a system property and are built once, when the class is first loaded.
 */
package com.pelvevio.xiamen.dvr.utils;

public class IntenetUrl {

    public static final int SHOW_REAL_TIME = 1;
    /**
     * Record segment lengths in seconds: 3 * 60 gives 180, 5 * 60 gives 300 and 1 * 60 gives 60.
     */
    public static final int RECTIME_THREE_MINUTE = 3 * 60;
    public static final int RECTIME_FIVE_MINUTE = 5 * 60;
    public static final int RECTIME_ONE_MINUTE = 1 * 60;

    /**
     * Folders for normal and event video. The DOWNPATH_ values below repeat the same folders under
     * a /tmp prefix and add a PHOTO folder.
     */
    public static final String LIVE_PLAY_PATH_VIDEO = "/SD0/NORMAL/";
    public static final String LIVE_PLAY_PATH_VIDEO_EVENT = "/SD0/EVENT/";

    public static final String DOWNPATH_VIDEO = "/tmp/SD0/NORMAL/";
    public static final String DOWNPATH_GUARD = "/tmp/SD0/EVENT/";
    public static final String DOWNPATH_PHOTO = "/tmp/SD0/PHOTO/";

    /**
     * Keys are matched by their text, so whoever writes a value and whoever reads it must use the
     * same constant.
     */
    public static final String DATA_EXTRA_BYTE = "data.extra.byte";
    public static final String DATA_EXTRA_ATTRI = "data.extra.attri";
    public static final String DATA_EXTRA_LEN = "data.extra.len";

    public static final String SD_NORMAL_CAPACITY = "normal";
    public static final String SD_EVENT_CAPACITY = "event";
    public static final String SD_PHOTO_CAPACITY = "photo";

    /**
     * File-type codes 0 to 3; each value is distinct, so a switch on them has no overlapping
     * cases.
     */
    public static final int PHOTO_FILE = 0;
    public static final int GUARD_FILE = 1;
    public static final int PLAYBACK_FILE = 2;
    public static final int MAINFRAGMENT_TO_SD_FILE = 3;

    public static final String RECORD = "record";
    public static final String SPLIT_TIME = "split_time";
    public static final String THREE_MINETUE = "3min";
    public static final String FIVE_MINETUE = "5min";
    public static final String ONE_MINETUE = "1min";


    /**
     * These bytes are the payload of the SET_GSENSOR frames further down, one per level: 0x01,
     * 0x02 and 0x03.
     */
    public static final byte SET_GSENSOR_FLAG_HEIGHT = 0x01;
    public static final byte SET_GSENSOR_FLAG_MIDDLE = 0x02;
    public static final byte SET_GSENSOR_FLAG_LOW = 0x03;

    public static final String START_POLICY = "start_policy";
    public static final String IS_FIRST_START = "is_first_start";

    /**
     * These strings equal the platform's Intent.ACTION_SCREEN_ON and ACTION_SCREEN_OFF, so an
     * IntentFilter built from them receives those broadcasts.
     */
    public static final String SCREEN_ON_INTENTFILTER_ACTION = "android.intent.action.SCREEN_ON";
    public static final String SCREEN_OFF_INTENTFILTER_ACTION = "android.intent.action.SCREEN_OFF";


    /**
     * All four request codes differ, so activity results and permission callbacks can be told
     * apart by code alone.
     */
    public static final int REQUEST_CODE_SETTING = 300;
    public static final int REQUEST_CODE_PERMISSION_SD = 100;
    public static final int REQUEST_CODE_PERMISSION_GPS = 101;
    public static final int REQUEST_CODE_FIND_LOCAL = 102;

    //change language
    public static final String CHINESE = "zh";
    public static final String ENGLISH = "en";

    public static final int IS_UPDATE_SOC = 1;
    public static final int IS_UPDATE_MCU = 2;

    public static final int DVR_OTHER_CONNECTED = -3;

    public static final String OFF = "Off";
    public static final String ON = "On";
    public static final String FIVE_MINETUE_STOP_REC = "180s";
    public static final String ONE_MINETUE_STOP_REC = "60s";
    public static final String THREE_MINETUE_STOP_REC = "120s";

    public static final String LOW = "Low";
    public static final String MIDDLE = "Middle";
    public static final String HEIGHT = "High";
    public static final String MICPHONE = "micphone";
    public static final String SENSITIVITY = "sensitivity";
    public static final String LOCK_GSR = "GSR";

    /**
     * Sizes are counted in units where GB = 1024 make one gigabyte, so GB_16 is 16384 and GB_256
     * is 262144; each value fits easily in an int.
     */
    public static final int GB_16 = 16 * 1024;
    public static final int GB_32 = 32 * 1024;
    public static final int GB_8 = 8 * 1024;
    public static final int GB_64 = 64 * 1024;
    public static final int GB_128 = 128 * 1024;
    public static final int GB_256 = 256 * 1024;
    public static final int GB = 1024;

    public static final int FAILE_STOP = 0;
    public static final int OK_STOP = 1;

    //auto power from record time
    public static final int SET_STOP_CAR_RECORD_TIME_FLAG_60 = 60;
    /**
     * These three values equal the payload bytes of SET_STOP_CAR_RECORD_TIME_60, _120 and _180
     * below: 0x3C, 0x78 and 0xB4.
     */
    public static final int SET_STOP_CAR_RECORD_TIME_FLAG_120 = 120;
    public static final int SET_STOP_CAR_RECORD_TIME_FLAG_180 = 180;

    /**
     * Same text as the starting cacheSize in BaseApplication, so a fresh start reports this zero
     * size.
     */
    public static final String ZERO_SIZE = "0B";
    public static final String TOYOTA_WIFI_DVR = "TOYOTA_DVR";
    public static final String TOYOTA_WIFI_DVR_AMBA = "AmbaCam";
    public static final String ERROR_LOG = "errorlog.txt";

    public static final String STARTUP_RECORD_TIME = "startup_recordtime";
    public static final int SPACE_TIME = 800;

    public static final String OUT_OF_FILE_LIST = "out.of.file.list";

    //resolution
    public static final int RESOLUTION_1080 = 3;
    public static final int RESOLUTION_720 = 2;

    public static final String HOMEPAGE_BANNER_PHOTO = "homepage.banner.photo";

    public static final String VOLUME_OFF_ON_PREF_KEY = "volume.off.on.pref.key";
    public static final String VOLUME_OFF = "volume.off";
    public static final String VOLUME_ON = "volume.on";

    /**
     * Audio switch values: 0 closes and 1 opens.
     */
    public static final int CLOSE_AUDIO = 0;
    public static final int OPEN_AUDIO = 1;

    /**
     * Mutable and shared: it starts at 8000, and any class may change it at runtime, with every
     * reader seeing the one value.
     */
    public static int g_AudioSampleRate = 8000;

    public static final String AMBA_VOLUME_OFF_ON_PREF_KEY = "amba.volume.off.on.pref.key";
    /**
     * Mutable shared flag that starts at 1.
     */
    public static int g_SupportPlayback = 1;

    public static final String CHANGE_LANGUAGE_PREF_KEY = "change_language_pref_key";

    public static final String LOCAL_IN = "local.in";
    /**
     * Values for the LOCAL_IN key: 0 selects video, 1 selects photo.
     */
    public static final int LOCAL_IN_VIDEO = 0;
    public static final int LOCAL_IN_PHOTO = 1;

    public static final String FROM_STOP_CAR_RECORD = "from.stop.car.record";
    public static final int MSG_CMD_RESP = 40963;
    public static final String SERVICE_TO_ACTIVITY_RECEIVE_CMD_DATA = "service.to.activity.receive.cmd.data";
    public static final String SERVICE_TO_ACTIVITY_RECEIVE_VIDEO_DATA = "service.to.activity.receive.video.data";
    public static final String SERVICE_TO_ACTIVITY_RECEIVE_AUDIO_DATA = "service.to.activity.receive.audio.data";
    public static final String SERVICE_TO_ACTIVITY_RECEIVE_TIME_BEGIN = "service.to.activity.receive.time.begin";
    public static final String EVENT_REFRESH_LANGUAGE = "event.refresh.language";
    public static final String FROM_RESOLUTION_SETTING = "from.resolution.setting";
    public static final String FROM_REC_TIME = "from.rec.time";
    public static final String FROM_MAINACTIVITY = "from.mainactivity";
    public static final String FROM_MAINACTIVITY_WIFI_RECEIVER = "from.mainactivity.wifi.recriver";
    public static final String FROM_SD_FILE = "from.sd.file";
    public static final String FROM_SD_FILE_LAND = "from.sd.file.land";
    public static final String FROM_AUDIO_SETTING = "from.audio.setting";
    public static final String FROM_FORMATCARD = "from.formatcard";
    public static final String FROM_SERVICE_ONCREATE = "from.service.oncreate";
    public static final String FROM_SETTINGACTIVITY = "from.settingactivity";


    // Command frames: flag, 0x00, length, payload, checksum (sum of the preceding bytes)
    public static final byte SET_STOP_CAR_RECORD_TIME_FLAG = (byte) 0xA2;

    /**
     * The (byte) cast is needed because 0xA3 is an int literal above 127; as a byte it becomes
     * -93, with the same bit pattern.
     */
    public static final byte GET_STOP_CAR_RECORD_TIME_FLAG = (byte) 0xA3;
    /**
     * Checksum: -93 + 0 + 1 + 0 = -92, the byte 0xA4, which is 0xA3 + 0x01. Because the flag is a
     * negative byte, this constant sum fits in a byte and narrows without a cast. A constant sum
     * above 127 would need an explicit cast to compile.
     */
    public static final byte[] GET_STOP_CAR_RECORD_TIME = new byte[]{GET_STOP_CAR_RECORD_TIME_FLAG, 0x00, 0x01, 0x00, GET_STOP_CAR_RECORD_TIME_FLAG + 0x00 +
            0x01 + 0x00};

    /**
     * The two payload bytes 0x00 and 0x3C, read high byte first, give 60. Checksum: -94 + 2 + 60 =
     * -32, the byte 0xE0, which is also 0xA2 + 0x02 + 0x3C.
     */
    public static final byte[] SET_STOP_CAR_RECORD_TIME_60 = new byte[]{SET_STOP_CAR_RECORD_TIME_FLAG, 0x00, 0x02, 0x00, 0x3C, SET_STOP_CAR_RECORD_TIME_FLAG +
            0x00 + 0x02 + 0x00 + 0x3C};
    /**
     * Payload 0x00 and 0x78, read high byte first, gives 120.
     */
    public static final byte[] SET_STOP_CAR_RECORD_TIME_120 = new byte[]{SET_STOP_CAR_RECORD_TIME_FLAG, 0x00, 0x02, 0x00, 0x78, (byte) 0x1D};
    /**
     * 0xB4 is above 127, so it needs the (byte) cast; read high byte first, the payload gives 180.
     */
    public static final byte[] SET_STOP_CAR_RECORD_TIME_180 = new byte[]{SET_STOP_CAR_RECORD_TIME_FLAG, 0x00, 0x02, 0x00, (byte) 0xB4, (byte) 0x59};

    public static final byte GET_GSENSOR_FLAG = (byte) 0xA4;
    /**
     * Checksum: -92 + 1 = -91, the byte 0xA5, which is 0xA4 + 0x01.
     */
    public static final byte[] GET_GSENSOR = new byte[]{GET_GSENSOR_FLAG, 0x00, 0x01, 0x00, GET_GSENSOR_FLAG + 0x00 +
            0x01 + 0x00};

    public static final byte SET_GSENSOR_FLAG = (byte) 0xA5;
    /**
     * The addends are in a different order from the other frames, but the sum is the same.
     */
    public static final byte[] SET_GSENSOR_HEIGHT = new byte[]{SET_GSENSOR_FLAG, 0x00, 0x01, SET_GSENSOR_FLAG_HEIGHT, SET_GSENSOR_FLAG + 0x01 +
            0x00 + SET_GSENSOR_FLAG_HEIGHT};
    /**
     * Checksum: -91 + 1 + 0 + 2 = -88, the byte 0xA8, which is 0xA5 + 0x01 + 0x02.
     */
    public static final byte[] SET_GSENSOR_MIDDLE = new byte[]{SET_GSENSOR_FLAG, 0x00, 0x01, SET_GSENSOR_FLAG_MIDDLE, SET_GSENSOR_FLAG + 0x01 +
            0x00 + SET_GSENSOR_FLAG_MIDDLE};
    /**
     * Checksum: -91 + 1 + 0 + 3 = -87, the byte 0xA9, which is 0xA5 + 0x01 + 0x03.
     */
    public static final byte[] SET_GSENSOR_LOW = new byte[]{SET_GSENSOR_FLAG, 0x00, 0x01, SET_GSENSOR_FLAG_LOW, SET_GSENSOR_FLAG + 0x01 +
            0x00 + SET_GSENSOR_FLAG_LOW};

    public static final byte SEARCH_PHOTO_EVENT_FULL_FLAG = (byte) 0xA7;
    /**
     * Checksum: -89 + 1 = -88, the byte 0xA8, which is 0xA7 + 0x01.
     */
    public static final byte[] SEARCH_PHOTO_EVENT_FULL = new byte[]{SEARCH_PHOTO_EVENT_FULL_FLAG, 0x00, 0x01, 0x00, SEARCH_PHOTO_EVENT_FULL_FLAG + 0x00 +
            0x01 + 0x00};

    /**
     * The matching request frame is SEARCH_DVR_ISP_VERSION, declared further down. This flag is
     * declared first, so the frame sees its value during class setup.
     */
    public static final byte SEARCH_DVR_ISP_VERSION_FLAG = (byte) 0xAB;
    public static final String ISP_VERSION_FLAG = "isp.version.flag";
    public static final String ISP_VERSION_NAME = "isp.version.name";

    /**
     * The zip, bin and SD names share one base per target: the SD name is the bin name without
     * ".bin", and the MD5 names add ".md5" to the bin names. Changing one base means changing
     * every related constant.
     */
    public static final String UPDATE_SOC_ZIP_NAME = "SOC_20190725_V1.0.zip";
    public static final String UPDATE_MCU_ZIP_NAME = "MCU_20190416_V1.0.zip";
    public static final String UPDATE_SOC_BIN_NAME = "SOC_20190725_V1.0.bin";
    public static final String UPDATE_MCU_BIN_NAME = "MCU_20190416_V1.0.bin";
    public static final String UPDATE_SOC_SD_FILE_NAME = "SOC_20190725_V1.0";
    public static final String UPDATE_MCU_SD_FILE_NAME = "MCU_20190416_V1.0";
    /**
     * Both update targets use the same folder, which is also the common prefix of the DOWNPATH_
     * folders.
     */
    public static final String UPDATE_SOC_BIN_PATH = "/tmp/SD0/";
    public static final String UPDATE_MCU_BIN_PATH = "/tmp/SD0/";
    public static final String UPDATE_SOC_BIN_NAME_MD5 = "SOC_20190725_V1.0.bin.md5";
    public static final String UPDATE_MCU_BIN_NAME_MD5 = "MCU_20190416_V1.0.bin.md5";

    /**
     * 0x04, EVENT_FULL_FLAG 0x10 and PHOTO_FULL_FLAG 0x20 each set a different single bit. They
     * can be combined and tested with a bitwise AND; for example, 0x30 has both full bits set.
     */
    public static final byte SEARCH_PHOTO_BAD_CARD_FLAG = (byte) 0x04;
    /**
     * Java accepts brackets after the name as well as after the type. Checksum: -85 + 1 = -84, the
     * byte 0xAC, which is 0xAB + 0x01.
     */
    public static final byte SEARCH_DVR_ISP_VERSION[] = new byte[]{SEARCH_DVR_ISP_VERSION_FLAG, 0x00, 0x01, 0x00, SEARCH_DVR_ISP_VERSION_FLAG + 0x00 +
            0x01 + 0x00};

    //check update isp version
    public static final String ISP_485B_FLAG = "1.24r2";
    public static final String ISP_015B_FLAG = "1.24r1";
    public static final String ISP_281B_FLAG = "1.24r3";

    //sd card statues
    public static final String SD_STATUES_NEED_FORMAT = "need format";
    /**
     * These statuses are compared as whole strings, and several contain spaces, such as "need
     * format". SD_STATUES_NORMAL has the same text as SD_NORMAL_CAPACITY, so a string comparison
     * cannot tell the two apart.
     */
    public static final String SD_STATUES_NORMAL = "normal";
    public static final String SD_STATUES_OTHER_CONNECTED = "otherconnected";
    public static final String SD_STATUES_EVENT_FULL = "eventfull";
    public static final String SD_STATUES_NO_CARD = "no card";
    public static final String SD_STATUES_WP = "write protect";
    public static final String SD_STATUES_FULL = "full";
    public static final String SD_STATUES_FRAGMENT = "fragment";

    //sd card full flag
    public static final byte EVENT_FULL_FLAG = (byte) 0x10;
    public static final byte PHOTO_FULL_FLAG = (byte) 0x20;

    //live paly horizontal or vertical
    public static final int VERTICAL = 1;
    /**
     * VERTICAL_LANDSCAPE below starts as VERTICAL.
     */
    public static final int LANDSCAPE = 2;
    public static final String SYSTEM_REASON = "reason";
    public static final String SYSTEM_HOME_KEY = "homekey";
    public static final String SYSTEM_HOME_KEY_LONG = "recentapps";

    //host_path
    public static final String HOST = System.getProperty("amba.camera.host", "192.168.42.1");
    /**
     * HOST reads the system property amba.camera.host when the class loads and falls back to a
     * built-in default. Both prefixes are concatenated at that same moment, so setting the
     * property later changes neither HOST nor them. They are not compile-time constants, so other
     * classes read these fields at runtime instead of copying the text in.
     */
    public static final String HOST_PATH_RTSP = "rtsp://" + HOST;
    public static final String HOST_PATH_HTTP = "http://" + HOST;

    /**
     * Not final, so any class can reassign it at runtime, and every reader sees the change.
     */
    public static int VERTICAL_LANDSCAPE = VERTICAL;
    /**
     * NETWORK_4G_5G and DOWN_PROGRESS are both 0, and the two 1-valued codes also share a value,
     * so each pair is only meaningful in its own context.
     */
    public static final int NETWORK_4G_5G = 0;
    public static final int NETWORK_WIFI_BUT_NO_INT = 1;
    public static final int DOWN_PROGRESS = 0;
    public static final int DOWN_TIP = 1;

    /**
     * Mutable shared long that starts at 0; as a long it does not wrap at the int limit.
     */
    public static long g_noFrameCount_global = 0;
}
