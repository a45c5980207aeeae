/*
 * A device record for the Firebase database. It holds the device id and name and a type read from
 * resources, plus counts of points, polygons and spots and an upload time that are filled only
 * when dryRun is false. toMap writes just the identity fields, type and an online flag that is
 * always true; the counts and timestamp are left out.
 */
package com.privotec.measuremap.model;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Utils;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties in stored data that have no matching field are ignored when reading.
 */
@IgnoreExtraProperties
public class DeviceInfo {

    public long lastUploadTimestamp = 0;
    public long pointsCount;
    public long polygonsCount;
    public long spotsCount;
    public boolean isOnline;
    public int deviceType;

    public String name;
    public String deviceId;

    public DeviceInfo(App app, boolean dryRun) {
        deviceId = Utils.getAndroidDeviceId(app);
        name = Utils.getDeviceName();
        deviceType = app.getResources().getInteger(R.integer.device_type);
        if (!dryRun) {
            polygonsCount = app.getPolygonsCount();
            spotsCount = app.getSpotsCount();
            pointsCount = app.getPointsCount();
            lastUploadTimestamp = System.currentTimeMillis();
        }
    }

    public DeviceInfo(App app) {
        this(app, false);
    }


    /**
     * The no-argument constructor lets Firebase build instances while reading.
     */
    public DeviceInfo() {
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("deviceId", deviceId);
        result.put("name", name);
        result.put("isOnline", true);
        result.put("deviceType", deviceType);
        return result;
    }
}
