package tech.galvero.sdk.location.beacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon as the SDK hands it to listeners and to the page. Major and minor stay null for a
 * beacon that is no iBeacon, so toJSON leaves them out.
 */
public class Beacon {
    private String macAddress;
    private String uuid;
    private Integer major;
    private Integer minor;
    private int rssi;
    private double avgRssi;
    private String name;
    private int txPower;
    private double distance;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public double getAvgRssi() {
        return avgRssi;
    }

    public void setAvgRssi(double avgRssi) {
        this.avgRssi = avgRssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Null values are left out. If a put fails (a number that is not finite), the fields added so
     * far are still returned.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("macAddress", macAddress);
            obj.put("uuid", uuid);
            obj.put("major", major);
            obj.put("minor", minor);
            obj.put("rssi", rssi);
            obj.put("avgRssi", avgRssi);
            obj.put("name", name);
            obj.put("txPower", txPower);
            obj.put("distance", distance);
        } catch (JSONException ignored) {
        }
        return obj;
    }
}
