/*
 * A device of the BLNetwork stand-in's simulated network (a stand-in for the real air conditioners
 * and dehumidifiers, which are not rebuilt). The devices file is a JSON array of these:
 *   {"mac": "..", "type": 20014, "name": "..", "lock": 0, "password": 0, "id": 0, "subdevice": 0,
 *    "key": "..", "net": "lan", "state": {...}}
 * net: "lan" (on the LAN, listed by probe_list), "remote" (reachable, not on the LAN), "offline",
 * or "waiting" (waits for Wi-Fi config and joins the LAN through easyconfig or routerset).
 * state: the device's starting values, named as the fields of TCLSplitAirconInfo (type 14, 20014),
 * TCLMoveAirconInfo (20166) or TCLDesiccantInfo (20167). Frames are built and read by the codec
 * stand-ins (stubs/native); only the frame header is known here.
 */
package cn.com.broadlink.blnetwork;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TreeMap;

class SimDevice {
	/** Frame header, as in stubs/native/TimerParse/frame.h: magic, kind, command, argument. */
	private static final int MAGIC = 0xA5, KIND_TIMER = 4, TIMER_LIST = 0x10, TIMER_QUERY = 0x11,
			PERIOD_ADD = 0x12, PERIOD_EDIT = 0x13, TASK_DELETE = 0x14, TASK_QUERY = 0x15, TASK_CMD = 0x16;
	private static final int MAX_TASKS = 16;
	private static final int PERIOD_TASK = 2;

	private static final Class<?>[] INFO = { TCLSplitAirconInfo.class, TCLMoveAirconInfo.class, TCLDesiccantInfo.class };
	/** Per kind, the fields only the device reports; control frames leave them as they are. */
	private static final String[][] REPORTED = {
			{ "indoorTemp", "apHint", "saHint", "cleanInspection", "ppHint" },
			{ "error", "apHint", "saHint", "cleanInspection", "ppHint", "fullWaterErr", "indoorTempSensorErr",
					"indoorCoilerSensorErr", "defrostAlarm", "indoorTemp", "swingEnable", "sleepEnable",
					"humanSensetivefun", "config", "modeAutoEnable", "modeHeatEnable" },
			{ "errWaterBox", "errExhaustSensor", "errInnerTubeSensor", "errHumiditySensor", "errFullOfWaterSensor",
					"errFluorideSensor", "errWaterPumpSensor", "ambientHumidity", "waterpump" } };

	String mac;
	String type;
	String name;
	int lock;
	int password;
	int id;
	int subdevice;
	String key;
	String net;
	JsonObject state;

	/** 0 split, 1 portable, 2 dehumidifier, -1 a type without a codec. */
	private transient int mKind;
	private transient Object mInfo;
	private transient TreeMap<Integer, PeriodInfo> mTasks;

	void init(Gson gson) {
		int t = Integer.parseInt(type);
		mKind = t == 14 || t == 20014 ? 0 : t == 20166 ? 1 : t == 20167 ? 2 : -1;
		if (mKind >= 0) {
			mInfo = gson.fromJson(state != null ? state : new JsonObject(), INFO[mKind]);
		}
		mTasks = new TreeMap<Integer, PeriodInfo>();
	}

	boolean onLan() {
		return "lan".equals(net);
	}

	boolean reachable() {
		return onLan() || "remote".equals(net);
	}

	String status() {
		return onLan() ? "LOCAL" : "remote".equals(net) ? "REMOTE" : "OFFLINE";
	}

	boolean join() {
		if (!"waiting".equals(net)) {
			return false;
		}
		net = "lan";
		return true;
	}

	JsonObject scanInfo() {
		JsonObject o = new JsonObject();
		o.addProperty("mac", mac);
		o.addProperty("type", type);
		o.addProperty("name", name != null ? name : "");
		o.addProperty("lock", lock);
		o.addProperty("password", password);
		o.addProperty("id", id);
		o.addProperty("subdevice", subdevice);
		o.addProperty("key", key != null ? key : "");
		return o;
	}

	/** Answers a frame sent to the device: the state (after a control frame) or a timer reply. */
	int passthrough(boolean timer, byte[] frame, JsonObject out, Gson gson) {
		if (timer) {
			return timer(frame, out, gson);
		} else if (mKind < 0) {
			return BLNetwork.fail(out, BLNetwork.NOT_SUPPORT, "device without a codec");
		} else if (!Arrays.equals(frame, query())) {
			Object info = parse(frame);
			if (info == null) {
				return BLNetwork.fail(out, BLNetwork.STRUCT_FAIL, "not a state query or control frame");
			}
			try {
				for (String field : REPORTED[mKind]) {
					Field f = INFO[mKind].getField(field);
					f.set(info, f.get(mInfo));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			mInfo = info;
		}
		out.add("data", gson.toJsonTree(stateFrame()));
		return BLNetwork.SUCCESS;
	}

	private byte[] query() {
		switch (mKind) {
		case 0:
			return BLTclSplitAirconParse.getInstance().getSplitAirconInfoBytes();
		case 1:
			return BLTclMoveAirconParse.getInstance().getMoveAirconInfoBytes();
		default:
			return BLTclDesiccantParse.getInstance().getDesiccantInfoBytes();
		}
	}

	private byte[] stateFrame() {
		switch (mKind) {
		case 0:
			return BLTclSplitAirconParse.getInstance().setSplitAirconInfo((TCLSplitAirconInfo) mInfo);
		case 1:
			return BLTclMoveAirconParse.getInstance().setMoveAirconInfo((TCLMoveAirconInfo) mInfo);
		default:
			return BLTclDesiccantParse.getInstance().setDesiccantInfo((TCLDesiccantInfo) mInfo);
		}
	}

	private Object parse(byte[] frame) {
		switch (mKind) {
		case 0:
			return BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(frame);
		case 1:
			return BLTclMoveAirconParse.getInstance().parseMoveAirconInfo(frame);
		default:
			return BLTclDesiccantParse.getInstance().parseDesiccantInfo(frame);
		}
	}

	/**
	 * Timer frames: the device keeps its period tasks by index and answers query, add, edit and
	 * delete with its whole list, and a task query with that task's command.
	 */
	private int timer(byte[] frame, JsonObject out, Gson gson) {
		TimerParse parse = TimerParse.getInstance();
		if (frame.length < 4 || (frame[0] & 0xFF) != MAGIC || frame[1] != KIND_TIMER) {
			return BLNetwork.fail(out, BLNetwork.STRUCT_FAIL, "not a timer frame");
		}
		int command = frame[2];
		PeriodInfo task = null;
		Integer index = null;
		if (command == PERIOD_ADD || command == PERIOD_EDIT) {
			AllTimerListResult read = parse.parseAllTimerList(frame);
			if (read == null || read.getPeriodList().size() != 1) {
				return BLNetwork.fail(out, BLNetwork.STRUCT_FAIL, "malformed period task");
			}
			task = read.getPeriodList().get(0);
			if (task.getCmd() != null && task.getCmd().length > 255) {
				return BLNetwork.fail(out, BLNetwork.STRUCT_FAIL, "task command too long");
			}
			index = Integer.valueOf(task.getIndex());
		} else if (command == TASK_DELETE || command == TASK_QUERY) {
			if (frame.length != 5) {
				return BLNetwork.fail(out, BLNetwork.STRUCT_FAIL, "malformed task frame");
			} else if (frame[3] != PERIOD_TASK) {
				return BLNetwork.fail(out, BLNetwork.NOT_SUPPORT, "only period tasks are kept");
			}
			index = Integer.valueOf(frame[4] & 0xFF);
		} else if (command != TIMER_QUERY) {
			return BLNetwork.fail(out, BLNetwork.NOT_SUPPORT, "only period tasks are kept");
		}

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (command == PERIOD_ADD) {
			if (mTasks.size() >= MAX_TASKS) {
				return BLNetwork.fail(out, BLNetwork.DEVICE_FULL, "timer list full");
			}
			int free = 0;
			while (mTasks.containsKey(free)) {
				free++;
			}
			task.setIndex(free);
			mTasks.put(free, task);
		} else if (command != TIMER_QUERY && !mTasks.containsKey(index)) {
			return BLNetwork.fail(out, BLNetwork.NOT_EXIST, "no such timer task");
		} else if (command == PERIOD_EDIT) {
			mTasks.put(index, task);
		} else if (command == TASK_DELETE) {
			mTasks.remove(index);
		} else if (command == TASK_QUERY) {
			byte[] cmd = mTasks.get(index).getCmd() != null ? mTasks.get(index).getCmd() : new byte[0];
			writeHeader(reply, TASK_CMD, index);
			reply.write(cmd.length);
			reply.write(cmd, 0, cmd.length);
			out.add("data", gson.toJsonTree(reply.toByteArray()));
			return BLNetwork.SUCCESS;
		}
		// The list: a header, then each task's period body as addPeriodTask writes it.
		writeHeader(reply, TIMER_LIST, mTasks.size());
		for (PeriodInfo t : mTasks.values()) {
			byte[] frameOfTask = parse.addPeriodTask(t);
			reply.write(frameOfTask, 4, frameOfTask.length - 4);
		}
		out.add("data", gson.toJsonTree(reply.toByteArray()));
		return BLNetwork.SUCCESS;
	}

	private static void writeHeader(ByteArrayOutputStream out, int command, int argument) {
		out.write(MAGIC);
		out.write(KIND_TIMER);
		out.write(command);
		out.write(argument);
	}
}
