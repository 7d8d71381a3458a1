/*
 * Holds one recorded launch of an item id: when it happened, plus the headset, Wi-Fi SSID and cell
 * (cid, lac) context at that moment. Logger builds these either from tracker state or from stored
 * JSON lines, and writes them back with toJSONObject. It then adds up score results per id to rank
 * items for the present moment.
 */
package com.ss.launcher.logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Log {
    /**
     * Weight of each context match; a matched headset, SSID or cell adds base times this on top of
     * base.
     */
    private static final float NORMAL = 20f;

    private String id;
    private long time;
    private byte headset;
    private String ssid;
    private int cid;
    private int lac;

    public Log(String id, long time, boolean headset, String ssid, int cid, int lac) {
        this.id = id;
        this.time = time;
        this.headset = (byte) (headset ? 1:0);
        this.ssid = ssid;
        this.cid = cid;
        this.lac = lac;
    }

    public Log(JSONObject object) throws JSONException {
        this.id = object.getString("id");
        this.time = object.getLong("t");
        // Only the presence of key h is checked, so any stored value reads as plugged;
        // toJSONObject writes the key only when plugged.
        this.headset = (byte) (object.has("h") ? 1:0);
        this.ssid = (object.has("s") ? object.getString("s"):null);
        this.cid = (object.has("c") ? object.getInt("c"):0);
        this.lac = (object.has("l") ? object.getInt("l"):0);
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("t", time);
            if (headset == 1)
                object.put("h", 1);
            if (ssid != null)
                object.put("s", ssid);
            // The cell is stored only when both parts are nonzero, the same zero check score uses
            // to skip cell comparison.
            if (cid != 0 && lac != 0) {
                object.put("c", cid);
                object.put("l", (double) lac);
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    public float score(long now, boolean headset, String ssid, int cid, int lac) {
        // Time of day is compared on a circle. With now at 01:00 and the log at 23:00, nowDay is
        // 3600000 and timeDay is 82800000, so dist is min(79200000, 7200000) = 2 h and base is 1 -
        // 7200000/86400000 ≈ 0.917. A log half of AGO old then halves base to about 0.458.
        long nowDay = now % Logger.DAY;
        long timeDay = time % Logger.DAY;
        long dist;
        if (nowDay > timeDay)
            dist = Math.min(nowDay - timeDay, timeDay + Logger.DAY - nowDay);
        else
            dist = Math.min(timeDay - nowDay, nowDay + Logger.DAY - timeDay);

        float base = 1f - (float) dist / Logger.DAY; // 1 ~ 0
        base *= 1f - Math.max(0, (float) (now - time) / Logger.AGO); // depreciation
        float score = base;

        // evaluate stuff if matched
        if (headset == true && this.headset == 1)
            score = base * NORMAL + base;
        // The cell is compared only when no SSID is known now; a headset plus SSID match gives
        // base times 41.
        if (ssid != null) {
            if (this.ssid != null && this.ssid.equals(ssid))
                score += base * NORMAL;
        } else if (cid != 0 && lac != 0) {
            if (cid == this.cid && lac == this.lac)
                score += base * NORMAL;
        }
        return score;
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }
}
