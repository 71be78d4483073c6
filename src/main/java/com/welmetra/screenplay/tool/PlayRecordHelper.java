package com.welmetra.screenplay.tool;

import android.annotation.SuppressLint;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 投屏记录: each phone's last cast of the day, as JSON in Config's playRecorString.
 */
public class PlayRecordHelper {
    private static final PlayRecordHelper single = new PlayRecordHelper();

    public static PlayRecordHelper getSingle() {
        return single;
    }

    /**
     * True for the phone's first cast on the box's calendar day, false for its later casts that
     * day. Records of other days are dropped.
     */
    @SuppressLint("SimpleDateFormat")
    public synchronized boolean addPlayRecor(String uuid, int mode, long timeStamp) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject today = new JSONObject();
        boolean first = true;
        try {
            JSONObject records = new JSONObject(Config.getSingle().getPlayRecorString());
            for (String key : (Iterable<String>) records::keys) {
                JSONObject record = records.getJSONObject(key);
                if (day.equals(record.optString("day"))) {
                    today.put(key, record);
                }
            }
            first = !today.has(String.valueOf(uuid));
        } catch (JSONException e) {
            // no records yet, or unreadable ones: start afresh
        }
        try {
            today.put(String.valueOf(uuid), new JSONObject().put("day", day).put("mode", mode).put("timeStamp", timeStamp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Config.getSingle().setPlayRecorString(today.toString());
        return first;
    }
}
