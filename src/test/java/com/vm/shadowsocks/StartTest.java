/*
 * Checks the launch path: ActivitySplash waits 2 s on the looper clock, then finishes and starts
 * the guide or the main screen, and ActivityGuide leads to the main screen. splashLeadsTo covers
 * the usual case by moving the clock 2000 ms and returning the next started intent. The first test
 * depends on its order: the guide opens on the first full start and the main screen on the next
 * full start within the same test. The denied case calls onRequestPermissionsResult directly.
 */
package com.vm.shadowsocks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.vm.shadowsocks.ui.ActivityGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash from the launcher, and the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Both storage permissions, used for granting and in the denied result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Starts the splash as the launcher does and returns the screen it opens after 2 s. */
    private static Intent splashLeadsTo() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Moves the clock past the splash's 2 s delay so its delayed step runs.
        TestSupport.idleFor(2000);
        assertTrue(splash.isFinishing());
        // Returns null when the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void grantedSplashOpensGuideOnceThenMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // a splash launched into a task that already has screens closes at once: it opens nothing and
        // leaves the guide to the next start
        ActivityController<ActivitySplash> extra = Robolectric.buildActivity(ActivitySplash.class);
        // Set before setup so the splash already sees itself as not the task root when it is
        // created.
        shadowOf(extra.get()).setIsTaskRoot(false);
        extra.setup();
        TestSupport.idleFor(2000);
        assertNull(shadowOf(extra.get()).getNextStartedActivity());
        // The guide opens on the first full start.
        assertEquals(ActivityGuide.class.getName(), splashLeadsTo().getComponent().getClassName());
        // Back during the delay: nothing opens afterwards
        ActivitySplash left = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Back before the delay ends cancels what the splash would have opened.
        left.onBackPressed();
        TestSupport.idleFor(2000);
        assertNull(shadowOf(left).getNextStartedActivity());

        // A later full start skips the guide.
        Intent next = splashLeadsTo();
        assertEquals(STProxyOwnUse.class.getName(), next.getComponent().getClassName());
        ActivityController<STProxyOwnUse> main = Robolectric.buildActivity(STProxyOwnUse.class, next).setup();
        // The login panel shows because no account is logged in.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_login).getVisibility());
        main.destroy(); // leaves the event bus, which outlives the test
    }

    @Test
    public void storageDeniedForGoodShowsRationale() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.onRequestPermissionsResult(ActivitySplash.RC_PERM, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message must match ActivitySplash.reSting exactly.
        assertEquals(ActivitySplash.reSting, shadowOf(dialog).getMessage().toString());
        assertTrue(!splash.isFinishing());
        // Clears the intents queued so far, so the next check sees only the intent the dialog
        // button starts.
        shadowOf(splash).clearNextStartedActivities(); // the system's permission request
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The positive button opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Test
    public void guideHasThreePagesAndATapOpensMainScreen() {
        ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager_images);
        // Three pages in the guide pager.
        assertEquals(3, pager.getAdapter().getCount());
        // Tapping the first page opens the main screen and finishes the guide.
        pager.getChildAt(0).performClick();
        assertEquals(STProxyOwnUse.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
