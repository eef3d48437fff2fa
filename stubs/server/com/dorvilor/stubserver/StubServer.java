// Stand-in for the SDK's backend, used by the example and the tests (not part of the SDK).
// A small loopback-only server: JDK HttpServer for the HTTP API, a Java-WebSocket server for the
// "/ms" messaging channel. It holds apps, users, playlists, change sets and a geo table (from a
// JSON file or set through its methods), computes each answer from them and from the request, and
// keeps every request in memory for its caller to read.
package com.dorvilor.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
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
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Usage: {@code StubServer s = new StubServer().start(); s.putApp("1"); ...; s.stop();}. Point the
 * SDK's api, reflector and analytics hosts at {@link #httpBase()} (analytics at
 * {@code httpBase() + "/analytics"}) and its message host at {@link #wsBase()}.
 */
public final class StubServer {

	/** An app and its remote configuration (served as is by B1, so a caller may also break it). */
	public static final class App {
		public final String appId;
		public volatile String name;
		/** The configuration answer: active, enable_gesture, permanently_disabled, analytics_always_on, two_factor_enabled. */
		public final Map<String, Object> config = new LinkedHashMap<>();
		/** Id of the app's current playlist (everybody pointer and analytics answer), or null. */
		public volatile String playlist;
		/** The last registry uploaded to config_settings.json: {config_settings, code_blocks}. */
		public volatile JsonNode registry;
		/** The last icon PUT on the app. */
		public volatile byte[] icon;

		App(String appId) {
			this.appId = appId;
			this.name = appId;
			config.put("active", true);
			config.put("enable_gesture", true);
			config.put("permanently_disabled", false);
			config.put("analytics_always_on", true);
			config.put("two_factor_enabled", false);
		}
	}

	/** A designer account: logs in through tokens.json. */
	public static final class User {
		public final String email;
		public final String password;
		public final String userId;
		/** [{"_id", "type"}]; type "org_qa_user" makes the SDK a QA user. */
		public final List<Map<String, String>> roles;

		User(String email, String password, String userId, List<Map<String, String>> roles) {
			this.email = email;
			this.password = password;
			this.userId = userId;
			this.roles = roles;
		}
	}

	/** One upload received: kind "reflector", "s3" or "icon"; key = screen name, S3 key or app id. */
	public static final class Upload {
		public final String kind;
		public final String key;
		public final Map<String, byte[]> parts;

		Upload(String kind, String key, Map<String, byte[]> parts) {
			this.kind = kind;
			this.key = key;
			this.parts = parts;
		}

		@Override
		public String toString() {
			return kind + " " + key + " " + parts.keySet();
		}
	}

	private static final class Reply {
		final int status;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private static final Pattern CONFIGURATION = Pattern.compile("/api/2/apps/([^/]+)/configuration");
	private static final Pattern EVERYBODY = Pattern.compile("/api/2/apps/([^/]+)/everybody_playlist\\.json");
	private static final Pattern CONFIG_SETTINGS = Pattern.compile("/api/2/apps/([^/]+)/config_settings\\.json");
	private static final Pattern APP = Pattern.compile("/api/2/apps/([^/]+)");
	private static final Pattern PLAYLIST = Pattern.compile("/playlists/([^/]+)\\.json");
	private static final Pattern CHANGE_SET = Pattern.compile("/changesets/([^/]+)\\.json");
	private static final Pattern S3 = Pattern.compile("/s3/(.+)");

	private final ObjectMapper mapper = new ObjectMapper();
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private final int port;
	private final int wsPort;
	private HttpServer http;
	private ExecutorService executor;
	private MessageSocket socket;
	private volatile PrintStream log;

	private final Map<String, App> apps = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, JsonNode> playlists = new LinkedHashMap<>();
	private final Map<String, JsonNode> changeSets = new LinkedHashMap<>();
	private final Map<String, JsonNode> geo = new LinkedHashMap<>();
	/** token → {userId, appId or null}. */
	private final Map<String, String[]> tokens = new LinkedHashMap<>();
	private final List<Recorded> requests = new ArrayList<>();
	private final List<Upload> uploads = new ArrayList<>();
	private volatile String geoUser = "geoip";
	private volatile String geoKey = "YOUR_GEOIP_API_KEY";

	/** HTTP and websocket on ephemeral loopback ports. */
	public StubServer() {
		this(0, 0);
	}

	/** HTTP on {@code port}, websocket on {@code wsPort}; 0 picks a free port. */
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
		if (socket != null) {
			try {
				socket.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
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

	/** Prints each request received to {@code out} (null: silent, the default). */
	public void setLog(PrintStream out) {
		this.log = out;
	}

	// ---------------------------------------------------------------- data

	/** Loads apps, users, playlists, change sets, geo table and geo credentials from a JSON file (format: see load(String)). */
	public StubServer load(Path file) throws IOException {
		return load(Files.readString(file));
	}

	/**
	 * Loads data from JSON text: {"apps":{id:{"name","playlist","config":{…}}}, "users":[{"email",
	 * "password","userId","roles":[{"_id","type"}]}], "playlists":{id:{…}}, "changeSets":{id:{…}},
	 * "geo":{address:{"latitude","longitude","country_code2","region_name","city_name"}},
	 * "geoCredentials":{"user","key"}}. Every key is optional.
	 */
	public StubServer load(String json) throws IOException {
		JsonNode root = mapper.readTree(json);
		for (Iterator<Map.Entry<String, JsonNode>> it = root.path("apps").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			App app = putApp(e.getKey());
			JsonNode a = e.getValue();
			if (a.hasNonNull("name")) {
				app.name = a.get("name").asText();
			}
			if (a.hasNonNull("playlist")) {
				app.playlist = a.get("playlist").asText();
			}
			if (a.has("config")) {
				synchronized (lock) {
					app.config.clear();
					app.config.putAll(mapper.convertValue(a.get("config"), Map.class));
				}
			}
		}
		for (JsonNode u : root.path("users")) {
			List<Map<String, String>> roles = new ArrayList<>();
			for (JsonNode r : u.path("roles")) {
				roles.add(Map.of("_id", r.path("_id").asText(), "type", r.path("type").asText()));
			}
			addUser(u.path("email").asText(), u.path("password").asText(), u.path("userId").asText(), roles);
		}
		root.path("playlists").fields().forEachRemaining(e -> putPlaylist(e.getKey(), e.getValue()));
		root.path("changeSets").fields().forEachRemaining(e -> putChangeSet(e.getKey(), e.getValue()));
		root.path("geo").fields().forEachRemaining(e -> {
			synchronized (lock) {
				geo.put(e.getKey(), e.getValue());
			}
		});
		if (root.has("geoCredentials")) {
			setGeoCredentials(root.get("geoCredentials").path("user").asText(), root.get("geoCredentials").path("key").asText());
		}
		return this;
	}

	/** The app with this id, created with the default configuration (all on, nothing disabled) if new. */
	public App putApp(String appId) {
		synchronized (lock) {
			return apps.computeIfAbsent(appId, App::new);
		}
	}

	/** The app with this id, or null. */
	public App app(String appId) {
		synchronized (lock) {
			return apps.get(appId);
		}
	}

	public void removeApp(String appId) {
		synchronized (lock) {
			apps.remove(appId);
		}
	}

	/** Adds a user whose roles have these types (ids "&lt;userId&gt;-role-&lt;n&gt;"). */
	public User addUser(String email, String password, String userId, String... roleTypes) {
		List<Map<String, String>> roles = new ArrayList<>();
		for (String type : roleTypes) {
			roles.add(Map.of("_id", userId + "-role-" + roles.size(), "type", type));
		}
		return addUser(email, password, userId, roles);
	}

	public User addUser(String email, String password, String userId, List<Map<String, String>> roles) {
		User user = new User(email, password, userId, roles);
		synchronized (lock) {
			users.put(email, user);
		}
		return user;
	}

	/** Stores a playlist (B5 JSON). A change-set "url" starting with "/" is served prefixed with httpBase(). */
	public void putPlaylist(String id, String json) throws IOException {
		putPlaylist(id, mapper.readTree(json));
	}

	public void putPlaylist(String id, JsonNode playlist) {
		synchronized (lock) {
			playlists.put(id, playlist);
		}
	}

	/** Stores a change set {"view_changes":{prop:{type,value}}[, "uploaded_url"]}. */
	public void putChangeSet(String id, String json) throws IOException {
		putChangeSet(id, mapper.readTree(json));
	}

	public void putChangeSet(String id, JsonNode changeSet) {
		synchronized (lock) {
			changeSets.put(id, changeSet);
		}
	}

	/** Sets the city the geoip lookup answers for a client address (e.g. "127.0.0.1"). */
	public void putGeo(String address, double latitude, double longitude, String countryCode2, String regionName,
			String cityName) {
		ObjectNode city = mapper.createObjectNode();
		city.put("latitude", latitude);
		city.put("longitude", longitude);
		city.put("country_code2", countryCode2);
		city.put("region_name", regionName);
		city.put("city_name", cityName);
		synchronized (lock) {
			geo.put(address, city);
		}
	}

	/** The Basic credentials the geoip lookup accepts (default: the SDK's own "geoip" / key). */
	public void setGeoCredentials(String user, String key) {
		this.geoUser = user;
		this.geoKey = key;
	}

	public String playlistUrl(String id) {
		return httpBase() + "/playlists/" + id + ".json";
	}

	public String changeSetUrl(String id) {
		return httpBase() + "/changesets/" + id + ".json";
	}

	/** A URL for the S3-style upload (what a setState command passes as temp_aws_url). */
	public String s3Url() {
		return httpBase() + "/s3/uploads";
	}

	/** Tokens issued by tokens.json: token → user id. */
	public Map<String, String> tokens() {
		Map<String, String> out = new LinkedHashMap<>();
		synchronized (lock) {
			tokens.forEach((t, v) -> out.put(t, v[0]));
		}
		return out;
	}

	// ---------------------------------------------------------------- what was received

	/** Every HTTP request received, in order. */
	public List<Recorded> requests() {
		synchronized (lock) {
			return new ArrayList<>(requests);
		}
	}

	/** The requests whose path starts with {@code pathPrefix}. */
	public List<Recorded> requests(String pathPrefix) {
		List<Recorded> out = new ArrayList<>();
		for (Recorded r : requests()) {
			if (r.path.startsWith(pathPrefix)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Waits until a request whose path starts with {@code pathPrefix} has been answered; null on timeout. */
	public Recorded awaitRequest(String pathPrefix, long timeoutMillis) throws InterruptedException {
		return await(timeoutMillis, () -> {
			List<Recorded> found = requests(pathPrefix);
			return found.isEmpty() ? null : found.get(0);
		});
	}

	/** Forgets the requests, uploads, websocket frames and callbacks received so far (not the devices). */
	public void clearRequests() {
		synchronized (lock) {
			requests.clear();
			uploads.clear();
		}
		socket.clear();
	}

	public List<Upload> uploads() {
		synchronized (lock) {
			return new ArrayList<>(uploads);
		}
	}

	// ---------------------------------------------------------------- websocket

	public List<MessageSocket.Device> devices() {
		return socket.devices();
	}

	/** The device that connected last, or null. */
	public MessageSocket.Device latestDevice() {
		return socket.latest();
	}

	/** Waits until a device is connected; null on timeout. */
	public MessageSocket.Device awaitDevice(long timeoutMillis) throws InterruptedException {
		return await(timeoutMillis, () -> {
			MessageSocket.Device d = socket.latest();
			return d != null && d.isOpen() ? d : null;
		});
	}

	/**
	 * Sends a command to a device (null: the latest connected). getInCodeTests and
	 * retrieveConfigurations get a data.deviceId ("dashboard") and a data.callbackId when they have
	 * none; setState gets temp_aws_url = s3Url() when it has none. Returns the callbackId, or null.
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

	/** Waits for the messageCallback with this callbackId; returns its "data", or null on timeout. */
	public JsonNode awaitCallback(String callbackId, long timeoutMillis) throws InterruptedException {
		return await(timeoutMillis, () -> socket.callbacks().get(callbackId));
	}

	/** Every frame the devices sent, in order. */
	public List<MessageSocket.Frame> inbox() {
		return socket.frames();
	}

	/** The frames one device sent, in order. */
	public List<String> inbox(String deviceId) {
		synchronized (lock) {
			for (MessageSocket.Device d : socket.devices()) {
				if (d.deviceId.equals(deviceId)) {
					return new ArrayList<>(d.inbox);
				}
			}
		}
		return new ArrayList<>();
	}

	/** Waits for the first frame (of any device) with this "command"; null on timeout. */
	public MessageSocket.Frame awaitFrame(String command, long timeoutMillis) throws InterruptedException {
		Predicate<MessageSocket.Frame> match = f -> command.equals(f.command());
		return await(timeoutMillis, () -> socket.frames().stream().filter(match).findFirst().orElse(null));
	}

	private interface Probe<T> {
		T get();
	}

	private <T> T await(long timeoutMillis, Probe<T> probe) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lock) {
			T found;
			while ((found = probe.get()) == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				lock.wait(left);
			}
			return found;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean badGzip = false;
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				try {
					body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
				} catch (IOException e) {
					badGzip = true;
				}
			}
			Map<String, List<String>> headers = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
			Recorded r = new Recorded(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					headers, body, ex.getRemoteAddress().getAddress().getHostAddress());
			Reply reply;
			try {
				reply = badGzip ? message(400, "Body is not gzip") : route(r);
			} catch (IOException | RuntimeException e) {
				reply = message(400, "Bad request: " + e);
			}
			synchronized (lock) {
				requests.add(r);
				lock.notifyAll();
			}
			PrintStream out = log;
			if (out != null) {
				out.println("[stub-server] " + r + " -> " + reply.status);
			}
			reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
			if (reply.body == null) {
				ex.sendResponseHeaders(reply.status, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(reply.status, reply.body.length);
				ex.getResponseBody().write(reply.body);
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(Recorded r) throws IOException {
		String p = r.path;
		boolean get = "GET".equals(r.method);
		boolean post = "POST".equals(r.method);
		Matcher m;
		if ((m = CONFIGURATION.matcher(p)).matches() && get) {
			App app = app(m.group(1));
			if (app == null) {
				return message(404, "Unknown app " + m.group(1));
			}
			synchronized (lock) {
				return json(200, app.config);
			}
		}
		if (p.equals("/api/2/tokens.json") && post) {
			return login(r.form());
		}
		if ((m = EVERYBODY.matcher(p)).matches() && get) {
			App app = app(m.group(1));
			if (app == null) {
				return message(404, "Unknown app " + m.group(1));
			}
			if (!tokenValid(r.queryParams().get("auth_token"), app.appId)) {
				return message(401, "Invalid auth token");
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			String id = app.playlist;
			synchronized (lock) {
				answer.put("url", id != null && playlists.containsKey(id) ? playlistUrl(id) : null);
			}
			return json(200, answer);
		}
		if ((m = CONFIG_SETTINGS.matcher(p)).matches() && post) {
			App app = app(m.group(1));
			if (app == null) {
				return message(404, "Unknown app " + m.group(1));
			}
			JsonNode registry = mapper.readTree(mapper.readTree(r.body).path("configuration").asText());
			if (registry == null || !registry.isObject()) {
				return message(400, "configuration is not a JSON object");
			}
			app.registry = registry;
			int count = registry.path("config_settings").size() + registry.path("code_blocks").size();
			return json(200, Map.of("app_id", app.appId, "count", String.valueOf(count)));
		}
		if ((m = APP.matcher(p)).matches() && (get || "PUT".equals(r.method))) {
			App app = app(m.group(1));
			if (app == null) {
				return message(404, "Unknown app " + m.group(1));
			}
			if (!tokenValid(r.queryParams().get("auth_token"), app.appId)) {
				return message(401, "Invalid auth token");
			}
			if (get) {
				return json(200, Map.of("id", app.appId, "name", app.name, "has_icon", app.icon != null));
			}
			app.icon = r.body;
			addUpload(new Upload("icon", app.appId, Map.of("icon", r.body)));
			return json(200, Map.of());
		}
		if (p.equals("/api/2/geoip/location.json") && get) {
			return geoip(r);
		}
		if (p.equals("/api/reflector") && post) {
			Map<String, byte[]> parts = r.parts();
			for (String name : new String[] {"deviceId", "data", "screenName", "File"}) {
				if (!parts.containsKey(name)) {
					return message(400, "Missing part " + name);
				}
			}
			addUpload(new Upload("reflector", new String(parts.get("screenName"), StandardCharsets.UTF_8), parts));
			return json(200, Map.of());
		}
		if ((m = S3.matcher(p)).matches() && post) {
			Map<String, byte[]> parts = r.parts();
			if (!parts.containsKey("key") || !parts.containsKey("file")) {
				return message(400, "Missing key or file");
			}
			addUpload(new Upload("s3", new String(parts.get("key"), StandardCharsets.UTF_8), parts));
			return new Reply(204, null);
		}
		if ((m = PLAYLIST.matcher(p)).matches() && get) {
			JsonNode playlist;
			synchronized (lock) {
				playlist = playlists.get(m.group(1));
			}
			if (playlist == null) {
				return message(404, "Unknown playlist " + m.group(1));
			}
			JsonNode served = playlist.deepCopy();
			// Change-set urls held relative ("/changesets/x.json") point at this server.
			for (JsonNode screen : served.path("all_changes")) {
				for (JsonNode view : screen) {
					if (view.path("url").asText().startsWith("/")) {
						((ObjectNode) view).put("url", httpBase() + view.get("url").asText());
					}
				}
			}
			return json(200, served);
		}
		if ((m = CHANGE_SET.matcher(p)).matches() && get) {
			JsonNode changeSet;
			synchronized (lock) {
				changeSet = changeSets.get(m.group(1));
			}
			if (changeSet == null) {
				return message(404, "Unknown change set " + m.group(1));
			}
			ObjectNode served = changeSet.deepCopy();
			if (!served.has("uploaded_url")) {
				served.put("uploaded_url", httpBase() + p);
			}
			return json(200, served);
		}
		if (p.endsWith("/analytics") && post) {
			return analytics(r);
		}
		return message(404, "No such endpoint: " + r.method + " " + p);
	}

	private Reply login(Map<String, String> form) throws IOException {
		User user;
		synchronized (lock) {
			user = users.get(form.get("email"));
		}
		if (user == null || !user.password.equals(form.get("password"))) {
			return message(401, "Invalid email or password");
		}
		String appId = form.get("app_id");
		if (appId != null && app(appId) == null) {
			return message(401, "Unknown app " + appId);
		}
		byte[] raw = new byte[16];
		random.nextBytes(raw);
		String token = HexFormat.of().formatHex(raw);
		synchronized (lock) {
			tokens.put(token, new String[] {user.userId, appId});
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("user", user.userId);
		answer.put("token", token);
		answer.put("roles", user.roles);
		return json(200, answer);
	}

	private boolean tokenValid(String token, String appId) {
		synchronized (lock) {
			String[] t = token == null ? null : tokens.get(token);
			return t != null && (t[1] == null || t[1].equals(appId));
		}
	}

	private Reply geoip(Recorded r) throws IOException {
		String auth = r.header("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return message(401, "Authentication required").header("WWW-Authenticate", "Basic realm=\"geoip\"");
		}
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		if (!credentials.equals(geoUser + ":" + geoKey)) {
			return message(403, "Invalid credentials");
		}
		JsonNode city;
		synchronized (lock) {
			city = geo.get(r.remoteAddress);
		}
		if (city == null) {
			return message(404, "No location for " + r.remoteAddress);
		}
		ObjectNode answer = mapper.createObjectNode();
		answer.putObject("content").set("city", city);
		return json(200, answer);
	}

	private Reply analytics(Recorded r) throws IOException {
		String appId = r.queryParams().get("app_id");
		try {
			JsonNode body = mapper.readTree(r.body);
			if (body != null && body.hasNonNull("app_id")) {
				appId = body.get("app_id").asText();
			}
		} catch (IOException notJson) {
			// Another body format: the app comes from the query or is the only one held.
		}
		App app = null;
		synchronized (lock) {
			if (appId != null) {
				app = apps.get(appId);
			} else if (apps.size() == 1) {
				app = apps.values().iterator().next();
			}
		}
		Reply reply = json(200, Map.of());
		String id = app == null ? null : app.playlist;
		synchronized (lock) {
			if (id != null && playlists.containsKey(id)) {
				reply.header("X-ARTISAN-PLAYLIST", playlistUrl(id));
			}
		}
		return reply;
	}

	private void addUpload(Upload upload) {
		synchronized (lock) {
			uploads.add(upload);
		}
	}

	private Reply json(int status, Object value) throws IOException {
		return new Reply(status, mapper.writeValueAsBytes(value));
	}

	private Reply message(int status, String text) throws IOException {
		return json(status, Map.of("message", text));
	}

	// ---------------------------------------------------------------- standalone

	/**
	 * {@code StubServer [port] [data.json]}: HTTP on port (default 0, a free one), the websocket on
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
