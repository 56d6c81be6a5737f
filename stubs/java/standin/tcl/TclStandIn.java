/*
 * Stand-in for the TCL devices on the LAN and the TCL cloud, in one program with one state:
 * - LAN: answers the app's UDP SearchDevice broadcast (port 10075) with one Declaration per LAN
 *   device to port 10074 of the searcher; each device answers SyncStatusReq / SetMessage /
 *   keepAlive on its own socket (Device) and sends statusUpdateMsg unasked when it changes;
 * - cloud: a small XMPP server for Smack 3.2.1 (XmppServer): accounts, device rosters, vCards,
 *   messages to devices, reportDeviceTab / delGBDeviceUser / QueryVersionInfo;
 * - account service: the password-reset form (findPwd) over HTTP, answered for the accounts the
 *   cloud holds, plus plain file downloads from stubs/tcl/files for upgrade URLs.
 * Start: TclStandIn [devices file | mac,type,name[,where]]... ; settings are system properties
 * (tcl.ip, tcl.searchPort, tcl.appPort, tcl.devicePort, tcl.xmppPort, tcl.httpPort, tcl.domain,
 * tcl.drift, tcl.ping, tcl.dir) or the public fields before start().
 */
package standin.tcl;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class TclStandIn {
	public String ip = System.getProperty("tcl.ip", "127.0.0.1");
	public int searchPort = Integer.getInteger("tcl.searchPort", 10075);
	public int appPort = Integer.getInteger("tcl.appPort", 10074);
	public int devicePort = Integer.getInteger("tcl.devicePort", 10090); // first LAN device; 0: any free port
	public int xmppPort = Integer.getInteger("tcl.xmppPort", 5222);
	public int httpPort = Integer.getInteger("tcl.httpPort", 8085);
	public String domain = System.getProperty("tcl.domain", "im.vendor.example");
	public int driftSeconds = Integer.getInteger("tcl.drift", 20); // 0: no drift
	public int pingSeconds = Integer.getInteger("tcl.ping", 10);
	public String dir = System.getProperty("tcl.dir", "stubs/tcl");

	/** Mails the account service "sent" (password reminders), newest last. */
	public final List<String> outbox = new ArrayList<String>();

	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // user -> password, email
	private final Map<String, Set<String>> rosters = new HashMap<String, Set<String>>(); // user -> device macs
	private final Set<InetAddress> apps = new CopyOnWriteArraySet<InetAddress>();
	private DatagramSocket search;
	private Thread searchThread;
	XmppServer xmpp;
	private HttpServer http;
	private Timer timer;

	public static void main(String[] args) throws IOException {
		TclStandIn s = new TclStandIn();
		if (args.length == 0 && new File(s.dir, "devices.txt").exists()) {
			args = new String[] { new File(s.dir, "devices.txt").getPath() };
		}
		for (String a : args) {
			if (new File(a).isFile()) {
				s.loadDevices(new File(a));
			} else {
				String[] f = a.split(",");
				s.addDevice(f[0], f[1], f.length > 2 ? f[2] : f[1], f.length > 3 ? f[3] : "lan");
			}
		}
		s.start();
		System.out.println("[tcl] devices " + s.devices.keySet() + "; search udp " + s.ip + ":" + s.searchPort + ", xmpp " + s.xmppPort + " ("
				+ s.domain + "), http " + s.httpPort);
		try {
			Thread.currentThread().join(); // the servers run on daemon threads
		} catch (InterruptedException e) {
			s.stop();
		}
	}

	/** where: "lan" (at tcl.ip), "lan@address" (its own address on this machine) or "remote" (cloud only). */
	public synchronized Device addDevice(String mac, String type, String name, String where) throws IOException {
		boolean remote = where.equals("remote");
		String addr = where.startsWith("lan@") ? where.substring(4) : ip;
		Device d = new Device(this, mac, type, name, remote, InetAddress.getByName(addr));
		devices.put(d.mac, d);
		return d;
	}

	/** Lines "MAC TYPE WHERE NAME..."; '#' starts a comment. */
	public void loadDevices(File f) throws IOException {
		for (String line : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.length() > 0) {
				String[] p = line.split("\\s+", 4);
				addDevice(p[0], p[1], p.length > 3 ? p[3] : p[1], p[2]);
			}
		}
	}

	public synchronized Device device(String mac) {
		return mac == null ? null : devices.get(mac.toLowerCase());
	}

	public synchronized void start() throws IOException {
		InetAddress addr = InetAddress.getByName(ip);
		int port = devicePort;
		for (Device d : devices.values()) {
			if (!d.remote) {
				d.startLan(port);
				port = port == 0 ? 0 : port + 1;
			}
		}
		search = new DatagramSocket(new InetSocketAddress(addr, searchPort));
		searchPort = search.getLocalPort();
		Thread t = new Thread(new Runnable() {
			public void run() {
				listenSearch();
			}
		}, "tcl-search");
		searchThread = t;
		t.setDaemon(true);
		t.start();
		xmpp = new XmppServer(this);
		xmppPort = xmpp.start(addr, xmppPort);
		startHttp(addr);
		timer = new Timer("tcl-timer", true);
		if (driftSeconds > 0) {
			timer.schedule(new TimerTask() {
				public void run() {
					drift();
				}
			}, driftSeconds * 1000L, driftSeconds * 1000L);
		}
		if (pingSeconds > 0) {
			timer.schedule(new TimerTask() {
				public void run() {
					xmpp.ping();
				}
			}, pingSeconds * 1000L, pingSeconds * 1000L);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
		}
		if (search != null) {
			search.close();
			try {
				// the port is free once the thread blocked in receive has left it
				searchThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (Device d : devices.values()) {
			d.stop();
		}
		if (xmpp != null) {
			xmpp.stop();
		}
		if (http != null) {
			http.stop(0);
		}
	}

	/** One drift step for every device, now. */
	public void drift() {
		for (Device d : new ArrayList<Device>(devices.values())) {
			if (d.drift()) {
				afterChange(d);
			}
		}
	}

	// ---- LAN ----

	private void listenSearch() {
		byte[] buf = new byte[2048];
		while (!search.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				Xml m = Xml.parse(new String(p.getData(), 0, p.getLength(), "UTF-8"));
				if (!"SearchDevice".equals(m.attr("msgid"))) {
					continue;
				}
				sawApp(p.getAddress());
				for (Device d : new ArrayList<Device>(devices.values())) {
					if (!d.remote) {
						d.send(d.declaration(), new InetSocketAddress(p.getAddress(), appPort));
					}
				}
			} catch (IOException e) {
				// closed by stop(), or not XML
			}
		}
	}

	void sawApp(InetAddress a) {
		apps.add(a);
	}

	/** Sends what a device's last change calls for: its state to the LAN app and the accounts holding it, new roster items. */
	void afterChange(Device d) {
		boolean[] c = d.takeChanges();
		if (c[0]) {
			String status = d.push();
			if (!d.remote) {
				for (InetAddress a : apps) {
					try {
						d.send(status, new InetSocketAddress(a, appPort));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			xmpp.fromDevice(d, status);
		}
		if (c[1]) {
			xmpp.rosterPush(d, null, false);
		}
	}

	// ---- accounts (shared by the XMPP server and the account service) ----

	/** False when the name is taken (by an account or a device). Cloud-only devices come bound to a new account. */
	synchronized boolean register(String user, String password, String email) {
		if (accounts.containsKey(user) || devices.containsKey(user)) {
			return false;
		}
		accounts.put(user, new String[] { password, email });
		System.out.println("[tcl] registered " + user);
		Set<String> r = new LinkedHashSet<String>();
		for (Device d : devices.values()) {
			if (d.remote) {
				r.add(d.mac);
			}
		}
		rosters.put(user, r);
		return true;
	}

	public synchronized String password(String user) {
		String[] a = accounts.get(user);
		return a == null ? null : a[0];
	}

	synchronized void setPassword(String user, String password) {
		accounts.get(user)[0] = password;
	}

	/** The macs of the devices bound to an account (a copy). */
	public synchronized List<String> roster(String user) {
		Set<String> r = rosters.get(user);
		return r == null ? new ArrayList<String>() : new ArrayList<String>(r);
	}

	/** Binds (or with bind false unbinds) a device; true when that changed the roster. */
	synchronized boolean bind(String user, String mac, boolean bind) {
		Set<String> r = rosters.get(user);
		if (r == null || device(mac) == null) {
			return false;
		}
		return bind ? r.add(mac.toLowerCase()) : r.remove(mac.toLowerCase());
	}

	// ---- account service (HTTP) ----

	private void startHttp(InetAddress addr) throws IOException {
		http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
		httpPort = http.getAddress().getPort();
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				findPwd(ex);
			}
		});
		http.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring("/files/".length());
				File f = new File(new File(dir, "files"), name);
				if (name.contains("/") || name.contains("..") || !f.isFile()) {
					answer(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					answer(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				}
			}
		});
		http.start();
	}

	// POST username, useremail (form), action=findPwd: status 1 and a reminder mailed when the
	// account exists with that email, else status 0; a malformed request gets 400.
	private void findPwd(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), form);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;) {
			body.write(b, 0, n);
		}
		parseForm(body.toString("UTF-8"), form);
		String user = form.get("username"), email = form.get("useremail");
		if (!"POST".equals(ex.getRequestMethod()) || !"findPwd".equals(form.get("action")) || user == null || email == null) {
			answer(ex, 400, "text/plain", "bad request".getBytes("UTF-8"));
			return;
		}
		JsonObject o = new JsonObject();
		String[] a;
		synchronized (this) {
			a = accounts.get(user.toLowerCase());
		}
		if (a == null) {
			o.addProperty("status", 0);
			o.addProperty("info", "no such user");
		} else if (!email.equalsIgnoreCase(a[1])) {
			o.addProperty("status", 0);
			o.addProperty("info", "email does not match");
		} else {
			String mail = "to " + a[1] + ": the password of " + user + " is " + a[0];
			synchronized (this) {
				outbox.add(mail);
			}
			System.out.println("[tcl] mail " + mail);
			o.addProperty("status", 1);
			o.addProperty("info", "password sent to " + a[1]);
		}
		o.addProperty("data", "");
		answer(ex, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
	}

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	// ---- upgrade check: the version file ----

	/** Answer to QueryVersionInfo from dir/version.properties; NeedUpdate when the asked version is older. */
	String versionInfo(String softwareType, String version, String seq) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(dir, "version.properties"));
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		String base = "http://" + ip + ":" + httpPort;
		StringBuilder b = new StringBuilder();
		b.append("<SoftwareType>").append(Xml.esc(softwareType)).append("</SoftwareType>");
		b.append("<NeedUpdate>").append(older(version, p.getProperty("Version", "0")) ? "yes" : "no").append("</NeedUpdate>");
		for (String k : new String[] { "Version", "CompactVersion", "Description", "DownloadURL", "Date" }) {
			b.append('<').append(k).append('>').append(Xml.esc(p.getProperty(k, "").replace("{http}", base))).append("</").append(k).append('>');
		}
		return Device.msg("ACKQueryVersionInfo", seq, b.toString());
	}

	static boolean older(String a, String b) {
		String[] x = (a == null ? "" : a).split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && x[i].length() > 0 ? Long.parseLong(x[i]) : 0, v = i < y.length && y[i].length() > 0 ? Long.parseLong(y[i]) : 0;
			if (u != v) {
				return u < v;
			}
		}
		return false;
	}
}
