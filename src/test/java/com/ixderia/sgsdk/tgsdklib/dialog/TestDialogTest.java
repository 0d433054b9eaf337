/*
 * Drives TestDialog under Robolectric and checks the rows it draws, its window size in both
 * orientations, and how taps, refresh and dismissal behave. The helpers read the latest shown
 * dialog after idling the main looper. They expect a title TextView, then a ListView whose rows
 * each hold an entry text and a status text.
 */
package com.ixderia.sgsdk.tgsdklib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opens TestDialog over an activity as the ad SDK's caller does, on a 1080x1920 px screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TestDialogTest {
    /**
     * JUnit makes a new instance for each test method, so both entries start not ready every time.
     */
    private final AdEntry video = new AdEntry("video", true);
    private final AdEntry banner = new AdEntry("banner", false);
    private TestDialog testDialog;

    @Before
    public void open() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        testDialog = new TestDialog(activity, "placement-1", Arrays.asList(video, banner));
    }

    private static AlertDialog shown() {
        // Runs the work queued on the main looper so that a show, cancel or redraw has finished
        // before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ViewGroup content() {
        return (ViewGroup) shadowOf(shown()).getView();
    }

    private static ListView list() {
        return (ListView) content().getChildAt(1);
    }

    private static ViewGroup row(int position) {
        return (ViewGroup) list().getChildAt(position);
    }

    /** The dialog's rows as drawn: "entry text | status". */
    public static List<String> rows() {
        // Public and static so GameExample can print the rows of the last shown dialog without an
        // instance of this test.
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void showListsTheEntriesOnceSizedToTheScreen() {
        testDialog.show();
        testDialog.show();
        // A second show while the dialog is already up must not open another one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("TGSDK1.8.4p3-Test View", ((TextView) content().getChildAt(0)).getText().toString());
        assertEquals(List.of("video   :     install | Not Ready", "banner   :     uninstall | Not Ready"), rows());

        // The uninstalled banner's text carries exactly one red span, over the word uninstall; the
        // installed video's text carries no colour span at all.
        Spanned banner = (Spanned) ((TextView) row(1).getChildAt(0)).getText();
        ForegroundColorSpan[] red = banner.getSpans(0, banner.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals("uninstall", banner.subSequence(banner.getSpanStart(red[0]), banner.getSpanEnd(red[0])).toString());
        Spanned video = (Spanned) ((TextView) row(0).getChildAt(0)).getText();
        assertEquals(0, video.getSpans(0, video.length(), ForegroundColorSpan.class).length);

        WindowManager.LayoutParams portrait = shown().getWindow().getAttributes();
        // At xxhdpi the 360x640 dp screen is 1080x1920 px, and the expected window is the screen
        // less 100 px on its short side and 240 px on its long side: 1080-100=980 wide,
        // 1920-240=1680 tall.
        assertEquals(980, portrait.width);
        assertEquals(1680, portrait.height);

        // The leading + adds land to the current qualifiers instead of replacing them. open() then
        // builds a new activity and dialog under that configuration, where 980 and 1680 swap
        // places.
        RuntimeEnvironment.setQualifiers("+land");
        open();
        testDialog.show();
        WindowManager.LayoutParams landscape = shown().getWindow().getAttributes();
        assertEquals(1680, landscape.width);
        assertEquals(980, landscape.height);
    }

    @Test
    public void refreshAsksEachEntryAgainAndRedraws() {
        video.setReady(true);
        testDialog.show();
        // The status shows the ready flag as the entry holds it when show is called.
        assertEquals("video   :     install | Ready", rows().get(0));

        testDialog.refresh();
        // refresh overwrites each flag with the stub's couldShow answer, which is always false,
        // and then redraws.
        assertFalse(video.isReady());
        assertEquals(List.of("video   :     install | Not Ready", "banner   :     uninstall | Not Ready"), rows());
    }

    @Test
    public void tappingAReadyRowShowsItsAdAndDismissesWhileANotReadyRowDoesNothing() {
        video.setReady(true);
        testDialog.show();
        row(1).performClick();
        assertTrue(shown().isShowing());
        assertTrue(ShadowLog.getLogsForTag("TGSDKAD").isEmpty());

        row(0).performClick();
        // Only the ready row acts: it calls TGSDKAD show, which the stub logs with placement and
        // name, and it closes the dialog.
        assertEquals("show placement-1 video", ShadowLog.getLogsForTag("TGSDKAD").get(0).msg);
        assertFalse(shown().isShowing());
    }

    @Test
    public void dismissListenerHearsTheDismissalAndTheDialogShowsAgain() {
        int[] heard = {0};
        testDialog.setDismissListener(() -> heard[0]++);
        testDialog.show();
        // cancel dismisses the dialog; the following shown() idles the looper so the dismiss
        // callback has run before the count is checked.
        shown().cancel();
        shown();
        assertEquals(1, heard[0]);

        // Once dismissed, the dialog opens again on show, sized and filled as on its first
        // showing.
        testDialog.show();
        assertTrue(shown().isShowing());
        assertEquals(980, shown().getWindow().getAttributes().width);
        assertEquals("video   :     install | Not Ready", rows().get(0));
    }
}
