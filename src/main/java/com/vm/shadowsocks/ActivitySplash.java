/*
 * Shows a launch image chosen by screen orientation, makes sure storage read and write permissions
 * are held, then after a delay moves on to either the guide screen or the main proxy screen.
 * onCreate hands a listener to checkPermission. checkPermission calls it at once when the
 * permissions are already held, or keeps it in mListener until EasyPermissions reports the grant
 * through onPermissionsAllGranted. The listener picks the guide once per app version and otherwise
 * calls setRootMode. Both paths post a delayed message to SplashHandler, which starts the next
 * activity and finishes the splash.
 */
package com.vm.shadowsocks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.widget.ImageView;

import com.huxq17.floatball.libarary.utils.LogUtils;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.base.EasyPermissions;
import com.vm.shadowsocks.ui.ActivityGuide;
import com.vm.shadowsocks.utils.RxAppTool;
import com.vm.shadowsocks.utils.RxImageTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxShellTool;
import com.vm.shadowsocks.utils.SystemBarUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.soutaproxy.STProxyService;

/**
 * 闪屏页
 */
@SuppressWarnings("deprecation")
public class ActivitySplash extends Activity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ProxyDroid";
    protected static String reSting="请给予应用必要权限，让程序可正常工作。";
    /**
     * Request code passed to requestPermissions; EasyPermissions sees it again when the result is
     * forwarded from onRequestPermissionsResult.
     */
    protected static final int RC_PERM = 123;
    /**
     * Message codes read by SplashHandler: MSG_ENTER_MAIN opens the main screen and
     * MSG_ENTER_GUIDE the guide, and both finish the splash.
     */
    private static final int MSG_ENTER_MAIN = 1;
    private static final int MSG_ENTER_GUIDE = 2;
    /**
     * Must be created before checkPermission runs, because superPermission can be called
     * synchronously from it and posts to this handler.
     */
    SplashHandler handler;
    private ImageView iv_splash;
    /**
     * Kept from checkPermission until an asynchronous grant arrives; each call to checkPermission
     * replaces it.
     */
    private CheckPermListener mListener;

    public interface CheckPermListener{
        //权限通过后的回调方法
        void superPermission();
        void noPermission();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launching again while the app's task already has activities would stack a second splash:
        // this one closes and does nothing else.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.layout_splash);
        SystemBarUtils.setTransparentStatusBar(this);
        iv_splash = findViewById(R.id.iv_splash);
        handler = new SplashHandler(this);
        Display disp = getWindow().getWindowManager().getDefaultDisplay();
        Point outP = new Point();
        disp.getSize(outP);
        int width = outP.x;
        int height = outP.y;
        int orientation = getResources().getConfiguration().orientation;
        // Landscape and portrait pick different resources; any other orientation value sets no
        // bitmap.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Bitmap bitmap = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.splash_heng, width, height);
            iv_splash.setImageBitmap(bitmap);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Bitmap bitmap = RxImageTool.decodeSampledBitmapFromResource(getResources(), R.mipmap.splash_shu, width, height);
            iv_splash.setImageBitmap(bitmap);
        }
        String version = RxAppTool.getAppVersionName(this);
        //判断引导页是否已经显示过
        final boolean isShowGuide = RxSharedPreferencesUtil.getInstance().getBoolean(Constant.START_PAGE_VERSION + version, true);

        // Only a grant leads on, either right here or after the user grants in the system dialog:
        // 2 s after superPermission the guide opens on a version's first start (and is marked
        // shown), the main screen through setRootMode on later starts. A denial leaves the splash
        // showing.
        checkPermission(new CheckPermListener() {
            @Override
            public void superPermission() {
                LogUtils.d("已授权读写存储");
                if (isShowGuide) {
                    // The flag is cleared before the 2 s delay, so leaving the splash during the
                    // wait still counts the guide as shown.
                    RxSharedPreferencesUtil.getInstance().putBoolean(Constant.START_PAGE_VERSION + version, false);
                    handler.sendEmptyMessageDelayed(MSG_ENTER_GUIDE, 2000);
                } else {
                    setRootMode();
                }
            }

            @Override
            public void noPermission() {
                LogUtils.d("未授权读写存储");
            }
        }, R.string.ask_again,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

    }

    /**
     * A rooted device gets IS_ROOT stored and initConfig run on a worker thread, with
     * ST_PROXY_MODE set to DEV_TAG_ROOT only on success. The 2 s delay starts after initConfig
     * returns, so a rooted device waits that long plus 2 s.
     */
    private void setRootMode(){
        boolean isRootDevice = RxShellTool.isDeviceRooted();
        if (isRootDevice) {
            RxSharedPreferencesUtil.getInstance().putBoolean(Constant.IS_ROOT,true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isOk = STProxyService.initConfig(getApplicationContext());
                    if(isOk){
                        RxSharedPreferencesUtil.getInstance().putInt(Constant.ST_PROXY_MODE,Constant.DEV_TAG_ROOT);
                    }
                    // Posting from the worker is fine: the handler was built on the main thread in
                    // onCreate, so handleMessage runs there.
                    handler.sendEmptyMessageDelayed(MSG_ENTER_MAIN, 2000);

                }
            }).start();
        } else {
            handler.sendEmptyMessageDelayed(MSG_ENTER_MAIN, 2000);
        }
    }

    /**
     * Holds the activity weakly so a delayed message cannot keep a closed splash alive. Messages
     * that arrive after it is closed or collected are dropped.
     */
    private static class SplashHandler extends Handler {
        WeakReference<ActivitySplash> weakReference;


        public SplashHandler(ActivitySplash activity) {
            this.weakReference = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            ActivitySplash splashActivity = weakReference.get();
            if (splashActivity == null || splashActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_ENTER_MAIN:
                    // Finishing right after starting the next screen removes the splash from the
                    // back stack, so Back does not return to it.
                    STProxyOwnUse.startActivity(splashActivity);
                    splashActivity.finish();
                    break;

                case MSG_ENTER_GUIDE:
                    ActivityGuide.startActivity(splashActivity);
                    splashActivity.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 检测权限
     */
    public void checkPermission(CheckPermListener listener, int resString, String... mPerms){
        mListener = listener;
        if (EasyPermissions.hasPermissions(this, mPerms)) {
            if (mListener != null)
                mListener.superPermission();
        } else {
            if (mListener != null)
                mListener.noPermission();
            EasyPermissions.requestPermissions(this, getString(resString), RC_PERM, mPerms);
        }
    }

    //-------------------------------6.0 版本 权限申请相关-----------------------------------------
    //将申请结果回调出去
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what raises onPermissionsAllGranted or
        // onPermissionsDenied below; without it a grant from the dialog would never reach
        // mListener.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionsAllGranted() {
        if (mListener != null)
            mListener.superPermission();
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //-----------拒绝后操作--------
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, reSting, R.string.btn_ok, R.string.btn_cancel, null, perms);
    }

}
