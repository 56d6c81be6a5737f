/*
 * Builds the JSON command strings passed to the network library's requestDispatch, and reads
 * fields back out of its replies. Each builder is static and keeps no state: it fills a fresh
 * object with a numeric api_id, a command name and that command's arguments, then returns it
 * serialized. The org.json builders catch JSONException, print it and still return whatever was
 * put so far, so a failure yields a partial command rather than an exception. Passthrough commands
 * use Gson instead, so a byte array becomes a JSON number array. Replies are read either as single
 * fields or as a whole ByteResult.
 */
package com.ralsadex.export.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralsadex.export.common.Constants;
import com.ralsadex.export.data.ScanDevice;
import com.ralsadex.export.db.data.ManageDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class BLNetworkParser {

    /**
     * Network initialisation request (api_id 1). It carries the license values, a main and a
     * backup UDP server and one TCP server, with all three ports taken from Constants.
     */
    public static String init() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 1);
            jsonObject.put("command", "network_init");
            jsonObject.put("license", "BROADLINK_LICENSE_PLACEHOLDER");
            jsonObject.put("type_license", "BROADLINK_TYPE_LICENSE_PLACEHOLDER");
            jsonObject.put("main_udp_ser", "14main.norvidor.com.cn");
            jsonObject.put("backup_udp_ser", "14backup.norvidor.com.cn");
            jsonObject.put("main_tcp_ser", "14main.norvidor.com.cn");
            jsonObject.put("main_udp_port", Constants.MAIN_UDP_PORT);
            jsonObject.put("backup_udp_port", Constants.BACKUP_UDP_PORT);
            jsonObject.put("main_tcp_port", Constants.MAIN_TCP_PORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Registers a scanned device (api_id 12) by copying each ScanDevice field under a key of the
     * same name. org.json removes a key whose value is null, so a null String field is left out
     * rather than sent as null.
     */
    public static String addDevice(ScanDevice device) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 12);
            jsonObject.put("command", "device_add");
            jsonObject.put("mac", device.getMac());
            jsonObject.put("type", device.getType());
            jsonObject.put("name", device.getName());
            jsonObject.put("lock", device.getLock());
            jsonObject.put("password", device.getPassword());
            jsonObject.put("id", device.getId());
            jsonObject.put("subdevice", device.getSubdevice());
            jsonObject.put("key", device.getKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Changes the name and lock of a known device (api_id 13). The device is addressed only by
     * MAC, and both values are always sent together.
     */
    public static String updateDevice(String mac,String name, int lock) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 13);
            jsonObject.put("command", "device_update");
            jsonObject.put("mac", mac);
            jsonObject.put("name", name);
            jsonObject.put("lock", lock);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Removes the device with this MAC (api_id 14).
     */
    public static String deleteDevice(String mac) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 14);
            jsonObject.put("command", "device_delete");
            jsonObject.put("mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sends the probe_list command (api_id 11), which takes no arguments. The caller must read the
     * reply itself.
     */
    public static String listUpdateDevice() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 11);
            jsonObject.put("command", "probe_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Queries one device's state by MAC (api_id 16). The reply's code can be read with
     * getResultCode.
     */
    public static String getDeviceState(String mac) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 16);
            jsonObject.put("command", "device_state");
            jsonObject.put("mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Starts easyconfig (api_id 10000) with the Wi-Fi SSID and password.
     */
    public static String easyConfig(String ssid, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 10000);
            jsonObject.put("command", "easyconfig");
            jsonObject.put("ssid", ssid);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Builds the same easyconfig request as the two-argument form and adds the gateway address
     * under dst.
     */
    public static String easyConfig(String ssid, String password, String wifiGateway) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 10000);
            jsonObject.put("command", "easyconfig");
            jsonObject.put("ssid", ssid);
            jsonObject.put("password", password);
            jsonObject.put("dst", wifiGateway);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Cancels easyconfig (api_id 10001). The request carries no arguments.
     */
    public static String cancelConfig() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_id", 10001);
            jsonObject.put("command", "cancel_easyconfig");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Overload that takes the MAC and type from a stored device.
     */
    public static String setData(ManageDevice device, byte[] senddata) {
        return setData(device.getDeviceMac(), device.getDeviceType(), senddata);
    }

    /**
     * Passthrough command (api_id 9000) carrying raw bytes for one device. Gson turns the byte
     * array into a JSON array of signed numbers; for example, {0x01, (byte) 0xFF} becomes [1,-1].
     */
    public static String setData(String deviceMac, short deviceType, byte[] senddata) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api_id", 9000);
        jsonObject.addProperty("command", "passthrough");
        jsonObject.addProperty("mac", deviceMac);
        jsonObject.addProperty("format", "bytes");

        Gson gson = new Gson();
        JsonElement dataJsonObject = gson.toJsonTree(senddata);
        jsonObject.add("data", dataJsonObject);

        return jsonObject.toString();
    }

    /**
     * Builds the same passthrough as setData with an extra timertask field set to 1. The body is
     * built separately here, so any change to the passthrough fields has to be made in both
     * places.
     */
    public static String setTimeData(ManageDevice device, byte[] senddata) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api_id", 9000);
        jsonObject.addProperty("command", "passthrough");
        jsonObject.addProperty("mac", device.getDeviceMac());
        jsonObject.addProperty("format", "bytes");
        jsonObject.addProperty("timertask", 1);

        Gson gson = new Gson();
        JsonElement dataJsonObject = gson.toJsonTree(senddata);
        jsonObject.add("data", dataJsonObject);

        return jsonObject.toString();
    }


    /**
     * Reads the integer code from a reply. Malformed JSON, or a missing or non-numeric code,
     * returns -999. That value matches no ResultCode constant, so ErrCodeParseUnit gives it the
     * default text.
     */
    public static int getResultCode(String s){
        int result;
        try {
            JSONObject jsonObject = new JSONObject(s);
            result = jsonObject.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
            result = -999;
        }

        return result;
    }

    /**
     * Returns the named field of a reply as a string, converting non-string values. It returns
     * null when the reply cannot be parsed or lacks the field.
     */
    public static String getStringParam(String param, String resultMSG) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(resultMSG);
            result = jsonObject.getString(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Maps a whole reply onto ByteResult with Gson. A null or empty reply gives null, which
     * TCLControlTask reports as TIME_OUT; malformed JSON throws JsonSyntaxException.
     */
    public static ByteResult getByteResult(String ret){
        Gson gson = new Gson();
        return gson.fromJson(ret, ByteResult.class);
    }
}
