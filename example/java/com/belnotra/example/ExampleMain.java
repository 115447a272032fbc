/*
 * The example start: runs the example game under Robolectric against the server stand-in
 * (com.belnotra.server.SdkServer), agrees to the privacy agreement, and waits until init has
 * succeeded and the SDK's login screen is up.
 * Run: mvn -B test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 * (its name does not end in Test, so a plain mvn test leaves it out).
 */
package com.belnotra.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;

import com.belnotra.server.SdkServer;
import com.belnotra.sysdk.ui.base.BaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * RobolectricTestRunner gives the activity a simulated main looper. The loop below must idle it by
 * hand, or nothing posted to it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    /** BaseDialog shows each dialog with its class's simple name as the tag. */
    private static final String[] LOGIN_SCREENS = {"LoginDialog", "AutoLoginDialog"};
    /**
     * The upper bound for the whole wait loop. The failure message reports it in seconds: 20_000
     * ms gives 20 s.
     */
    private static final long WAIT_MS = 20_000;

    @Test
    public void start() throws Exception {
        // Echoes log output to the console. initSucceeded reads the same entries from ShadowLog's
        // record.
        ShadowLog.stream = System.out;
        // a device has an ANDROID_ID, the SDK's machine code; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        SdkServer server = new SdkServer();
        server.log = true;
        server.start(0);
        // RetrofitClient reads this once, when it is first used.
        System.setProperty("belnotra.server", server.baseUrl());
        System.out.println("[ExampleMain] server stand-in at " + server.baseUrl());
        // The finally stops the server whether the wait succeeds, fails or throws.
        try {
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            long deadline = System.currentTimeMillis() + WAIT_MS;
            String seen = null;
            String loginScreen = null;
            // Both conditions must hold before the loop ends, and either may come first: the login
            // dialog is asked for before init has finished.
            while ((loginScreen == null || !initSucceeded()) && System.currentTimeMillis() < deadline) {
                // Runs what is queued on the main looper, dialogs included. Without this, no
                // fragment would ever show.
                shadowOf(Looper.getMainLooper()).idle();
                // a first start asks for the privacy agreement: the player agrees
                Fragment agreement = activity.getFragmentManager().findFragmentByTag("UserPrivateAgreementDialog");
                if (isShowing(agreement)) {
                    System.out.println("[ExampleMain] the player agrees to the privacy agreement");
                    ((BaseDialog) agreement).findView("mw_tv_agree").performClick();
                }
                // Printed only when it changes, so each new screen appears once rather than every
                // 100 ms.
                String onScreen = dialogsShowing(activity);
                if (!onScreen.equals(seen)) {
                    System.out.println("[ExampleMain] on screen: " + onScreen);
                    seen = onScreen;
                }
                loginScreen = loginScreenShowing(activity);
                // Sleeps only while no login screen is up. Once one is, the loop keeps idling and
                // waits only for the init log line.
                if (loginScreen == null) {
                    Thread.sleep(100);
                }
            }
            // Checked again because the loop may have ended at the deadline rather than on
            // success.
            if (loginScreen == null || !initSucceeded()) {
                fail("no init success and login screen within " + WAIT_MS / 1000 + " s; on screen: " + seen);
            }
            System.out.println("[ExampleMain] the login screen is up: " + loginScreen);
        } finally {
            server.stop();
        }
    }

    private static boolean initSucceeded() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mellerel")) {
            if ("BelnoTraGame 初始化成功".equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static String loginScreenShowing(GameActivity activity) {
        // The order of LOGIN_SCREENS decides which tag is returned when both are showing.
        for (String tag : LOGIN_SCREENS) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (isShowing(fragment)) {
                return tag;
            }
        }
        return null;
    }

    /** The SDK's dialogs on screen, by class name, or "(none)". */
    private static String dialogsShowing(GameActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (isShowing(fragment)) {
                // The separator goes only between names, e.g. "LoginDialog, AutoLoginDialog".
                sb.append(sb.length() == 0 ? "" : ", ").append(fragment.getClass().getSimpleName());
            }
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    /**
     * A null fragment, a non-dialog fragment, a detached one, or one with no dialog yet all give
     * false.
     */
    private static boolean isShowing(Fragment fragment) {
        return fragment instanceof DialogFragment && fragment.isAdded()
                && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing();
    }
}
