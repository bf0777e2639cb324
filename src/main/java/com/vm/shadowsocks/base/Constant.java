/*
 * Holds the app's shared constants: preference keys, account type and device tag codes, event and
 * mode codes, and server endpoints. appMode selects the REST and websocket endpoints, unless the
 * stproxy.server system property is set, which overrides both. API_BASE_URL and ST_EXTERNAL_PATH
 * are computed once when the class is first loaded, while getAppBaseUrl and getWsUrl read appMode
 * on each call.
 */
package com.vm.shadowsocks.base;

import android.os.Environment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constant {


    /**
     * Application模式(正式/开发)
     */
    public static int appMode=AppMode.RELEASE;

    /**
     * 启动页每个版本只显示一次
     */
    public static final String START_PAGE_VERSION = "start_page_version";
    public static final String SAVE_ACC_NAME="acc_type";
    /**
     * ActivitySplash.setRootMode stores true under this key when the device is found rooted.
     */
    public static final String IS_ROOT="is_root";
    public static final String IS_CHOOSE_CURR_LINE="is_choose_curr_line";
    /**
     * 应用是否开启代理
     */
    public static final String ST_PROXY_MODE="st_proxy_mode";
    /**
     * 网络请求类型 / 1 普通账号（月卡/周卡/天卡），2定向账号（游戏1\游戏2）
     */
    public static final String NET_REQUEST_TYPE="reqType";
    public static final String AUTO_CONN_FROM_ORDERLIST="auto_conn_from_orderlist";
    /**
     * 是否需要自动缩小
     */
    public static final String AUTO_SMALL="auto_small";
    /**
     * 邀请码
     */
    public static final String USER_INVITE_CODE="user_invite_code";
    /**
     * 静态IP：hostId
     */
    public static final String STATIC_HOSTID="static_hostid";

    /**
     * 自动切换ip开关
     */
    public static final String AUTO_CHANGE="auto_change";
    public static final String AUTO_CHANGE_SECOND="auto_change_second";
    public static final String AUTO_LINK="auto_link";
    /**
     * 自动切换ip开关
     */
    public static final String AUTO_RECHANGE_IP="auto_re_ip";
    /**
     * 切换方式
     */
    public static final String AREA_FIXED="area_fixed";
    public static final String ALL_LOCATION="all_location";
    /**
     * 选中省份
     */
    public static final String CHOOSE_PROVICE_JSON="choose_provice_json";
    /**
     * 选中城市
     */
    public static final String CHOOSE_LOCATION_JSON="choose_location_json";
    /**
     * 是否显示了服务或加速协议
     */
    public static final String APP_AGREEMENT="app_agreement";
    /***
     * 全局连接时切换静态IP
     */
    public static final String SWITCH_STATIC_IP="switch_static_ip";
    /**
     * 静态IP：静态IP的相关列表
     */
    public static final String STATIC_IP_LIST="static_ip_list";

    /**
     *悬浮球开关
     */
    public static final String FLOAT_BALL="float_ball";
    /**
     *应用关闭模式：点击加速时，点击界面上的关闭按钮，0，后台模式；1退出模式
     */
    public static final String EXIT_MODE="exit_mode";
    /**
     * INTENT参数 code ,选择城市
     */
    public static final String CHOOSE_LOCATION="choose_location";
    /**
     * 静态IP：lineId
     */
    public static final String STATIC_LINEID="static_lineid";
    public static final String APP_PKG_NAME="org.soutaproxy";

    /**
     * Account type codes are held as strings, not ints, so comparisons against them need equals.
     */
    public static final String ACC_TYPE_PT="1";
    public static final String ACC_TYPE_YX="2";
    public static final String ACC_TYPE_DX="3";
    /**
     *启动App时，自动清理应用数据开关
     */
    public static final String AUTO_CLEAN_APP_DATA="auto_clean_data";
    /**
     * 清理应用数据选择的包名集合
     */
    public static final String SAVE_CLEAN_PKGS="clean_packages";
    /**
     * 用户登陆返回的token，用于鉴权
     */
    public static final String ACCOUNT_TOKEN="account_token";
    public static final String ACCOUNT_INFO="account_info";

    /**
     * 最后一次保存的带token的UUID
     */
    public static final String LAST_UUID = "last_uuid";
    /**
     * 用于直接保存IP段ID
     */
    public static final String SAVE_IPID="save_ipid";
    /**
     * 控制台的调试开关
     */
    public static boolean LogSwitch = false;
    /**
     * log日志输出如文件的开关
     */
    public static final boolean Log2File = false;

    /**
     * Read once at class load, so the storage path stays fixed for the life of the process.
     */
    public static final String ST_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * 服务器返回类型：支付成功
     */
    public final static String PAY_RESULT = "st.iproxy.payresult";
    /**
     * 用户是否有可用余额
     */
    public final static String USER_BALANCE = "user_balance";
    /**
     * 用户是否有可用优惠券
     */
    public final static String USER_COUPONS = "user_coupons";
    /**
     * 用户手机号码
     */
    public final static String USER_PHONE = "user_phone";
    /**
     * 用户账号密码
     */
    public final static String USER_PASS = "user_pass";
    /**
     * 用户token
     */
    public final static String USER_TOKEN = "user_token";
    /**
     * SharedPreference 记录UA伪装的比例
     */
    public final static String USER_AGENT_RATIO = "user_agent_ratio";

    public final static String CONTACT_QQ = "12345678";
    public final static String CONTACT_QQ2 = "87654321";
    public final static String CONTACT_WX = "support_wx";

    /**
     * Static fields initialise in source order, so appMode is already set when getAppBaseUrl runs
     * here. A later change to appMode does not update this field, and a set stproxy.server
     * property wins over the mode entirely.
     */
    public static String API_BASE_URL=System.getProperty("stproxy.server", getAppBaseUrl());
    private static String code_me="10291057";
    private static String code_official="21730855";
    private static String code_huayun="43661905";
    private static String code_user2="81692674";
    private static String code_chuanchuan="49426687";
    private static String code_leishen="54869399";
    /**
     * 邀请码
     */
    public static String INVITE_CODE=code_official;
    /**
     * 微信APPID
     */
    public static String WX_APP_ID="";
    public static String APP_FOLDER="/STProxy";
    public static String IMAGES_FOLDER="/images";
    public static String FAKE_HOST="2.2.2.2";


    public static final int DEV_TAG_UNROOT=3;
    /**
     * Stored under ST_PROXY_MODE by ActivitySplash when initConfig succeeds on a rooted device.
     */
    public static final int DEV_TAG_ROOT=4;
    public static final int DEV_TAG_SIMPLE=5;
    public static final int DEV_TAG_CHANNEL=6;



    /**
     * 事件标识
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventTag {
        /**
         * Members of an annotation type are implicitly public static final, so these are plain int
         * constants used as EventTag.SERVICE_STOP_SUCCESS and so on; with SOURCE retention the
         * annotation itself is not kept in class files.
         */
        int SERVICE_STOP_SUCCESS = 1;
        int CHOOSE_PROVICE_CHANGE = 2;
        int CHOOSE_CITY_CHANGE = 3;
        int START_AUTO_CHANGE = 4;
        int STOP_AUTO_CHANGE = 5;
        int KICK_OFF = 6;
        int RETRY_CHANGE_IP = 7;
        int NET_NOT_AVAILABLE = 8;
        int EVENT_PROXY_SUCCESS = 10;
        int EVENT_RE_CHANGE_IP = 11;
        int ACCOUT_OVERDUE = 12;
        int EVENT_PROXY_MODE_CHANGED = 13;
        int EVENT_EXIT_MODE_CHANGED = 14;
        int EVENT_HEART_BEAT_ERR = 15;
        int EVENT_FLOAT_BALL = 16;


        int EVENT_LOGIN_FAILED = 1001;
    }

    /**
     * App模式
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppMode{
        /**
         * Compared against appMode in getAppBaseUrl and getWsUrl; appMode starts as RELEASE.
         */
        int RELEASE = 1;
        int DEV = 2;
        int BETA = 3;
    }

    /**
     * Returns the endpoint for the appMode current at the call, e.g. RELEASE gives the api host
     * over https; a mode matching no branch returns config as it was first set.
     */
    public static  String getAppBaseUrl(){
        String config = "";
        if(appMode==AppMode.BETA){
            //beta
            config = "https://beta.proxyapp.example";
        }else if(appMode==AppMode.DEV){
            //dev
            config = "http://203.0.113.10:8088";
        }else if(appMode==AppMode.RELEASE){
            //Release
            config = "https://api.proxyapp.example";
        }
        return  config;
    }

    public static  String getWsUrl(){
        if (System.getProperty("stproxy.server") != null) return System.getProperty("stproxy.server").replaceFirst("^http", "ws") + "/messageSocket";
        String config = "";
        // Without the property the socket address follows appMode, using the same host as
        // getAppBaseUrl for DEV and RELEASE.
        if(appMode==AppMode.DEV){
            //dev
            config = "ws://203.0.113.10:8088/messageSocket";
        }else if(appMode==AppMode.RELEASE){
            //Release
            config = "wss://api.proxyapp.example/messageSocket";
        }
        return config;
    }


}
