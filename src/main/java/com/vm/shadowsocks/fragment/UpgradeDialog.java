/*
 * Builds and shows the upgrade dialog from a version, '#'-separated tips and a download URL.
 * Confirming enqueues a DownloadManager download to stproxy.apk in the app's external Downloads
 * folder. With isForce the dialog can't be cancelled and its cancel button is hidden. Confirming
 * then keeps it open with a disabled button, while a receiver waits for that download and installs
 * the file. Without isForce, confirming enqueues the download and closes the dialog.
 */
package com.vm.shadowsocks.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.utils.RxAppTool;
import com.vm.shadowsocks.utils.RxToast;

import java.io.File;

/**
 * The upgrade prompt: shows the new version and its tips (one line per '#'-separated part) and
 * downloads the new package through DownloadManager. A forced upgrade can't be dismissed.
 */
public class UpgradeDialog {

    /**
     * Shows the dialog. The download lands in the app's external download folder; a forced dialog,
     * which stays open, installs it when its download completes, else whoever listens for
     * DOWNLOAD_COMPLETE does.
     */
    public static void showUpdateInfoDialog(final boolean isForce, final Activity activity, final String downloadUrl,
                                              String tips, String version) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_upgrade, null, false);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Back-key cancel and outside taps both follow !isForce, so a forced dialog ignores them.
        dialog.setCancelable(!isForce);
        dialog.setCanceledOnTouchOutside(!isForce);

        ((TextView) view.findViewById(R.id.tv_upgrade_version)).setText("发现新版本：V" + (version == null ? "" : version));
        LinearLayout tipsLayout = view.findViewById(R.id.ll_upgrade_tips);
        // Null tips add no lines, and blank parts are skipped without using a number. For example,
        // "a##b" shows "1.a" and "2.b".
        if (tips != null) {
            int i = 1;
            for (String part : tips.split("#")) {
                if (part.trim().isEmpty()) {
                    continue;
                }
                TextView line = new TextView(activity);
                line.setText(i++ + "." + part.trim());
                tipsLayout.addView(line);
            }
        }

        View cancel = view.findViewById(R.id.tv_upgrade_cancel);
        cancel.setVisibility(isForce ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> dialog.dismiss());

        final TextView confirm = view.findViewById(R.id.tv_upgrade_confirm);
        confirm.setOnClickListener(v -> {
            startDownload(activity, downloadUrl, isForce);
            // In the forced case the button is disabled, so a second tap can't enqueue a second
            // download.
            if (isForce) {
                confirm.setEnabled(false);
                confirm.setText("正在下载...");
            } else {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void startDownload(Activity activity, String downloadUrl, boolean install) {
        // Only URLs starting with "http", which covers https, are downloaded; null or any other
        // scheme just toasts.
        if (downloadUrl == null || !downloadUrl.startsWith("http")) {
            RxToast.custom("下载地址有误");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle("STProxy");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The receiver below rebuilds this folder and file name, so the two must stay in step.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "stproxy.apk");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The completion broadcast carries the id of whichever download finished, so this id is
        // what the receiver matches.
        final long id = manager.enqueue(request);
        if (install) {
            // The receiver uses the application context and unregisters itself on the first
            // matching id, so the install starts at most once for this download.
            final Context app = activity.getApplicationContext();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                        app.unregisterReceiver(this);
                        RxAppTool.installApk(app, new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "stproxy.apk"));
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        RxToast.custom("开始下载新版本");
    }
}
