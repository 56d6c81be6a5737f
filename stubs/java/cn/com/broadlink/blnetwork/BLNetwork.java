/*
 * Stand-in for the device-network SDK class cn.com.broadlink.blnetwork.BLNetwork (the vendor
 * library can't be had). It simulates the local network and its devices: the devices come from a
 * JSON file (format in SimDevice), their state is kept in memory and every reply is built from
 * it. Only the members the app calls exist. requestDispatch takes a JSON command and answers a
 * JSON object with an int "code" (0 = success, errors as in the app's net.ResultCode) and "msg".
 * Settings (Java system properties):
 *   blnetwork.devices            the devices file, default stubs/devices.json (working directory)
 *   blnetwork.timezone           time zone of getServerTime, default the JVM's
 *   blnetwork.easyconfig.timeout ms an easyconfig waits for a device, default 5000
 *   blnetwork.easyconfig.join    ms a device waiting for Wi-Fi config takes to join, default 1000
 */
package cn.com.broadlink.blnetwork;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BLNetwork {
	static final int SUCCESS = 0;
	static final int NOT_ACCESS = -3;
	static final int NOT_SUPPORT = -4;
	static final int DEVICE_FULL = -5;
	static final int STRUCT_FAIL = -6;
	static final int TIME_OUT = -100;
	static final int NOT_EXIST = -101;

	private static BLNetwork sInstance;

	private final Gson mGson = new Gson();
	private final List<SimDevice> mDevices;
	/** Counted up by every cancel_easyconfig and every device that joins the LAN. */
	private int mConfigCancels;
	private int mJoins;

	public static synchronized BLNetwork getInstanceBLNetwork(Context context) {
		if (sInstance == null) {
			sInstance = new BLNetwork();
		}
		return sInstance;
	}

	private BLNetwork() {
		String path = System.getProperty("blnetwork.devices", "stubs/devices.json");
		SimDevice[] devices = new SimDevice[0];
		try {
			Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
			devices = mGson.fromJson(in, SimDevice[].class);
			in.close();
		} catch (IOException e) {
			System.err.println("BLNetwork stand-in: no devices file " + path + ", the network is empty");
		}
		mDevices = Arrays.asList(devices);
		for (SimDevice d : mDevices) {
			d.init(mGson);
		}
	}

	/** Thread-safe; an easyconfig blocks its caller only, other commands go on meanwhile. */
	public String requestDispatch(String json) {
		JsonObject out = new JsonObject();
		JsonObject in = null;
		int code;
		try {
			in = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			// handled below
		}
		if (in == null) {
			code = fail(out, STRUCT_FAIL, "not a JSON object");
		} else {
			try {
				synchronized (this) {
					code = dispatch(text(in, "command"), in, out);
				}
			} catch (RuntimeException e) {
				code = fail(out, STRUCT_FAIL, "malformed command: " + e);
			}
		}
		out.addProperty("code", code);
		if (!out.has("msg")) {
			out.addProperty("msg", "success");
		}
		return out.toString();
	}

	public String getServerTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String zone = System.getProperty("blnetwork.timezone");
		if (zone != null) {
			format.setTimeZone(TimeZone.getTimeZone(zone));
		}
		return format.format(new Date());
	}

	/**
	 * A device waiting for Wi-Fi config joins the LAN; false when none waits. Called by easyconfig
	 * and, through JNI, by the routerset stand-in (stubs/native/routerset).
	 */
	static boolean joinWaitingDevice() {
		return getInstanceBLNetwork(null).join();
	}

	private synchronized boolean join() {
		for (SimDevice d : mDevices) {
			if (d.join()) {
				mJoins++;
				notifyAll();
				return true;
			}
		}
		return false;
	}

	private int dispatch(String command, JsonObject in, JsonObject out) {
		SimDevice device = find(text(in, "mac"));
		if ("network_init".equals(command) || "device_add".equals(command) || "device_delete".equals(command)) {
			// The licence fields of network_init are taken as given; nothing judges them.
			return SUCCESS;
		} else if ("probe_list".equals(command)) {
			JsonArray list = new JsonArray();
			for (SimDevice d : mDevices) {
				if (d.onLan()) {
					list.add(d.scanInfo());
				}
			}
			out.add("list", list);
			return SUCCESS;
		} else if ("device_state".equals(command)) {
			out.addProperty("status", device == null ? "NOT_INIT" : device.status());
			return SUCCESS;
		} else if ("easyconfig".equals(command)) {
			return easyConfig(out);
		} else if ("cancel_easyconfig".equals(command)) {
			mConfigCancels++;
			notifyAll();
			return SUCCESS;
		} else if (!"device_update".equals(command) && !"passthrough".equals(command)) {
			return fail(out, NOT_SUPPORT, "unknown command");
		} else if (device == null) {
			return fail(out, NOT_EXIST, "no such device");
		} else if ("device_update".equals(command)) {
			if (in.has("name")) {
				device.name = in.get("name").getAsString();
			}
			if (in.has("lock")) {
				device.lock = in.get("lock").getAsInt();
			}
			return SUCCESS;
		} else if (!device.reachable()) {
			return fail(out, TIME_OUT, "device does not answer");
		}
		byte[] data = null;
		try {
			data = mGson.fromJson(in.get("data"), byte[].class);
		} catch (RuntimeException e) {
			// handled below
		}
		if (data == null) {
			return fail(out, STRUCT_FAIL, "no data bytes");
		}
		JsonElement timer = in.get("timertask");
		return device.passthrough(timer != null && timer.getAsInt() == 1, data, out, mGson);
	}

	/**
	 * Waits until a device joins the LAN: one waiting for Wi-Fi config joins after the join time,
	 * or one joins through the routerset path. Ends at once on cancel_easyconfig.
	 */
	private int easyConfig(JsonObject out) {
		long joinTime = Long.getLong("blnetwork.easyconfig.join", 1000);
		long timeout = Long.getLong("blnetwork.easyconfig.timeout", 5000);
		long start = System.currentTimeMillis();
		int cancels = mConfigCancels;
		int joins = mJoins;
		try {
			while (true) {
				long now = System.currentTimeMillis() - start;
				if (mConfigCancels != cancels) {
					return fail(out, NOT_ACCESS, "easyconfig cancelled");
				} else if (mJoins != joins || (now >= joinTime && join())) {
					return SUCCESS;
				} else if (now >= timeout) {
					return fail(out, TIME_OUT, "no device answered");
				}
				wait((now < joinTime ? Math.min(joinTime, timeout) : timeout) - now);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return fail(out, NOT_ACCESS, "easyconfig interrupted");
		}
	}

	private SimDevice find(String mac) {
		for (SimDevice d : mDevices) {
			if (d.mac.equalsIgnoreCase(String.valueOf(mac))) {
				return d;
			}
		}
		return null;
	}

	private static String text(JsonObject in, String name) {
		JsonElement e = in.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int fail(JsonObject out, int code, String msg) {
		out.addProperty("msg", msg);
		return code;
	}
}
