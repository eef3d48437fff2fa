// Stand-in for the SDK's backend, used by the example and the tests (not part of the SDK).
// A small loopback-only server: JDK HttpServer for the HTTP API, a Java-WebSocket server for the
// "/ms" messaging channel. It holds apps, users, playlists, change sets and a geo table (from a
// JSON file or set through its methods), computes each answer from them and from the request, and
// keeps every request in memory for its caller to read.
package com.dorvilor.stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code StubServer s = new StubServer().load(data).start(); ...; s.stop();}. Point the
 * SDK's api and reflector hosts at {@link #httpBase()}, its analytics server URL at
 * {@code httpBase() + "/analytics"} and its message host at {@link #wsBase()}.
 */
public final class StubServer {

	/** An app. Its configuration map is served as is by the configuration endpoint (so a caller may also break it). */
	public static final class App {
		public final String appId;
		/** active, enable_gesture, permanently_disabled, analytics_always_on, two_factor_enabled. */
		public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<>());
		/** Id of the app's current playlist (everybody pointer and analytics answer), or null. */
		public volatile String playlist;
		/** The last registry posted to config_settings.json: {config_settings, code_blocks}. */
		public volatile JsonNode registry;
		/** The last icon PUT on the app. */
		public volatile byte[] icon;

		App(String appId) {
			this.appId = appId;
		}
	}

	/** A designer account: logs in through tokens.json. Role type "org_qa_user" makes the SDK a QA user. */
	private record User(String email, String password, String userId, List<Map<String, String>> roles) {
	}

	private record Reply(int status, byte[] body, Map<String, String> headers) {
	}

	private static final Pattern APP_PATH = Pattern.compile("/api/2/apps/([^/]+)(/configuration|/everybody_playlist\\.json|/config_settings\\.json)?");
	private static final Pattern HELD = Pattern.compile("/(playlists|changesets)/([^/]+)\\.json");

	private final ObjectMapper mapper = new ObjectMapper();
	/** Guards the request log and the websocket's devices, frames and callbacks. */
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private final int port;
	private final int wsPort;
	private HttpServer http;
	private ExecutorService executor;
	private MessageSocket socket;
	private volatile PrintStream log;

	private final Map<String, App> apps = new ConcurrentHashMap<>();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> playlists = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> changeSets = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> geo = new ConcurrentHashMap<>();
	/** token → {userId, appId ("" when the login named none)}. */
	private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	private final List<Recorded> requests = new ArrayList<>();
	private volatile String geoUser = "geoip";
	private volatile String geoKey = "YOUR_GEOIP_API_KEY";

	/** HTTP and websocket on ephemeral loopback ports. */
	public StubServer() {
		this(0, 0);
	}

	/** HTTP on {@code port}, websocket on {@code wsPort}; 0 picks a free port. Both bind 127.0.0.1 only. */
	public StubServer(int port, int wsPort) {
		this.port = port;
		this.wsPort = wsPort;
	}

	// ---------------------------------------------------------------- lifecycle

	public StubServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		socket = new MessageSocket(wsPort, mapper, lock);
		try {
			socket.startAndWait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
		}
		try {
			if (socket != null) {
				socket.stop(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** e.g. "http://127.0.0.1:43121" */
	public String httpBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** e.g. "ws://127.0.0.1:43122"; the SDK adds the path "/ms". */
	public String wsBase() {
		return "ws://127.0.0.1:" + socket.getPort();
	}

	/** Prints a line per request received to {@code out} (null: silent, the default). */
	public void setLog(PrintStream out) {
		this.log = out;
	}

	// ---------------------------------------------------------------- data

	/**
	 * Adds data from a JSON file, every key optional: {"apps":{id:{"playlist","config":{…}}},
	 * "users":[{"email","password","userId","roles":[{"_id","type"}]}], "playlists":{id:{…}},
	 * "changeSets":{id:{…}}, "geo":{address:{"latitude","longitude","country_code2","region_name",
	 * "city_name"}}}.
	 */
	public StubServer load(Path file) throws IOException {
		JsonNode root = mapper.readTree(Files.readString(file));
		for (Map.Entry<String, JsonNode> e : root.path("apps").properties()) {
			App app = apps.computeIfAbsent(e.getKey(), App::new);
			JsonNode a = e.getValue();
			app.playlist = a.path("playlist").asText(null);
			app.config.putAll(mapper.convertValue(a.path("config"), new TypeReference<Map<String, Object>>() {}));
		}
		for (JsonNode u : root.path("users")) {
			List<Map<String, String>> roles = mapper.convertValue(u.path("roles"), new TypeReference<List<Map<String, String>>>() {});
			users.put(u.path("email").asText(), new User(u.path("email").asText(), u.path("password").asText(), u.path("userId").asText(),
					roles == null ? List.of() : roles));
		}
		root.path("playlists").properties().forEach(e -> playlists.put(e.getKey(), e.getValue()));
		root.path("changeSets").properties().forEach(e -> changeSets.put(e.getKey(), e.getValue()));
		root.path("geo").properties().forEach(e -> geo.put(e.getKey(), e.getValue()));
		return this;
	}

	/** The app with this id, or null. */
	public App app(String appId) {
		return appId == null ? null : apps.get(appId);
	}

	public void removeApp(String appId) {
		apps.remove(appId);
	}

	/** Stores a playlist (its JSON as the SDK parses it). A change-set "url" starting with "/" is served prefixed with httpBase(). */
	public void putPlaylist(String id, String json) throws IOException {
		playlists.put(id, mapper.readTree(json));
	}

	/** Stores a change set {"view_changes":{prop:{type,value}}[, "uploaded_url"]}, served at /changesets/&lt;id&gt;.json. */
	public void putChangeSet(String id, String json) throws IOException {
		changeSets.put(id, mapper.readTree(json));
	}

	/** Sets the city the geoip lookup answers for a client address (e.g. "127.0.0.1"). */
	public void putGeo(String address, double latitude, double longitude, String countryCode2, String regionName,
			String cityName) {
		ObjectNode city = mapper.createObjectNode().put("latitude", latitude).put("longitude", longitude);
		geo.put(address, city.put("country_code2", countryCode2).put("region_name", regionName).put("city_name", cityName));
	}

	/** The Basic credentials the geoip lookup accepts (default: the ones the SDK sends). */
	public void setGeoCredentials(String user, String key) {
		this.geoUser = user;
		this.geoKey = key;
	}

	private String playlistUrl(String id) {
		return httpBase() + "/playlists/" + id + ".json";
	}

	/** A URL for the S3-style upload (what a setState command passes as temp_aws_url). */
	public String s3Url() {
		return httpBase() + "/s3/uploads";
	}

	/** Tokens issued by tokens.json: token → user id. */
	public Map<String, String> tokens() {
		Map<String, String> out = new LinkedHashMap<>();
		tokens.forEach((t, v) -> out.put(t, v[0]));
		return out;
	}

	// ---------------------------------------------------------------- what was received

	/** Every HTTP request received, in order. */
	public List<Recorded> requests() {
		synchronized (lock) {
			return new ArrayList<>(requests);
		}
	}

	/** The requests whose path starts with {@code pathPrefix}, in order. */
	public List<Recorded> requests(String pathPrefix) {
		List<Recorded> out = requests();
		out.removeIf(r -> !r.path.startsWith(pathPrefix));
		return out;
	}

	/** Forgets the requests, websocket frames and callbacks received so far (not the data, not the devices). */
	public void clearRequests() {
		synchronized (lock) {
			requests.clear();
		}
		socket.clear();
	}

	// ---------------------------------------------------------------- websocket

	public List<MessageSocket.Device> devices() {
		return socket.devices();
	}

	/**
	 * Sends {"command","deviceId","data"} to a device (null: the latest connected). getInCodeTests
	 * and retrieveConfigurations get data.deviceId "dashboard" and a fresh data.callbackId when they
	 * have none; setState gets temp_aws_url = s3Url() when it has none. Returns the callbackId or null.
	 */
	public String sendCommand(String deviceId, String command, Map<String, ?> data) {
		ObjectNode d = data == null ? mapper.createObjectNode() : mapper.valueToTree(data);
		if ("getInCodeTests".equals(command) || "retrieveConfigurations".equals(command)) {
			if (!d.has("deviceId")) {
				d.put("deviceId", "dashboard");
			}
			if (!d.has("callbackId")) {
				d.put("callbackId", UUID.randomUUID().toString());
			}
		}
		if ("setState".equals(command) && !d.has("temp_aws_url")) {
			d.put("temp_aws_url", s3Url());
		}
		socket.send(deviceId, command, d);
		return d.hasNonNull("callbackId") ? d.get("callbackId").asText() : null;
	}

	/** The "data" of the messageCallback with this callbackId, or null if none came yet. */
	public JsonNode callback(String callbackId) {
		return socket.callback(callbackId);
	}

	/** Every frame the devices sent, in order. */
	public List<MessageSocket.Frame> inbox() {
		return socket.frames();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, List<String>> headers = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
			Recorded r = new Recorded(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					headers, body, ex.getRemoteAddress().getAddress().getHostAddress());
			Reply reply;
			try {
				reply = route(r);
			} catch (IOException | RuntimeException e) {
				reply = message(400, "Bad request: " + e);
			}
			// Logged once answered, before the answer leaves: a caller that saw the reply finds the request.
			synchronized (lock) {
				requests.add(r);
			}
			PrintStream out = log;
			if (out != null) {
				out.println("[stub-server] " + r + " -> " + reply.status());
			}
			reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
			if (reply.body() == null) {
				ex.sendResponseHeaders(reply.status(), -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(reply.status(), reply.body().length);
				ex.getResponseBody().write(reply.body());
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(Recorded r) throws IOException {
		String p = r.path;
		String method = r.method;
		Matcher m;
		if ((m = APP_PATH.matcher(p)).matches()) {
			App app = app(m.group(1));
			String what = m.group(2) == null ? "" : m.group(2);
			if (app == null) {
				return message(404, "Unknown app " + m.group(1));
			}
			if (what.equals("/configuration") && method.equals("GET")) {
				synchronized (app.config) {
					return json(200, new LinkedHashMap<>(app.config));
				}
			}
			if (what.equals("/config_settings.json") && method.equals("POST")) {
				// The registry comes as JSON text in "configuration".
				JsonNode registry = mapper.readTree(mapper.readTree(r.body).path("configuration").asText());
				if (!registry.isObject()) {
					return message(400, "configuration is not a JSON object");
				}
				app.registry = registry;
				int count = registry.path("config_settings").size() + registry.path("code_blocks").size();
				return json(200, Map.of("app_id", app.appId, "count", String.valueOf(count)));
			}
			if (!tokenValid(r.queryParams().get("auth_token"), app.appId)) {
				return message(401, "Invalid auth token");
			}
			if (what.equals("/everybody_playlist.json") && method.equals("GET")) {
				String id = app.playlist;
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("url", id != null && playlists.containsKey(id) ? playlistUrl(id) : null);
				return json(200, answer);
			}
			if (what.isEmpty() && method.equals("PUT")) {
				app.icon = r.body;
				return json(200, Map.of());
			}
		} else if (p.equals("/api/2/tokens.json") && method.equals("POST")) {
			return login(r.form());
		} else if (p.equals("/api/2/geoip/location.json") && method.equals("GET")) {
			return geoip(r);
		} else if (p.equals("/api/reflector") && method.equals("POST")) {
			Map<String, byte[]> parts = r.parts();
			for (String name : new String[] {"deviceId", "data", "screenName", "File"}) {
				if (!parts.containsKey(name)) {
					return message(400, "Missing part " + name);
				}
			}
			return json(200, Map.of());
		} else if (p.startsWith("/s3/") && method.equals("POST")) {
			Map<String, byte[]> parts = r.parts();
			// S3 style: the form fields, then the file; "No Content" on success.
			return !parts.containsKey("key") || !parts.containsKey("file") ? message(400, "Missing key or file")
					: new Reply(204, null, new LinkedHashMap<>());
		} else if ((m = HELD.matcher(p)).matches() && method.equals("GET")) {
			JsonNode held = (m.group(1).equals("playlists") ? playlists : changeSets).get(m.group(2));
			if (held == null) {
				return message(404, "Unknown " + m.group(1) + " entry " + m.group(2));
			}
			ObjectNode served = held.deepCopy();
			if (m.group(1).equals("changesets") && !served.has("uploaded_url")) {
				served.put("uploaded_url", httpBase() + p);
			}
			// Change-set urls held relative ("/changesets/x.json") point at this server.
			for (JsonNode screen : served.path("all_changes")) {
				for (JsonNode view : screen) {
					if (view.path("url").asText().startsWith("/")) {
						((ObjectNode) view).put("url", httpBase() + view.get("url").asText());
					}
				}
			}
			return json(200, served);
		} else if (p.endsWith("/analytics") && method.equals("POST")) {
			return analytics(r);
		}
		return message(404, "No such endpoint: " + method + " " + p);
	}

	private Reply login(Map<String, String> form) throws IOException {
		User user = users.get(form.getOrDefault("email", ""));
		if (user == null || !user.password().equals(form.get("password"))) {
			return message(401, "Invalid email or password");
		}
		String appId = form.getOrDefault("app_id", "");
		if (!appId.isEmpty() && app(appId) == null) {
			return message(401, "Unknown app " + appId);
		}
		byte[] raw = new byte[16];
		random.nextBytes(raw);
		String token = HexFormat.of().formatHex(raw);
		tokens.put(token, new String[] {user.userId(), appId});
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("user", user.userId());
		answer.put("token", token);
		answer.put("roles", user.roles());
		return json(200, answer);
	}

	private boolean tokenValid(String token, String appId) {
		String[] t = token == null ? null : tokens.get(token);
		return t != null && (t[1].isEmpty() || t[1].equals(appId));
	}

	private Reply geoip(Recorded r) throws IOException {
		String auth = r.header("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			Reply challenge = message(401, "Authentication required");
			challenge.headers().put("WWW-Authenticate", "Basic realm=\"geoip\"");
			return challenge;
		}
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		if (!credentials.equals(geoUser + ":" + geoKey)) {
			return message(403, "Invalid credentials");
		}
		JsonNode city = geo.get(r.remoteAddress);
		if (city == null) {
			return message(404, "No location for " + r.remoteAddress);
		}
		ObjectNode answer = mapper.createObjectNode();
		answer.putObject("content").set("city", city);
		return json(200, answer);
	}

	/** The answer names the playlist of the app the body names. */
	private Reply analytics(Recorded r) throws IOException {
		App app = app(mapper.readTree(r.body).path("app_id").asText(null));
		Reply reply = json(200, Map.of());
		String id = app == null ? null : app.playlist;
		if (id != null && playlists.containsKey(id)) {
			reply.headers().put("X-ARTISAN-PLAYLIST", playlistUrl(id));
		}
		return reply;
	}

	private Reply json(int status, Object value) throws IOException {
		return new Reply(status, mapper.writeValueAsBytes(value), new LinkedHashMap<>());
	}

	private Reply message(int status, String text) throws IOException {
		return json(status, Map.of("message", text));
	}

	// ---------------------------------------------------------------- standalone

	/**
	 * {@code StubServer [port] [data.json]}: HTTP on port (default 0: a free one), the websocket on
	 * port+1 (or a free one), data from the JSON file; prints the base URLs and each request, and
	 * runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		int port = 0;
		Path data = null;
		for (String arg : args) {
			if (arg.matches("\\d+")) {
				port = Integer.parseInt(arg);
			} else {
				data = Paths.get(arg);
			}
		}
		StubServer server = new StubServer(port, port == 0 ? 0 : port + 1);
		if (data != null) {
			server.load(data);
		}
		server.setLog(System.out);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("HTTP " + server.httpBase());
		System.out.println("WS   " + server.wsBase() + "/ms");
		System.out.flush();
		Thread.currentThread().join();
	}
}
