// Stand-in for the SDK's backend, used by the example and the tests (not part of the SDK):
// the "/ms" websocket messaging channel. It keeps the connected devices with their query
// parameters, logs every frame they send, and sends commands to them when its caller asks.
package com.dorvilor.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MessageSocket extends WebSocketServer {

	/** One device that opened the socket: its id and the query parameters it sent. */
	public static final class Device {
		public final String deviceId;
		public final Map<String, String> params;
		volatile WebSocket connection;

		Device(String deviceId, Map<String, String> params) {
			this.deviceId = deviceId;
			this.params = params;
		}

		public boolean isOpen() {
			WebSocket c = connection;
			return c != null && c.isOpen();
		}
	}

	/** One frame a device sent; json is the frame parsed, or null when it is not JSON. */
	public record Frame(String deviceId, String text, JsonNode json) {
		/** The frame's "command", or null. */
		public String command() {
			return json == null || !json.hasNonNull("command") ? null : json.get("command").asText();
		}
	}

	private final ObjectMapper mapper;
	private final Object lock;
	private final CountDownLatch started = new CountDownLatch(1);
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Frame> frames = new ArrayList<>();
	private final Map<String, JsonNode> callbacks = new LinkedHashMap<>();
	private Device latest;

	MessageSocket(int port, ObjectMapper mapper, Object lock) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.mapper = mapper;
		this.lock = lock;
		setReuseAddr(true);
		setDaemon(true);
	}

	void startAndWait() throws InterruptedException {
		start();
		if (!started.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("websocket server did not start");
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		URI uri = URI.create(handshake.getResourceDescriptor());
		if (!"/ms".equals(uri.getPath())) {
			conn.close(4004, "unknown path " + uri.getPath());
			return;
		}
		Map<String, String> params = Recorded.decodeForm(uri.getRawQuery());
		String given = params.get("deviceId");
		Device device;
		synchronized (lock) {
			String id = given != null && !given.isEmpty() ? given : UUID.randomUUID().toString();
			device = devices.get(id);
			if (device == null) {
				device = new Device(id, params);
				devices.put(id, device);
			} else {
				device.params.clear();
				device.params.putAll(params);
			}
			device.connection = conn;
			latest = device;
		}
		conn.setAttachment(device);
		// A device that names no id is given one; the SDK keeps the deviceId of the first message.
		if (given == null || given.isEmpty()) {
			conn.send(envelope("deviceIdConnected", device.deviceId, mapper.createObjectNode()));
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Device device = conn.getAttachment();
		JsonNode json;
		try {
			json = mapper.readTree(message);
		} catch (Exception e) {
			json = null;
		}
		Frame frame = new Frame(device.deviceId, message, json);
		synchronized (lock) {
			frames.add(frame);
			if ("messageCallback".equals(frame.command()) && json.path("data").hasNonNull("callbackId")) {
				callbacks.put(json.get("data").get("callbackId").asText(), json.get("data"));
			}
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			// An error of the server itself (for example at bind): let startAndWait fail fast.
			ex.printStackTrace();
		}
	}

	String envelope(String command, String deviceId, JsonNode data) {
		ObjectNode message = mapper.createObjectNode();
		message.put("command", command);
		message.put("deviceId", deviceId);
		message.set("data", data);
		return message.toString();
	}

	/** Sends {"command","deviceId","data"} to the device (null: the latest that connected). */
	void send(String deviceId, String command, ObjectNode data) {
		Device device;
		synchronized (lock) {
			device = deviceId == null ? latest : devices.get(deviceId);
		}
		if (device == null || !device.isOpen()) {
			throw new IllegalStateException("no open device " + (deviceId == null ? "connected" : deviceId));
		}
		device.connection.send(envelope(command, device.deviceId, data));
	}

	List<Device> devices() {
		synchronized (lock) {
			return new ArrayList<>(devices.values());
		}
	}

	List<Frame> frames() {
		synchronized (lock) {
			return new ArrayList<>(frames);
		}
	}

	JsonNode callback(String callbackId) {
		synchronized (lock) {
			return callbacks.get(callbackId);
		}
	}

	void clear() {
		synchronized (lock) {
			frames.clear();
			callbacks.clear();
		}
	}
}
