package com.ss.launcher.logger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a rolling history of item launches, both in memory and as daily files of JSON lines, and
 * turns it into per-id rankings. load reads every file once; writeLog prunes entries and files
 * older than AGO, then appends a new entry tagged with the current StateTracker context.
 * getCurrentScores, getRunCount and getLastRunTime aggregate the in-memory list, which is kept
 * oldest first; clearOlds and getLastRunTime depend on that order. While load is reading, the
 * loading flag makes writeLog and resetAllLogs do nothing.
 */
public class Logger {
    static final long DAY = 86400000L;
    /**
     * A 31-day window, used both for pruning and for the depreciation factor in Log.score.
     */
    static final long AGO = DAY * 31L;
    private static final String LOG_DIR = "log";
    /**
     * Cap on entries kept in memory during load; the oldest are dropped first.
     */
    private static final int MAX = 1000;

    private File dir;
    private StateTracker tracker;
    private LinkedList<Log> logs = new LinkedList<>();
    /**
     * Names the day files; yyMMdd names sort in date order within one century, which load and
     * deleteOldFiles rely on.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.US);
    /**
     * Read through getLastModifiedTime; set on reset and after a day file closes successfully.
     */
    private long lastModified = 0;
    private boolean loaded = false;
    private boolean loading = false;

    public Logger(Context context, StateTracker tracker) {
        this(context, tracker, LOG_DIR);
    }

    public Logger(Context context, StateTracker tracker, String dirName) {
        this.tracker = tracker;
        dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
    }

    public File getLogDir() {
        return dir;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean resetAllLogs() {
        // Refuses while load runs, so files are not deleted under the reader; false tells the
        // caller nothing was cleared.
        if (loading)
            return false; // loading... cancel

        if (dir != null) {
            // delete all files in log directory
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            }
        }

        // clear all cumulatives
        logs.clear();
        lastModified = System.currentTimeMillis();
        return true;
    }

    public void load() {
        // Runs at most once. If the directory cannot be listed, loaded stays false and a later
        // call tries again.
        if (loaded)
            return;

        File[] files = dir.listFiles();
        if (files != null) {
            loading = true;
            // Name order is date order, so entries enter the list oldest first and the MAX trim
            // drops the oldest.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                } catch (FileNotFoundException e) {
                    // do nothing
                }
                if (reader != null) {
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            try {
                                // A line that is not valid JSON, or lacks id or t, is skipped on
                                // its own without affecting the rest of the file.
                                Log log = new Log(new JSONObject(line));
                                logs.add(log);
                                if (logs.size() > MAX)
                                    logs.removeFirst();
                            } catch (JSONException e) {
                                // do nothing
                            }
                        }
                    } catch (IOException e) {
                        // do nothing
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                }
            }

            loading = false;
            loaded = true;
        }
    }

    public void writeLog(String id) {
        if (loading)
            return;

        // Every write first drops in-memory entries and day files older than AGO, keeping history
        // within the window.
        clearOlds();
        deleteOldFiles();

        Log log;
        long now = System.currentTimeMillis();
        if (tracker != null) {
            log = new Log(id, now, tracker.isHeadsetPlugged(),
                    tracker.getWifiSsid(), tracker.getCid(), tracker.getLac());
        } else {
            log = new Log(id, now, false, null, 0, 0);
        }

        logs.add(log);

        // Entries go to the file named for today, opened in append mode, one JSON object per line
        // as load expects.
        String name = df.format(now);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dir, name), true);
            fos.write(log.toJSONObject().toString().getBytes());
            fos.write("\n".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the stream opened; a failed open leaves the entry in memory but not on
        // disk.
        if (fos != null) {
            try {
                fos.close();
                lastModified = System.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteOldFiles() {
        // Names are compared as strings with the day AGO back: a file whose name sorts before it
        // is removed, while the limit day itself is kept.
        String limit = df.format(System.currentTimeMillis() - AGO);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.compareTo(limit) < 0) {
                    // delete if older than the limit
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Walks from the oldest entry and stops at the first one inside the window, which is enough
     * because the list is in time order.
     */
    private void clearOlds() {
        long limit = System.currentTimeMillis() - AGO;
        Iterator<Log> it = logs.iterator();
        while (it.hasNext()) {
            Log log = it.next();
            if (log.getTime() < limit)
                it.remove();
            else
                break; // stop if not matched
        }
    }

    /**
     * Each entry adds its Log.score for the current context to its id's total, so an id launched
     * often at similar hours and places ranks higher. Without a tracker, all context counts as
     * unknown and only time of day and age matter.
     */
    public HashMap<String, Float> getCurrentScores() {
        HashMap<String, Float> scores = new HashMap<>();
        clearOlds();

        long now = System.currentTimeMillis();
        for (int i = 0; i < logs.size(); i++) {
            Log log = logs.get(i);
            float score;
            if (tracker != null)
                score = log.score(now,
                        tracker.isHeadsetPlugged(),
                        tracker.getWifiSsid(),
                        tracker.getCid(),
                        tracker.getLac());
            else
                score = log.score(now, false, null, 0, 0);

            float prev = scores.containsKey(log.getId()) ? scores.get(log.getId()):0f;
            scores.put(log.getId(), score + prev);
        }

        return scores;
    }

    public HashMap<String, Integer> getRunCount() {
        HashMap<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < logs.size(); i++) {
            Log log = logs.get(i);
            int count = counts.containsKey(log.getId()) ? counts.get(log.getId()):0;
            counts.put(log.getId(), ++count);
        }
        return counts;
    }

    public HashMap<String, Long> getLastRunTime() {
        HashMap<String, Long> lastRuns = new HashMap<>();
        // Walking from the newest end means the first time seen for an id is its latest.
        for (int i = logs.size() - 1; i >= 0; i--) {
            Log log = logs.get(i);
            if (!lastRuns.containsKey(log.getId()))
                lastRuns.put(log.getId(), log.getTime());
        }
        return lastRuns;
    }

    public long getLastModifiedTime() {
        return lastModified;
    }
}
