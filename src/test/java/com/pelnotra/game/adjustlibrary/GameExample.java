/*
 * Runs the whole flow once as a single test that prints rather than asserts. It launches
 * AdjustActivity with the same setup as AdjustActivityTest and makes each script call in turn. It
 * then opens and refreshes a TestDialog on that activity and prints its rows.
 */
package com.pelnotra.game.adjustlibrary;

import static com.pelnotra.game.adjustlibrary.AdjustActivityTest.call;

import android.app.Application;
import android.content.Intent;

import com.ixderia.sgsdk.tgsdklib.dialog.AdEntry;
import com.ixderia.sgsdk.tgsdklib.dialog.TestDialog;
import com.ixderia.sgsdk.tgsdklib.dialog.TestDialogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start (see README): the launcher opens AdjustActivity, the game's scripts call it, and the ad
 * SDK's caller opens TestDialog. Logcat goes to standard output, Unity's messages under the tag
 * "Unity". Surefire's default patterns leave this class out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        // From here on, Robolectric's log capture also echoes every log line to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AdjustActivityTest.install(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, launcher).setup().get();

        // setDebug comes before initLog so that Adjust starts in the sandbox with verbose logs.
        call(activity, "setDebug", "yes");
        call(activity, "initLog", "abcdefghijkl", "secret1", "secret2");
        call(activity, "sendPushToken", "example-push-token");
        call(activity, "initAdAndLoad", "ca-app-pub-0000000000000000~0000000000", "idKey", "rewarded-unit");
        System.out.println("isReady: " + call(activity, "isReady", "main"));
        call(activity, "showAd", "main");
        call(activity, "showToast", "hello");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        call(activity, "markPoint", "abc123");
        call(activity, "sendMessage", "OnGameEvent", "level-1");

        TestDialog dialog = new TestDialog(activity, "placement-1",
                Arrays.asList(new AdEntry("video", true), new AdEntry("banner", false))).show();
        // refresh asks the TGSDKAD stub, so both rows then read Not Ready.
        dialog.refresh();
        // rows() reads the latest dialog Robolectric has shown, which is this one.
        TestDialogTest.rows().forEach(row -> System.out.println("dialog row: " + row));
        // Adjust works on its own threads: give them a moment to log what they did.
        Thread.sleep(3000);
    }
}
