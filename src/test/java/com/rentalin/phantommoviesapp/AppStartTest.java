/*
 * Starts the real application and main activity under Robolectric and checks the crash-reporting
 * notice. It appears as a PhantomSheet holding a title, the notice text and a Continue button.
 * Back does not close it, and asking again opens no second sheet. Pressing Continue closes it and
 * stores notice_seen in the phantom_reporting preferences, so the next start shows nothing.
 */
package com.rentalin.phantommoviesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalin.phantommoviesapp.reporting.Reports;
import com.rentalin.phantommoviesapp.torrent.PhantomSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTheCrashReportingNoticeUntilItIsAcknowledged() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PhantomApplication);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof PhantomSheet && sheet.isShowing());
        // Texts are gathered depth-first from the decor view, so they come in layout order: title,
        // notice, then the button, since a Button is a TextView.
        List<TextView> views = texts(sheet.getWindow().getDecorView(), new ArrayList<>());
        List<String> shown = new ArrayList<>();
        for (TextView view : views) shown.add(view.getText().toString());
        assertEquals(Arrays.asList("Crash reporting", Reports.NOTICE, "Continue"), shown);

        sheet.onBackPressed();
        Reports.get(activity).showNotice(activity);
        assertTrue(sheet.isShowing());
        // getShownDialogs counts every dialog shown so far, so one means the repeated call made no
        // new sheet.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        views.get(2).performClick();
        // Runs the work that the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertTrue(activity.getSharedPreferences("phantom_reporting", 0).getBoolean("notice_seen", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Still one, because the second activity found notice_seen set and showed nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        // Only visible views count, so hidden text is never expected in the list.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
