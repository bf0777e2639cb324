/*
 * Main screen of a proxy client. It logs a user in over the HTTP API, asks the server for a proxy
 * IP, then starts either the local VPN service (unroot mode) or a bound STProxyService (root mode)
 * with the settings the server returns. Data passes through shared fields: requestLogin fills
 * userLoginBean and deviceKey, requestClientIp fills host, port, password and ipId and then calls
 * serviceStart. serviceStop tears the tunnel down and runs the next step chosen by whichever of
 * needReconnect, needExit, needError or needRelogin is set. MainHandler runs the timed work
 * (websocket heartbeat, network probing, timed IP rotation), and EventBus events from other
 * screens and services all arrive in eventBusNotification.
 */
package com.vm.shadowsocks;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.huxq17.floatball.libarary.FloatBallManager;
import com.huxq17.floatball.libarary.floatball.FloatBallCfg;
import com.huxq17.floatball.libarary.permission.FloatPermissionManager;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.api.OkHttpWebsocket;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.base.EasyPermissions;
import com.vm.shadowsocks.bean.AppVersionBean;
import com.vm.shadowsocks.bean.CertifyInfo;
import com.vm.shadowsocks.bean.ClientIpBean;
import com.vm.shadowsocks.bean.DataSynEvent;
import com.vm.shadowsocks.bean.LocationBean;
import com.vm.shadowsocks.bean.StaticIPBean;
import com.vm.shadowsocks.bean.UserLoginBean;
import com.vm.shadowsocks.bean.WebSocketBean;
import com.vm.shadowsocks.core.AppInfo;
import com.vm.shadowsocks.core.AppProxyManager;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.fragment.BuyFragment;
import com.vm.shadowsocks.fragment.MyFragment;
import com.vm.shadowsocks.fragment.UpgradeDialog;
import com.vm.shadowsocks.utils.DeviceIdUtil;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxAppTool;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxTimeTool;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StatusBarUtil;
import com.vm.shadowsocks.utils.StringUtil;
import com.vm.shadowsocks.utils.SystemBarUtils;
import com.vm.shadowsocks.view.MoreOptionPopup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.soutaproxy.STProxyService;
import org.soutaproxy.utils.FileUtils;
import org.soutaproxy.utils.Utils;

public class STProxyOwnUse extends AppCompatActivity implements LocalVpnService.onStatusChangedListener, EasyPermissions.PermissionCallbacks, ServiceConnection {

    private static final String TAG = "STProxy-"+"<STProxyOwnUse>";
    /**
     * Message codes handled by MainHandler; they are posted by this activity, by WSCallback and by
     * the handler itself. MSG_RE_CHANGE_IP falls through into the MSG_NET_ERR case, so both end by
     * showing a status line.
     */
    private static final int MSG_WS_SEND_TEXT = 1001, MSG_ACCOUNT_OVERDUE = 1002, MSG_HERTBEAT_OFFLINE = 1003, MSG_RE_CHANGE_IP = 1005;
    private static final int MSG_CHECK_NETWORK = 1008, MSG_HEART_BEAT_ERR = 1009, AUTO_CHANGE = 0x3, MSG_NET_ERR = 1004;
    /**
     * Request code for the VPN consent screen opened in serviceStart; onActivityResult matches it
     * to start the VPN service once consent is given.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 1985;
    /**
     * Shared by the storage request in onCreate and by checkPermission, so both results come back
     * under the same code.
     */
    protected static final int RC_PERM = 123;
    protected static String reSting = "请给予应用必要权限，让程序可正常工作。";
    /*  协议版本
     *  1-普通版，2-专享版，3-独享版，需要与服务器返回的版本字段对应
     */
    private static String version = "1";

    /**
     * Filled from a successful IP response. The needError branch of serviceStop sets host to
     * Constant.FAKE_HOST, and onStatusChanged skips heartbeats and probing while host holds that
     * value.
     */
    String host, ipName, encryptMethod;
    int port;
    /**
     * ipId is the server-side id of the IP this device holds, with 0 meaning none. lastIpId is the
     * last id the server granted; a fetch that fails for good copies it back into ipId.
     */
    int ipId, lastIpId;
    /**
     * Comes from DeviceIdUtil and is saved under "deviceNo"; requestLogin compares the saved value
     * with this one before it keeps a leftover ipId.
     */
    private String deviceNo;

    /**
     * Root mode fills user and password with the SOCKS credentials from the IP response. Unroot
     * mode puts the shadowsocks password in password and leaves user unset.
     */
    String user, password;
    /**
     * Built as "username:deviceNo" by changeLoginView or creatDeviceKeyIfNull. It is sent with
     * every IP request, every release and every websocket heartbeat.
     */
    private String deviceKey;
    boolean isCertified;  //是否已经实名认证
    boolean isFixedIp, isUseHistoryLine;   //是否是固化IP
    /**
     * Saved under static_hostid and static_lineid. requestClientIp sends them instead of a
     * location when a fixed IP or history line is in use and hostId is above 0.
     */
    int hostId, lineId;   //走固定IP代理使用的属性值 hostId, lineId
    /**
     * History of assigned lines, newest first, capped at 100 entries and persisted as JSON under
     * "static_ip_list"; initFixedIPInfo loads it and makes sure it is never null.
     */
    List<StaticIPBean> staticIPList;

    /**
     * Probed in turn by the MSG_CHECK_NETWORK case of MainHandler, picked by netCheckCount modulo
     * the array length.
     */
    public static final String[] NET_CHECK_URLS = new String[]{"https://pv.sohu.com/cityjson?ie=utf-8", "https://restapi.amap.com", "https://map.qq.com/api"};
    MoreOptionPopup moreOptionPopup;

    /**
     * Loaded in onStart. When both this flag and the map are set, a successful IP fetch hands the
     * map's package names to CleanAppDataTask.
     */
    private boolean isAutoCleanAppData;
    boolean isFloatBall = false;
    Map<String, Boolean> appCleanSelectedMap;
    /**
     * Built by serviceStart in root mode. onServiceConnected pushes it to the service, which is
     * how the settings reach a service that was still binding when serviceStart ran.
     */
    Bundle proxyBundle;

    /**
     * 已用量与总用量
     */
    private int currUsaging = 0, totalUsage = 0;
    /**
     * Counts failed IP fetches. requestClientIp retries while it is below 3, and a successful
     * proxy start or any IP response sets it back to 0.
     */
    private int netErrRetryIpCount = 0;
    /**
     * Time of the last accepted doChangeIp call, used for its 1200 ms debounce. A "405" or "400"
     * reply sets it to 0 so the next tap is not debounced.
     */
    private long lastRequestTime;
    /**
     * Maps ipId to the time of the last fetch made while holding it. A successful fetch stores 0
     * for the new id, and an absent key skips the check. Example: a fetch under id 7 stores time t
     * and the server answers "416". Another fetch under id 7 before t+15000 ms is then refused
     * locally without reaching the server.
     */
    Map<Integer, Long> reqTimeCntMap = new HashMap<>();

    /**
     * Interval for timed IP rotation. A value below 15 never schedules AUTO_CHANGE, and the dialog
     * is offered 15 when this is 0.
     */
    private int autoChangeSecond = 0;
    private boolean autoChange = false;
    /**
     * Guards against overlapping login and IP requests. It goes false when a request starts and
     * comes back true on each response path or early return.
     */
    private boolean canClick = true;
    /**
     * needReconnect, needExit, needError and needRelogin are read by serviceStop in that order.
     * Only the first one set acts, and it is cleared as it acts.
     */
    private boolean needReconnect = false;
    private boolean needExit = false;
    private boolean needError = false;
    private boolean needRelogin = false;
    /**
     * Created in onCreate before anything posts to it; onStart and WSCallback both depend on that
     * order.
     */
    MainHandler handler = null;

    WSCallback wsCallback;
    /**
     * When set, automatic reconnects ask for currLocation, the location of the last assigned IP,
     * rather than the saved location choice.
     */
    boolean isFixedArea = false;

    /**
     * Set in onResume and cleared in onPause. A successful fetch jumps to the home screen only
     * while this is true.
     */
    boolean isAppFront = true;
    /**
     * Counts consecutive probe failures and also selects the probe URL. Only a successful probe
     * sets it back to 0.
     */
    int netCheckCount = 0;
    String netCheckUrl = "";

    private ImageView rightmenu;
    String gUsername = "";
    String gUserpass = "";

    MyFragment myCenterFragment;
    BuyFragment buyFragment;

    /**
     * Read once in onCreate from "st_proxy_mode". It decides between STProxyService (root) and
     * LocalVpnService plus websocket (unroot) everywhere below.
     */
    int stProxyMode = Constant.DEV_TAG_UNROOT;
    /**
     * stExitMode is the saved exit_mode setting. currExitMode is what the logout button does now:
     * true means exit, false means only disconnect and release the IP.
     */
    boolean currExitMode = true;
    boolean stExitMode = true;
    RadioGroup mRadiogroup;
    View homeLayout, buyLayout;
    /**
     * 底部导航
     */
    RadioButton shopRadio;
    RadioButton homeRadio;
    RadioButton myRadio;

    /**
     * Starts this screen from any context.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, STProxyOwnUse.class));
    }

    /**
     * Binding finishes asynchronously after serviceStart. The bundle prepared there is passed to
     * changeIP here, so the first bind also starts the proxy.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        RxLogTool.i(TAG, "onServiceConnected");
        binder = (STProxyService.STBinder) service;
        isBind = true;
        binder.getService().changeIP(proxyBundle);
    }

    /**
     * Only clears isBind; calls guarded by isBind stop reaching the service, while binder keeps
     * its last value.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        RxLogTool.e(TAG, "onServiceDisconnected");
        isBind = false;
    }

    /**
     * Picks the header image for the new orientation, as onCreate does at start.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            view_top.setImageResource(R.mipmap.home_topview_heng);
        }else{
            view_top.setImageResource(R.mipmap.home_topview_shu);
        }
    }

    /**
     * Set back to false each time an IP is assigned.
     */
    static boolean isStopAutoReIp = false;
    static boolean isAutoReIp = false;     // 断线自动重连
    /**
     * Reloads settings every time the screen becomes visible, so changes made on settings screens
     * take effect on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        isAutoReIp = RxSharedPreferencesUtil.getInstance().getBoolean("auto_re_ip", false);

        isFixedArea = RxSharedPreferencesUtil.getInstance().getBoolean("area_fixed", false);
        // A running root service gets the new auto-reconnect setting only while it is bound.
        if (stProxyMode == Constant.DEV_TAG_ROOT && isBind) {
            binder.getService().setIsAutoReIp(isAutoReIp);
        }

        // Network probing runs only while an IP is held (ipId above 0); the first probe comes 3 s
        // later, and any pending probe is replaced.
        if (isAutoReIp && ipId > 0) {
            if (handler.hasMessages(MSG_CHECK_NETWORK))
                handler.removeMessages(MSG_CHECK_NETWORK);
            handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 3000);
        } else {
            handler.removeMessages(MSG_CHECK_NETWORK);
        }

        isAutoCleanAppData = RxSharedPreferencesUtil.getInstance().getBoolean("auto_clean_data", false);
        if (isAutoCleanAppData) {
            String appSelectJson = RxSharedPreferencesUtil.getInstance().getString("clean_packages");
            Type type = new TypeToken<Map<String, Boolean>>() {
            }.getType();
            appCleanSelectedMap = GsonUtil.getGson().fromJson(appSelectJson, type);
        }

        isFloatBall = RxSharedPreferencesUtil.getInstance().getBoolean("float_ball", false);
        // The float ball is created on first use; after that the same manager is only shown again.
        if (isFloatBall) {
            if (mFloatballManager == null) {
                initFloatBall();
            } else {
                mFloatballManager.show();
            }
        }

        //静态IP相关
        isFixedIp = RxSharedPreferencesUtil.getInstance().getBoolean("switch_static_ip", false);
        isUseHistoryLine = RxSharedPreferencesUtil.getInstance().getBoolean("is_choose_curr_line");
        // Fixed-IP mode loads the saved host/line and history list and shows the history entry in
        // the popup menu.
        if (isFixedIp) {
            initFixedIPInfo();
            moreOptionPopup.getTv_location_history().setVisibility(View.VISIBLE);
        }
        // Another screen sets "is_choose_curr_line" to reconnect once to the saved host/line.
        // doChangeIp(true) leads to requestClientIp sending hostId and lineId, and clearing the
        // flag stops the next onStart from doing it again.
        if(isUseHistoryLine){
            hostId = RxSharedPreferencesUtil.getInstance().getInt("static_hostid");
            lineId = RxSharedPreferencesUtil.getInstance().getInt("static_lineid");
            doChangeIp(true);

            RxSharedPreferencesUtil.getInstance().putBoolean("is_choose_curr_line", false);
        }
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    private STProxyService.STBinder binder = null;
    boolean isBind = false;


    /**
     * Reads pkglist.txt under Constant.ST_EXTERNAL_PATH + "/Android/", one package name per line,
     * and adds an AppInfo for each line to AppProxyManager.Instance.proxyAppInfo. It returns the
     * lines joined with no separator, or "" when the folder or file is missing or reading throws.
     * Each call adds the entries again.
     */
    private String getPkgListFromFile() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            File dir = new File(Constant.ST_EXTERNAL_PATH + "/Android/");
            if (dir.exists() == false) {
                RxLogTool.e("storage not exists：" + dir.getAbsolutePath());
                return "";
            }
            File file = new File(dir, "pkglist.txt");
            if (!file.exists()) {
                RxLogTool.e("file not exists:" + file.getAbsolutePath());
                return "";
            }
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);

                AppInfo app = new AppInfo();
                app.setPkgName(line);
                AppProxyManager.Instance.proxyAppInfo.add(app);

                RxLogTool.e("pgk:" + line);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * 用于完成对固定IP相关操作
     */
    void initFixedIPInfo() {
        int saveId = RxSharedPreferencesUtil.getInstance().getInt("static_hostid", 0);
        int lineid = RxSharedPreferencesUtil.getInstance().getInt("static_lineid", 0);

        if (isUseHistoryLine || hostId == 0 || lineId == 0) {
            hostId = saveId;
            lineId = lineid;
        } else {
            RxSharedPreferencesUtil.getInstance().putInt("static_hostid", hostId);
            RxSharedPreferencesUtil.getInstance().putInt("static_lineid", lineId);
        }

        final String staticIpListStr = RxSharedPreferencesUtil.getInstance().getString("static_ip_list", "");
        if (!TextUtils.isEmpty(staticIpListStr)) {
            staticIPList = GsonUtil.getGson().fromJson(staticIpListStr, new TypeToken<List<StaticIPBean>>() {
            }.getType());
        }
        if (staticIPList == null) {
            staticIPList = new ArrayList<>();
        }
    }

    /**
     * Ordering matters here. The handler exists before WSCallback and the timers use it. Unroot
     * mode registers the VPN status listener and websocket callback, loads the package list only
     * if storage permission is already held, and then writes defaults into preferences. Root mode
     * only resets the network.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        RxLogTool.e(TAG, "onCreate:" + Build.VERSION.SDK_INT);

        ButterKnife.bind(this);
        RxEventBusTool.registerEventBus(this);
        SystemBarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.translate)); //设置顶部导航栏

        stProxyMode = RxSharedPreferencesUtil.getInstance().getInt("st_proxy_mode", Constant.DEV_TAG_UNROOT);
        handler = new MainHandler(this);
        //开启AppProxy
        if (stProxyMode == Constant.DEV_TAG_UNROOT) {
            LocalVpnService.addOnStatusChangedListener(this);
            wsCallback = new WSCallback(handler);
            OkHttpWebsocket.setWebsocketCallback(wsCallback);

            new AppProxyManager(this.getApplicationContext());
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(this, getString(R.string.ask_again), RC_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                getPkgListFromFile();
            }
            //初始化默认配置
            RxSharedPreferencesUtil.getInstance().putBoolean("auto_re_ip", true);
            RxSharedPreferencesUtil.getInstance().putBoolean("area_fixed", true);
            RxSharedPreferencesUtil.getInstance().putBoolean("exit_mode", false);
        } else {
            STProxyService.resetNetwork(getApplicationContext());
        }

        homeLayout = findViewById(R.id.id_home_layout);
        buyLayout = findViewById(R.id.id_container);
        buyLayout.setVisibility(View.GONE);

        rightmenu = findViewById(R.id.rightmenu);
        rl_login = findViewById(R.id.rl_login);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        tv_login = findViewById(R.id.tv_login);
        tv_exit = findViewById(R.id.tv_exit);

        rl_has_login = findViewById(R.id.rl_has_login);
        tv_user_level = findViewById(R.id.tv_user_level);
        tv_link_ip = findViewById(R.id.tv_link_ip);
        tv_link_name = findViewById(R.id.tv_link_name);
        tv_link_status = findViewById(R.id.tv_link_status);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_user_count = findViewById(R.id.tv_user_count);
        tv_user_time = findViewById(R.id.tv_user_time);
        tv_get_ip = findViewById(R.id.tv_get_ip);
        tv_logout = findViewById(R.id.tv_logout);
        view_top = findViewById(R.id.view_top);

        mRadiogroup = findViewById(R.id.main_radiogroup);
        mRadiogroup.setOnCheckedChangeListener(new RadioCheckListener());
        shopRadio = findViewById(R.id.tab_shop);
        homeRadio = findViewById(R.id.tab_home_page);
        myRadio = findViewById(R.id.tab_my_center);

        int orientation = getResources().getConfiguration().orientation;
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
            view_top.setImageResource(R.mipmap.home_topview_heng);
        }else if(orientation==Configuration.ORIENTATION_PORTRAIT){
            view_top.setImageResource(R.mipmap.home_topview_shu);
        }

        // Fragments are created only on a fresh start. After recreation both fields stay null and
        // showFragment returns without doing anything.
        if(savedInstanceState == null){
            buyFragment = BuyFragment.newInstance();
            myCenterFragment = MyFragment.newInstance();
        }

        moreOptionPopup = new MoreOptionPopup(this);
        moreOptionPopup.getTv_settings().setOnClickListener(new OpenSettingsListener(this));
        moreOptionPopup.getTv_choose_location().setOnClickListener(new OpenLocationListener(this));
        moreOptionPopup.getTv_static_ip_list().setOnClickListener(new OpenStaticIpListListener(this));
        // The listeners for the auto-change, location and history entries are set each time the
        // menu opens, so the handlers read the current login and fixed-IP state.
        rightmenu.setOnClickListener(v -> {
            moreOptionPopup.getTv_auto_change().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offers to switch timed rotation to the opposite of its current state, with
                    // 15 s as the interval when none is set.
                    ExtendFunDialog.showExtendFuncDialog(STProxyOwnUse.this, !autoChange, autoChangeSecond == 0 ? 15 : autoChangeSecond, false, null);
                }
            });
            moreOptionPopup.getTv_location_choose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userLoginBean == null || userLoginBean.getData() == null)
                        return;
                    AreaChooseDialog.showAreaChooseDialog(STProxyOwnUse.this, userLoginBean.getData().getVersion());
                }
            });
            moreOptionPopup.getTv_location_history().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFixedIp) {
                        if (userLoginBean == null || userLoginBean.getData() == null)
                            return;
                        StaticIpSelectDialog.showStaticIpSelectDialog(STProxyOwnUse.this, userLoginBean.getData().getVersion());
                    }
                }
            });
            moreOptionPopup.showAsDropDown(rightmenu, 0, -30);
        });
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                gUsername = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                gUserpass = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Keyboard Done starts a login directly. Returning true marks every editor action as
        // handled.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (i == EditorInfo.IME_ACTION_DONE) {
                    requestLogin();
                    RxAppTool.hideSoftKeyboard(STProxyOwnUse.this);
                }
                return true;
            }
        });

        // canClick blocks repeated taps while a login is in flight; requestLogin sets it true
        // again on every path.
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canClick) {
                    canClick = false;
                    requestLogin();
                }
            }
        });

        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        tv_get_ip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canClick) {
                    doChangeIp(false);
                }
            }
        });

        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        // In unroot mode this reads the false just written in onCreate, so successful fetches
        // switch the button to disconnect mode.
        stExitMode = RxSharedPreferencesUtil.getInstance().getBoolean("exit_mode", true);

        autoChange = RxSharedPreferencesUtil.getInstance().getBoolean("auto_change", false);
        autoChangeSecond = RxSharedPreferencesUtil.getInstance().getInt("auto_change_second", 15);
        // 连接ip的id值
        creatNewDeviceNo();
        // Restores the IP id from the last session so requestLogin can release it.
        ipId = RxSharedPreferencesUtil.getInstance().getInt("save_ipid", 0);
        lastIpId = ipId;

        // A saved account fills both fields. A token or the auto_link setting then logs in without
        // user action.
        userLoginBean = RxLoginTool.getAccountInfo();
        if (userLoginBean != null) {
            gUsername = userLoginBean.getData().getUsername();
            gUserpass = userLoginBean.getData().getPassword();
            et_username.setText(gUsername);
            et_password.setText(gUserpass);
        }
        changeLoginView();
        boolean isNoExit = RxSharedPreferencesUtil.getInstance().getBoolean("auto_link");
        if ((RxLoginTool.getToken() != null || isNoExit) && userLoginBean != null)
            requestLogin();

        // The version check waits 1.5 s so the login above goes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestVersionCheck();
            }
        }, 1500);
    }

    private Fragment showFg = null;

    /**
     * Hides the fragment shown before and adds or shows the requested one in id_container. It adds
     * only when the fragment is not added and no fragment has that tag. The commit is skipped
     * while finishing, but this.showFg is updated either way.
     */
    private void showFragment(Fragment showFg, String tag) {
        if (showFg == null) {
            return;
        }

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (!showFg.isAdded() && getSupportFragmentManager().findFragmentByTag(tag) == null) {
            if (this.showFg != null) {
                tx.hide(this.showFg).add(R.id.id_container, showFg, tag);
            } else {
                tx.add(R.id.id_container, showFg, tag);
            }
        } else {
            if (this.showFg != null) {
                tx.hide(this.showFg).show(showFg);
            } else {
                tx.show(showFg);
            }
        }

        this.showFg = showFg;
        if (!isFinishing()) {
            tx.commitAllowingStateLoss();
        }
    }


    /**
     * Location id of the last assigned IP; requestClientIp sends it on automatic reconnects when
     * isFixedArea is set.
     */
    int currLocation = 0;

    /**
     * Saving the id lets requestLogin detect a device id that differs from the one stored.
     */
    private void creatNewDeviceNo() {
        deviceNo = DeviceIdUtil.getDeviceId(this);
        RxSharedPreferencesUtil.getInstance().putString("deviceNo", deviceNo);
    }

    /**
     * Leaves deviceKey empty when there is no login data yet, so callers can still send an empty
     * key.
     */
    private void creatDeviceKeyIfNull() {
        if (TextUtils.isEmpty(deviceKey)) {
            if (TextUtils.isEmpty(deviceNo))
                creatNewDeviceNo();

            if (userLoginBean != null && userLoginBean.getData() != null)
                deviceKey = userLoginBean.getData().getUsername() + ":" + deviceNo;
        }
    }

    /**
     * 退出应用时调此方法
     */
    private void exit() {
        if (Constant.LogSwitch) {
            String str = RxTimeTool.milliseconds2YYMMDDHHMMString(System.currentTimeMillis());
            str = "=====>End" + str;
            String folderPath = Constant.ST_EXTERNAL_PATH;
            FileUtils.writeTxtToFile(str, folderPath, "/sttest.txt");
        }

        if (currExitMode == true) {
            //用于没有开启代理,退出应用
            if (stProxyMode == Constant.DEV_TAG_ROOT && !STProxyService.isServiceStarted()) {
                STProxyService.resetNetwork(this);
                finish();
                return;
            }

            needExit = true;
            // In root mode this does not finish the activity; the SERVICE_STOP_SUCCESS branch of
            // eventBusNotification later calls requestRemoveIp(true, 0), which does.
            serviceStop(false);
        } else {
            disconnectProxy();
        }
    }

    /**
     * Stops all handler timers and logs out. Unroot mode then closes the websocket and stops the
     * VPN service, while root mode ends the process with System.exit(0).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RxLogTool.e(TAG, "onDestroy");
        handler.removeMessages(AUTO_CHANGE);
        handler.removeMessages(MSG_WS_SEND_TEXT);
        handler.removeMessages(MSG_CHECK_NETWORK);
        RxLoginTool.logout();// 清空所有数据及账号信息
        RxEventBusTool.unRegisterEventBus(this);
        if (stProxyMode == Constant.DEV_TAG_UNROOT) {
            LocalVpnService.removeOnStatusChangedListener(this);
            OkHttpWebsocket.removeWebsocketCallback();
            OkHttpWebsocket.close("exit");
            try {
                stopService(new Intent(this, LocalVpnService.class));
            } catch (Exception e) {
            }
        } else {
            System.exit(0);
        }
    }

    /**
     * 用于在代理开启模式，即整个手机流量均由VPN走,断开代理
     */
    private void disconnectProxy() {
        if (handler.hasMessages(AUTO_CHANGE)) {
            handler.removeMessages(AUTO_CHANGE);
        }

        if (handler.hasMessages(MSG_WS_SEND_TEXT)) {
            handler.removeMessages(MSG_WS_SEND_TEXT);
        }

        tv_link_ip.setText("无连接");
        tv_link_name.setText("已断开");
        tv_link_status.setText("");
        tv_logout.setText("正在断开");
        if (stProxyMode == Constant.DEV_TAG_ROOT) {
            if (binder != null)
                binder.getService().stopHeartBeatMessage();
            STProxyService.resetNetwork(this);
        } else if (LocalVpnService.IsRunning) {
            // Clears the static LocalVpnService.IsRunning flag; serviceStop does the same for
            // unroot mode.
            LocalVpnService.IsRunning = false;
        }

        requestRemoveIp(true, 0);
    }

    private ImageView view_top;
    private TextView tv_FloatBallName, tv_floatBallIp;
    FloatBallManager mFloatballManager;
    private EditText et_username;
    private EditText et_password;
    private TextView tv_login;
    private TextView tv_exit;
    private LinearLayout rl_has_login;
    private LinearLayout rl_login;
    private TextView tv_user_level;
    private TextView tv_link_ip;
    private TextView tv_link_name;
    private TextView tv_link_status;
    private TextView tv_user_name;
    private TextView tv_user_count;
    private TextView tv_user_time;
    private TextView tv_get_ip;
    private TextView tv_logout;

    @Override
    protected void onResume() {
        super.onResume();
        isAppFront = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean autoConn = intent.getBooleanExtra("auto_conn_from_orderlist", false);
            if (autoConn) {
                tv_link_ip.setText("无连接");
                tv_link_name.setText("已断开");
                gUsername = intent.getStringExtra("username");
                gUserpass = intent.getStringExtra("password");
                homeRadio.toggle();
                needRelogin = true;
                if (totalUsage <= 0) {
                    requestLogin();
                } else {
                    serviceStop(false);
                }
            }
            RxLogTool.e("onNewIntent: " + autoConn);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            //按返回键时，应用进入后台运行
            if (ipId <= 0) {
                exit();
            } else {
                try {
                    final Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory("android.intent.category.HOME");
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    boolean isNeedUpgrade;

    /**
     * Compares the server's versionCode, a string parsed with Integer.valueOf, with the installed
     * version and shows the badge dot when it is newer. A forced upgrade on API 23+ first needs
     * storage permission; when it is missing the method asks for it and returns before showing the
     * dialog.
     */
    private void requestVersionCheck() {
        Map<String, String> params = new HashMap<>();
        params.put("channelCode", Constant.INVITE_CODE);
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/version", params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                AppVersionBean appVersionBean = GsonUtil.getBean(response, AppVersionBean.class);
                if (appVersionBean == null)
                    return;
                if (appVersionBean.getData() == null) {
                    return;
                }
                STProxyOwnUse.this.appVersionBean = appVersionBean.getData();
                if (STProxyOwnUse.this.appVersionBean.getVersionCode() == null)
                    return;
                int versionCode = Integer.valueOf(STProxyOwnUse.this.appVersionBean.getVersionCode());
                int appVersionCode = RxAppTool.getAppVersionCode(STProxyOwnUse.this);
                if (appVersionCode < versionCode) {
                    isNeedUpgrade = true;
                    findViewById(R.id.id_badge_dot).setVisibility(View.VISIBLE);
                    if (STProxyOwnUse.this.appVersionBean.getForce() != null && "1".equals(STProxyOwnUse.this.appVersionBean.getForce())) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!EasyPermissions.hasPermissions(STProxyOwnUse.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                EasyPermissions.requestPermissions(STProxyOwnUse.this, getString(R.string.ask_again), 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                return;
                            }
                        }
                        toUpgradeApp();
                    }
                }
            }
        });
    }

    /**
     * Shows the upgrade dialog only for a pending forced upgrade, so a later caller can retry
     * after permission is granted.
     */
    private void toUpgradeApp() {
        if (isNeedUpgrade && appVersionBean != null && appVersionBean.getForce() != null && "1".equals(appVersionBean.getForce())) {
            UpgradeDialog.showUpdateInfoDialog(true, STProxyOwnUse.this, appVersionBean.getDownloadUrl(), appVersionBean.getTips(), appVersionBean.getVersion());
        }
    }

    /**
     * 自动重连，切换IP
     */
    private boolean doChangeIp(boolean isAutoReConnect) {
        long currTime = System.currentTimeMillis();
        if (lastRequestTime != 0 && currTime - lastRequestTime < 1200) {
            return false;
        }
        lastRequestTime = currTime;
        if (!canClick) {
            return false;
        }

        if (autoChange) {
            handler.removeMessages(AUTO_CHANGE);
        }
        canClick = false;
        needReconnect = true;
        tv_link_ip.setText("无连接");
        tv_link_name.setText("已断开");
        if (isFloatBall) {
            tv_FloatBallName.setText("已断开");
            tv_floatBallIp.setText("无连接");
        }
        serviceStop(isAutoReConnect);

        return true;
    }

    /**
     * First stops the tunnel for the current mode: root mode stops the service heartbeat if bound,
     * unroot mode stops the websocket heartbeat, closes the socket and clears IsRunning. Then at
     * most one pending flag picks what happens next.
     */
    private void serviceStop(boolean isAutoConnect) {
        if (stProxyMode == Constant.DEV_TAG_ROOT) {
            if (isBind)
                binder.getService().stopHeartBeatMessage();
        } else if (stProxyMode == Constant.DEV_TAG_UNROOT) {
            handler.removeMessages(MSG_WS_SEND_TEXT);
            OkHttpWebsocket.close("changeip");
            if (LocalVpnService.IsRunning) {
                LocalVpnService.IsRunning = false;
            }
        }

        if (needReconnect) {
            needReconnect = false;
            // The 200 ms wait gives the stopped tunnel time before the new fetch; isAutoConnect is
            // passed through so automatic reconnects can reuse currLocation.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv_link_name.setText("正在获取IP...");
                    requestClientIp(isAutoConnect);
                }
            }, 200);
        } else if (needExit) {
            needExit = false;

            tv_link_name.setText("正在退出...");
            if (stProxyMode == Constant.DEV_TAG_ROOT) {
                try {
                    unbindService(this);
                } catch (Exception e) {
                }

                try {
                    stopService(new Intent(this, STProxyService.class));
                } catch (Exception e) {
                }
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestRemoveIp(true, 0);
                    }
                }, 200);
            }
        } else if (needError) {
            needError = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    host = Constant.FAKE_HOST;
                    password = "1111111";

                    ipName = "无网络";
                    encryptMethod = "rc4-md5";
                    serviceStart();
                }
            }, 200);
        } else if (needRelogin) {
            needRelogin = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doLoginEventFromOtherActivity();
                }
            }, 200);
        }
    }

    /**
     * Root mode builds the bundle the service reads. If the service is bound it gets the bundle
     * through changeIP; otherwise it is started (foreground on Android O and later) and bound, and
     * onServiceConnected passes the bundle. Unroot mode needs VPN consent, which prepare reports
     * by returning an Intent.
     */
    private void serviceStart() {
        if (stProxyMode == Constant.DEV_TAG_ROOT) {
            try {
                Intent startIntent = new Intent(this, STProxyService.class);
                proxyBundle = new Bundle();
                // The "" + prefix turns a null deviceKey, host or ipName into the text "null"
                // instead of null.
                proxyBundle.putString("deviceKey", "" + deviceKey);
                proxyBundle.putInt("ipId", ipId);
                proxyBundle.putString("host", "" + host);
                proxyBundle.putInt("port", port);
                proxyBundle.putString("cityName", "" + ipName);
                proxyBundle.putBoolean("isAutoReIp", isAutoReIp);

                proxyBundle.putBoolean("isAuth", true);
                proxyBundle.putString("user", user);
                proxyBundle.putString("password", password);

                proxyBundle.putBoolean("isCertify", isCertified);
                proxyBundle.putString("version", version);

                // 下面部分的与客户端可不做修改
                proxyBundle.putString("proxyType", "socks5");
                proxyBundle.putBoolean("isAutoSetProxy", true);
                proxyBundle.putString("domain", "");
                proxyBundle.putString("certificate", "");
                proxyBundle.putBoolean("isBypassApps", false);
                proxyBundle.putString("bypassAddrs", "");
                proxyBundle.putBoolean("isPAC", false);
                proxyBundle.putBoolean("isNTLM", false);

                proxyBundle.putBoolean("isDNSProxy", false);

                // Exceptions in the root branch are swallowed, so a start failure leaves the
                // status labels as they were.
                if (isBind) {
                    binder.getService().changeIP(proxyBundle);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                    bindService(startIntent, this, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
            }
        } else {
            Intent intent = LocalVpnService.prepare(this);
            if (intent == null) {
                startVPNService();
            } else {
                startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
            }
        }
    }

    /**
     * Hands the unroot server settings to LocalVpnService as extras, using a foreground start on
     * Android O and later. It returns true in every case.
     */
    private boolean startVPNService() {
        Intent startIntent = new Intent(this, LocalVpnService.class);
        startIntent.putExtra("cityName", ipName);
        startIntent.putExtra("serverAddress", host);
        startIntent.putExtra("port", port);
        startIntent.putExtra("encryptMethod", encryptMethod);
        startIntent.putExtra("password", password);

        startIntent.putExtra("isCertify", isCertified);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppFront = false;
    }

    /**
     * 请求验证当前用户的实名认证情况
     */
    private void certifyCheck() {
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/isCert", new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                CertifyInfo certifyInfo = GsonUtil.getGson().fromJson(response, CertifyInfo.class);
                if (certifyInfo == null || certifyInfo.data == null)
                    return;

                isCertified = certifyInfo.data.isCert;
            }
        });

    }

    /**
     * 发送登录请求
     */
    private void requestLogin() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", gUsername);
        jsonObject.addProperty("password", gUserpass);
        if (TextUtils.isEmpty(gUsername)) {
            RxToast.custom("请输入软件账号");
            canClick = true;
            return;
        }

        if (TextUtils.isEmpty(gUserpass)) {
            RxToast.custom("请输入软件密码");
            canClick = true;
            return;
        }
        OKHttpUtil.okHttpPostJson(Constant.API_BASE_URL + "/v1.0/client/user", jsonObject.toString(), new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("网络异常，请稍后再试");
                canClick = true;
            }

            @Override
            public void onResponse(String response) {
                canClick = true;
                userLoginBean = GsonUtil.getBean(response, UserLoginBean.class);
                if (userLoginBean != null && userLoginBean.getData() != null) {
                    userLoginBean.getData().setPassword(gUserpass);
                    currUsaging = userLoginBean.getData().getUsingCount();
                    totalUsage = userLoginBean.getData().getUsageCount();

                    RxLoginTool.saveAccountInfo(userLoginBean);

                    // When the account's tier differs from the stored acc_type, saved location
                    // choices and static-IP mode are cleared before the new tier is stored.
                    String accType = RxSharedPreferencesUtil.getInstance().getString("acc_type", "");
                    if (!userLoginBean.getData().getVersion().equals(accType)) {
                        RxSharedPreferencesUtil.getInstance().putString("choose_location", null);
                        RxSharedPreferencesUtil.getInstance().putString("choose_location_json", null);
                        RxSharedPreferencesUtil.getInstance().putString("choose_provice_json", null);
                        RxSharedPreferencesUtil.getInstance().putBoolean("switch_static_ip", false);
                        isFixedIp = false;
                    }

                    // Saves the account's location ids as a comma list; for example [3, 7] becomes
                    // "3,7", which requestClientIp later sends as "location".
                    List<Integer> locationList = userLoginBean.getData().getLocationList();
                    if (locationList != null && locationList.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < locationList.size(); i++) {
                            sb.append(locationList.get(i));
                            if (i < locationList.size() - 1)
                                sb.append(",");
                        }
                        RxSharedPreferencesUtil.getInstance().putString("choose_location", sb.toString());
                    }

                    RxSharedPreferencesUtil.getInstance().putString("acc_type", userLoginBean.getData().getVersion());
                    changeLoginView();
                    // deviceKey must exist before the release below, because the release URL
                    // includes it.
                    creatDeviceKeyIfNull();
                    certifyCheck();
                    // Releases the IP from the last session; isExit false keeps the screen open.
                    if (ipId != 0) {
                        requestRemoveIp(false, 0);
                    }
                    String saveDeviceNo = RxSharedPreferencesUtil.getInstance().getString("deviceNo", "");
                    // A stored device number different from the current one means the saved ipId
                    // is dropped, so it is not sent with the next fetch.
                    if (ipId != 0 && !saveDeviceNo.equals(deviceNo)){
                        ipId = 0;
                        lastIpId = 0;
                    }
                    // auto_link fetches an IP straight after login, re-reading the static-IP
                    // setting that the tier check above may have turned off.
                    if (RxSharedPreferencesUtil.getInstance().getBoolean("auto_link")) {
                        isFixedIp = RxSharedPreferencesUtil.getInstance().getBoolean("switch_static_ip", false);
                        if (isFixedIp)
                            initFixedIPInfo();

                        requestClientIp(true);
                    }
                } else if ("401".equals(response)) {
                    if (StringUtil.isMobilPhone(gUsername)) {
                        RxToast.custom("请购买套餐账号");
                    } else {
                        RxToast.custom("用户名或密码错误");
                    }
                } else {
                    RxToast.custom("登录失败：" + response);
                }
            }
        });
    }

    /**
     * 请求分配代理IP，成功后启动代理
     *
     * @param auto
     */
    private void requestClientIp(final boolean auto) {
        Map<String, String> params = new HashMap<>();
        if (((isFixedIp && "1".equals(version)) || isUseHistoryLine) && hostId > 0) {
            params.put("hostId", "" + hostId);
            params.put("lineId", "" + lineId);
        } else {
            String areaPro = RxSharedPreferencesUtil.getInstance().getString("choose_location", "");
            if (isFixedArea && auto && currLocation > 0) {
                params.put("location", "" + currLocation);
            } else {
                params.put("location", areaPro);
            }
        }

        // A game id is added only when the account has game info.
        if (userLoginBean != null && userLoginBean.getData() != null && userLoginBean.getData().getGameInfo() != null) {
            params.put("gameId", "" + userLoginBean.getData().getGameInfo().id);
        }

        creatDeviceKeyIfNull();
        params.put("key", deviceKey);
        // With no current id, the last saved id is sent so the server can see which assignment is
        // replaced.
        if (ipId == 0) {
            lastIpId = RxSharedPreferencesUtil.getInstance().getInt("save_ipid", lastIpId);
            if (lastIpId != 0) {
                params.put("ipId", String.valueOf(lastIpId));
            }
        } else {
            params.put("ipId", String.valueOf(ipId));
        }

        // Throttle check described on reqTimeCntMap. A refused fetch shows the too-frequent
        // message and goes through the needError path without reconnecting.
        long currTime = System.currentTimeMillis();
        Long timeCnt = reqTimeCntMap.get(this.ipId);
        if (timeCnt != null) {
            if (timeCnt > 0 && currTime - timeCnt < 15 * 1000) {
                tv_link_name.setText("无连接");
                tv_link_status.setText("切换太频繁,稍后再试");
                if (isFloatBall) {
                    tv_FloatBallName.setText("切换太频繁");
                    tv_floatBallIp.setText("无连接");
                }
                canClick = true;
                needError = true;
                serviceStop(false); // 这时候IP还没有变过，所以这里不要自动重连
                return;
            }
            reqTimeCntMap.put(this.ipId, currTime);
        }

        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/ip", params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Retries up to three times, so a failing fetch makes at most four requests.
                // Retries always run as automatic reconnects. RETRY_CHANGE_IP also increments this
                // counter, which uses up the retry budget. Any response resets it. A failed request
                // gives back the throttle entry it took, so its retry is not refused.
                if (timeCnt != null) {
                    reqTimeCntMap.put(ipId, timeCnt);
                }
                if (netErrRetryIpCount < 3) {
                    netErrRetryIpCount++;
                    requestClientIp(true);
                } else {
                    tv_link_name.setText("获取IP失败");
                    tv_link_status.setText("请稍后再试");
                    if (isFloatBall) {
                        tv_FloatBallName.setText("获取IP失败");
                        tv_floatBallIp.setText("请稍后再试");
                    }
                    // After the last retry fails, the id is set back to the last granted one and
                    // saved, so the release and heartbeat still use a known id.
                    ipId = lastIpId;
                    RxSharedPreferencesUtil.getInstance().putInt("save_ipid", ipId);
                    canClick = true;
                    needError = true;
                    serviceStop(false);
                }
            }

            // Any reply re-enables clicks and resets the retry count. Data in the reply means
            // success; anything else is treated as a status code.
            @Override
            public void onResponse(String response) {
                canClick = true;
                netErrRetryIpCount = 0;
                ClientIpBean clientIpBean = GsonUtil.getBean(response, ClientIpBean.class);
                if (clientIpBean != null && clientIpBean.getData() != null) {
                    ipId = clientIpBean.getData().getId();
                    lastIpId = clientIpBean.getData().getId();
                    RxSharedPreferencesUtil.getInstance().putInt("save_ipid", ipId);
                    ipName = clientIpBean.getData().getIpName();
                    host = clientIpBean.getData().getAddr();

                    // Ports and credentials depend on the mode: root uses the SOCKS fields, unroot
                    // uses the shadowsocks port, cipher and password.
                    hostId = clientIpBean.getData().getHostId();
                    lineId = clientIpBean.getData().getLineId();
                    if (stProxyMode == Constant.DEV_TAG_ROOT) {
                        port = clientIpBean.getData().getPort();
                        user = clientIpBean.getData().getUsername();
                        password = clientIpBean.getData().getPassword();
                    } else {
                        port = clientIpBean.getData().getSsPort();
                        encryptMethod = clientIpBean.getData().getEncryption();
                        password = clientIpBean.getData().getSsPassword();
                    }

                    currLocation = clientIpBean.getData().getLocation();
                    currUsaging = clientIpBean.getData().getUsingCount();
                    totalUsage = clientIpBean.getData().getUsageCount();
                    tv_user_count.setText("用量：" + currUsaging + "-" + totalUsage);

                    // In disconnect mode the button stays "断开" until EVENT_EXIT_MODE_CHANGED
                    // reloads exit_mode or a release succeeds.
                    if (stExitMode == false) {
                        currExitMode = false;
                    }
                    tv_logout.setText(currExitMode ? "退出" : "断开");
                    tv_link_status.setText("");
                    tv_link_name.setText(ipName);
                    tv_link_ip.setText(host);

                    if (isFloatBall) {
                        tv_FloatBallName.setText(ipName);
                        tv_floatBallIp.setText(host);
                    }

                    // Marks the new id as freshly assigned, so the next fetch under it stores a
                    // timestamp instead of being refused.
                    reqTimeCntMap.put(ipId, 0L);

                    // A history-line reconnect is one-shot; later fetches fall back to the normal
                    // parameter choice.
                    isUseHistoryLine = false;
                    isStopAutoReIp = false;
                    serviceStart();

                    // The auto_small setting sends the user to the home screen once the proxy
                    // starts, only while this screen is in front.
                    if (isAppFront && RxSharedPreferencesUtil.getInstance().getBoolean("auto_small")) {
                        // 核心代码，跳转到桌面
                        final Intent intent = new Intent("android.intent.action.MAIN");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory("android.intent.category.HOME");
                        startActivity(intent);
                    }

                    // Schedules the next rotation, for example 30 s gives a 30000 ms delay;
                    // intervals below 15 s never start the timer.
                    if (autoChange && autoChangeSecond >= 15) {
                        handler.removeMessages(AUTO_CHANGE);
                        handler.sendEmptyMessageDelayed(AUTO_CHANGE, autoChangeSecond * 1000);
                    }

                    // App data clearing runs on Utils' thread pool, off the main thread.
                    if (isAutoCleanAppData && appCleanSelectedMap != null) {
                        CleanAppDataTask task = new CleanAppDataTask(appCleanSelectedMap);
                        Utils.getThreadPool().execute(task);
                    }

                    if (isFixedIp) {
                        addStaticIpToList(hostId, lineId);
                    }
                } else {
                    tv_link_name.setText("获取IP失败");
                    // "405" and "400" mean switching too often and clear the debounce; "412" stops
                    // network probing; each error code sets its own labels. All errors then go
                    // through the needError path.
                    if ("405".equals(response)
                            || "400".equals(response)) {
                        tv_link_status.setText("切换间隔不能低于15秒");
                        tv_link_name.setText("无连接");
                        if (isFloatBall) {
                            tv_FloatBallName.setText("切换太频繁");
                            tv_floatBallIp.setText("无连接");
                        }
                        lastRequestTime = 0;
                    } else if ("412".equals(response)) {
                        tv_link_status.setText("您的账号已过期");
                        if (isFloatBall) {
                            tv_FloatBallName.setText("账号已过期");
                            tv_floatBallIp.setText("");
                        }
                        handler.removeMessages(MSG_CHECK_NETWORK);
                    } else if ("416".equals(response)) {
                        tv_link_status.setText("连接数已用满");
                        if (isFloatBall) {
                            tv_FloatBallName.setText("超量使用");
                            tv_floatBallIp.setText("");
                        }
                    } else if ("417".equals(response)) {
                        tv_link_status.setText("没有可用IP");
                        if (isFloatBall) {
                            tv_FloatBallName.setText("没有可用IP");
                            tv_floatBallIp.setText("");
                        }
                    } else if ("403".equals(response)) {
                        tv_link_status.setText("登录失效,请退出重新登录");
                    } else {
                        tv_link_status.setText("获取IP失败,错误码:" + response);
                        if (isFloatBall) {
                            tv_FloatBallName.setText("获取IP失败");
                            tv_floatBallIp.setText("错误码:" + response);
                        }
                    }
                    needError = true;
                    serviceStop(false);
                }
            }
        });
    }

    /**
     * 切换IP成功后，将IP相关信息添加到集合
     *
     * @param hostId
     * @param lineId
     */
    void addStaticIpToList(int hostId, int lineId) {
        if (version != null && !version.equals("3") && !version.equals("2")) {
            final String date = RxTimeTool.milliseconds2YYMMDDHHMMString(System.currentTimeMillis());
            StaticIPBean bean = new StaticIPBean();
            bean.hostId = hostId;
            bean.lineId = lineId;
            bean.ipName = ipName;
            bean.date = date;
            bean.desc = "";
            bean.checked = 0;

            if (staticIPList.contains(bean))
                return;
            if (staticIPList.size() == 100) {
                staticIPList.remove(99);
            }
            staticIPList.add(0, bean);
            RxSharedPreferencesUtil.getInstance().putString("static_ip_list", GsonUtil.toJsonString(staticIPList));
            RxSharedPreferencesUtil.getInstance().putInt("static_hostid", hostId);
            RxSharedPreferencesUtil.getInstance().putInt("static_lineid", lineId);
        }
    }

    /**
     * 点退出，发送删除已有ip的请求
     */
    private void requestRemoveIpByCnt(final boolean isExit, final int cnt) {
        requestRemoveIp(isExit, cnt + 1);
    }

    /**
     * At most two release requests per call. A first failure retries with cnt 1; a second failure
     * reaches cnt 2 and stops without sending. With no held IP (ipId 0) it stops at once. Only
     * with isExit set does stopping finish the activity.
     */
    private void requestRemoveIp(final boolean isExit, final int cnt) {
        if (ipId == 0 || cnt > 1) {
            if (isExit) {
                finish();
            }
            return;
        }
        // The id and device key go in the query string of a PUT to the same path used for
        // fetching.
        OKHttpUtil.okHttpPut(Constant.API_BASE_URL + "/v1.0/client/ip?ipId=" + ipId + "&key=" + deviceKey, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxLogTool.e("/v1.0/client/ip" + e.getMessage());
                // Retrying is only done in exit mode; in disconnect mode the button is put back to
                // 断开 and clicks are allowed again.
                if (currExitMode == true) {
                    requestRemoveIpByCnt(isExit, cnt);
                } else {
                    canClick = true;
                    tv_logout.setText("断开");
                }
            }

            @Override
            public void onResponse(String response) {
                // Any reply clears the saved id. In exit mode the field keeps its value unless the
                // activity finishes. In disconnect mode the button goes back to exit and ipId
                // becomes 0.
                RxSharedPreferencesUtil.getInstance().putInt("save_ipid", 0);
                if (currExitMode == true) {
                    if (isExit) {
                        finish();
                    }
                } else {
                    tv_logout.setText("退出");
                    currExitMode = true;
                    canClick = true;
                    ipId = 0;
                }
            }
        });
    }

    /**
     * Releases the IP held under the previous deviceKey before logging in with new credentials. If
     * that release fails, no login happens and a network error is shown.
     */
    void doLoginEventFromOtherActivity() {
        // The release runs only with an IP held and a known key. The login waits for it, so a
        // release failure leaves the old account logged in.
        if (ipId > 0 && !TextUtils.isEmpty(deviceKey)) {
            RxLogTool.e("first release last account");
            Map<String, String> params = new HashMap<>();
            params.put("ipId", String.valueOf(ipId));
            creatDeviceKeyIfNull();
            params.put("key", "" + deviceKey);
            OKHttpUtil.okHttpPut(Constant.API_BASE_URL + "/v1.0/client/ip", params, new CallBackUtil.CallBackString() {
                @Override
                public void onFailure(Call call, Exception e) {
                    RxToast.custom("网络异常，请稍后再试");
                }

                @Override
                public void onResponse(String response) {
                    requestLogin();
                }
            });
        } else {
            requestLogin();
        }
    }

    /**
     * Clears app data on a pool thread for each key of the map; every key is cleared whatever its
     * Boolean value.
     */
    static class CleanAppDataTask implements Runnable {
        Map<String, Boolean> appCleanSelectedMap;

        public CleanAppDataTask(Map<String, Boolean> appCleanSelectedMap) {
            this.appCleanSelectedMap = appCleanSelectedMap;
        }

        @Override
        public void run() {
            if (appCleanSelectedMap != null) {
                for (Map.Entry<String, Boolean> entry : appCleanSelectedMap.entrySet()) {
                    Utils.clearAppData(entry.getKey());
                }
            }
        }
    }

    /**
     * Version data from requestVersionCheck; toUpgradeApp reads its force flag and download
     * details.
     */
    AppVersionBean.Bean appVersionBean;

    /**
     * Runs on the main thread, so every branch may touch views and the handler directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusNotification(DataSynEvent event) {
        RxLogTool.e("eventBusNotification.......");
        if (event.getTag() == Constant.EventTag.START_AUTO_CHANGE) {
            autoChange = true;
            // The event carries the interval as an Integer. Below 15 s the flag is still set, but
            // the timer is cancelled and the AUTO_CHANGE case ignores it.
            autoChangeSecond = (int) event.getObj();
            if (autoChange && autoChangeSecond >= 15) {
                handler.removeMessages(AUTO_CHANGE);
                handler.sendEmptyMessageDelayed(AUTO_CHANGE, autoChangeSecond * 1000);
                RxToast.custom("设置自动切换IP成功");
            } else {
                handler.removeMessages(AUTO_CHANGE);
            }
        } else if (event.getTag() == Constant.EventTag.STOP_AUTO_CHANGE) {
            // The cancel toast shows only when a rotation timer was actually active.
            if (autoChange && autoChangeSecond >= 15) {
                RxToast.custom("取消自动切换");
            }
            autoChange = false;
            autoChangeSecond = 0;
            handler.removeMessages(AUTO_CHANGE);
        } else if (event.getTag() == Constant.EventTag.EVENT_LOGIN_FAILED) {
            if (userLoginBean == null) {
                changeLoginView();
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RxLogTool.e("Token 203 err ready to re-login");
                    gUsername = userLoginBean.getData().getUsername();
                    gUserpass = userLoginBean.getData().getPassword();
                    requestLogin();
                }
            }, 1000);
        } else if (event.getTag() == Constant.EventTag.SERVICE_STOP_SUCCESS) {
            requestRemoveIp(true, 0);
        } else if (event.getTag() == Constant.EventTag.EVENT_RE_CHANGE_IP) {
            doChangeIp(true);
        } else if (event.getTag() == Constant.EventTag.ACCOUT_OVERDUE) {
            handler.removeMessages(MSG_CHECK_NETWORK);
            tv_link_ip.setText(getResources().getString(R.string.forbid_network));
            tv_link_name.setText(getResources().getString(R.string.you_runout_of_you_time));
            if (isFloatBall) {
                tv_FloatBallName.setText("已断开");
                tv_floatBallIp.setText("请续费");
            }
        } else if (event.getTag() == Constant.EventTag.EVENT_HEART_BEAT_ERR) {
            tv_link_status.setText(getResources().getString(R.string.acc_heartbeat_err));
        } else if (event.getTag() == Constant.EventTag.KICK_OFF) {
            tv_link_status.setText(getResources().getString(R.string.acc_offline));
        } else if (event.getTag() == Constant.EventTag.RETRY_CHANGE_IP) {
            tv_link_status.setText(getResources().getString(R.string.net_err_retry_ip));
            netErrRetryIpCount++;
            doChangeIp(true);
        } else if (event.getTag() == Constant.EventTag.NET_NOT_AVAILABLE) {
            tv_link_status.setText(getResources().getString(R.string.check_net_work_err));
        } else if (event.getTag() == Constant.EventTag.EVENT_PROXY_SUCCESS) {
            tv_link_name.setText(ipName + "");
            tv_link_ip.setText(host + "");
            tv_link_status.setText("");

            if (isFloatBall) {
                tv_FloatBallName.setText(ipName + "");
                tv_floatBallIp.setText(host + "");
            }
            netErrRetryIpCount = 0;
            if (isAutoReIp || Constant.LogSwitch) {
                if (handler.hasMessages(MSG_CHECK_NETWORK))
                    handler.removeMessages(MSG_CHECK_NETWORK);
                handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 3000);
            }
        } else if (event.getTag() == Constant.EventTag.EVENT_PROXY_MODE_CHANGED) {  //强制退出客户端
            // Forces exit mode so exit() does a full shutdown instead of a disconnect.
            currExitMode = true;
            exit();
        } else if (event.getTag() == Constant.EventTag.EVENT_EXIT_MODE_CHANGED) { //修改统一断开、退出模式
            stExitMode = RxSharedPreferencesUtil.getInstance().getBoolean("exit_mode");
            currExitMode = stExitMode;
            tv_logout.setText(currExitMode ? "退出" : "断开");
        } else if (event.getTag() == Constant.EventTag.EVENT_FLOAT_BALL) {
            int isOn = (int) (event.getObj());
            if (isOn == 0) {
                if (mFloatballManager != null)
                    mFloatballManager.hide();
            }
        }

    }


    /**
     * Builds the float ball from a layout with name and IP labels on the right edge. A tap changes
     * the IP when a login token exists. Permission checks and requests go through
     * FloatPermissionManager. If an IP is already held, the labels are filled in at once.
     */
    private void initFloatBall() {
        Context applicationContext = getApplicationContext();
        View view = LayoutInflater.from(applicationContext).inflate(R.layout.float_ball_layout, null);
        tv_FloatBallName = view.findViewById(R.id.id_float_ball_name);
        tv_floatBallIp = view.findViewById(R.id.id_float_ball_ip);
        FloatBallCfg ballCfg = new FloatBallCfg(view, FloatBallCfg.Gravity.RIGHT_CENTER);
        mFloatballManager = new FloatBallManager(applicationContext, ballCfg);

        // The tap handler is only set when the manager has no menu items.
        if (mFloatballManager.getMenuItemSize() == 0) {
            mFloatballManager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
                @Override
                public void onFloatBallClick() {
                    if (!TextUtils.isEmpty(RxLoginTool.getToken())) {
                        doChangeIp(false);
                    }
                }
            });
        }

        FloatPermissionManager floatPermissionManager = new FloatPermissionManager();
        mFloatballManager.setPermission(new FloatBallManager.IFloatBallPermission() {

            @Override
            public boolean onRequestFloatBallPermission() {
                //自定义悬浮球权限申请弹框，并根据用户的选择做相应处理
                requestFloatBallPermission(STProxyOwnUse.this);
                return true;
            }

            @Override
            public boolean hasFloatBallPermission(Context context) {
                return floatPermissionManager.checkPermission(context);
            }

            @Override
            public void requestFloatBallPermission(Activity activity) {
                floatPermissionManager.applyPermission(activity);
            }

        });
        mFloatballManager.show();
        if (!TextUtils.isEmpty(host)) {
            tv_FloatBallName.setText(ipName);
            tv_floatBallIp.setText(host);
        }
    }

    /**
     * The ball is shown and hidden along with this window's attachment.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mFloatballManager != null)
            mFloatballManager.show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mFloatballManager != null)
            mFloatballManager.hide();
    }

    /**
     * Opens the URL with a VIEW intent and shows a toast when no activity can handle it.
     */
    private void startBrowserActivity(String url) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
        } catch (Exception e) {
            RxToast.custom("打开第三方浏览器失败");
        }
    }

    /**
     * Tier "2" asks for game-specific locations, using game id 0 when the account has none. Other
     * tiers get the full list. A valid reply is stored as JSON under "all_location"; failures are
     * ignored.
     */
    void getCityList(String versionCode) {
        String url = "2".equals(versionCode) ? "/v1.0/location/game?gameId=" + (userLoginBean.getData().getGameInfo() != null ? userLoginBean.getData().getGameInfo().id : 0) : "/v1.0/location";
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + url, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                LocationBean bean = GsonUtil.getBean(response, LocationBean.class);
                if (bean == null || bean.getData() == null)
                    return;

                String jsonStr = GsonUtil.toJsonString(bean);
                RxSharedPreferencesUtil.getInstance().putString("all_location", jsonStr);
            }
        });
    }

    UserLoginBean userLoginBean;


    /**
     * The token decides which panel is shown. With login data, the static version takes the
     * account tier (labels exist for "1" to "3", and other values keep the old label), the account
     * lines are filled and deviceKey is rebuilt.
     */
    private void changeLoginView() {
        if (RxLoginTool.getToken() != null) {
            rl_has_login.setVisibility(View.VISIBLE);
            rl_login.setVisibility(View.GONE);
            if (userLoginBean != null && userLoginBean.getData() != null) {
                STProxyOwnUse.version = userLoginBean.getData().getVersion();
                switch (STProxyOwnUse.version) {
                    case "1":
                        tv_user_level.setText("普通版");
                        break;
                    case "2":
                        tv_user_level.setText("专享版");
                        break;
                    case "3":
                        tv_user_level.setText("独享版");
                        break;
                }

                tv_user_name.setText("账号：" + userLoginBean.getData().getUsername());
                tv_user_count.setText("用量：" + currUsaging + "-" + totalUsage);

                tv_user_time.setText("到期时间：" + RxTimeTool.milliseconds2YYMMDDHHMMString(userLoginBean.getData().getDateOfflineForClient()));

                if (TextUtils.isEmpty(deviceNo)) {
                    creatNewDeviceNo();
                }
                // Rebuilt on every call, so the key always follows the logged-in user name.
                deviceKey = userLoginBean.getData().getUsername() + ":" + deviceNo;
            }
        } else {
            rl_has_login.setVisibility(View.GONE);
            rl_login.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLogReceived(String s) {
    }

    /**
     * When the VPN reports running on a real server, probing restarts in 3 s (when enabled) and
     * the first websocket heartbeat is set for 29 s.
     */
    @Override
    public void onStatusChanged(String status, Boolean isRuning) {
        RxLogTool.e(TAG, "status:" + status + ", isRuning:" + isRuning);
        if (isRuning && !Constant.FAKE_HOST.equals(this.host)) {

            if (isAutoReIp || Constant.LogSwitch) {
                if (handler.hasMessages(MSG_CHECK_NETWORK))
                    handler.removeMessages(MSG_CHECK_NETWORK);
                handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 3000);
            }

            if (handler.hasMessages(MSG_WS_SEND_TEXT))
                handler.removeMessages(MSG_WS_SEND_TEXT);
            handler.sendEmptyMessageDelayed(MSG_WS_SEND_TEXT, 29000);
        }
    }


    /**
     * Calls superPermission at once when all permissions are held. Otherwise it calls noPermission
     * and starts the request; onPermissionsAllGranted later calls superPermission.
     */
    public void checkPermission(CheckPermListener listener, int resString, String... mPerms) {
        mListener = listener;
        if (EasyPermissions.hasPermissions(this, mPerms)) {
            if (mListener != null) {
                mListener.superPermission();
            }
        } else {
            if (mListener != null) {
                mListener.noPermission();
            }
            EasyPermissions.requestPermissions(this, getString(resString), RC_PERM, mPerms);
        }
    }

    public interface CheckPermListener {
        //同意授权
        void superPermission();

        //拒绝授权
        void noPermission();
    }

    private CheckPermListener mListener;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Result of the VPN consent screen opened by serviceStart; only approval starts the VPN
     * service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVPNService();
            } else {
                RxToast.custom("启动代理失败");
            }
            return;
        }
    }


    @Override
    public void onPermissionsAllGranted() {
        if (mListener != null) {
            mListener.superPermission();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Shows the settings dialog for permissions denied with "never ask again".
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                reSting,
                R.string.btn_ok,
                R.string.btn_cancel,
                null, perms);
    }


    /**
     * Static, so it holds only the handler and not the activity. Socket events become handler
     * messages: opening and closing both set the next heartbeat tick 16 s away, and server codes
     * "400" and "408" become offline and account-overdue messages.
     */
    private static class WSCallback implements OkHttpWebsocket.WebsocketCallback {


        Handler handler;
        int errCount = 0;

        public WSCallback(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onOpen() {
            RxLogTool.i(TAG, "ws onOpen");
            // errCount is only ever set to 0 in this class.
            errCount = 0;
            if (handler.hasMessages(MSG_WS_SEND_TEXT))
                handler.removeMessages(MSG_WS_SEND_TEXT);
            handler.sendEmptyMessageDelayed(MSG_WS_SEND_TEXT, 16 * 1000);
        }

        @Override
        public void onMessage(String msg) {
            WebSocketBean webSocketBean = GsonUtil.getBean(msg, WebSocketBean.class);
            if (webSocketBean == null || webSocketBean.getCode() == null)
                return;

            if (webSocketBean.getCode().equals("400")) {
                handler.sendEmptyMessage(MSG_HERTBEAT_OFFLINE);
            } else if (webSocketBean.getCode().equals("408")) {
                handler.sendEmptyMessage(MSG_ACCOUNT_OVERDUE);
            }
        }

        /**
         * A closing socket gets the next heartbeat tick in 16 s; that tick reconnects once the
         * status is Closed or IDLE.
         */
        @Override
        public void onClosing() {
            if (handler.hasMessages(MSG_WS_SEND_TEXT))
                handler.removeMessages(MSG_WS_SEND_TEXT);
            handler.sendEmptyMessageDelayed(MSG_WS_SEND_TEXT, 16 * 1000);
        }

        @Override
        public void onFailure(int status, String message) {
            RxLogTool.e(TAG, "onFailure: " + status + "\n" + message);
        }

        @Override
        public void onClosed(int code) {
        }
    }

    /**
     * Holds the activity weakly, so messages arriving after it is collected are dropped without
     * effect.
     */
    static final class MainHandler extends Handler {
        WeakReference<STProxyOwnUse> weakReference;

        public MainHandler(STProxyOwnUse activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final STProxyOwnUse activity = weakReference.get();
            if (activity == null)
                return;
            switch (msg.what) {
                // Shows the heartbeat error and stops the tunnel through the needError path.
                case MSG_HEART_BEAT_ERR:
                    activity.needError = true;
                    activity.tv_link_status.setText(activity.getResources().getString(R.string.acc_heartbeat_err));
                    activity.serviceStop(true);
                    break;
                // An overdue account stops probing and runs the needError path, then shows the
                // expiry labels.
                case MSG_ACCOUNT_OVERDUE:
                    removeMessages(MSG_CHECK_NETWORK);
                    activity.needError = true;
                    activity.serviceStop(false);

                    activity.tv_link_name.setText("已断网");

                    activity.tv_link_status.setText("账号过期，请续费");
                    break;
                // With auto-reconnect the IP is changed. Otherwise tiers other than "3" stop the
                // tunnel through the needError path, and tier "3" keeps its tunnel and only shows
                // the offline text.
                case MSG_HERTBEAT_OFFLINE:
                    if (isAutoReIp) {
                        sendEmptyMessage(MSG_RE_CHANGE_IP);
                    } else {
                        if (!"3".equals(version)) {
                            activity.needError = true;
                            activity.serviceStop(false);
                        }
                        activity.tv_link_status.setText(activity.getResources().getString(R.string.acc_offline));
                    }
                    break;

                // needReconnect makes serviceStop fetch a new IP. Since MSG_RE_CHANGE_IP is sent
                // empty, msg.obj is null and the fall-through shows the default network-error
                // text.
                case MSG_RE_CHANGE_IP:
                    activity.needReconnect = true;
                    activity.tv_link_status.setText("");
                    activity.serviceStop(true);
                    // 继续显示网络状态
                case MSG_NET_ERR:
                    if (msg.obj != null) {
                        activity.tv_link_status.setText(msg.obj.toString());
                    } else {
                        activity.tv_link_status.setText(activity.getResources().getString(R.string.check_net_work_err));
                    }
                    break;
                case MSG_CHECK_NETWORK:
                    // 轮流请求检测地址，连续失败后重新切换IP
                    int index = activity.netCheckCount % NET_CHECK_URLS.length;
                    activity.netCheckUrl = NET_CHECK_URLS[index];

                    // Whichever probe tick fires first removes the others that are pending, so
                    // only one chain of probes continues.
                    if (hasMessages(MSG_CHECK_NETWORK))
                        removeMessages(MSG_CHECK_NETWORK);
                    OKHttpUtil.okHttpGet(activity.netCheckUrl, new CallBackUtil.CallBackString() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // Each failure raises the count. With auto-reconnect, the third
                            // failure in a row changes the IP. Otherwise a retry follows after
                            // count × 500 ms, for example 1000 ms after the second failure.
                            activity.netCheckCount++;
                            RxLogTool.e(activity.netCheckCount + ":failure:" + e.getMessage());
                            if (Constant.LogSwitch && activity.netCheckCount > 1) {
                                activity.tv_link_status.setText("ip网络异常！");
                            }
                            if (isAutoReIp && activity.netCheckCount >= NET_CHECK_URLS.length) {
                                activity.doChangeIp(true);
                            } else {
                                sendEmptyMessageDelayed(MSG_CHECK_NETWORK, activity.netCheckCount * 500);
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            RxLogTool.e("success:" + response);
                            activity.netCheckCount = 0;
                            activity.tv_link_status.setText("");
                        }
                    });

                    // The next routine probe is set 45 s after this request is sent, whatever its
                    // result.
                    sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 45000);
                    break;
                // A rotation is skipped while a request is in flight, but the next one is still
                // scheduled.
                case AUTO_CHANGE:
                    if (activity.autoChange && activity.autoChangeSecond >= 15) {
                        if (activity.canClick) {
                            activity.doChangeIp(false);
                        }
                        removeMessages(AUTO_CHANGE);
                        sendEmptyMessageDelayed(AUTO_CHANGE, activity.autoChangeSecond * 1000);
                    }
                    break;
                // Heartbeat tick. A socket that is connecting or closing is cancelled, a closed or
                // idle one reconnects, and an open one sends deviceKey + "IpIs" + ipId while the
                // VPN runs, falling back to the saved id when ipId is 0. The tick always
                // reschedules itself 29 s later.
                case MSG_WS_SEND_TEXT:
                    RxLogTool.i(">>>sock status: " + OkHttpWebsocket.getStatus().name() + ">>>>proxyRunning:" + LocalVpnService.IsRunning);
                    switch (OkHttpWebsocket.getStatus()) {
                        case Closing:
                        case Connecting:
                            OkHttpWebsocket.cancel();
                            break;
                        case Canceled:
                        case IDLE:
                        case Closed:
                            OkHttpWebsocket.connect(Constant.getWsUrl());
                            break;
                        case Open:
                            if (LocalVpnService.IsRunning) {
                                activity.ipId = activity.ipId == 0 ? RxSharedPreferencesUtil.getInstance().getInt("save_ipid") : activity.ipId;
                                OkHttpWebsocket.send(activity.deviceKey + "IpIs" + activity.ipId);// 需要过半分钟发一次心跳包
                            }
                            break;
                    }

                    sendEmptyMessageDelayed(MSG_WS_SEND_TEXT, 29 * 1000);
                    break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Shop and my-center hide both login panels and show their fragment in the container. Home
     * hides the container and lets changeLoginView pick the login panel again.
     */
    public class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.tab_shop://充值界面
                    rl_login.setVisibility(View.GONE);
                    rl_has_login.setVisibility(View.GONE);

                    showFragment(buyFragment, "BuyFragment");

                    buyLayout.setVisibility(View.VISIBLE);

                    StatusBarUtil.setDefaultStateBar(STProxyOwnUse.this, R.color.colorPrimary);
                    break;
                case R.id.tab_home_page://主页，登录界面
                    StatusBarUtil.setDefaultStateBar(STProxyOwnUse.this, R.color.translate);
                    changeLoginView();
                    buyLayout.setVisibility(View.GONE);
                    break;
                case R.id.tab_my_center:
                    StatusBarUtil.setDefaultStateBar(STProxyOwnUse.this, R.color.translate);
                    rl_login.setVisibility(View.GONE);
                    rl_has_login.setVisibility(View.GONE);

                    buyLayout.setVisibility(View.VISIBLE);
                    showFragment(myCenterFragment, "MyFragment");
                    break;
            }
        }
    }
}
