/*
 * Keeps one shared XMPP connection over Smack for an Android app, logs a user in, and mirrors that
 * user's roster as a map of XmppDevice objects that other code reads. login connects,
 * authenticates, starts a ping timer and attaches roster and packet listeners. Incoming chat
 * messages from the current device are relayed as app broadcasts, and sendMessageForResult waits
 * for a reply that carries the same packet ID. When the link drops, the ping timer or the
 * connection listener tears the connection down with clearXMPP. reLogin then schedules another
 * login five seconds later and repeats until one succeeds. The connection field is static, so
 * every instance shares it.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Lint's default-locale check is silenced for the whole class, which covers the locale-dependent
 * toLowerCase calls in removeDevice.
 */
@SuppressLint("DefaultLocale")
public class XmppComm {
	private final String TAG = "xmppComm";
	
	private String serverName;
	
	public String serverURL;
	public int serverPort;
	
	public static final String DEFAULT_WEB = "www.vendor.example";
	public static final String DEFAULT_WEB1 = "203.0.113.10";
	/**
	 * The host can be overridden with the xmpp.server system property, which is read once when the
	 * class loads.
	 */
	public static final String DEFAULT_XMPP_SERVER = System.getProperty("xmpp.server", "im.vendor.example");
	
	public static final int XMPP_SERVER_PORT = 5222;
	
	/**
	 * Created lazily by the no-argument getInstance and returned by every later call to it.
	 */
	private static XmppComm comm;
	
	/**
	 * Static, so every XmppComm instance reads and replaces the same connection; clearXMPP sets it
	 * to null and connect builds a fresh one on its next call.
	 */
	private volatile static XMPPConnection xmpp;
	private Roster roster;
	private Collection<RosterEntry> collection;
	/**
	 * Stored, together with pwd, only after a successful login, so automatic relogins after a drop
	 * reuse the same credentials; both are cleared when a login attempt fails.
	 */
	private String uname;
	private String pwd;
	/**
	 * Keyed by the roster entry's user JID as returned by RosterEntry.getUser. It is a concurrent
	 * map because timer threads, Smack listener threads and callers of getDevices touch it at the
	 * same time.
	 */
	private volatile Map<String,XmppDevice> devicesMap;
	private Timer pingTimer;
	/**
	 * Time of the last packet of any kind, written by allListener and compared against
	 * PING_INTERVAL by the ping timer.
	 */
	private long lastRcvTime;
	private TimerTask reConnectTimerTask;
	/**
	 * Non-null while a delayed relogin is pending; the ping timer checks it so it does not
	 * schedule a second one.
	 */
	private Timer reConnectTimer;
	private boolean isAutoReconnect = true;
	private boolean isConnected = false;
	/**
	 * When false, getDevicesFromServer drops every roster entry whose presence is not available.
	 */
	private boolean isShowOffLine = true;
	
	/**
	 * Used both as the ping period and as the silence threshold: a check fires every 25 s and
	 * times out when more than 25 000 ms have passed since lastRcvTime.
	 */
	private final long PING_INTERVAL = 25 * 1000;
	
	private XmppComm(String server,int port){
	}
	
	
	private XmppComm(){
		this(DEFAULT_XMPP_SERVER,XMPP_SERVER_PORT);
		devicesMap = new ConcurrentHashMap<String, XmppDevice>();
	}
	
	/**
	 * Restarts the periodic liveness check; clearing first means a repeated login never leaves two
	 * timers running. The first check runs one interval after start. Example: last packet at t=100
	 * 000 ms and a check at t=126 000 gives 26 000 > 25 000, so the connection is treated as dead.
	 */
	private void startPingTimer(){
		clearPingTimer();
		if(pingTimer == null){
			pingTimer = new Timer();
		}
		
		Log.i(TAG, "startPingTimer");
		pingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				boolean isTimeOut = (System.currentTimeMillis() - lastRcvTime) > PING_INTERVAL;
				Log.i(TAG, "PingTimer isTimeOut : " + isTimeOut);

				if (isTimeOut) {
					
					// The timeout broadcast names the device currently selected elsewhere in the
					// app, if there is one.
					if (CommFac.currDevice != null) {
						sendTimeOutBroadcast(CommFac.currDevice.getDeviceId());
					}
					
					clearPingTimer();
					// Drops the connection and empties the device map before reconnecting, so no
					// stale devices stay visible.
					clearXMPP("pingTimer");
					devicesMap.clear();
					sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
					
					// A non-null reConnectTimer means a login is already queued, so no second
					// attempt is scheduled.
					if (reConnectTimer == null) {
						reLogin(null, uname, pwd);
					}
				}
			}
		}, PING_INTERVAL, PING_INTERVAL);
	}
	
	private void clearPingTimer(){
		Log.i(TAG, "clearPingTimer");
		
		if(pingTimer != null){
			pingTimer.cancel();
			pingTimer = null;
		}
	}
	
	/**
	 * Also records the server and port in the public fields. The reply timeout and keep-alive
	 * settings are global Smack settings, so they apply to every connection, including the one
	 * regist builds.
	 */
	private XMPPConnection createXMPP(String server, int port, String tag) {
		serverURL = server;
		serverPort = port;
		
		ConnectionConfiguration connConfig = new ConnectionConfiguration(server, port);
		connConfig.setDebuggerEnabled(true);
		// Smack's own reconnection is turned off; reconnects go through reLogin instead.
		connConfig.setReconnectionAllowed(false);
		
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		connConfig.setSASLAuthenticationEnabled(true);
		
		SmackConfiguration.setPacketReplyTimeout(10000);
		// A negative interval turns off Smack's keep-alive, which leaves liveness detection to the
		// ping timer here.
		SmackConfiguration.setKeepAliveInterval(-1);
		
		// Registers PLAIN at preference index 0, making it the first SASL mechanism tried.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		
		XMPPConnection xmpp = new XMPPConnection(connConfig);
		
		if (tag != null) {
			Log.i(TAG, "createXMPP : tag " + tag + " , " + xmpp + " , server : " + server + port);
		}
		
		return xmpp;
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static XmppComm getInstance(){
		if(comm == null)
			comm = new XmppComm();
		
		return comm;
	}
	
	/**
	 * Returns a new instance on every call rather than the shared one.
	 */
	public static XmppComm getInstance(String server, int port){
		return new XmppComm(server, port);
	}
	
	/**
	 * Connects the shared connection to the default server, creating it if needed, and returns
	 * true once it is connected. The isConnected field is updated only on the branch that actually
	 * tries to connect. Connection errors are swallowed and show up as a false result.
	 */
	public boolean connect(final Context context){
		boolean isDONE = false;
		
		if(xmpp == null)
			xmpp = createXMPP(DEFAULT_XMPP_SERVER, XMPP_SERVER_PORT, "connect");
		
		if(xmpp.isConnected()){
			Log.i(TAG, "connect xmpp isConnected : true " + xmpp);
			isDONE = true;
		}else{
			Log.i(TAG, "connect xmpp isConnected : false " + xmpp);
			try {
				xmpp.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			isDONE = false;
			
			if(xmpp != null){
				try{
					isConnected = xmpp.isConnected();
					Log.i(TAG, "xmpp isConnected : " + isConnected);
					
				}catch(Exception e){
					isConnected = false;
					Log.e(TAG, "add by abc:"+e.getMessage());
				}
				
				if(isConnected){
					serverName = xmpp.getServiceName();
					Log.i(TAG, "XMPP ServiceName : " + serverName + " , user : " + xmpp.getUser());
					
					// Listeners are attached only after a fresh connect succeeds, because they
					// belong to this connection object and are lost when clearXMPP replaces it.
					setReceiverListener(context);
					
					isDONE = true;
				}
				
			}else{
				Log.i(TAG, "connect xmpp is null!!!!");
			}
		}
		return isDONE;
	}
	
	/**
	 * Both close callbacks funnel into doClear, which empties the devices and drops the
	 * connection. If auto-reconnect is on, it also queues a relogin with the saved credentials.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {
		
		@Override
		public void connectionClosed() {
			Log.i(TAG, "connectionClosed id : " + xmpp.getConnectionID());
			
			doClear();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.i(TAG, "connectionClosedOnError  : " + e.getMessage());
			// The error case sends its own broadcast before the common cleanup, so receivers can
			// tell an error close from a normal one.
			sendBroadcast("com.ralsadex.xmpp.XMPP_ERROR_CLOSED");
			
			doClear();
		}
		
		private void doClear(){
			clearPingTimer();
			
			devicesMap.clear();
			sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
			clearXMPP("connectionClosed");
			
			if (isAutoReconnect) {
				reLogin(null, uname, pwd);
			}
		}

		@Override
		public void reconnectingIn(int arg0) {
			Log.i(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			Log.i(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			Log.i(TAG, "reconnectionSuccessful");
			// Refreshes the device list with isReload true, then announces the user name in the
			// UNAME extra.
			getDevicesFromServer(null,true,"reconnectionSuccessful");
			
			Intent intent = new Intent("reconnectionSuccessful");
			intent.putExtra("UNAME", uname);
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Registered with a filter that accepts every packet. It only stamps the receive time, which
	 * keeps the ping timer from timing out while traffic flows.
	 */
	private PacketListener allListener = new PacketListener() {
		public void processPacket(Packet packet) {
			lastRcvTime = System.currentTimeMillis();
		}
	};
	
	/**
	 * The cast to Message is covered by the filter set in setReceiverListener, which passes only
	 * Message packets. A message is relayed only when the app context exists and the current
	 * device is an XmppDevice. It must also come from that device or from the fixed sender
	 * openfire-server@openfire-server.
	 */
	private PacketListener packetListener = new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) {

			String message = ((Message)packet).getBody();
			String from = packet.getFrom();
			Log.i(TAG, "packetListener1 from : " + from + " , packetID : " + packet.getPacketID());
			
			if(CommFac.app == null)
				return;
			
			if (CommFac.currDevice == null || !(CommFac.currDevice instanceof XmppDevice)) {
				return;
			}
			
			XmppDevice xmppDevice = (XmppDevice) CommFac.currDevice;
			
			if (isFromDevice(from, xmppDevice.getDeviceId()) || "openfire-server@openfire-server".equals(from)) {	
				Log.i(TAG, "receiverListener : from : " + from + " , Message : " + message);
				
				Intent intent = new Intent("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER");
				intent.putExtra("Message", message);
				intent.putExtra("DEVICE_ID", from);
				sendBroadcast(intent);
			}
		}
	};
	
	/**
	 * Case-insensitive match on the full JID, its bare address or its user part. Example: from
	 * "Dev1@host/res" matches deviceId "dev1" through parseName and "dev1@host" through the bare
	 * address. A null or empty deviceId never matches.
	 */
	private static boolean isFromDevice(String from, String deviceId) {
		if (from == null || deviceId == null || deviceId.length() == 0) {
			return false;
		}
		return deviceId.equalsIgnoreCase(from)
				|| deviceId.equalsIgnoreCase(StringUtils.parseBareAddress(from))
				|| deviceId.equalsIgnoreCase(StringUtils.parseName(from));
	}
	
	/**
	 * Any roster change reloads the device map. Deletions first prune keys that are no longer in
	 * the roster, because getDevicesFromServer only adds and refreshes entries.
	 */
	private RosterListener rosterListener = new RosterListener() {
		
		@Override
		public void entriesAdded(Collection<String> addresses) {
			Log.i(TAG, "entriesAdded");
			
			getDevicesFromServer(null, false, "entriesAdded");
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			Log.i(TAG, "entriesDeleted");
			
			checkDevicesMap();
			getDevicesFromServer(null, false, "entriesDeleted");
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			Log.i(TAG, "entriesUpdated");
			getDevicesFromServer(null, false, "entriesUpdated");
		}

		
		private void showCollection(Collection<String> addresses,String type){
			Iterator<String> iterator = addresses.iterator();
			String address;
			
			while(iterator.hasNext()){
				address = iterator.next();
				Log.i(TAG, (type + " : " + address));
			}
		}
		
		@Override
		public void presenceChanged(Presence presence) {
			Log.i(TAG, "Roster presenceChanged : type = " + presence.getType().name() 
					+ " , " + presence.getFrom() 
					+ " , " );
			
			String type = presence.getType().name();
			
			// Only available and unavailable presences trigger a roster reload; other types are
			// just logged.
			if(type.equals("unavailable") || type.equals("available")){
				xmpp.getRoster().reload();
				getDevicesFromServer(null, false, "presenceChanged");
			}
			
			if(type.equals("unavailable") ){
				// The broadcast carries the full sender address, which may include a resource.
				sendTimeOutBroadcast(presence.getFrom());
			}

		}
	}; 
	
	// Accepts only normal and chat messages
	PacketFilter filterNormal = new PacketFilter() {
		
		@Override
		public boolean accept(Packet packet) {
			if(packet instanceof Message){
				Message.Type messageType = ((Message)packet).getType();
				
				if(messageType == Message.Type.normal 
						|| messageType == Message.Type.chat){
					return true;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Each listener is removed before it is added, so repeated calls on the same connection never
	 * register it twice. The message filter passes every Message type except groupchat and
	 * headline.
	 */
	private void setReceiverListener(Context context){
		PacketFilter filter = new PacketFilter() {
			
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Message){
					Message.Type messageType = ((Message)packet).getType();
					
					if(messageType != Message.Type.groupchat 
							&& messageType != Message.Type.headline){
						return true;
					}
				}
				
				return false;
			}
		};
		
		PacketFilter filterAll = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		};
		
		xmpp.removePacketListener(packetListener);
		xmpp.addPacketListener(packetListener, filter);
		
		xmpp.removeConnectionListener(connectionListener);
		xmpp.addConnectionListener(connectionListener);
		
		xmpp.removePacketListener(allListener);
		xmpp.addPacketListener(allListener, filterAll);
	}
	
	/**
	 * Returns 0 when no connection could be made, with a relogin scheduled. Returns 1 on success,
	 * and 2 for an empty username or a failed login, the latter with a relogin scheduled. Returns
	 * 3 when already logged in as this username, compared case-insensitively. Synchronized on the
	 * same instance as reLogin and getDevicesFromServer.
	 */
	public synchronized int login(Context context,String username,String password){
		// Any queued retry is cancelled first, since this call is itself the attempt.
		clearReConnectTimer();
		
		int loginState = 0;
		
		if (username == null || username.trim().equals("")) {
			Log.i(TAG, "username == null || username.trim().equals( )");
			loginState = 2;
			return loginState;
		}
		
		// Switching to a different user drops the existing connection, so the new login starts on
		// a fresh one.
		if(uname == null || !uname.equals(username)){
			clearXMPP("login");
		}
		
		connect(context);
		
		if(!isConnected){
			reLogin(context,username,password);
		}else{
			String user = null;
			try{
				Log.i(TAG, ("login xmpp : " + xmpp + " , log in : " + username));
			}catch(Exception e){
				Log.e(TAG, "add by abc: xmpp is NULL! or: "+e.getMessage());
			}
			try{
				user = xmpp.getUser();
			}catch(Exception e){
				Log.e(TAG, "add by abc:"+e.getMessage());
			}
			
			Log.i(TAG, ("xmpp getUser : " + user)); //当其它地方调用clearXMPP...其它地方不为空的数据 就为null

			if(user != null){
				Log.i(TAG, "current login user is : " + user);
				
				// Only the part before "@" is compared; for example "alice@host/res" gives
				// "alice".
				String currUser = user.split("@")[0];
				
				if(currUser.equalsIgnoreCase(username)){
					Log.i(TAG, (username + " had login !"));
					return 3;
				}else{
					Log.i(TAG, ("login : " + username + " & currUser : " + currUser));
					// Logged in as someone else, so the connection is rebuilt before logging in as
					// the requested user.
					clearXMPP("login");
					
					Log.i(TAG, ("clear after xmpp : " + xmpp));
					connect(context);
					Log.i(TAG, ("login xmpp : " + xmpp.isConnected()));
				}
			}
			
			try {
				xmpp.login(username, password);
			} catch (XMPPException e) {
				e.printStackTrace();
				loginState = 2;
			} catch (Exception e){
				e.printStackTrace();
				loginState = 2;
			}
			
			// The stored credentials are wiped on failure, so a later connection drop cannot retry
			// with them. Only the relogin scheduled here, which captures them, retries.
			if(loginState == 2){
				uname = null;
				pwd = null;
				
				reLogin(context,username,password);
			}else{
				loginState = 1;
				
				uname = username;
				pwd = password;
				
				Log.i(TAG, (username + " log in success !"));
				
				clearReConnectTimer();
				// The ping timer starts only after authentication, so a timeout always refers to a
				// logged-in session.
				startPingTimer();
				
				try{
					roster = xmpp.getRoster();
				}catch(Exception e){
					Log.e(TAG, "add by abc:" +e.getMessage());
				}
				
				if(roster != null){
					try{ 
						roster.addRosterListener(rosterListener);
					}catch(Exception e){
						Log.e(TAG, "add by abc:" +e.getMessage());
					}
				}		
				

				// Fills devicesMap and broadcasts the change once the session is ready.
				getDevicesFromServer(context, false, "login");
			}
		}
				
		return loginState;
	}
	
	/**
	 * Cancels both the task and its timer thread; checking only the timer is enough because the
	 * two are always set together.
	 */
	private void clearReConnectTimer(){
		if(reConnectTimer != null){
			reConnectTimerTask.cancel();
			reConnectTimer.cancel();
			reConnectTimerTask = null;
			reConnectTimer = null;
		}
	}
	
	/**
	 * Does nothing when already logged in. Otherwise it replaces any pending retry with a single
	 * login attempt after 5 s. Because a failed login calls reLogin again, attempts repeat every 5
	 * s until one succeeds or the username is empty. The task captures the context and credentials
	 * as given, even when they are null.
	 */
	private synchronized void reLogin(final Context context,final String username,final String password){
		Log.i(TAG, "reLogin username : " + username);
		
		if(isLogin("reLogin")){
			return;
		}
		
		clearReConnectTimer();
		
		reConnectTimer = new Timer();
		reConnectTimerTask = new TimerTask() {
			@Override
			public void run() {
				int result = login(context,username,password);
				Log.i(TAG, "reLogin task ! username : " + username + " , result : " + result);
			}
		};
		

		reConnectTimer.schedule(reConnectTimerTask, 5 * 1000);
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later additions and removals.
	 */
	public Map<String,XmppDevice> getDevices(Context context){
		return devicesMap;
	}
	
	public synchronized Map<String,XmppDevice> getDevicesFromServer(Context context, boolean isReload){
		return getDevicesFromServer(context, isReload, null);
	}
	
	/**
	 * Merges the roster into devicesMap without removing keys that have left the roster; that is
	 * left to checkDevicesMap and removeDevice. Existing devices get a refreshed RosterEntry, and
	 * new entries get a new XmppDevice bound to the current connection. Both branches broadcast a
	 * device change and return the same map; isReload and context do not change the outcome.
	 */
	public synchronized Map<String,XmppDevice> getDevicesFromServer(Context context, boolean isReload, String tag){
		
		if(isLogin(null)){
						
			roster = xmpp.getRoster();
			collection = roster.getEntries();
			Iterator<RosterEntry> iterator = collection.iterator();
			RosterEntry re;
			Presence presence;
			// A live view of the map's keys, so entries added during the loop are seen by later
			// contains checks.
			Set<String> devicesMapkeySet = devicesMap.keySet();
			
			
			while(iterator.hasNext()){
				re = iterator.next();
				
				presence = roster.getPresence(re.getUser());

				
				// While offline devices are shown, which is the default, this never removes
				// anything.
				if (!isShowOffLine && presence.getType() != Presence.Type.available) {
					devicesMap.remove(re.getUser());
					continue;
				}

				if(devicesMapkeySet.contains(re.getUser())){
					// Smack's getEntries keeps a group-less entry's old name and status after an update; getEntry has the new one
					devicesMap.get(re.getUser()).setRosterEntry(roster.getEntry(re.getUser()));
					continue;
				}

				devicesMap.put(re.getUser(), new XmppDevice(xmpp,re));
			}
			
			Log.i(TAG, ("getDevices  map size = " + devicesMap.size() 
					+ " " + tag
					+ " " + devicesMap.keySet() )) ;
			
			sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
			return devicesMap;
			
		}else{
			Log.i(TAG, "xmpp isn't connect! ");
			
			sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
			return devicesMap;
		}
	}
	
	/**
	 * Removes every key the current roster no longer contains. Removing through the key-set
	 * iterator removes the entry from the map itself. Relies on the roster field set at login.
	 */
	private void checkDevicesMap(){
		
		Set<String> set = devicesMap.keySet();
		Iterator<String> iterator = set.iterator();
		String user;
		while (iterator.hasNext()) {
			user = iterator.next();
			
			if (!roster.contains(user)) {
				iterator.remove();
			}else{
				Log.i(TAG, ("roster contains : " + user));
			}
		}
	}
	
	/**
	 * Tells receivers that the device with this ID went offline or stopped answering.
	 */
	private void sendTimeOutBroadcast(String id){
		Intent intent = new Intent("com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT");
		intent.putExtra("DEVICE_ID", id);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Sends a chat message and blocks for a reply whose packet ID equals the sent one. The
	 * collector is created before sending so a fast reply cannot slip past it. Returns null when
	 * not logged in, when sending throws, or when nothing arrives within the packet reply timeout
	 * (10 000 ms as set in createXMPP). With a null device the message goes to an empty recipient.
	 */
	public String sendMessageForResult(String message, XmppDevice device){
		String reply = null;
		Message sendMessage;
		PacketCollector packetCollector;
		Message receivePacket;
		String sendTo;
		
		if(!isLogin("sendMessageForResult")){
			Log.i(TAG, "xmpp isn't Log in ");
			
		}else{
			
			sendTo = "";
			
			if(device != null){
				Log.i(TAG, "xmpp = " + xmpp + ",device = "+device.getDeviceId());
				
				sendTo = device.getDeviceId();
			}
			
			sendMessage = new Message();
			sendMessage.setTo(sendTo);
			sendMessage.setBody(message);
			sendMessage.setType(Message.Type.chat);
			
			String pID = sendMessage.getPacketID();
			PacketFilter filter = new AndFilter(new PacketIDFilter(pID), new PacketTypeFilter(Message.class));
			packetCollector = xmpp.createPacketCollector(filter);
	
			try {
				xmpp.sendPacket(sendMessage);
			} catch (Exception e) {
				Log.e(TAG, "add by abc:" +e.getMessage());
				packetCollector.cancel();
				return null;
			}
			
			receivePacket = (Message) packetCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			    // Stop queuing results
			packetCollector.cancel(); 
			
			if (receivePacket != null) {
			    Log.i(TAG, ("sendMessageForResultFilter res : " + receivePacket.getBody()));
			    reply = receivePacket.getBody();
			}

		}
		
		return reply;
	}
	
	/**
	 * Registers an account on a separate, short-lived connection and leaves the shared one alone.
	 * Returns 1 on success and 0 when the connection fails or is not connected. Otherwise it
	 * returns a number parsed from the server's error message. The phone number is sent in the
	 * "name" field.
	 */
	public int regist(Context context,String uName, String pwd, String email,
			String phoneNumber, String isAuto) {
		
		int result = 1;
		final XMPPConnection xmpp = createXMPP(DEFAULT_XMPP_SERVER, XMPP_SERVER_PORT, "regist");
		try {
			xmpp.connect();
		} catch (XMPPException e1) {
			e1.printStackTrace();
			
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			
			return 0;
		}
		
		AccountManager am = xmpp.getAccountManager();
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", uName);
		attributes.put("password", pwd);
		attributes.put("email", email);
		attributes.put("name", phoneNumber);
		attributes.put("isAutoRegister", isAuto);
		
		try {
			if(xmpp.isConnected()){
				// Smack writes the registration fields into the XML as they are.
				am.createAccount(uName, StringUtils.escapeForXML(pwd), attributes);
			}else{
				return 0;
			}
		} catch (XMPPException e) {
			Log.i(TAG, ("regist code : " + e.getMessage()));
			
			// Takes the three characters before the last one; a message ending in "(409)" yields
			// "409". If they are not a number, result stays 0.
			String errStr = e.getMessage().substring(e.getMessage().length() - 4,
					e.getMessage().length() - 1);
			
			result = 0;
			try{
				result = Integer.valueOf(errStr);
			}catch(Exception e2){	
			}
		}
		
		xmpp.disconnect();
		return result;
	}
	
	/**
	 * Removes the connection listener before disconnecting, so this deliberate close does not
	 * reach doClear and schedule a relogin. Setting the static connection to null forces the next
	 * connect to build a new one. Does nothing when there is no connection.
	 */
	private void clearXMPP(String tag){
		if(xmpp != null){
			if (tag != null) {
				Log.i(TAG, " clear xmpp  : " + tag + " " + xmpp);
			}
			
			clearPingTimer();
			
			xmpp.removeConnectionListener(connectionListener);
			xmpp.removePacketListener(packetListener);
			xmpp.disconnect();
			xmpp = null;
			
			devicesMap.clear();
			
			sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
		}
	}
	
	/**
	 * Broadcasts go through the application context in CommFac.app and are silently dropped while
	 * it is null.
	 */
	private void sendBroadcast(Intent intent){
		if(CommFac.app != null){
			CommFac.app.sendBroadcast(intent);
		}
	}
	
	private void sendBroadcast(String action){
		sendBroadcast(new Intent(action));
	}
	
	/**
	 * Counts as logged in when a connection exists and reports an authenticated user; the tag is
	 * used only for logging.
	 */
	public boolean isLogin(String tag){
		boolean isLogin = false;
		if (xmpp != null) {
	       if(xmpp.getUser() != null){
	    	   isLogin = true;
	       }
	       else{
	    	   isLogin = false;
	       }
		}
	     	
		if (tag != null) {
			Log.i(TAG, " isLogin : " + isLogin + " " + tag);
		}
	      
		return isLogin;
	}
	
	public boolean isLogin(){
		return isLogin(null);
	}
	
	/**
	 * Starts two logins for the same user on two threads from two new instances, which both share
	 * the static connection field.
	 */
	public void testLoginByThead(){
		final XmppComm comm01 = new XmppComm();
		final XmppComm comm02 = new XmppComm();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				comm01.login(null, "testuser", "PASSWORD_PLACEHOLDER");
			}
		}).start();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				comm02.login(null, "testuser", "PASSWORD_PLACEHOLDER");
			}
		}).start();
	}
	
	/**
	 * Removes the first key that equals deviceID, or starts with deviceID plus "@", ignoring case;
	 * it then broadcasts and stops. Example: "Dev1" removes "dev1@host". Removing during iteration
	 * is allowed because the map is concurrent. Blank IDs are ignored.
	 */
	public void removeDevice(String deviceID){

		Log.i(TAG, "removeDevice : " + deviceID);
		
		if (deviceID == null || deviceID.trim().equals("")) {
			return;
		}
		
		Set<String> set = devicesMap.keySet();
		Iterator<String> iterator = set.iterator();
		String user;
		String lowerId = deviceID.toLowerCase();
		while (iterator.hasNext()) {
			user = iterator.next();
			
			if (user.toLowerCase().equals(lowerId) || user.toLowerCase().startsWith(lowerId + "@")) {
				devicesMap.remove(user);
				sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
				
				return;
			}
		}
	}
	
	private void initServerInfo(){
	}
	
	/**
	 * When turned off, a closed connection is still cleaned up, but the connection listener
	 * schedules no relogin.
	 */
	public void setAutoReconnet(boolean isAutoReconnect){
		this.isAutoReconnect = isAutoReconnect;
	}
	
	/**
	 * Has no effect unless logged in. Because clearXMPP removes the connection listener first,
	 * logging out does not trigger an automatic relogin.
	 */
	public void logout(){
		if (isLogin()) {
			clearXMPP(null);
		}
	}
	
	/**
	 * Needs a live, logged-in connection. The stored password changes only when the server accepts
	 * the new one, so later relogins use it; an XMPPException gives false.
	 */
	public boolean changePWD(String newPassword){
		boolean result = true;
		if (!checkPWD(newPassword)) {
			result = false;
		} else {
			try {
				xmpp.getAccountManager().changePassword(newPassword);
				pwd = newPassword;
			} catch (XMPPException e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	private boolean checkPWD(String pwd){
		return true;
	}
}
