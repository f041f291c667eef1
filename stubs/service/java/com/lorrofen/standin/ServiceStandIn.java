package com.lorrofen.standin;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the eCareLink service (not the real service): a small HTTP(S) server on loopback
 * for tests and host runs. It answers each request type the app sends with the fields the app
 * reads, made from the request and its own state, and keeps what it received.
 *
 * <pre>
 * Start / stop (one per test, e.g. in @Before / @After):
 *   ServiceStandIn server = ServiceStandIn.start();      // HTTPS on 127.0.0.1:443 (the code's constant
 *                                                        // URLs: Constants.LOG_PATH, the diagnosis URLs,
 *                                                        // https://service.example/..., https://api.example/...)
 *                                                        // plus HTTPS and HTTP on ephemeral ports.
 *                                                        // Port 443 is shared by every test JVM on this
 *                                                        // machine: start() waits (up to 3 min) until it is free.
 *   ServiceStandIn server = ServiceStandIn.startLocal(); // ephemeral ports only (no 443): enough when only
 *                                                        // Profile's service address is used
 *   server.stop();                                       // always, so other runs get port 443
 *
 * Point the app at it (Profile's service address; the default one, https://service.example/api/daemon.php,
 * also reaches it after start()):
 *   Profile p = Profile.getInstance(ctx); p.setServiceAddress(server.serviceAddress()); Profile.lostInstance();
 *   server.serviceAddress()  https://service.example:PORT/api/daemon.php (the test key covers service.example,
 *                            api.example, localhost, 127.0.0.1; the run trusts it through javax.net.ssl.trustStore)
 *   server.httpAddress()     http://127.0.0.1:PORT/api/daemon.php (plain HTTP)
 *
 * Answers (any POST path; the type is data.type of the JSON body or of the multipart/form field "param",
 * or the top-level type):
 *   REQUEST_DEVICE_INFO  data.response=ack, data.mrt (from the REGISTER of that imei, else setDeviceMrt,
 *                        default 85200000000), data.mode ("2" when that imei has an approved registration)
 *   REGISTER             data.response=ack, data.ref_no = a new reference "R1001"... (the same one again
 *                        for a repeated REGISTER of the same imei+name); setRegisterAnswer("active") or ("")
 *                        makes ref_no that value; setRegisterAnswer(REJECT) answers {"error":{"code":"rejected"}},
 *                        setRegisterAnswer(NCK) data.response=nck (the service refuses the registration)
 *   REMOTE_CHANGE        data.response=ack, data.ref_no="" (the imei's registration takes the new btsn);
 *                        REJECT as above
 *   CHECK_REMOTE_VALIDATE data.response = HARDWARE_VERSION "201407", or for a btsn given to
 *                        setButtonVersion(btsn, v) that v: "invalid", or another hardware version
 *                        (e.g. "201501", a button that the app connects to itself before registering)
 *   REG_STATUS           data.response=ack, data.status = setRegistrationStatus(s) if set, else the stored
 *                        status of reg_ref_id ("pending" after REGISTER, "approved" after
 *                        approveRegistration(ref)), "rejected" for a reference it never gave
 *   TALKING              data.response=ack, data.status = "active" after setCallCentreActive(true) else "",
 *                        data.action = the next of queueHeartbeatAction(a) ("hangup", "volume_high", ...),
 *                        else "none"
 *   PN_Diagnosis_request data.response = "success" and a push {"type":"PN_Diagnosis_response",
 *                        "registration_ID":..} queued for that id; "fail" for an empty id;
 *                        setPushDiagnosisAnswer(s) overrides the answer (and queues no push)
 *   LOG_RESPONSE         data.response = "ack" when checksum = md5(md5(file)+"eCareLinkiOS"), else "checksum_error"
 *   PANIC, GCM_REGISTER, ALIVE, MODE, RESOURCE, PHOTO, PHOTO_HTTPS, REMOTE_BATT, ACK, OTA_ACK,
 *   LOG (a log upload; its file part is kept as fileName + file): data.response=ack
 *   anything else        {"error":{"code":"unknown_type"}}
 *   setStatus(type, httpStatus)  answers that type with that HTTP status (e.g. 500) from now on
 *
 * Read what it received (thread-safe; every request is recorded before it is answered):
 *   server.received()            all, in order;  server.received("REGISTER")  those of one type
 *   server.last("PANIC")         the latest of a type, or null
 *   server.awaitRequest("TALKING", 5000)  blocks until one of that type has come (null on timeout)
 *   Received: path, type, fields (data's fields as strings; r.get("imei")), params (the "param" form
 *   values in order), form (all text parts), fileName + file (the uploaded file part), body (raw)
 *
 * Pushes (GCM is a stand-in too): a push is the broadcast com.google.android.c2dm.intent.RECEIVE with the
 * JSON text in extra "data". The server only queues pushes (it runs on its own threads); the test or
 * host delivers them on the main thread:
 *   server.pushOta("PLAY", "START")   queues {"type":"OTA","action":..,"value":..,"system_time":..,"effective_time":"1800000"}
 *   server.push(json)                 queues any push text
 *   server.deliverPushes(context)     sends every queued push as the broadcast; returns how many
 *   server.setPushListener(l)         l.onPush(json) is called (on a server thread) when a push is queued
 *   server.pendingPushes()            the queued texts
 *
 * Robolectric helper: ServiceStandIn.idleMainLooperUntil(() -> cond, 10000) runs the main looper
 * (where Volley delivers answers) until cond holds; returns cond.
 * </pre>
 */
public class ServiceStandIn {
	public static final String HARDWARE_VERSION = "201407";
	public static final String REJECT = "REJECT";
	public static final String NCK = "nck";
	public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String SERVICE_PATH = "/api/daemon.php";

	private static final String PASSWORD = "standin";
	private static final long FIXED_PORT_WAIT_MS = 180000;
	private static final ObjectMapper JSON = new ObjectMapper();

	/** What one request carried. */
	public static class Received {
		public String path;
		public String type = "";
		public Map<String, String> fields = new LinkedHashMap<String, String>();
		public List<String> params = new ArrayList<String>();
		public Map<String, String> form = new LinkedHashMap<String, String>();
		public String fileName;
		public byte[] file;
		public String body;

		public String get(String field) {
			return fields.get(field);
		}

		@Override
		public String toString() {
			return type + " " + path + " " + fields + (fileName != null ? " file=" + fileName : "");
		}
	}

	public interface PushListener {
		void onPush(String json);
	}

	private static class Registration {
		String ref, imei, mrt, name, btsn, status = "pending";
	}

	private final List<HttpServer> mServers = new ArrayList<HttpServer>();
	private ExecutorService mExecutor;
	private int mHttpsPort;
	private int mHttpPort;

	private final List<Received> mReceived = new ArrayList<Received>();
	private final Map<String, Registration> mRegistrations = new LinkedHashMap<String, Registration>();
	private final Map<String, String> mGcmIds = new HashMap<String, String>();
	private final Map<String, String> mButtonVersions = new HashMap<String, String>();
	private final Deque<String> mHeartbeatActions = new ArrayDeque<String>();
	private final Map<String, Integer> mStatus = new HashMap<String, Integer>();
	private final List<String> mPushes = new ArrayList<String>();
	private String mDeviceMrt = "85200000000";
	private String mRegisterAnswer;
	private String mRegistrationStatus;
	private String mPushDiagnosisAnswer;
	private boolean mCallCentreActive;
	private int mRefCounter = 1000;
	private PushListener mPushListener;

	public static ServiceStandIn start() throws IOException {
		return start(true);
	}

	public static ServiceStandIn startLocal() throws IOException {
		return start(false);
	}

	private static ServiceStandIn start(boolean fixedPort) throws IOException {
		ServiceStandIn s = new ServiceStandIn();
		try {
			s.open(fixedPort);
		} catch (IOException | RuntimeException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	private void open(boolean fixedPort) throws IOException {
		SSLContext ssl = sslContext();
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		});
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (fixedPort) {
			long deadline = System.currentTimeMillis() + FIXED_PORT_WAIT_MS;
			while (true) {
				try {
					serve(HttpsServer.create(new InetSocketAddress(loopback, 443), 50), ssl);
					break;
				} catch (BindException e) {
					if (System.currentTimeMillis() > deadline) {
						throw e;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException ie) {
						throw new IOException(ie);
					}
				}
			}
		}
		mHttpsPort = serve(HttpsServer.create(new InetSocketAddress(loopback, 0), 50), ssl);
		mHttpPort = serve(HttpServer.create(new InetSocketAddress(loopback, 0), 50), null);
	}

	private int serve(HttpServer server, SSLContext ssl) {
		if (ssl != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", this::handle);
		server.setExecutor(mExecutor);
		server.start();
		mServers.add(server);
		return server.getAddress().getPort();
	}

	private static SSLContext sslContext() throws IOException {
		File file = new File("stubs/service/standin.p12");
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		if (!file.exists() && trustStore != null) {
			file = new File(trustStore);
		}
		try (InputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, PASSWORD.toCharArray());
			// under Robolectric the JDK's own TLS server fails with Conscrypt installed first: use Conscrypt there
			SSLContext ctx = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		for (HttpServer s : mServers) {
			s.stop(0);
		}
		mServers.clear();
		if (mExecutor != null) {
			mExecutor.shutdownNow();
		}
	}

	public String serviceAddress() {
		return "https://service.example:" + mHttpsPort + SERVICE_PATH;
	}

	public String httpAddress() {
		return "http://127.0.0.1:" + mHttpPort + SERVICE_PATH;
	}

	// ---- answers set by a test or run

	public synchronized void setDeviceMrt(String mrt) {
		mDeviceMrt = mrt;
	}

	public synchronized void setRegisterAnswer(String refNoOrReject) {
		mRegisterAnswer = refNoOrReject;
	}

	public synchronized void setRegistrationStatus(String status) {
		mRegistrationStatus = status;
	}

	public synchronized void approveRegistration(String ref) {
		Registration r = mRegistrations.get(ref);
		if (r != null) {
			r.status = "approved";
		}
	}

	public synchronized void setButtonVersion(String btsn, String version) {
		mButtonVersions.put(btsn, version);
	}

	public synchronized void setCallCentreActive(boolean active) {
		mCallCentreActive = active;
	}

	public synchronized void queueHeartbeatAction(String action) {
		mHeartbeatActions.add(action);
	}

	public synchronized void setPushDiagnosisAnswer(String response) {
		mPushDiagnosisAnswer = response;
	}

	public synchronized void setStatus(String type, int httpStatus) {
		mStatus.put(type, httpStatus);
	}

	public synchronized String gcmIdOf(String imei) {
		return mGcmIds.get(imei);
	}

	// ---- what it received

	public synchronized List<Received> received() {
		return new ArrayList<Received>(mReceived);
	}

	public synchronized List<Received> received(String type) {
		List<Received> out = new ArrayList<Received>();
		for (Received r : mReceived) {
			if (r.type.equals(type)) {
				out.add(r);
			}
		}
		return out;
	}

	public synchronized Received last(String type) {
		List<Received> all = received(type);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	public synchronized Received awaitRequest(String type, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		Received r;
		while ((r = last(type)) == null) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
		return r;
	}

	// ---- pushes

	public synchronized void push(String json) {
		mPushes.add(json);
		if (mPushListener != null) {
			mPushListener.onPush(json);
		}
	}

	public void pushOta(String action, String value) {
		ObjectNode o = JSON.createObjectNode();
		o.put("type", "OTA");
		o.put("action", action);
		if (value != null) {
			o.put("value", value);
		}
		o.put("system_time", now());
		o.put("effective_time", "1800000");
		push(o.toString());
	}

	public synchronized List<String> pendingPushes() {
		return new ArrayList<String>(mPushes);
	}

	public synchronized void setPushListener(PushListener listener) {
		mPushListener = listener;
	}

	/** Call on the main thread: sends each queued push as the GCM RECEIVE broadcast. */
	public int deliverPushes(Context context) {
		List<String> pushes;
		synchronized (this) {
			pushes = new ArrayList<String>(mPushes);
			mPushes.clear();
		}
		for (String p : pushes) {
			Intent intent = new Intent(GCM_RECEIVE);
			intent.putExtra("data", p);
			context.sendBroadcast(intent);
		}
		return pushes.size();
	}

	/** Robolectric: runs the main looper until cond holds or timeoutMs passes. */
	public static boolean idleMainLooperUntil(BooleanSupplier cond, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.shadowMainLooper().idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return cond.getAsBoolean();
			}
		}
	}

	// ---- serving

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Received r = parse(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			synchronized (this) {
				mReceived.add(r);
				notifyAll();
				Integer forced = mStatus.get(r.type);
				if (forced != null) {
					status = forced;
					answer = "{\"error\":{\"code\":\"" + forced + "\"}}";
				} else {
					answer = answer(r).toString();
				}
			}
		} catch (RuntimeException e) {
			status = 500;
			answer = "{\"error\":{\"code\":\"" + e + "\"}}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Received parse(String path, String contentType, byte[] body) {
		Received r = new Received();
		r.path = path;
		r.body = new String(body, StandardCharsets.UTF_8);
		String ct = contentType == null ? "" : contentType.toLowerCase();
		if (ct.startsWith("multipart/")) {
			parseMultipart(r, contentType, body);
		} else if (ct.startsWith("application/x-www-form-urlencoded") && !r.body.trim().startsWith("{")) {
			for (String pair : r.body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					addText(r, decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		JsonNode json = null;
		for (String p : r.params) {
			json = readObject(p);
			if (json != null) {
				break;
			}
		}
		if (json == null && r.params.isEmpty()) {
			json = readObject(r.body);
		}
		if (json != null) {
			JsonNode data = json.get("data");
			JsonNode fields = data != null && data.isObject() ? data : json;
			Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> e = it.next();
				r.fields.put(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
			}
			r.type = r.fields.containsKey("type") ? r.fields.get("type") : "";
		}
		return r;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private static JsonNode readObject(String text) {
		try {
			JsonNode n = JSON.readTree(text);
			return n != null && n.isObject() ? n : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private static void parseMultipart(Received r, String contentType, byte[] body) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) {
			return;
		}
		// ISO-8859-1 maps each byte to one char and back unchanged
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String[] parts = all.split(Pattern.quote("--" + b.group(1).trim()));
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			if (part.startsWith("--")) {
				break;
			}
			if (part.startsWith("\r\n")) {
				part = part.substring(2);
			}
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = NAME.matcher(headers);
			Matcher fileName = FILENAME.matcher(headers);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName.find()) {
				r.fileName = fileName.group(1);
				r.file = bytes;
			} else if (name.find()) {
				addText(r, name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static void addText(Received r, String name, String value) {
		r.form.put(name, value);
		if ("param".equals(name)) {
			r.params.add(value);
		}
	}

	private ObjectNode answer(Received r) {
		ObjectNode root = JSON.createObjectNode();
		ObjectNode data = JSON.createObjectNode();
		String imei = nz(r.get("imei"));
		switch (r.type) {
		case "REQUEST_DEVICE_INFO": {
			Registration reg = registrationOf(imei);
			data.put("response", "ack");
			data.put("mrt", reg != null && !nz(reg.mrt).isEmpty() ? reg.mrt : mDeviceMrt);
			data.put("mode", reg != null && "approved".equals(reg.status) ? "2" : "0");
			break;
		}
		case "REGISTER": {
			if (REJECT.equals(mRegisterAnswer)) {
				return error("rejected");
			}
			Registration reg = registrationOf(imei);
			if (reg == null || !nz(r.get("name")).equals(reg.name)) {
				reg = new Registration();
				reg.ref = "R" + (++mRefCounter);
				reg.imei = imei;
				mRegistrations.put(reg.ref, reg);
			}
			reg.name = nz(r.get("name"));
			reg.mrt = nz(r.get("mrt"));
			reg.btsn = nz(r.get("btsn"));
			if ("active".equals(mRegisterAnswer)) {
				reg.status = "approved";
			}
			data.put("response", NCK.equals(mRegisterAnswer) ? NCK : "ack");
			data.put("ref_no", mRegisterAnswer != null ? mRegisterAnswer : reg.ref);
			break;
		}
		case "REMOTE_CHANGE": {
			if (REJECT.equals(mRegisterAnswer)) {
				return error("rejected");
			}
			Registration reg = registrationOf(imei);
			if (reg != null) {
				reg.btsn = nz(r.get("btsn"));
			}
			data.put("response", "ack");
			data.put("ref_no", "");
			break;
		}
		case "CHECK_REMOTE_VALIDATE":
			data.put("response", mButtonVersions.getOrDefault(nz(r.get("btsn")), HARDWARE_VERSION));
			break;
		case "REG_STATUS": {
			Registration reg = mRegistrations.get(nz(r.get("reg_ref_id")));
			data.put("response", "ack");
			data.put("status", mRegistrationStatus != null ? mRegistrationStatus : reg != null ? reg.status : "rejected");
			break;
		}
		case "TALKING": {
			String action = mHeartbeatActions.poll();
			data.put("response", "ack");
			data.put("status", mCallCentreActive ? "active" : "");
			data.put("action", action != null ? action : "none");
			break;
		}
		case "PN_Diagnosis_request": {
			String id = nz(r.get("registration_ID"));
			String response = mPushDiagnosisAnswer;
			if (response == null) {
				response = id.isEmpty() || "null".equals(id) ? "fail" : "success";
				if (response.equals("success")) {
					ObjectNode p = JSON.createObjectNode();
					p.put("type", "PN_Diagnosis_response");
					p.put("registration_ID", id);
					p.put("system_time", now());
					push(p.toString());
				}
			}
			data.put("response", response);
			break;
		}
		case "LOG_RESPONSE":
			data.put("response", r.file != null && md5(md5(r.file) + "eCareLinkiOS").equals(r.get("checksum"))
					? "ack" : "checksum_error");
			break;
		case "GCM_REGISTER":
			mGcmIds.put(imei, nz(r.get("register_id")));
			data.put("response", "ack");
			break;
		case "MODE": {
			Registration reg = registrationOf(imei);
			data.put("response", "ack");
			data.put("mode", reg != null && "approved".equals(reg.status) ? "2" : "0");
			break;
		}
		case "LOG":
		case "PANIC":
		case "ALIVE":
		case "RESOURCE":
		case "PHOTO":
		case "PHOTO_HTTPS":
		case "REMOTE_BATT":
		case "ACK":
		case "OTA_ACK":
			data.put("response", "ack");
			break;
		default:
			return error("unknown_type");
		}
		root.set("data", data);
		return root;
	}

	private Registration registrationOf(String imei) {
		Registration found = null;
		for (Registration reg : mRegistrations.values()) {
			if (reg.imei.equals(imei)) {
				found = reg;
			}
		}
		return found;
	}

	private static ObjectNode error(String code) {
		ObjectNode root = JSON.createObjectNode();
		root.putObject("error").put("code", code);
		return root;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
