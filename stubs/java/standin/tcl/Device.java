/*
 * Part of the stand-in for TCL devices and the TCL cloud (see TclStandIn): one simulated air
 * conditioner (DevType aircond), portable air conditioner (mobileaircond) or dehumidifier. It keeps
 * its state in the tags the app's TCL*SendParse.getQueryStatus read, answers SyncStatusReq,
 * SetMessage and keepAlive the same way on the LAN (its own UDP socket at DevIP:DevPort) and from
 * the cloud, and drifts its room temperature / humidity by itself.
 */
package standin.tcl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class Device {
	// tag, values a SetMessage may give (null: read only), first value
	private static final String ONOFF = "on|off";
	private static final String[][] AIRCOND = {
			{ "TurnOn", ONOFF, "off" }, { "SetTemp", "5[5-9]|[6-8][0-9]|90", "77" }, { "WindSpeed", "Auto|High|Middle|Low", "Auto" },
			{ "WindDirection_H", ONOFF, "off" }, { "WindDirection_V", ONOFF, "off" }, { "BaseMode", "cool|dehumi|fan|heat|selfFeel", "cool" },
			{ "Opt_ECO", ONOFF, "off" }, { "Opt_healthy", ONOFF, "off" }, { "Opt_antiMildew", ONOFF, "off" }, { "Opt_super", ONOFF, "off" },
			{ "Opt_display", ONOFF, "on" }, { "Opt_StereoWind", ONOFF, "off" }, { "Opt_heating", ONOFF, "off" },
			{ "Opt_sleepMode", "(off|sleepMode[1-4])(:-?[0-9]{1,3}){10}", "off:77:77:77:77:77:77:77:77:77:77" },
			{ "Infrared_Direct", "avoidMan|followMan|off", "off" }, { "Degree_Half", ONOFF, "off" }, { "BeepEnable", ONOFF, "on" },
			{ "Countdown_Timer_On", "[0-9]{1,2}:[0-5][0-9]", "00:00" }, { "Countdown_Timer_Off", "[0-9]{1,2}:[0-5][0-9]", "00:00" },
			{ "IndoorTemp", null, "84" }, { "OutdoorTemp", null, "88" }, { "Humidity", null, "60" } };
	private static final String[][] DEHUMIDIFIER = {
			{ "TurnOn", ONOFF, "off" }, { "WaterPump", ONOFF, "off" }, { "RunMode", "continuous|basement|livingroom|bedroom|ajustbable", "continuous" },
			{ "SetHumidity", "[0-9]{1,2}|100", "50" }, { "FanSpeed", "high|mid|low|unknown", "low" }, { "Beep", ONOFF, "on" },
			{ "InroomHumidity", null, "75" }, { "ErrorCode", null, "E0" } };
	private static final int AMBIENT_HUMIDITY = 75;

	public final String mac;
	public final String type;
	public final boolean remote;
	final TclStandIn owner;
	final InetAddress ip;
	private final Map<String, String> rules = new LinkedHashMap<String, String>();
	private final Map<String, String> state = new LinkedHashMap<String, String>();
	private String name;
	private boolean locked;
	private int seq = 1;
	private boolean statusChanged, rosterChanged;
	DatagramSocket socket;

	Device(TclStandIn owner, String mac, String type, String name, boolean remote, InetAddress ip) {
		this.owner = owner;
		this.mac = mac.toLowerCase();
		this.type = type;
		this.name = name;
		this.remote = remote;
		this.ip = ip;
		String[][] table;
		if (type.equals("dehumidifier")) {
			table = DEHUMIDIFIER;
		} else if (type.equals("aircond") || type.equals("mobileaircond")) {
			table = AIRCOND;
		} else {
			throw new IllegalArgumentException("unknown device type " + type);
		}
		for (String[] row : table) {
			rules.put(row[0], row[1]);
			state.put(row[0], row[2]);
		}
		if (type.equals("mobileaircond")) {
			rules.put("TempUint", "C|F");
			state.put("TempUint", "C");
		}
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized String get(String tag) {
		return state.get(tag);
	}

	public int getPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}

	/** The answer to a message in the device's XML, or null when it gives none. */
	synchronized String handle(String xml) {
		Xml m;
		try {
			m = Xml.parse(xml);
		} catch (Exception e) {
			return null;
		}
		String id = m.attr("msgid");
		String tclid = m.attr("tclid");
		if (id == null || (tclid != null && !tclid.equalsIgnoreCase(mac))) {
			return null;
		}
		String s = m.attr("seq");
		String rseq = s != null && s.matches("[0-9]{1,9}") ? s : "0";
		if (id.equals("SyncStatusReq")) {
			return status(rseq);
		} else if (id.equals("keepAlive")) {
			return msg("ACKkeepAlive", rseq, "<Return>ok</Return>");
		} else if (id.equals("SetMessage")) {
			return msg("ACKSetMessage", rseq, "<Return>" + (set(m.child("SetMessage")) ? "ok" : "error") + "</Return>");
		}
		return null;
	}

	// all values are checked first; nothing changes unless all are good
	private boolean set(Xml body) {
		if (body == null) {
			return false;
		}
		for (Xml k : body.kids) {
			String v = k.text.toString();
			String rule = rules.get(k.name);
			boolean good = k.name.equals("DeviceName") ? v.trim().length() > 0 : k.name.equals("LockDevice") ? v.matches(ONOFF) : rule != null && v.matches(rule);
			if (!good) {
				return false;
			}
		}
		for (Xml k : body.kids) {
			String v = k.text.toString();
			if (k.name.equals("DeviceName")) {
				rosterChanged |= !v.equals(name);
				name = v;
			} else if (k.name.equals("LockDevice")) {
				rosterChanged |= locked != v.equals("on");
				locked = v.equals("on");
			} else {
				statusChanged |= !v.equals(state.put(k.name, v));
			}
		}
		return true;
	}

	/** One step of the room drifting toward what the device aims at; true when it changed. */
	synchronized boolean drift() {
		boolean on = "on".equals(state.get("TurnOn"));
		String tag;
		int target;
		if (type.equals("dehumidifier")) {
			tag = "InroomHumidity";
			target = on ? Integer.parseInt(state.get("SetHumidity")) : AMBIENT_HUMIDITY;
		} else {
			tag = "IndoorTemp";
			target = Integer.parseInt(on && !"fan".equals(state.get("BaseMode")) ? state.get("SetTemp") : state.get("OutdoorTemp"));
		}
		int now = Integer.parseInt(state.get(tag));
		if (now == target) {
			return false;
		}
		state.put(tag, String.valueOf(now + (target > now ? 1 : -1)));
		statusChanged = true;
		return true;
	}

	/** Takes the pending change flags: [status changed, name or lock changed]. */
	synchronized boolean[] takeChanges() {
		boolean[] r = { statusChanged, rosterChanged };
		statusChanged = rosterChanged = false;
		return r;
	}

	synchronized String status(String rseq) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : state.entrySet()) {
			b.append('<').append(e.getKey()).append('>').append(Xml.esc(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		return msg("statusUpdateMsg", rseq, b.toString());
	}

	synchronized String push() {
		return status(String.valueOf(seq++));
	}

	synchronized String declaration() {
		return msg("Declaration", String.valueOf(seq++), "<DevName>" + Xml.esc(name) + "</DevName><DevType>" + type + "</DevType><DevMAC>" + mac
				+ "</DevMAC><DevIP>" + ip.getHostAddress() + "</DevIP><DevPort>" + getPort() + "</DevPort><DevLock>" + (locked ? "on" : "off")
				+ "</DevLock><DevHidden>off</DevHidden><Presence>on</Presence>");
	}

	static String msg(String id, String seq, String inner) {
		return "<msg msgid=\"" + id + "\" type=\"Notify\" seq=\"" + seq + "\"><" + id + ">" + inner + "</" + id + "></msg>";
	}

	// ---- LAN side: one socket at DevIP:DevPort, answers go back where the request came from ----

	void startLan(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(ip, port));
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						owner.sawApp(p.getAddress());
						String reply = handle(new String(p.getData(), 0, p.getLength(), "UTF-8"));
						if (reply != null) {
							send(reply, (InetSocketAddress) p.getSocketAddress());
						}
						owner.afterChange(Device.this);
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "tcl-device-" + mac);
		t.setDaemon(true);
		t.start();
	}

	void send(String xml, InetSocketAddress to) throws IOException {
		byte[] b = xml.getBytes("UTF-8");
		socket.send(new DatagramPacket(b, b.length, to));
	}

	void stop() {
		if (socket != null) {
			socket.close();
		}
	}
}
