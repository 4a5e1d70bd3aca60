/*
 * Holds a snapshot of device attributes and writes it as a JSON block. getJson maps each field to
 * a snake_case key, for example portrait to is_portrait and the battery fields to batt_l and
 * batt_c. RequestCommon nests this output under device_info.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements IDataModel {

    public String os;
    public String model;
    public String vendor;
    public String resolution;
    public boolean portrait;
    public String platform;
    public String network;
    public String carrier;
    public String language;
    public String country;
    public int timeZoneOffset;
    public int deviceTimeType;
    /**
     * Boxed so it can be null. A null value makes org.json drop is_wifi_only from the output
     * rather than write false.
     */
    public Boolean wifiOnly;
    public int batteryLevel;
    public boolean charging;

    /**
     * The parameter order differs from the field order, with platform, carrier and the time fields
     * before portrait and network. Callers must match arguments by position with care.
     */
    public DeviceInfo(String os, String model, String vendor, String resolution,
                      String platform, String carrier, int timeZoneOffset, int deviceTimeType,
                      Boolean wifiOnly, boolean portrait, String network, String language,
                      String country, int batteryLevel, boolean charging
    ) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.wifiOnly = wifiOnly;
        this.portrait = portrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.charging = charging;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os", os);
        json.put("model", model);
        json.put("vendor", vendor);
        json.put("resolution", resolution);
        json.put("is_portrait", portrait);
        json.put("platform", platform);
        json.put("network", network);
        json.put("carrier", carrier);
        json.put("language", language);
        // country is the only field written as explicit JSON null. Other null strings, such as
        // carrier or network, make org.json omit their keys entirely.
        json.put("country", (country != null) ? country : JSONObject.NULL);
        json.put("time_zone_offset", timeZoneOffset);
        json.put("device_time_type", deviceTimeType);
        json.put("is_wifi_only", wifiOnly);
        json.put("batt_l", batteryLevel);
        json.put("batt_c", charging);
        return json;
    }
}
