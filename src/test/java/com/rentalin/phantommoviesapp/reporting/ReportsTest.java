package com.rentalin.phantommoviesapp.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportsTest {
    private static final String SAVED = "Report saved and will be sent automatically.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("phantom_reporting", 0);
    /** Each send as {payload, bearer, installation}; the replies given in turn, then 202 accepted. */
    private final List<String[]> sent = new CopyOnWriteArrayList<>();
    private final Deque<Object> replies = new ConcurrentLinkedDeque<>();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Reports reports;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        reports = new Reports(app, (payload, bearer, installation) -> {
            sent.add(new String[] {payload, bearer, installation});
            Object reply = replies.poll();
            if (reply instanceof Exception) throw (Exception) reply;
            return reply != null ? (Reports.Delivery) reply : new Reports.Delivery(202, true, 0);
        });
    }

    @After
    public void tearDown() { Thread.setDefaultUncaughtExceptionHandler(handler); }

    @Test
    public void uploadsGuestReportsAndAccountReportsOnlyForTheirAccount() throws Exception {
        assertEquals(SAVED, await(result -> reports.sendBug("Playback", "No sound", result)));
        assertTrue(describe(reports).startsWith("0 saved report(s)."));
        assertNull(sent.get(0)[1]);
        assertEquals(new String(Files.readAllBytes(new File(app.getNoBackupFilesDir(), "report-installation").toPath())), sent.get(0)[2]);

        prefs.edit().putBoolean("notice_seen", true).commit();
        reports.install();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signIn("alice");
        describe(reports);
        reports.capture(new RuntimeException());
        auth.signOut();
        auth.signIn("bob");
        assertTrue(describe(reports).startsWith("1 saved report(s)."));
        assertEquals(1, sent.size());
        auth.signIn("alice");
        assertTrue(describe(reports).startsWith("0 saved report(s)."));
        assertEquals(auth.getCurrentUser().getIdToken(false).getResult().getToken(), sent.get(1)[1]);
        assertNull(sent.get(1)[2]);

        // 401 refreshes the token before the next try.
        replies.add(new Reports.Delivery(401, false, 0));
        reports.capture(new RuntimeException());
        reports.flush();
        reports.retry();
        assertTrue(describe(reports).startsWith("0 saved report(s)."));
        assertNotEquals(sent.get(2)[1], sent.get(3)[1]);
    }

    @Test
    public void deliveryStatusesDecideWhatStaysAndCrashesWaitForTheNotice() throws Exception {
        replies.add(new Reports.Delivery(400, false, 0));
        replies.add(new Reports.Delivery(500, false, 0));
        replies.add(new IOException("offline"));
        replies.add(new Reports.Delivery(202, false, 0));
        for (int i = 0; i < 4; i++) await(result -> reports.sendBug("Other", "Bug", result));
        reports.flush();
        assertTrue(describe(reports).startsWith("4 saved report(s); 1 need attention."));
        assertEquals(4, sent.size());

        reports.capture(new RuntimeException());
        reports.flush();
        describe(reports);
        assertEquals(4, sent.size());
        prefs.edit().putBoolean("notice_seen", true).commit();
        reports.flush();
        assertTrue(describe(reports).startsWith("4 saved report(s); 1 need attention."));
        assertEquals(5, sent.size());
    }

    @Test
    public void savesUncaughtCrashesWithoutMessagesUntilSwitchedOff() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
        reports.install();
        crash();
        JSONArray items = reports.queue.snapshot();
        assertEquals(1, items.length());
        JSONObject report = items.getJSONObject(0).getJSONObject("payload");
        assertEquals("crash", report.getString("kind"));
        assertEquals("java.lang.IllegalStateException", report.getString("error"));
        String stack = report.getString("stack");
        assertTrue(stack.contains("java.io.IOException\nat ") && stack.contains("at " + getClass().getName()));
        assertFalse(report.toString().contains("secret"));
        assertEquals(1, previous.size());

        replies.add(new Reports.Delivery(503, false, 0));
        assertEquals(SAVED, await(result -> reports.sendBug("Other", "Bug", result)));
        reports.setEnabled(false);
        crash();
        items = reports.queue.snapshot();
        assertEquals(1, items.length());
        assertEquals("bug", items.getJSONObject(0).getJSONObject("payload").getString("kind"));
        assertEquals(2, previous.size());
    }

    @Test
    public void savesAnrsAndNativeCrashesOfItsOwnProcessSinceTheLastCheck() throws Exception {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("exit_checked", now - 60000).commit();
        String own = app.getPackageName();
        exit(own, ApplicationExitInfo.REASON_ANR, now - 1000);
        exit(own, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 1000);
        exit(own, ApplicationExitInfo.REASON_CRASH, now - 1000);
        exit(own + ":player", ApplicationExitInfo.REASON_ANR, now - 1000);
        exit(own, ApplicationExitInfo.REASON_ANR, now - 120000);
        reports.install();
        describe(reports);
        JSONArray items = reports.queue.snapshot();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) errors.add(items.getJSONObject(i).getJSONObject("payload").getString("error"));
        errors.sort(null);
        assertEquals(List.of("Application not responding", "Native process crash"), errors);
    }

    @Test
    public void savesBugReportsWithACleanedDescription() throws Exception {
        replies.add(new Reports.Delivery(503, false, 0));
        assertEquals(SAVED, await(result -> reports.sendBug("Playback", "  No\u0007 sound\n ", result)));
        assertEquals("Could not save the report. Please try again later.", await(result -> reports.sendBug("Playback", " \u0001 ", result)));
        describe(reports);
        JSONArray items = reports.queue.snapshot();
        assertEquals(1, items.length());
        JSONObject report = items.getJSONObject(0).getJSONObject("payload");
        assertEquals("bug Playback No sound", report.getString("kind") + " " + report.getString("category") + " " + report.getString("description"));
    }

    @Test
    public void savedReportsOutlastARestartAndCanBeRetriedOrCleared() throws Exception {
        replies.add(new Reports.Delivery(413, false, 0));
        replies.add(new Reports.Delivery(503, false, 0));
        await(result -> reports.sendBug("Other", "Too big", result));
        await(result -> reports.sendBug("Other", "Later", result));
        assertTrue(describe(new Reports(app, null)).startsWith("2 saved report(s); 1 need attention."));
        reports.retry();
        assertTrue(describe(reports).startsWith("0 saved report(s)."));
        assertEquals(4, sent.size());

        Files.write(new File(app.getNoBackupFilesDir(), "report-queue.json").toPath(), "{broken".getBytes());
        assertEquals("Saved reports could not be read. You can clear them below.", describe(reports));
        reports.clear();
        assertTrue(describe(reports).startsWith("0 saved report(s)."));
    }

    @Test
    public void deliversOverHttpToTheReportServer() throws Exception {
        HttpServer server = ReportServer.start(URI.create(Reports.ENDPOINT).getPort());
        try {
            Reports http = new Reports(app, null);
            assertEquals(SAVED, await(result -> http.sendBug("Playback", "No sound", result)));
            assertTrue(describe(http).startsWith("0 saved report(s)."));
        } finally {
            server.stop(0);
        }
    }

    private void exit(String process, int reason, long timestamp) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(reason).setTimestamp(timestamp).build());
    }

    private static void crash() throws InterruptedException {
        Thread thread = new Thread(() -> { throw new IllegalStateException("secret", new IOException("secret")); });
        thread.start();
        thread.join();
    }

    private static String describe(Reports target) throws InterruptedException { return await(target::describeQueue); }

    /** Runs the call and the main looper until its result comes; the worker runs calls in order. */
    private static String await(Consumer<Reports.Result> call) throws InterruptedException {
        String[] message = new String[1];
        call.accept((success, text) -> message[0] = text);
        for (int i = 0; i < 2000 && message[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return message[0];
    }
}
