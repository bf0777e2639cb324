/*
 * Builds a settings screen that loads each option from the shared preference store into
 * checkboxes, radio buttons and a seconds field, and writes the options back as the user changes
 * them. Some changes are also broadcast through RxEventBusTool event tags so that other components
 * can react, such as proxy mode, exit mode, the float ball and auto change. The auto-change
 * options are only committed in onDestroy through checkData, which compares them with the values
 * captured in onCreate. Line sync calls the server: onStart reads the current state, and a
 * confirmed toggle sends a PUT to locationSync, followed on a 200 response by a PUT to
 * locationBind with the chosen location ids. The upgrade row checks the storage permission and
 * then opens UpgradeDialog, while a receiver registered for the activity's lifetime installs the
 * file when a download completes.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.huxq17.floatball.libarary.permission.FloatPermissionManager;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.base.EasyPermissions;
import com.vm.shadowsocks.bean.LocationBean;
import com.vm.shadowsocks.bean.LocationSyncInfo;
import com.vm.shadowsocks.core.AppProxyManager;
import com.vm.shadowsocks.fragment.UpgradeDialog;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxAppTool;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxShellTool;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.SystemBarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.soutaproxy.STProxyService;

/**
 * Implements PermissionCallbacks so that results forwarded from onRequestPermissionsResult come
 * back here, and onPermissionsAllGranted can resume the upgrade download.
 */
public class STProxySettings extends FragmentActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Interval in seconds, loaded from "auto_change_second" with a default of 15 and possibly
     * overwritten by checkData; it is also sent as the payload of the proxy-mode and exit-mode
     * events.
     */
    private int autoChangeSecond = 0;
    private boolean autoChange = false;
    /**
     * Snapshot of the auto-change flag and interval taken in onCreate, which checkData uses to
     * skip resending START_AUTO_CHANGE when nothing changed.
     */
    private boolean lastIsAutoChange = false;
    private int lastAutoChangeSecond = 0;
    private CheckBox cb_auto_link;
    private CheckBox cb_auto_small;
    private CheckBox cb_auto_change;
    private CheckBox cb_auto_rechangeip;
    private CheckBox cb_auto_clean;
    private CheckBox cb_fixe_ip;
    private CheckBox cb_exit_mode;
    private CheckBox cb_floatball;
    private CheckBox cb_sync_lines;
    private EditText et_second;
    private TextView tv_version;
    private CheckBox cb_area_fixed;
    private LinearLayout ly_area_fixed;
    /**
     * Request code passed by the static startActivity helper, so the caller's onActivityResult can
     * tell this screen's result apart.
     */
    public static final int SETTINGS_REQUEST_CODE = 1000;

    /**
     * Account type from the intent; a null value, "2" or "3" blocks both the fixed recent IP
     * checkbox and the static IP list.
     */
    String accType;
    String version;
    String tips;
    String downloadUrl;
    int lineId;
    int hostId;
    String ipName;

    /**
     * Starts the screen for a result with SETTINGS_REQUEST_CODE; the caller puts the extras read
     * in onCreate on the intent (accType, ipName, hostId, lineId, needUpgrade, version, tips,
     * downloadUrl).
     */
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binds the @OnClick handler for the back image; it must follow setContentView so that the
        // annotated view exists.
        ButterKnife.bind(this);
        //更改状态栏颜色
        SystemBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color2a7fff));
        cb_auto_link = findViewById(R.id.cb_auto_link);
        cb_auto_small = findViewById(R.id.cb_auto_small);
        et_second = findViewById(R.id.et_second);
        cb_auto_change = findViewById(R.id.cb_auto_change);
        tv_version = findViewById(R.id.tv_version);
        cb_auto_rechangeip = findViewById(R.id.cb_auto_rechangeip);
        cb_area_fixed = findViewById(R.id.cb_area_fixed);
        ly_area_fixed = findViewById(R.id.ly_area_fixed);
        cb_auto_clean = findViewById(R.id.cb_auto_clean_cache);
        cb_fixe_ip = findViewById(R.id.cb_fixed_recent_ip);
        cb_exit_mode = findViewById(R.id.cb_exit_mode);
        cb_floatball = findViewById(R.id.cb_floatball);
        cb_sync_lines = findViewById(R.id.cb_sync_selected_lines);
        Intent intent = getIntent();

        this.accType = intent.getStringExtra("accType");
        this.ipName = intent.getStringExtra("ipName");

        // A value of 0 means the extra was absent, so the stored static id is used instead; for
        // example, with no "hostId" extra, getIntExtra returns 0 and "static_hostid" from
        // preferences is used.
        int hostid = intent.getIntExtra("hostId", 0);
        int lineid = intent.getIntExtra("lineId", 0);
        if (hostid == 0) {
            hostid = RxSharedPreferencesUtil.getInstance().getInt("static_hostid");
        }
        if (lineid == 0) {
            lineid = RxSharedPreferencesUtil.getInstance().getInt("static_lineid");
        }

        this.hostId = hostid;
        this.lineId = lineid;
        this.isNeedUpgrade = intent.getBooleanExtra("needUpgrade", false);
        this.version = intent.getStringExtra("version");
        this.tips = intent.getStringExtra("tips");
        //默认提示
        if (tips == null || tips.isEmpty()) {
            // Default text handed to UpgradeDialog when the caller sent no tips or an empty
            // string.
            tips = "修复一些已知问题#建议下载最新版本";
        }
        this.downloadUrl = intent.getStringExtra("downloadUrl");

        // Read only once; both mode dialogs' cancel handlers restore the radio selection from this
        // value, not from the current preference.
        final int mode = RxSharedPreferencesUtil.getInstance().getInt("st_proxy_mode");

        //是否已root
        final boolean isRootDevice = RxShellTool.isDeviceRooted();


        // The listener is attached before the initial setChecked, so restoring the state may run
        // it, which just writes the same stored value back.
        this.cb_auto_link.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("auto_link", isChecked);
            }
        });
        if (RxSharedPreferencesUtil.getInstance().getBoolean("auto_link")) {
            this.cb_auto_link.setChecked(true);
        } else {
            this.cb_auto_link.setChecked(false);
        }


        View lycache = findViewById(R.id.ly_auto_clean_cache);
        if (isRootDevice) {
            lycache.setVisibility(View.VISIBLE);
        } else {
            lycache.setVisibility(View.GONE);
        }
        //自动清理应用缓存
        boolean isCheck = RxSharedPreferencesUtil.getInstance().getBoolean("auto_clean_data", false);
        this.cb_auto_clean.setChecked(isCheck);
        this.cb_auto_clean.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("auto_clean_data", isChecked);
                // Only turning the option on opens the cleaning page; turning it off just stores
                // false.
                if (isChecked) {
                    //打开自动清理页面
                    Intent intent = new Intent(STProxySettings.this, AppCleanActivity.class);
                    startActivity(intent);
                }
            }
        });
        View rl_app_clean = findViewById(R.id.rl_app_clean);
        if (isRootDevice) {
            rl_app_clean.setVisibility(View.VISIBLE);
        } else {
            rl_app_clean.setVisibility(View.GONE);
        }
        //打开自动清理页面
        rl_app_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(STProxySettings.this, AppCleanActivity.class);
                startActivity(intent);
            }
        });

        this.cb_auto_small.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("auto_small", isChecked);
            }
        });

        if (RxSharedPreferencesUtil.getInstance().getBoolean("auto_small")) {
            this.cb_auto_small.setChecked(true);
        } else {
            this.cb_auto_small.setChecked(false);
        }
        // The "area_fixed" row is a sub-option that is visible only while "auto_re_ip" is on; the
        // listener toggles it on later changes.
        final boolean autoReStarIp = RxSharedPreferencesUtil.getInstance().getBoolean("auto_re_ip");
        this.cb_auto_rechangeip.setChecked(autoReStarIp);
        this.cb_auto_rechangeip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("auto_re_ip", isChecked);
                ly_area_fixed.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Sets the initial visibility by hand, because setChecked ran before the listener existed
        // and so did not show or hide the row.
        ly_area_fixed.setVisibility(autoReStarIp ? View.VISIBLE : View.GONE);
        this.cb_area_fixed.setChecked(RxSharedPreferencesUtil.getInstance().getBoolean("area_fixed"));
        this.cb_area_fixed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("area_fixed", isChecked);
            }
        });

        //设置非Root和Root模式
        RadioGroup radioGroup = findViewById(R.id.id_rg_proxy_mode);

        // Only DEV_TAG_ROOT selects the root button; any other stored value selects the non-root
        // button.
        if (mode == Constant.DEV_TAG_ROOT) {
            radioGroup.check(R.id.rb_root_mode);
        } else {
            radioGroup.check(R.id.rb_unroot_mode);
        }


        final RadioButton rbUnRootMode = findViewById(R.id.rb_unroot_mode);
        final RadioButton rbRootMode = findViewById(R.id.rb_root_mode);
        // Uses click listeners rather than a group change listener, so only user taps open the
        // dialogs and the programmatic check calls above do not.
        rbRootMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否获取root权限
                if (!RxShellTool.isDeviceRooted()) {
                    rbUnRootMode.setChecked(true);
                    RxToast.custom("您的手机还未Root，无法使用此模式");
                    return;
                }
                new AlertDialog.Builder(STProxySettings.this)
                        .setTitle("模式切换")
                        .setMessage("是否切换为Root模式并退出软件")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                (mode == Constant.DEV_TAG_ROOT ? rbRootMode : rbUnRootMode).setChecked(true);
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming does not store anything here; setRootMode stores the
                                // root mode only after STProxyService.initConfig succeeds.
                                setRootMode();
                            }
                        })
                        .create()
                        .show();
            }
        });
        rbUnRootMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(STProxySettings.this)
                        .setTitle("模式切换")
                        .setMessage("是否切换为免Root模式并退出软件")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                (mode == Constant.DEV_TAG_ROOT ? rbRootMode : rbUnRootMode).setChecked(true);
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The non-root switch needs no setup, so it stores the mode at
                                // once and sends EVENT_PROXY_MODE_CHANGED with autoChangeSecond as
                                // the payload.
                                RxSharedPreferencesUtil.getInstance().putInt("st_proxy_mode", Constant.DEV_TAG_UNROOT);
                                RxEventBusTool.sendEvents(autoChangeSecond, Constant.EventTag.EVENT_PROXY_MODE_CHANGED);
                            }
                        })
                        .create()
                        .show();
            }
        });

        boolean switchStaticIp = RxSharedPreferencesUtil.getInstance().getBoolean("switch_static_ip", false);
        cb_fixe_ip = findViewById(R.id.cb_fixed_recent_ip);
        cb_fixe_ip.setChecked(switchStaticIp);
        cb_fixe_ip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking is refused when accType is null, "3" or "2": a toast is shown and
                // setChecked(false) runs this listener again with isChecked false, which reaches
                // the else branch and stores false.
                if (isChecked && (STProxySettings.this.accType == null || STProxySettings.this.accType.equals("3") || STProxySettings.this.accType.equals("2"))) {
                    RxToast.custom(getResources().getString(R.string.duxiang_no_only));
                    cb_fixe_ip.setChecked(false);
                } else {
                    RxSharedPreferencesUtil.getInstance().putBoolean("switch_static_ip", isChecked);

                }
            }
        });
        findViewById(R.id.rl_fixed_ip_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same account rule as the checkbox; the setChecked(false) here also
                // goes through the checkbox listener and stores false if the box was checked.
                if (STProxySettings.this.accType == null || STProxySettings.this.accType.equals("3") || STProxySettings.this.accType.equals("2")) {
                    RxToast.custom(getResources().getString(R.string.duxiang_no_only));
                    cb_fixe_ip.setChecked(false);
                } else {
                    startActivity(new Intent(STProxySettings.this, StaticIPListActivity.class));
                }
            }
        });
        findViewById(R.id.id_whatis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new androidx.appcompat.app.AlertDialog.Builder(STProxySettings.this)
                        .setTitle("温馨提示")
                        .setMessage("如果此IP还在后台IP池且未超过最大用量，则下一次请求可以再次拿到此IP，否则将获取同地区下的其他IP")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        findViewById(R.id.rl_local_proxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换模式判断
                int proxyMode = RxSharedPreferencesUtil.getInstance().getInt("st_proxy_mode", Constant.DEV_TAG_UNROOT);
                if (proxyMode == Constant.DEV_TAG_ROOT) {
                    RxToast.custom("仅免Root模式支持此功能");
                    return;
                }
                // Per-app proxy selection opens AppManager only when
                // AppProxyManager.isLollipopOrAbove is set; otherwise a toast is shown.
                if (AppProxyManager.isLollipopOrAbove) {
                    startActivity(new Intent(STProxySettings.this, AppManager.class));
                } else {
                    RxToast.custom("此功能需Android 6.0以上版本");
                }
            }
        });

        findViewById(R.id.id_whatis_local_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new androidx.appcompat.app.AlertDialog.Builder(STProxySettings.this)
                        .setTitle("功能说明")
                        .setMessage("1.如果只想代理某个应用，不想全局代理，则可以使用此功能；\n2.如果想回到全局模式，则将勾选的全部取消即可")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
        // Looked up here because onStart, which runs after onCreate, sets this label's text.
        tvLabelProxyMode = findViewById(R.id.tmp_local_apps);

        findViewById(R.id.id_whatis_exit_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new androidx.appcompat.app.AlertDialog.Builder(STProxySettings.this)
                        .setTitle("功能说明")
                        .setMessage("IP代理成功后，如果想断开代理，但又不想退出软件，则可以使用此功能")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
        // The stored flag is the inverse of the checkbox: with "exit_mode" unset it defaults to
        // true, so the box starts unchecked, and checking it stores false.
        cb_exit_mode.setChecked(!RxSharedPreferencesUtil.getInstance().getBoolean("exit_mode", true));
        cb_exit_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RxSharedPreferencesUtil.getInstance().putBoolean("exit_mode", !isChecked);
                RxEventBusTool.sendEvents(autoChangeSecond, Constant.EventTag.EVENT_EXIT_MODE_CHANGED);
            }
        });

        cb_floatball.setChecked(RxSharedPreferencesUtil.getInstance().getBoolean("float_ball", false));
        cb_floatball.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the overlay permission is missing, it is requested and no EVENT_FLOAT_BALL
                // event is sent, but the preference still stores the new checkbox state in both
                // cases.
                FloatPermissionManager floatPermissionManager = new FloatPermissionManager();
                if (!floatPermissionManager.checkPermission(getApplicationContext())) {
                    floatPermissionManager.applyPermission(STProxySettings.this);
                } else {
                    RxEventBusTool.sendEvents(isChecked ? 1 : 0, Constant.EventTag.EVENT_FLOAT_BALL);
                }
                RxSharedPreferencesUtil.getInstance().putBoolean("float_ball", isChecked);
            }
        });


        // A click listener means only user taps reach the server; the setChecked(true) in
        // getIsCitySync does not trigger a PUT.
        cb_sync_lines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the tap: a new check asks for confirmation, and
                // Cancel unchecks without any request, while unchecking sends isSync=false
                // directly.
                if (cb_sync_lines.isChecked()) {
                    new androidx.appcompat.app.AlertDialog.Builder(STProxySettings.this)
                            .setTitle("功能说明")
                            .setMessage("选择以后，当前账号下，所有的设备(窗口)将同步更新成当前设备(窗口)已选地区")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    putIsCitySync(true);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cb_sync_lines.setChecked(false);
                                }
                            })
                            .create()
                            .show();
                } else
                    putIsCitySync(false);
            }
        });


        // Defaults are auto change off and an interval of 15 seconds; both are also kept as the
        // last values for checkData.
        autoChange = RxSharedPreferencesUtil.getInstance().getBoolean("auto_change", false);
        this.lastIsAutoChange = this.autoChange;
        autoChangeSecond = RxSharedPreferencesUtil.getInstance().getInt("auto_change_second", 15);
        lastAutoChangeSecond = autoChangeSecond;
        if (autoChange) {
            this.cb_auto_change.setChecked(true);
        } else {
            this.cb_auto_change.setChecked(false);
        }
        et_second.setText(String.valueOf(autoChangeSecond));
        // The label shows the app version name followed by Constant.INVITE_CODE after a dot.
        tv_version.setText("版本号：V" + RxAppTool.getAppVersionName(this) + "." + Constant.INVITE_CODE);
        TextView tvCheckUpgrade = findViewById(R.id.tv_check_upgrade);
        RelativeLayout rl_version_check = findViewById(R.id.rl_version_check);
        // The upgrade marker is only ever made visible here, never hidden, so it relies on the
        // layout's initial visibility when no upgrade is needed.
        if (isNeedUpgrade) {
            tvCheckUpgrade.setVisibility(View.VISIBLE);
        }
        rl_version_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNeedUpgrade) {
                    RxToast.custom("已是最新版本！");
                } else {
                    // On Android M and above, writing the APK needs WRITE_EXTERNAL_STORAGE; when
                    // it is missing, the request is sent with code 1, and onPermissionsAllGranted
                    // resumes the download later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!EasyPermissions.hasPermissions(STProxySettings.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            EasyPermissions.requestPermissions(STProxySettings.this, getString(R.string.ask_again), 1, "android.permission.WRITE_EXTERNAL_STORAGE");
                            return;
                        }
                    }
                    toDownloadApk();
                }
            }
        });
        // The receiver stays registered from here until onDestroy, so a completed download can be
        // installed while this screen is alive.
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed in onStart so the label updates after returning from AppManager; a null
        // AppProxyManager instance or an empty proxyAppInfo shows the global-proxy text.
        if (AppProxyManager.Instance != null && AppProxyManager.Instance.proxyAppInfo.size() > 0) {
            tvLabelProxyMode.setText("指定应用代理(已指定)");
        } else {
            tvLabelProxyMode.setText("指定应用代理(未指定则为全局代理)");
        }
        // Re-reads the sync state from the server each time the screen becomes visible.
        getIsCitySync();
    }

    TextView tvLabelProxyMode;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so checkData below still runs.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
        // Commits the auto-change settings as the screen closes, which is the only place they are
        // written back.
        checkData();
    }

    /**
     * Example traces. Checked with "30" when the last values were true/30 returns with nothing
     * sent. Checked with "20" when the last value was false stores true/20 and sends
     * START_AUTO_CHANGE. Checked with "10" falls through, stores false/15 and sends
     * STOP_AUTO_CHANGE. Text that is empty or not numeric keeps the previous interval.
     */
    private void checkData() {
        this.autoChange = this.cb_auto_change.isChecked();
        String second = et_second.getText().toString();
        if (!TextUtils.isEmpty(second)) {
            try {
                autoChangeSecond = Integer.parseInt(second);
            } catch (NumberFormatException e) {
            }
        }

        if (autoChange) {
            // Avoids restarting the timer when both the flag and the interval are unchanged.
            if (this.lastIsAutoChange && this.lastAutoChangeSecond == autoChangeSecond) {
                return;
            }
            // Intervals under 15 seconds are not accepted; they fall through to the stop branch
            // below, as if auto change were off.
            if (this.autoChangeSecond >= 15) {
                RxSharedPreferencesUtil.getInstance().putBoolean("auto_change", true);
                RxSharedPreferencesUtil.getInstance().putInt("auto_change_second", autoChangeSecond);
                RxEventBusTool.sendEvents(this.autoChangeSecond, Constant.EventTag.START_AUTO_CHANGE);
                return;
            }
        }
        // Reached when the option is unchecked or the interval is below 15; the stored interval is
        // reset to the default of 15.
        RxSharedPreferencesUtil.getInstance().putBoolean("auto_change", false);
        RxSharedPreferencesUtil.getInstance().putInt("auto_change_second", 15);
        RxEventBusTool.sendEvents(Constant.EventTag.STOP_AUTO_CHANGE);

    }

    /**
     * Bound by ButterKnife in onCreate; the back image closes the screen, which leads to onDestroy
     * and checkData.
     */
    @OnClick(R.id.img_back)
    void img_backClick() {
        finish();
    }


    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dManager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                //获取下载任务ID
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downId);
                Cursor c = dManager.query(query);
                // When no row matches the id, or the local URI is null, nothing is installed; the
                // cursor is closed in both cases.
                if (c.moveToFirst()) {
                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(filePath!=null){
                        filePath = filePath.replace("file://" , "");
                        RxAppTool.installApk(STProxySettings.this,new File(filePath));
                    }
                }
                c.close();
            }
        }
    };


    /**
     * Shows the update dialog with false as the first argument and the URL, tips and version taken
     * from the intent.
     */
    private void toDownloadApk() {
        UpgradeDialog.showUpdateInfoDialog(false, STProxySettings.this, downloadUrl, tips, version);
    }

    /**
     * Set from the "needUpgrade" extra in onCreate; it decides both the version-row behavior and
     * whether onPermissionsAllGranted starts the download.
     */
    boolean isNeedUpgrade = false;

    /**
     * root模式
     */
    private void setRootMode() {
        // initConfig runs off the main thread; the preference writes and the mode-change event
        // also happen on this background thread, and only when it returns true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (STProxyService.initConfig(getApplicationContext())) {
                    RxSharedPreferencesUtil.getInstance().putBoolean("is_root", true);
                    RxSharedPreferencesUtil.getInstance().putInt("st_proxy_mode", Constant.DEV_TAG_ROOT);
                    RxEventBusTool.sendEvents(autoChangeSecond, Constant.EventTag.EVENT_PROXY_MODE_CHANGED);
                }
            }
        }).start();
    }


    /**
     * Sends {"isSync": isCheck} by PUT; a 200 response chains to saveChoosenToCloud, another
     * status shows the code in a toast, and a network failure shows a toast. The checkbox itself
     * is not changed here.
     */
    void putIsCitySync(boolean isCheck) {
        JsonObject json = new JsonObject();
        json.addProperty("isSync", isCheck);
        OKHttpUtil.okHttpPutJson(Constant.API_BASE_URL + "/v1.0/client/locationSync", json.toString(), new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("同步失败，请检查网络！");
            }

            @Override
            public void onResponse(Response response) {
                if (response.code() == 200) {
                    saveChoosenToCloud(isCheck);
                } else {
                    RxToast.custom("同步失败,code:" + response.code());
                }
            }
        });
    }

    /**
     * Builds the body from the "choose_location_json" preference; for example, a stored list of
     * two beans with ids 5 and 9 gives {"locationBind":[5,9]}. A missing or empty string, or a
     * null or empty parsed list, gives an empty array.
     */
    void saveChoosenToCloud(final boolean isSync) {
        List<LocationBean.DataBean> chooseList = new ArrayList<>();
        String choose_location_json = RxSharedPreferencesUtil.getInstance().getString("choose_location_json");
        if (!TextUtils.isEmpty(choose_location_json)) {
            List<LocationBean.DataBean> dataBeanChoose_location = GsonUtil.getGson().fromJson(choose_location_json, new TypeToken<List<LocationBean.DataBean>>() {
            }.getType());
            if (dataBeanChoose_location != null && !dataBeanChoose_location.isEmpty()) {
                chooseList.addAll(dataBeanChoose_location);
            }
        }

        JsonObject json = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < chooseList.size(); i++) {
            jsonArray.add(chooseList.get(i).getId());
        }
        json.add("locationBind", jsonArray);


        OKHttpUtil.okHttpPutJson(Constant.API_BASE_URL + "/v1.0/client/locationBind",
                json.toString(), new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        RxToast.custom("同步失败,网络异常!");
                    }

                    @Override
                    public void onResponse(Response response) {
                        int code = response.code();
                        RxLogTool.e("code:" + code);
                        if (code != 200) {
                            RxToast.custom("同步地区失败");
                        } else {
                            // A success toast is chosen by the sync flag passed down from
                            // putIsCitySync.
                            if (isSync) {
                                RxToast.custom("同步成功");
                            } else {
                                RxToast.custom("已取消同步");
                            }

                        }
                    }
                });
    }

    /**
     * 获取是否同步选线
     */
    void getIsCitySync() {
        // GETs the sync state; each level of the parsed response is null-checked, and the checkbox
        // is only ever set to checked, never unchecked, here.
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/locationSync", new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxLogTool.e("Network is not available!");
            }

            @Override
            public void onResponse(String data) {
                LocationSyncInfo locationSyncInfo = GsonUtil.getBean(data, LocationSyncInfo.class);
                if (locationSyncInfo != null) {
                    if (locationSyncInfo.data != null) {
                        if (locationSyncInfo.data.isSync) {
                            cb_sync_lines.setChecked(true);
                        }
                    }
                }
            }
        });
    }


    /**
     * Left empty: the upgrade flow continues only from onPermissionsAllGranted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Left empty: a denial leaves the upgrade not started, and the user can tap the row again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Resumes the download that was paused by the permission request from the version row.
     */
    @Override
    public void onPermissionsAllGranted() {
        if (isNeedUpgrade)
            toDownloadApk();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back into this activity's
        // PermissionCallbacks methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, STProxySettings.this);
    }
}
