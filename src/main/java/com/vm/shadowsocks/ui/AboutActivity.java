/*
 * Fills the about screen. It sets the status bar and a back button that finishes the activity,
 * then titles the toolbar. It shows the app label from the package manager, the version name from
 * RxAppTool, and the three contact numbers from Constant on two lines.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxAppTool;
import com.vm.shadowsocks.utils.StatusBarUtil;

/** "关于我们": app name, version and the contact numbers. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.textview_toolbar_title);
        title.setText("关于我们");

        TextView tvName = findViewById(R.id.tv_about_app_name);
        // The label is read through the package manager, so it follows the app label declared for
        // the package.
        tvName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView tvVersion = findViewById(R.id.tv_about_version);
        tvVersion.setText("版本号：V" + RxAppTool.getAppVersionName(this));
        TextView tvContact = findViewById(R.id.tv_about_contact);
        tvContact.setText("客服QQ：" + Constant.CONTACT_QQ + " / " + Constant.CONTACT_QQ2
                + "\n客服微信：" + Constant.CONTACT_WX);
    }
}
