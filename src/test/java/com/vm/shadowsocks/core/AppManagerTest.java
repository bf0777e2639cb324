/*
 * Installs one labelled package into the shadow package manager, lists it in AppManager, then
 * clicks its row twice. After each click the proxy choice is checked both in
 * AppProxyManager.Instance and in a fresh AppProxyManager built from the same application, so the
 * change must reach preferences as well as memory.
 */
package com.vm.shadowsocks.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.TestSupport;
import com.vm.shadowsocks.ui.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Per-app proxy: checking an app in the list adds it to proxyAppInfo, unchecking removes it; kept. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private static final String PKG = "com.example.browser";

    @Test
    public void checkingAnAppChoosesItAndTheChoiceIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "浏览器";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Built before the screen opens; the checks below read AppProxyManager.Instance.
        new AppProxyManager(app);

        AppManager screen = Robolectric.buildActivity(AppManager.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_apps);
        // The app list fills in the background, so the test spins the looper until rows appear.
        TestSupport.waitFor("apps listed", () -> list.getAdapter().getCount() > 0);
        int pos = 0;
        // Linear search for the package's row; if it is missing, the index runs past the end and
        // getItem throws.
        while (!PKG.equals(((AppInfo) list.getAdapter().getItem(pos)).getPkgName())) {
            pos++;
        }
        // No row view is passed; the position is used as both position and id.
        list.performItemClick(null, pos, pos);
        assertTrue(AppProxyManager.Instance.isAppProxy(PKG));
        assertTrue(new AppProxyManager(app).isAppProxy(PKG)); // read back from preferences

        list.performItemClick(null, pos, pos);
        assertFalse(AppProxyManager.Instance.isAppProxy(PKG));
        assertFalse(new AppProxyManager(app).isAppProxy(PKG));
    }
}
