/*
 * Collects crash and bug reports into a persistent ReportQueue and uploads them from one
 * background worker thread, posting user-facing results back to the main thread. install()
 * replaces the default uncaught-exception handler, listens for Firebase auth changes, runs one
 * scan of system-recorded exits and schedules a repeating upload pass. Each queued entry carries
 * the identity it was captured under: upload() sends guest entries with the installation ID, and
 * account entries with an ID token only while that same account is signed in. The "automatic"
 * preference is checked for crash entries at capture, upload and send time, and clear() bumps a
 * generation counter that stops an upload pass midway.
 */
package com.rentalin.phantommoviesapp.reporting;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rentalin.phantommoviesapp.torrent.PhantomSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reports {
    /**
     * Callers of sendBug and describeQueue receive this on the main thread, through main.post.
     */
    public interface Result { void done(boolean success, String message); }
    public static final String NOTICE = "Automatic crash reporting is enabled by default to help us fix problems for everyone, including guests. Reports include the app version, Android/device details and a limited error trace—not your viewing history or stream links. You can turn automatic reporting off at any time in Settings > Reports. Manual bug reports are sent only when you tap Send.";
    /**
     * The system property "reports.endpoint" overrides the default; deliver uses it only when no
     * Transport was injected.
     */
    static final String ENDPOINT = System.getProperty("reports.endpoint", "https://reports.example/api/reports");
    private static Reports instance;

    /**
     * When non-null, replaces deliver(); bearer is null for guest reports and installation is null
     * for account reports.
     */
    public interface Transport { Delivery send(String payload, String bearer, String installation) throws Exception; }

    /**
     * status is the HTTP code, accepted comes from the response JSON only on a 202, and retryAfter
     * is in milliseconds.
     */
    public static final class Delivery {
        final int status; final boolean accepted; final long retryAfter;
        public Delivery(int status, boolean accepted, long retryAfter) {
            this.status = status; this.accepted = accepted; this.retryAfter = retryAfter;
        }
    }

    /**
     * Being single-threaded, it runs uploads, bug saves, queue reads and the exit scan one at a
     * time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context app;
    private final SharedPreferences prefs;
    private final String installation;
    private final Transport transport;
    private final OkHttpClient client;
    /**
     * Either "guest" or "uid:" plus the Firebase uid; stamped on every queued entry so account
     * reports wait for that account.
     */
    private volatile String identity = "guest";
    /**
     * Lets clear(), stop() and setEnabled() cancel the request from another thread; upload resets
     * it in its finally block.
     */
    private volatile Call active;
    /**
     * Lets setEnabled(false) cancel an in-flight crash upload while leaving bug uploads running.
     */
    private volatile boolean activeCrash;
    // Bumped by clear() so in-flight uploads notice the queue was wiped.
    private volatile long clearGeneration;
    private boolean installed, noticeShowing;
    final ReportQueue queue;

    private Reports(Context context) { this(context, null); }

    public Reports(Context context, Transport transport) {
        // Redirects are disabled and each call is limited to 15 seconds.
        client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .callTimeout(15, TimeUnit.SECONDS).build();
        this.transport = transport;
        this.app = context;
        prefs = app.getSharedPreferences("phantom_reporting", Context.MODE_PRIVATE);
        queue = new ReportQueue(app.getNoBackupFilesDir());
        File id = new File(app.getNoBackupFilesDir(), "report-installation");
        String value = null;
        try { if (id.exists()) value = readId(id); } catch (Exception ignored) {}
        // readId returns up to 64 raw bytes, so only a bare 36-character lowercase UUID string
        // passes; a stored ID with a trailing newline fails the match and is replaced. A failed
        // write is ignored, so a new ID may be generated on the next launch.
        if (value == null || !value.matches("[a-f0-9-]{36}")) {
            value = UUID.randomUUID().toString();
            try (FileOutputStream out = new FileOutputStream(id)) { out.write(value.getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
        installation = value;
        // One-time step: if retryPaused throws, the flag is never set and the step runs again on
        // the next construction.
        if (!prefs.getBoolean("delivery_xyz_v1", false)) {
            try { queue.retryPaused(); prefs.edit().putBoolean("delivery_xyz_v1", true).commit(); } catch (Exception ignored) {}
        }
    }

    /**
     * Synchronized so only one instance is built; it uses the application context so the singleton
     * does not hold an Activity.
     */
    public static synchronized Reports get(Context context) {
        if (instance == null) instance = new Reports(context.getApplicationContext());
        return instance;
    }

    public void install() {
        if (installed) return;
        installed = true;
        refreshIdentity();
        // Refreshes identity and then schedules an upload, so account reports waiting for a user
        // go out once that user signs in.
        FirebaseAuth.getInstance().addAuthStateListener(auth -> { refreshIdentity(); flush(); });
        // Saved before replacement so the previous handler still handles the crash after capture.
        Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
        // Whether capture succeeds or throws, the crash then goes to the previous handler, or the
        // process is killed with exit code 10; the early return keeps the chain from running
        // twice.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try { if (enabled()) capture(error); }
            catch (Throwable ignored) {
                if (fallback != null) fallback.uncaughtException(thread, error);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
                return;
            }
            if (fallback != null) fallback.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
        // Queued before the first scheduled pass, which starts 30 seconds later on the same
        // thread.
        worker.execute(this::captureSystemExit);
        // With a fixed delay, the next pass starts 60 seconds after the previous one ends, so slow
        // passes never overlap.
        worker.scheduleWithFixedDelay(this::upload, 30, 60, TimeUnit.SECONDS);
    }

    public void stop() { final Call call = active; if (call != null) call.cancel(); worker.shutdownNow(); }

    private void refreshIdentity() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Anonymous Firebase users count as guests.
        identity = user == null || user.isAnonymous() ? "guest" : "uid:" + user.getUid();
    }

    /**
     * Runs synchronously on the crashing thread, so the report is queued before the handler chains
     * on. Only class names and frames are recorded, never exception messages.
     */
    public void capture(Throwable error) throws Exception {
        StringBuilder trace = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cursor = error;
        // Follows at most four throwables down the cause chain; the identity set ends the loop
        // when a cause repeats, so a self-referencing cause is written only once.
        for (int depth = 0; cursor != null && depth < 4 && seen.add(cursor); cursor = cursor.getCause(), depth++) {
            trace.append(cursor.getClass().getName()).append('\n');
            int lines = 0;
            for (StackTraceElement element : cursor.getStackTrace()) {
                // At most 30 frames per throwable. The length check runs before each append, so
                // trace can pass 6000 characters by one frame; clean() then trims it to 6000.
                if (lines++ >= 30 || trace.length() > 6000) break;
                trace.append("at ").append(element.getClassName()).append('.').append(element.getMethodName())
                        .append('(').append(element.getFileName()).append(':').append(element.getLineNumber()).append(")\n");
            }
        }
        queue.add(payload("crash").put("error", ReportQueue.clean(error.getClass().getName(), 1000))
                .put("stack", ReportQueue.clean(trace.toString(), 6000)), identity);
        // capture is public and may run while reporting is off; the new crash is then dropped
        // right after being queued, together with any other queued crashes.
        if (!enabled()) queue.clearCrashes();
    }

    public void sendBug(String category, String description, Result result) {
        // Read on the caller's thread, so the report belongs to whoever was signed in when Send
        // was tapped.
        final String owner = identity;
        worker.execute(() -> {
            try {
                String text = ReportQueue.clean(description, 4000);
                // Any failure, including this one, reaches the caller as the generic message in
                // the catch block.
                if (text.isEmpty()) throw new Exception("Describe the problem before sending.");
                queue.add(payload("bug").put("category", category).put("description", text), owner);
                // Success means saved to the queue; delivery happens in the upload that follows or
                // in a later pass.
                main.post(() -> result.done(true, "Report saved and will be sent automatically."));
                upload();
            } catch (Exception error) {
                main.post(() -> result.done(false, "Could not save the report. Please try again later."));
            }
        });
    }

    public void flush() { worker.execute(this::upload); }
    /**
     * Calls retryPaused before uploading; failures from either are swallowed.
     */
    public void retry() { worker.execute(() -> { try { queue.retryPaused(); upload(); } catch (Exception ignored) {} }); }

    public void describeQueue(Result result) {
        worker.execute(() -> {
            try {
                JSONArray items = queue.snapshot(); int attention = 0;
                // For example, three entries with one marked blocked produce "3 saved report(s); 1
                // need attention."
                for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optBoolean("blocked")) attention++;
                String details = items.length() + " saved report(s)" + (attention > 0 ? "; " + attention + " need attention" : "") +
                        ". Account reports wait for the same account to be signed in.";
                main.post(() -> result.done(true, details));
            } catch (Exception error) { main.post(() -> result.done(false, "Saved reports could not be read. You can clear them below.")); }
        });
    }

    public void clear() {
        // Bumped before cancelling and wiping, so an upload pass returns at its next entry and
        // deliver refuses to start a call built after the bump.
        clearGeneration++;
        final Call call = active;
        if (call != null) call.cancel();
        queue.clear();
    }

    /**
     * Automatic reporting is on until the user turns it off.
     */
    public boolean enabled() { return prefs.getBoolean("automatic", true); }
    public void setEnabled(boolean enabled) {
        // commit writes the preference synchronously, so it is stored before queued crashes are
        // cleared; bug reports are left queued.
        prefs.edit().putBoolean("automatic", enabled).commit();
        if (!enabled) {
            if (activeCrash && active != null) active.cancel();
            try { queue.clearCrashes(); } catch (Exception ignored) {}
        }
    }

    public void showNotice(Activity activity) {
        // upload holds crash entries until notice_seen is true, so until Continue is tapped no
        // crash is sent.
        if (prefs.getBoolean("notice_seen", false) || noticeShowing || activity.isFinishing()) return;
        noticeShowing = true;
        PhantomSheet sheet = new PhantomSheet(activity, "Crash reporting", "");
        sheet.setDismissible(false);
        TextView text = PhantomSheet.text(activity, NOTICE, 16, false);
        text.setPadding(0, 0, 0, PhantomSheet.dp(activity, 20));
        sheet.body.addView(text);
        sheet.body.addView(PhantomSheet.button(activity, "Continue", true, () -> {
            prefs.edit().putBoolean("notice_seen", true).commit();
            sheet.dismiss();
            flush();
        }));
        // If the sheet closes without Continue, the notice can be shown again on the next call.
        sheet.setOnDismissListener(dialog -> noticeShowing = false);
        sheet.show();
    }

    private JSONObject payload(String kind) throws Exception {
        // reportId is the key that queue.remove, invalid and defer use; occurredAt is epoch
        // milliseconds and is replaced for system exits.
        return new JSONObject().put("schemaVersion", 1).put("reportId", UUID.randomUUID().toString())
                .put("kind", kind).put("platform", "phone")
                .put("appVersion", "1.7.8 (10728)")
                .put("osVersion", "Android " + Build.VERSION.RELEASE)
                .put("device", ReportQueue.clean(Build.MANUFACTURER + " " + Build.MODEL, 120))
                .put("occurredAt", System.currentTimeMillis());
    }

    // Reports ANRs and native crashes the system recorded since the last check.
    private void captureSystemExit() {
        // The first run defaults to now, so exits recorded before the first check are never
        // reported.
        long checkedAt = prefs.getLong("exit_checked", System.currentTimeMillis());
        try {
            if (enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (ApplicationExitInfo exit : ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .getHistoricalProcessExitReasons(app.getPackageName(), 0, 0)) {
                    // Skips exits already covered by the last check and exits of other processes,
                    // such as secondary ones.
                    if (exit.getTimestamp() <= checkedAt || !app.getPackageName().equals(exit.getProcessName())) continue;
                    int reason = exit.getReason();
                    if (reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        // Java crashes come through the uncaught handler, so only ANRs and native
                        // crashes are taken here; they are stored as guest reports whoever was
                        // signed in.
                        queue.add(payload("crash").put("error", reason == ApplicationExitInfo.REASON_ANR
                                ? "Application not responding" : "Native process crash")
                                .put("occurredAt", exit.getTimestamp()), "guest");
                    }
                }
            }
        } catch (Exception ignored) {}
        finally { prefs.edit().putLong("exit_checked", System.currentTimeMillis()).commit(); }
        // Same post-check as capture: if reporting is off, queued crashes are dropped.
        if (!enabled()) { try { queue.clearCrashes(); } catch (Exception ignored) {} }
    }

    /**
     * Works on a snapshot and changes entries by reportId, so entries added during the pass wait
     * for the next one.
     */
    private void upload() {
        try {
            long generation = clearGeneration;
            JSONArray snapshot = queue.snapshot();
            for (int index = 0; index < snapshot.length(); index++) {
                if (generation != clearGeneration) return;
                JSONObject entry = snapshot.getJSONObject(index);
                JSONObject report = entry.getJSONObject("payload");
                String reportId = report.getString("reportId");
                String targetIdentity = entry.getString("identity");
                boolean crash = "crash".equals(report.getString("kind"));
                // Crashes queued before reporting was turned off are dropped instead of sent.
                if (crash && !enabled()) { queue.remove(reportId); continue; }
                if ((crash && !prefs.getBoolean("notice_seen", false)) || entry.optBoolean("blocked")
                        || entry.optLong("nextAttempt") > System.currentTimeMillis()) continue;
                String bearer = null;
                String installationId = null;
                if (targetIdentity.equals("guest")) installationId = installation;
                else {
                    // Account reports are only sent while the same account is signed in.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user == null || !("uid:" + user.getUid()).equals(targetIdentity)) continue;
                    try {
                        // Blocks the worker for up to 10 seconds; false reuses a cached token when
                        // it is still valid.
                        bearer = Tasks.await(
                                user.getIdToken(false),
                                10, TimeUnit.SECONDS).getToken();
                        // Checked again after the wait, so a report is skipped if the account
                        // changed during the token fetch.
                        if (bearer == null || !targetIdentity.equals(identity)) continue;
                    } catch (Exception error) {
                        defer(entry, 60000); continue;
                    }
                }
                // Re-checked because the token wait may have taken seconds, during which reporting
                // could have been turned off.
                if (crash && !enabled()) continue;
                activeCrash = crash;
                Delivery delivery;
                try {
                    delivery = transport != null ? transport.send(report.toString(), bearer, installationId) : deliver(report.toString(), bearer, installationId, generation);
                    // A 202 without "accepted" true falls through to the final defer. For example,
                    // Retry-After of 5 seconds gives 5000 ms, which is raised to the 60000 ms
                    // floor.
                    if (delivery.status == 202 && delivery.accepted) queue.remove(reportId);
                    else if (delivery.status == 400 || delivery.status == 413) queue.invalid(reportId);
                    else if (delivery.status == 401 && !targetIdentity.equals("guest")) {
                        // Force a token refresh before the next attempt.
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // A token is refreshed only if the report's account is still signed in;
                        // the entry is deferred either way.
                        if (user != null && targetIdentity.equals("uid:" + user.getUid())) try {
                            Tasks.await(user.getIdToken(true), 10, TimeUnit.SECONDS);
                        } catch (Exception ignored) {}
                        defer(entry, Math.max(60000, Math.min(86400000, delivery.retryAfter)));
                    } else defer(entry, Math.max(60000, Math.min(86400000, delivery.retryAfter)));
                } catch (Exception retry) { defer(entry, 60000); }
                finally { active = null; activeCrash = false; }
            }
        } catch (Exception ignored) {}
    }

    private Delivery deliver(String payload, String bearer, String installationId, long generation) throws Exception {
        Request.Builder request = new Request.Builder();
        request.url(ENDPOINT);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        else request.header("X-Report-Client-ID", installationId);
        MediaType type;
        try {
            type = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException invalid) { type = null; }
        request.post(RequestBody.create(type, payload));
        // Assigned before the check below, so a clear() or setEnabled(false) that runs at the same
        // moment either sees the call and cancels it or is caught by that check.
        active = client.newCall(request.build());
        if (generation != clearGeneration || (activeCrash && !enabled())) throw new IOException("Automatic reporting disabled");
        try (Response response = active.execute()) {
            long delay;
            try {
                String header = response.header("Retry-After");
                // Retry-After is read as seconds: "120" gives 120000 ms, a missing header 60000,
                // and a non-numeric value falls to 60000 in the catch.
                delay = 1000L * Long.parseLong(header != null ? header : "60");
            }
            catch (Exception ignored) { delay = 60000; }
            boolean accepted = false;
            // Only a 202 body is read, capped at 32768 bytes; a larger or non-JSON body throws,
            // and upload defers the entry.
            if (response.code() == 202 && response.body() != null) {
                try (InputStream in = response.body().byteStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[1024];
                    for (int read; (read = in.read(chunk)) != -1; ) {
                        if (body.size() + read > 32768) throw new IOException("Invalid report response");
                        body.write(chunk, 0, read);
                    }
                    accepted = new JSONObject(body.toString("UTF-8")).optBoolean("accepted");
                }
            }
            return new Delivery(response.code(), accepted, delay);
        }
    }

    // Exponential backoff from one minute, capped at one day, never shorter than the given minimum.
    private void defer(JSONObject entry, long minimum) throws Exception {
        // Negative stored attempts count as zero, and the count is capped at 16. First deferral:
        // attempt 1 gives 120000 ms; attempt 6 gives 3840000 ms; from attempt 10 the shift stops
        // at 1024, giving 61440000 ms, below the one-day cap.
        int attempt = Math.min(16, Math.max(0, entry.optInt("attempts")) + 1);
        long delay = Math.max(minimum, Math.min(86400000, 60000L * (1L << Math.min(attempt, 10))));
        queue.defer(entry.getJSONObject("payload").getString("reportId"), attempt, System.currentTimeMillis() + delay, false);
    }

    private static String readId(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // A single read of at most 64 bytes; an empty file returns null, which makes the
            // constructor generate a new ID.
            byte[] bytes = new byte[64]; int length = in.read(bytes);
            return length > 0 ? new String(bytes, 0, length, StandardCharsets.UTF_8) : null;
        }
    }
}
