/*
 * Part of the stand-in for the TCL cloud (see TclStandIn): just enough XMPP for Smack 3.2.1's
 * XMPPConnection. Stream and features, SASL PLAIN without TLS, in-band registration
 * (jabber:iq:register, a taken name gets 409), resource bind, session, roster (the account's bound
 * devices; a locked device's item carries ask="subscribe"), device presence, vCard of a device
 * (type in DEVICETYPE), messages to a device answered by that device with the request's id, and
 * messages with an empty "to" (reportDeviceTab, delGBDeviceUser, QueryVersionInfo). Accounts are
 * user@domain, devices mac@domain (resource "dev"). Idle sessions get a ping every tcl.ping seconds.
 */
package standin.tcl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class XmppServer {
	private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private final TclStandIn owner;
	private final String domain;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private ServerSocket server;
	private int ids;

	XmppServer(TclStandIn owner) {
		this.owner = owner;
		this.domain = owner.domain;
	}

	int start(InetAddress addr, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(addr, port));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Session s = new Session(server.accept());
						sessions.add(s);
						Thread r = new Thread(s, "tcl-xmpp-session");
						r.setDaemon(true);
						r.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "tcl-xmpp");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Session s : sessions) {
			s.close();
		}
	}

	private synchronized String nextId(String prefix) {
		return prefix + (++ids);
	}

	void ping() {
		for (Session s : sessions) {
			if (s.resource != null) {
				s.send("<iq type=\"get\" id=\"" + nextId("ping") + "\" from=\"" + domain + "\" to=\"" + s.jid() + "\"><ping xmlns=\"urn:xmpp:ping\"/></iq>");
			}
		}
	}

	/** A device's own message (its new state) to every session of the accounts it is bound to. */
	void fromDevice(Device d, String body) {
		for (Session s : sessions) {
			if (s.resource != null && owner.roster(s.user).contains(d.mac)) {
				s.send(message(nextId("push"), d.mac + "@" + domain + "/dev", s.jid(), body));
			}
		}
	}

	/**
	 * Roster push of a device to the sessions of one account (bound, or with remove true unbound),
	 * or with user null to every session holding it (its name or lock changed).
	 */
	void rosterPush(Device d, String user, boolean remove) {
		for (Session s : sessions) {
			if (s.resource != null && (user == null ? owner.roster(s.user).contains(d.mac) : user.equals(s.user))) {
				s.rosterPush(d, remove, user != null && !remove);
			}
		}
	}

	private String item(Device d, boolean remove) {
		return "<item jid=\"" + d.mac + "@" + domain + "\" name=\"" + Xml.esc(d.getName()) + "\" subscription=\"" + (remove ? "remove" : "both") + "\""
				+ (!remove && d.isLocked() ? " ask=\"subscribe\"" : "") + "/>";
	}

	private static String message(String id, String from, String to, String body) {
		return "<message id=\"" + Xml.esc(id) + "\" from=\"" + from + "\" to=\"" + Xml.esc(to) + "\" type=\"chat\"><body>" + Xml.esc(body) + "</body></message>";
	}

	private static String error(String code, String type, String condition) {
		return "<error code=\"" + code + "\" type=\"" + type + "\"><" + condition + " xmlns=\"" + STANZAS + "\"/></error>";
	}

	final class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		volatile String user; // after SASL
		volatile String resource; // after bind
		private volatile boolean available;

		Session(Socket socket) {
			this.socket = socket;
		}

		String jid() {
			return user + "@" + domain + "/" + resource;
		}

		synchronized void send(String x) {
			try {
				out.write(x);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				Xml.Tokens t = new Xml.Tokens(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")));
				List<Xml> stack = new ArrayList<Xml>();
				Object o;
				while ((o = t.next()) != null) {
					if (o instanceof String) {
						if (!stack.isEmpty()) {
							stack.get(stack.size() - 1).text.append((String) o);
						}
						continue;
					}
					Xml e = (Xml) o;
					if (e.name.equals("stream:stream")) {
						if (e.kind == Xml.CLOSE) {
							send("</stream:stream>");
							break;
						}
						openStream();
						stack.clear();
					} else if (e.kind == Xml.CLOSE) {
						if (stack.isEmpty() || !stack.get(stack.size() - 1).name.equals(e.name)) {
							// e.g. an unescaped '<' in a form field: the stream ends as a server ends it
							send("<stream:error><xml-not-well-formed xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
							break;
						}
						Xml done = stack.remove(stack.size() - 1);
						if (stack.isEmpty()) {
							stanza(done);
						}
					} else {
						if (!stack.isEmpty()) {
							stack.get(stack.size() - 1).kids.add(e);
						}
						if (e.kind == Xml.OPEN) {
							stack.add(e);
						} else if (stack.isEmpty()) {
							stanza(e);
						}
					}
				}
			} catch (Exception e) {
				// the client went away
			}
			close();
		}

		private void openStream() {
			String features = user == null ? "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>"
					+ "<register xmlns=\"http://jabber.org/features/iq-register\"/>"
					: "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
			send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"" + nextId("s")
					+ "\" from=\"" + domain + "\" version=\"1.0\"><stream:features>" + features + "</stream:features>");
		}

		private void stanza(Xml x) {
			if (x.name.equals("auth")) {
				auth(x);
			} else if (x.name.equals("iq")) {
				iq(x);
			} else if (x.name.equals("message") && resource != null) {
				message(x);
			} else if (x.name.equals("presence") && resource != null && x.attr("to") == null) {
				presence(x);
			}
		}

		// PLAIN: [authzid] NUL authcid NUL password
		private void auth(Xml x) {
			String[] p = new String[0];
			try {
				p = new String(Base64.getMimeDecoder().decode(x.text.toString().trim()), "UTF-8").split("\u0000", -1);
			} catch (Exception e) {
				// not base64: fails below
			}
			String name = p.length == 3 ? p[1].toLowerCase() : null;
			String pw = name == null ? null : owner.password(name);
			if (user == null && "PLAIN".equals(x.attr("mechanism")) && pw != null && pw.equals(p[2])) {
				user = name;
				System.out.println("[tcl] " + name + " logged in");
				send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
			} else {
				send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
			}
		}

		private void iq(Xml x) {
			String type = x.attr("type"), id = x.attr("id"), to = x.attr("to");
			Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
			String ns = q == null ? "" : String.valueOf(q.attr("xmlns"));
			if (!"get".equals(type) && !"set".equals(type)) {
				return; // results and errors (e.g. answers to our pings) need nothing
			}
			String head = "<iq type=\"result\" id=\"" + Xml.esc(id) + "\"" + (resource == null ? "" : " to=\"" + jid() + "\"");
			Device d = toDevice(to);
			if (d != null) {
				if (resource != null && ns.equals("vcard-temp") && type.equals("get")) {
					send(head + " from=\"" + d.mac + "@" + domain + "\"><vCard xmlns=\"vcard-temp\"><NICKNAME>" + Xml.esc(d.getName()) + "</NICKNAME><DEVICETYPE>"
							+ d.type + "</DEVICETYPE></vCard></iq>");
				} else {
					send(head.replace("\"result\"", "\"error\"") + ">" + error("503", "cancel", "service-unavailable") + "</iq>");
				}
			} else if (ns.equals("jabber:iq:register")) {
				register(type, q, head);
			} else if (user == null) {
				send(head.replace("\"result\"", "\"error\"") + ">" + error("401", "auth", "not-authorized") + "</iq>");
			} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind") && type.equals("set")) {
				String r = q.childText("resource");
				resource = r == null || r.trim().length() == 0 ? "tcl" : r.trim();
				send(head + "><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + Xml.esc(jid()) + "</jid></bind></iq>");
			} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")) {
				send(head + "/>");
			} else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
				StringBuilder b = new StringBuilder(head + "><query xmlns=\"jabber:iq:roster\">");
				for (String mac : owner.roster(user)) {
					b.append(item(owner.device(mac), false));
				}
				send(b.append("</query></iq>").toString());
			} else {
				send(head.replace("\"result\"", "\"error\"") + ">" + error("503", "cancel", "service-unavailable") + "</iq>");
			}
		}

		// get: the form; set: a new account, or once logged in a new password for this account
		private void register(String type, Xml q, String head) {
			if (type.equals("get")) {
				send(head + "><query xmlns=\"jabber:iq:register\"><instructions>Choose a user name and password.</instructions>"
						+ "<username/><password/><email/></query></iq>");
				return;
			}
			String name = q.childText("username"), pw = q.childText("password"), email = q.childText("email");
			String fail = null;
			if (name == null || pw == null || name.trim().length() == 0 || pw.length() == 0 || name.matches(".*[@/\\s\"&'<>:].*")) {
				fail = error("406", "modify", "not-acceptable");
			} else if (user != null && user.equals(name.toLowerCase())) {
				owner.setPassword(user, pw);
			} else if (user != null) {
				fail = error("403", "auth", "forbidden");
			} else if (!owner.register(name.toLowerCase(), pw, email)) {
				fail = error("409", "cancel", "conflict");
			}
			send(fail == null ? head + "/>" : head.replace("\"result\"", "\"error\"") + ">" + fail + "</iq>");
		}

		private void presence(Xml x) {
			String type = x.attr("type");
			available = type == null || type.equals("available");
			if (available) {
				for (String mac : owner.roster(user)) {
					send("<presence from=\"" + mac + "@" + domain + "/dev\" to=\"" + jid() + "\"/>");
				}
			}
		}

		void rosterPush(Device d, boolean remove, boolean bound) {
			send("<iq type=\"set\" id=\"" + nextId("roster") + "\" to=\"" + jid() + "\"><query xmlns=\"jabber:iq:roster\">" + item(d, remove) + "</query></iq>");
			if (available && bound) {
				send("<presence from=\"" + d.mac + "@" + domain + "/dev\" to=\"" + jid() + "\"/>");
			}
		}

		private void message(Xml x) {
			String to = x.attr("to"), id = x.attr("id"), body = x.childText("body");
			if (body == null) {
				return;
			}
			Device d = toDevice(to);
			if (d != null) {
				if (!owner.roster(user).contains(d.mac)) {
					send("<message id=\"" + Xml.esc(id) + "\" from=\"" + d.mac + "@" + domain + "\" to=\"" + jid() + "\" type=\"error\">"
							+ error("503", "cancel", "service-unavailable") + "</message>");
					return;
				}
				String reply = d.handle(body);
				if (reply != null) {
					send(XmppServer.message(id, d.mac + "@" + domain + "/dev", jid(), reply));
				}
				owner.afterChange(d);
			} else if (to == null || to.length() == 0 || to.equals(domain)) {
				String reply = command(body);
				if (reply != null) {
					send(XmppServer.message(id, domain, jid(), reply));
				}
			}
		}

		// messages to the server itself: bind, unbind, version query
		private String command(String body) {
			Xml m;
			try {
				m = Xml.parse(body);
			} catch (IOException e) {
				return null;
			}
			String id = String.valueOf(m.attr("msgid")), seq = String.valueOf(m.attr("seq")).matches("[0-9]{1,9}") ? m.attr("seq") : "0";
			Xml c = m.child(id);
			if (c == null) {
				return null;
			}
			if (id.equals("QueryVersionInfo")) {
				try {
					return owner.versionInfo(c.childText("SoftwareType"), c.childText("Version"), seq);
				} catch (IOException e) {
					e.printStackTrace(); // no version file: no answer
					return null;
				}
			}
			if (!id.equals("reportDeviceTab") && !id.equals("delGBDeviceUser")) {
				return null;
			}
			boolean bind = id.equals("reportDeviceTab"), ok = user.equalsIgnoreCase(String.valueOf(c.childText("UserMAC")));
			Xml tab = c.child("DeviceTab");
			for (Xml dev : tab == null ? new ArrayList<Xml>() : tab.kids) {
				String mac = bind ? dev.attr("idx") : dev.text.toString().trim();
				Device d = owner.device(mac);
				if (!ok || d == null) {
					ok = false;
				} else if (owner.bind(user, mac, bind)) {
					System.out.println("[tcl] " + user + (bind ? " bound " : " unbound ") + mac);
					XmppServer.this.rosterPush(d, user, !bind);
				} else if (!bind) {
					ok = false; // was not bound
				}
			}
			return Device.msg("ACK" + id, seq, "<Return>" + (ok ? "ok" : "error") + "</Return>");
		}

		private Device toDevice(String to) {
			if (to == null || !to.contains("@")) {
				return null;
			}
			String bare = to.split("/")[0];
			return bare.endsWith("@" + domain) ? owner.device(bare.substring(0, bare.indexOf('@'))) : null;
		}
	}
}
