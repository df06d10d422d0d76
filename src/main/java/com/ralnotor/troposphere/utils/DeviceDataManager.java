/*
 * Posts the given device data to the configured web service as a UTF-8 JSON body through WebCache,
 * using one eagerly created shared instance.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;

import java.nio.charset.StandardCharsets;

import org.telvono.JSONObject;

/**
 * Sends what the app knows about this device (user id, topic groups, bookmarks) to the device-data
 * service at config device_data_ws: {device_id, data}, where data holds only the changed keys and
 * a null value clears its key.
 */
public class DeviceDataManager {
    private static final DeviceDataManager instance = new DeviceDataManager();

    public static DeviceDataManager getInstance() {
        return instance;
    }

    public void send(JSONObject data) {
        String url = Config.getURL("device_data_ws");
        // Without a configured device_data_ws URL nothing is sent and the data is dropped.
        if (url != null) {
            // The data object is wrapped together with the vendor id, which is sent as device_id.
            byte[] body = new JSONObject("device_id", Utils.getVendorId(), "data", data).toString().getBytes(StandardCharsets.UTF_8);
            WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter(), body, "application/json"));
        }
    }
}
