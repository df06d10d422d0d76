package com.ralnotor.troposphere.utils;

import org.telvono.JSONObject;

/**
 * The per-device data the app reports: each send merges its keys into it (a null value clears
 * its key).
 */
public class DeviceDataManager {
    private static DeviceDataManager instance;
    private final JSONObject data = new JSONObject();

    public static synchronized DeviceDataManager getInstance() {
        if (instance == null) {
            instance = new DeviceDataManager();
        }
        return instance;
    }

    public synchronized void send(JSONObject partialDeviceData) {
        data.mergeAll(partialDeviceData);
    }
}
