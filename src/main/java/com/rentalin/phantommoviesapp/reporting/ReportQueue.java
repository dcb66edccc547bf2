package com.rentalin.phantommoviesapp.reporting;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved reports, oldest first, in one JSON file so that they survive a restart. Each entry holds
 * the report as payload, the identity that owns it ("guest" or "uid:…"), attempts, nextAttempt
 * (epoch ms) and blocked. Every method is synchronized: the worker, the main thread and a crashing
 * thread use the queue at once.
 */
final class ReportQueue {
    private interface Edit { boolean keep(JSONObject entry) throws Exception; }

    private final AtomicFile file;

    ReportQueue(File folder) { file = new AtomicFile(new File(folder, "report-queue.json")); }

    /** Drops control characters other than line breaks and tabs, trims and cuts to max characters. */
    static String clean(String text, int max) {
        if (text == null) return "";
        String kept = text.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "").trim();
        return kept.length() > max ? kept.substring(0, max) : kept;
    }

    synchronized void add(JSONObject payload, String identity) throws Exception {
        JSONArray items = snapshot();
        items.put(new JSONObject().put("payload", payload).put("identity", identity)
                .put("attempts", 0).put("nextAttempt", 0L).put("blocked", false));
        write(items);
    }

    /** A copy of every entry; throws when the file can't be read or parsed. */
    synchronized JSONArray snapshot() throws Exception {
        try {
            return new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException none) {
            return new JSONArray();
        }
    }

    synchronized void remove(String reportId) throws Exception {
        rewrite(entry -> !reportId.equals(id(entry)));
    }

    /** Blocks the entry: it needs attention and is not sent again until a retry. */
    synchronized void invalid(String reportId) throws Exception {
        rewrite(entry -> { if (reportId.equals(id(entry))) entry.put("blocked", true); return true; });
    }

    synchronized void defer(String reportId, int attempts, long nextAttempt, boolean blocked) throws Exception {
        rewrite(entry -> {
            if (reportId.equals(id(entry))) entry.put("attempts", attempts).put("nextAttempt", nextAttempt).put("blocked", blocked);
            return true;
        });
    }

    synchronized void clearCrashes() throws Exception {
        rewrite(entry -> !"crash".equals(entry.getJSONObject("payload").optString("kind")));
    }

    synchronized void retryPaused() throws Exception {
        rewrite(entry -> { entry.put("blocked", false).put("nextAttempt", 0L); return true; });
    }

    /** Deletes every entry, also when the file can't be read. */
    synchronized void clear() { file.delete(); }

    private static String id(JSONObject entry) throws Exception {
        return entry.getJSONObject("payload").getString("reportId");
    }

    private void rewrite(Edit edit) throws Exception {
        JSONArray items = snapshot(), kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) if (edit.keep(items.getJSONObject(i))) kept.put(items.getJSONObject(i));
        write(kept);
    }

    private void write(JSONArray items) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException error) {
            file.failWrite(out);
            throw error;
        }
    }
}
