/*
 * Keeps one web socket to the message server open, turns each received JSON message into a command
 * object and runs it, and relays analytics broadcasts back over the socket. Opening reads a saved
 * device id from DeviceInfo.json in the library path, builds a /ms URL with user, app, version,
 * device and network parameters, and connects. The first message seen while no device id is known
 * stores the id it carries. The connected, shouldReconnect and reconnectAttempts fields are shared
 * by both open paths, so a close on either schedules a delayed retry, and start, connect or a
 * successful open resets the retry count.
 */
package com.dorvilor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.errors.StorageException;
import com.dorvilor.exception.ArtisanRuntimeException;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.CommandExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.gesture.ConnectionNotifier;
import com.dorvilor.gesture.NotificationHelper;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.websocket.WebSocketClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the message web socket: connects and reconnects it, executes the
 * commands it receives, and forwards broadcast analytics events to it.
 * 
 * start (and onUserLogin) opens the socket with this object as its listener; the MessageChannel
 * connect opens it with the onChannel* callbacks below instead. Both share one socket, and stop,
 * disconnect and the senders work for either.
 */
public class ArtisanMessageManager extends BroadcastReceiver implements WebSocketClient.WebSocketListener, MessageSender, MessageChannel {

    /**
     * Taken from the service in the constructor; when it is null, both URL builders leave out the
     * ns network-status parameter.
     */
    private Context context;
    /**
     * Replaced with a new client on every open or retry from either path; stop, disconnect and
     * both senders act on whichever client was created last.
     */
    private WebSocketClient webSocket;

    /**
     * Supplies the state, configuration and file manager at each use, and is handed to every
     * command executor before it runs.
     */
    private IArtisanService service;
    /**
     * Reads and writes DeviceInfo.json, the file that keeps the device id from one socket to the
     * next.
     */
    private PlaylistStorage fileManager;

    /**
     * Set by either open callback and cleared by either close callback; the senders drop messages
     * while it is false rather than queuing them.
     */
    private boolean connected;

    /**
     * Set by start and cleared by stop and disconnect; onClose schedules a reconnect, and the
     * scheduled retry runs, only while it is true.
     */
    private boolean shouldReconnect;
    /**
     * Upper bound on delayed retries; with 3, a fourth close in a row without an open schedules a
     * timer whose task does nothing.
     */
    private final int NUM_RECONNECT_ATTEMPTS = 3;
    /**
     * Counts retries since the last start, connect or open; each of these resets it to zero.
     */
    private int reconnectAttempts=0;

    /**
     * Constructor
     * 
     * @param service
     */
    public ArtisanMessageManager(IArtisanService service) {
        // Only copies references; no socket is opened until start, onUserLogin or connect is
        // called.
        this.service = service;
        this.context = service.getContext();
        this.fileManager = service.getFileManager();
        this.connected = false;
    }

    /**
     * Public Interface method for starting the websocket.
     */
    public final void start() {
        // Resetting the count first gives a manual start a full three retries, even if earlier
        // ones were used up.
        reconnectAttempts=0; 
        // Must be set before opening, because a close that arrives during the first connect
        // schedules a retry only when this is true.
        shouldReconnect = true;
        openSocket();
    }

    /**
     * After a designer login the socket is started.
     */
    public final void onUserLogin() {
        start();
    }

    /**
     * Public Interface Method for returning the state of webSocket connection.
     * True if Connection is Established. False Otherwise.
     * 
     * @return boolean
     */
    public final boolean isConnected() {

        // Reflects the last open or close callback, not a live check of the socket.
        return connected;
    }

    /**
     * Sends a message to the websocket.
     */
    @Override
    public final void sendMessage(String message) {
        // A message sent while not connected is logged and discarded; the caller gets no error,
        // and nothing is resent after reconnecting.
        if (connected) {
        	webSocket.send(message);
        } else {
            ArtisanDebug.d("", String.format("Socket Is Closed. Can't Send Message"));
        }
    }

    /**
     * This class attempts to connect to the Message Socket. It uses the
     * ArtisanConfiguration class to build the URL to connect to.
     */
	private void openSocket() {
     
        // attempt to read the deviceId from the File System
        String deviceId = null;
        
        // This is the same path that writeDeviceIdToFileSystem writes, so an id received in an
        // earlier session is reused here.
        String filename = getDeviceInfoFilePath();
        if (fileManager.fileExists(filename)) {
            String message = fileManager.readFile(filename);
            ArtisanDebug.d("", String.format("FilePath for DeviceId:%s", filename));
            ArtisanDebug.d("", String.format("Content from DeviceId File:%s", message));
            try {
                // The file is expected to hold an object like {"deviceId":"..."}; malformed text
                // or a missing key throws JSONException and leaves deviceId null.
                JSONObject json = new JSONObject(message);
                deviceId = json.getString("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
                ArtisanDebug.e("", String.format("Exception in Serializing DeviceId JSON:%s", e.getLocalizedMessage()));
            } finally {
                // if we found a deviceId, keep it in the state
                if (deviceId != null) {
                    // The finally block runs after both success and a caught parse error, but only
                    // a successfully read id is copied into the state, where buildCanvasClientUrl
                    // picks it up.
                    ArtisanState state = service.getState();
                    state.setDeviceId(deviceId);

                    ArtisanDebug.d("", String.format("Got DeviceId/CanvasSocketId from file: %s", deviceId));
                }
            }
        } else {
            ArtisanDebug.e("", String.format("Unable To find device Id in path:%s", filename));
        }

       
        ArtisanDebug.d("", "Starting Up Web Socket");
        // The URL is built after the file read so that a saved device id is included as a query
        // parameter.
        String urlString = buildCanvasClientUrl();
        ArtisanDebug.d("", "Web Socket URL String: " + urlString);
        URI url;
        try {
            url = new URI(urlString);
            // This object is the listener, so socket events arrive at onOpen, onMessage, onClose
            // and onError rather than at the onChannel* methods.
            this.webSocket = new WebSocketClient(url, this);
            // initialize runs before connect on every new client.
            webSocket.initialize();
            webSocket.connect();
        } catch (URISyntaxException e) {

            // On a bad URL no new client is created, webSocket still refers to the previous one,
            // and this attempt produces no close callback, so it does not by itself schedule a
            // retry.
            ArtisanDebug.e("", String.format("Error creating URI from urlString: %s", urlString));
        }
    }

    /**
     * Takes all the necessary elements from the artisan configuration and use
     * them to build a url to get connected to the canvasclient message socket.
     * 
     * @return String
     */
    private String buildCanvasClientUrl() {
        // Each call reads the current configuration and state, so user id, device id and network
        // status reflect the moment of opening.
        ArtisanConfiguration config = service.getConfiguration();
        ArtisanState state = service.getState();
        // path("/ms") below replaces whatever path the message URL had; its scheme and host are kept.
        Uri baseUri = Uri.parse(config.buildMessageUrl(""));
        Uri.Builder builder = baseUri.buildUpon();
        builder.path("/ms");

        String userId = state.getUserId();
        // appendQueryParameter encodes each value, so ids with reserved characters stay intact in
        // the query string.
        builder.appendQueryParameter("userId", userId);

        String appId = config.getAppId();
        builder.appendQueryParameter("appId", appId);

        // version comes from the configuration, while deviceSdkVersion is a fixed string.
        builder.appendQueryParameter("version", config.getSdkVersion());
        builder.appendQueryParameter("deviceSdkVersion", "2.1.2");
        builder.appendQueryParameter("type", "APP-Android");

        // deviceId is omitted until one is known from the file or a received message; a typical
        // result is
        // .../ms?userId=u&appId=a&version=v&deviceSdkVersion=2.1.2&type=APP-Android&deviceId=d&ns=2.
        String deviceId = state.getDeviceId();
        if (deviceId != null) {
            builder.appendQueryParameter("deviceId", deviceId);
        }

        if (this.context != null) {
            // network status: 0 = none, 1 = mobile connected, 2 = wifi connecting or connected
            int networkStatus = 0;
            // getSystemService can return null, in which case ns stays 0.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Mobile is checked first, so a device with both mobile and wifi connected reports
                // 1; wifi counts while still connecting as well as when connected.
                if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                    networkStatus = 1;
                } else if (wifiInfo != null && (wifiInfo.getState() == NetworkInfo.State.CONNECTING
                        || wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
                    networkStatus = 2;
                }
            }
            // Sent as a plain decimal, for example ns=0 when neither network qualifies.
            builder.appendQueryParameter("ns", String.format("%d", networkStatus));
        }

        return builder.build().toString();
    }

    /**
     * Public Method for stopping the websocket connection completely.
     */
    public final void stop() {

        // Blocks the caller until the socket reports closed; see shutdownSocket.
        shutdownSocket(true);
    }

    /**
     * Disconnect the socket without waiting for it to close.
     */
    public final void disconnect() {

        // Returns right after close is requested; the close callback may still arrive later, but
        // it will not retry.
        shutdownSocket(false);
    }

    /**
     *
     * @param waitForDisconnect If true, wait for the socket to report it has disconnected before returning.
     *                          If false, return immediately after the shutdown message is sent.
     */
    private void shutdownSocket(boolean waitForDisconnect) {
       
        ArtisanDebug.d("Shutting Down Web Socket");
        // Cleared before closing, so the close callback this triggers sees false and schedules no
        // reconnect, and any retry already scheduled does nothing when it fires.
        shouldReconnect = false;
        if (webSocket != null) {
            webSocket.close();
        }

        if (waitForDisconnect) {
            // Polls every 100 ms until isOpen turns false; an interrupt is only logged and the
            // loop keeps waiting, so this blocks for as long as the socket stays open.
            while (webSocket != null && webSocket.isOpen()) {
                try {
                    ArtisanDebug.d("Waiting for Web Socket to disconnect");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ArtisanDebug.e("MessageManager", "Interrupted while waiting for socket to Disconnect", e);
                }
            }
        }
    }

    /**
     * Build the path to the deviceInfo file
     *
     */
    private String getDeviceInfoFilePath() {

        // Builds <library path><separator>DeviceInfo.json, the same name getDeviceInfoPath builds
        // for the connect path.
        String path = fileManager.getLibraryPath();
        StringBuilder builder = new StringBuilder(path);

        builder.append(File.separator);

        builder.append("DeviceInfo.json");
        String filename = builder.toString();

        return filename;
    }

    /**
     * Callback method for when the socket is opened (connection established to
     * canvas client)
     */
    @Override
    public final void onOpen() {
     
        // Marks the socket usable for sending and restores the full retry budget for the next run
        // of closes.
        this.connected = true;
        reconnectAttempts=0;
        
        // The persistent notification shows the online icon here and the busy icon on close, with
        // the same logout text.
        ConnectionNotifier connectionNotifier = new ConnectionNotifier(context);
        connectionNotifier.showNotification(android.R.drawable.presence_online, "Click to Logout");

        ArtisanDebug.d("", "Socket Connection has been established");

    }

    /**
     * Callback method for when a message is received from the socket.
     */
    @Override
	public final void onMessage(String message) {
        String command=null;
        // The catch order matters: JsonMappingException and JsonParseException both extend
        // IOException, so they must come before the IOException handler to be reachable.
        try {

            // A new mapper is created for each message; text that does not map onto ArtisanMessage
            // throws a Jackson exception, which is caught below.
            ObjectMapper mapper = new ObjectMapper();
            ArtisanMessage msg = mapper.readValue(message, ArtisanMessage.class);

            command = msg.getCommand();
            
            /*
             * Save the DeviceID to the file and the service if it isn't already there
             */
            ArtisanState state = service.getState();
            // Only while the state has no device id is the message's deviceId stored, both in state and on
            // disk.
            if (state.getDeviceId() == null) {
                // The id is taken from whichever message arrives first while the state has none.
                String deviceId = msg.getDeviceId();
                String filePath = getDeviceInfoFilePath();
                // This also sets the id in the state, so later messages skip this block.
                writeDeviceIdToFileSystem (deviceId, filePath);
            }

            if (command != null) {
                // Rejecting anything but a Java identifier keeps the built class name inside the
                // commands package; for example "a.b" and "" are refused before any class is
                // loaded.
                if (!isCommandName(command)) {
                    ArtisanDebug.e("", String.format("Invalid command name: %s", command));
                    return;
                }
                // Capitalises only the first character: "refresh" resolves to
                // com.dorvilor.messages.commands.RefreshARImpl.
                char[] chars = command.toCharArray();              
                // Locale.US keeps the case mapping independent of the device locale.
                chars[0] = command.toUpperCase(Locale.US).charAt(0);
                String commandClass = new String(chars);

                String className = String.format("%s.%sARImpl", "com.dorvilor.messages.commands", commandClass);
                // Passing false defers static initialisation until the class is instantiated, and
                // the check below makes sure a class that does not implement CommandExecutor is
                // never instantiated.
                Class<?> executorClass = Class.forName(className, false, CommandExecutor.class.getClassLoader());
                if (!CommandExecutor.class.isAssignableFrom(executorClass)) {
                    ArtisanDebug.e("", String.format("Class for %s is not a command executor", command));
                    return;
                }
                // Needs an accessible no-argument constructor; otherwise InstantiationException or
                // IllegalAccessException is caught and the message is dropped.
                Object object = executorClass.newInstance();
                CommandExecutor executor = null;
                if (object instanceof CommandExecutor) {
                    executor = (CommandExecutor) object;
                    ArtisanDebug.d("", String.format("Got Executor: %s Command:%s", className, command));
                } else {
                    ArtisanDebug.e("", String.format("Class for %s is not a command executor", command));
                }

                // The executor receives the service before execute so it can reach state,
                // configuration and files; the whole parsed message is passed, not just the
                // command.
                executor.setService(service);
                executor.execute(msg);
            }

        } catch (JsonMappingException e) {
            ArtisanDebug.e("", "JSONMappingException: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {

            ArtisanDebug.e("", "No Class Found For Command:" + command);
            e.printStackTrace();
        } catch (InstantiationException e) {
            ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (NullPointerException e) {
            ArtisanDebug.e("", "Null Pointer: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JsonParseException e) {
            ArtisanDebug.e("", "JSON Parse Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ArtisanDebug.e("", "IO Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /*
     * A command name is a single identifier that maps to one class in the
     * commands package.
     */
    private static boolean isCommandName(String command) {
        // Checking isEmpty first also protects the chars[0] write in onMessage from an empty
        // command.
        if (command.isEmpty() || !Character.isJavaIdentifierStart(command.charAt(0))) {
            return false;
        }
        // Every remaining character must be an identifier part; "showMessage" passes, while
        // "show-message" fails at the hyphen.
        for (int i = 1; i < command.length(); i++) {
            if (!Character.isJavaIdentifierPart(command.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /*
     * Write the deviceId to the file system so we can access it again
     * even after the socket is lost.
     */
	private void writeDeviceIdToFileSystem (String deviceId, String filePath) {

    	// The state is updated before the write, so the id stays in memory for this session even
    	// if the JSON or storage step fails.
    	ArtisanState state = service.getState();
    	state.setDeviceId(deviceId);

    	String jsonString = null ;
    	try {

    		// Produces text like {"deviceId":"abc"}, the shape that openSocket and startSocket
    		// parse back.
    		JSONObject json = new JSONObject();
    		json.put("deviceId",state.getDeviceId());
    		jsonString = json.toString();

    		ArtisanDebug.d("",String.format("FilePath for DeviceId:%s", filePath));
    		// If a StorageException is thrown here, it is logged and the id is not persisted, so
    		// the next session starts without it until a message supplies it again.
    		fileManager.writeFile(filePath, jsonString);
    		ArtisanDebug.d("",String.format("File write operation %s for Device Id :%s", "Succeeded", state.getDeviceId()));
    	} catch (JSONException ex) {
    		ArtisanDebug.e("",String.format("Error Constructing JSON For Device Id:%s",	state.getDeviceId()));
    	} catch (StorageException ex) {
    		ArtisanDebug.e("Error writing message: " + jsonString+ " to filepath: " + filePath);
    	}
    }
    /**
     * Callback method for when the socket is closed (disconnected from canvas
     * client)
     */
    @Override
    public final void onClose(int code, String reason) {
        // Cleared first, so sends during the reconnect wait are dropped.
        this.connected = false;
        ArtisanDebug.d("", String.format("Socket Connection has been closed. Code:%d\n Reason:%s", code, reason));
        // This is false after stop or disconnect, so a requested shutdown shows no notification
        // and schedules nothing.
        if (shouldReconnect) {
            ConnectionNotifier connectionNotifier = new ConnectionNotifier(context);
            connectionNotifier.showNotification(android.R.drawable.presence_busy, "Click to Logout");
            
            // A fresh Timer is created for each close; its task cancels it on the first run, so
            // the timer thread ends after that single delayed run.
            Timer t = new Timer();
            // The task runs 5000 ms after the close. For example, after start, three closes in a
            // row give attempts 1, 2 and 3, and on the fourth close the check finds 3 < 3 false
            // and does nothing.
            t.schedule(new TimerTask()  {
                public void run()  {
                    t.cancel();
                    // The retry is posted to the main looper, so openSocket and the attempt count
                    // update run on the main thread rather than on the timer thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable run = new Runnable() {
                        public void run() {
                                // After three retries without an open, further closes only show
                                // the notification; start must be called to try again. A stop or
                                // disconnect during the wait cancels the retry.
                                if (shouldReconnect && reconnectAttempts<NUM_RECONNECT_ATTEMPTS) {
                                    reconnectAttempts=reconnectAttempts+1;
                                    ArtisanDebug.d("", String.format("Trying to Establish Web Socket Connection for the %dth time",reconnectAttempts));                                    
                                    openSocket();
                                }
                        }
                    };
                    mainHandler.post(run);
                }}, 5000 );
        }
    }

    /**
     * Callback Method for when an exception occurs when communicating with the
     * socket
     */
    @Override
    public final void onError(Exception ex) {

        // Only logs; reconnection depends on onClose being called, not on this method.
        ArtisanDebug.e("", String.format("Exception while Establishing WebSocket Connection:%s", ex.getLocalizedMessage()));
    }

    /**
     * The socket callbacks of the connect path go to the onChannel* methods.
     */
    private final WebSocketClient.WebSocketListener channelListener = new WebSocketClient.WebSocketListener() {
        // Each callback forwards to its public onChannel* counterpart, which keeps this path apart
        // from the WebSocketListener methods this class implements itself.
        @Override
        public void onOpen() {
            onChannelOpen();
        }

        @Override
        public void onMessage(String message) {
            onChannelMessage(message);
        }

        @Override
        public void onClose(int code, String reason) {
            onChannelClose(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            onChannelError(ex);
        }
    };

    @Override
    public final void connect() {
        // Same reset as start: a full retry budget, and reconnects enabled before the socket
        // opens.
        reconnectAttempts = 0;
        shouldReconnect = true;
        startSocket();

    }

    @Override
    public final void send(String message) {
        // Checks the shared connected flag, so it also sends over a socket opened by start.
        if (connected) {
            webSocket.send(message);
        } else {
            ArtisanDebug.d("",
                    String.format("Socket Is Closed. Can't Send Message"));
        }
    }

    private void startSocket() {
        // Reads the same DeviceInfo.json as openSocket; a parse failure is logged and leaves any
        // id already in the state unchanged.
        String deviceInfoPath = getDeviceInfoPath();

        // Get Canvas Socket ID/Device Id from file
        if (fileManager.fileExists(deviceInfoPath)) {
            String content = fileManager.readFile(deviceInfoPath);
            ArtisanDebug.d("",
                    String.format("FilePath for DeviceId:%s", deviceInfoPath));
            ArtisanDebug.d("",
                    String.format("Content from DeviceId File:%s", content));

            try {
                JSONObject json = new JSONObject(content);
                String deviceId = json.getString("deviceId");
                if (deviceId != null) {
                    ArtisanState state = service.getState();
                    state.setDeviceId(deviceId);
                    ArtisanDebug.d("",
                            String.format("Got DeviceId/CanvasSocketId from file: %s", deviceId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ArtisanDebug.e("",
                        String.format("Exception in Serializing DeviceId JSON:%s", e.getLocalizedMessage()));
            }
        } else {
            ArtisanDebug.e("",
                    String.format("Unable To find device Id in path:%s", deviceInfoPath));
        }

        ArtisanDebug.d("", "Starting Up Web Socket");
        ArtisanConfiguration config = service.getConfiguration();
        ArtisanState state = service.getState();
        // The base URL comes from withApiUrl here rather than from buildMessageUrl, and its path
        // is replaced with /ms.
        Uri.Builder builder = Uri.parse(config.withApiUrl("")).buildUpon();
        builder.path("/ms");
        builder.appendQueryParameter("userId", state.getUserId());
        builder.appendQueryParameter("appId", config.getConfigVersion());
        builder.appendQueryParameter("version", config.getApiVersion());
        // This path reports deviceSdkVersion 2.4.0, while openSocket reports 2.1.2.
        builder.appendQueryParameter("deviceSdkVersion", "2.4.0");
        builder.appendQueryParameter("type", "APP-Android");

        String deviceId = state.getDeviceId();
        if (deviceId != null) {
            builder.appendQueryParameter("deviceId", deviceId);
        }

        if (context != null) {
            // Same mapping as buildCanvasClientUrl: 0 for none, 1 for mobile connected (checked
            // first), and 2 for wifi connecting or connected.
            int networkStatus = 0;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                    networkStatus = 1;
                } else if (wifi != null
                        && (wifi.getState() == NetworkInfo.State.CONNECTING || wifi.getState() == NetworkInfo.State.CONNECTED)) {
                    networkStatus = 2;
                } else {
                    networkStatus = 0;
                }
            }

            builder.appendQueryParameter("ns", String.format("%d", networkStatus));
        }

        String urlString = builder.build().toString();
        ArtisanDebug.d("", "Web Socket URL String: " + urlString);

        try {
            // channelListener, not this object, receives the events, so opens, messages and closes
            // go to the onChannel* methods.
            webSocket = new WebSocketClient(new URI(urlString), channelListener);
            webSocket.initialize();
            webSocket.connect();

        } catch (URISyntaxException e) {
            ArtisanDebug.e("", String.format("Error creating URI from urlString: %s", urlString));
        }
    }

    /**
     * Returns the same <library path><separator>DeviceInfo.json as getDeviceInfoFilePath.
     */
    private String getDeviceInfoPath() {
        String deviceInfoPath = fileManager.getLibraryPath();
        StringBuilder pathBuilder = new StringBuilder(deviceInfoPath);
        pathBuilder.append(File.separator);
        pathBuilder.append("DeviceInfo.json");
        return pathBuilder.toString();
    }

    /**
     * Uses NotificationHelper with the sync icon instead of onOpen's ConnectionNotifier; the flag
     * and counter updates are the same.
     */
    public final void onChannelOpen() {
        connected = true;
        reconnectAttempts = 0;
        NotificationHelper helper = new NotificationHelper(context);
        helper.showConnectionStatus(android.R.drawable.stat_notify_sync,
                "Click to Logout");
        ArtisanDebug.d("",
                "Socket Connection has been established");
    }

    /**
     * Same flow as onMessage, with the device-id write done inline.
     */
    public final void onChannelMessage(String data) {
        String command = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            ArtisanMessage msg = mapper.readValue(data, ArtisanMessage.class);
            command = msg.getCommand();

            // Save device id in file if not already there
            if (service.getState().getDeviceId() == null) {
                String writeMessage = null;
                String path = getDeviceInfoPath();
                String deviceId = msg.getDeviceId();
                ArtisanState state = service.getState();
                // The id goes into the state before the write, so a failed write still keeps later
                // messages out of this block.
                state.setDeviceId(deviceId);

                // Write message to File
                try {

                    JSONObject json = new JSONObject();
                    json.put("deviceId", state.getDeviceId());
                    writeMessage = json.toString();
                    ArtisanDebug.d("",
                            String.format("FilePath for DeviceId:%s", path));
                    // On this path a write failure surfaces as ArtisanRuntimeException and is
                    // logged; the id then lives only in memory.
                    fileManager.writeFile(path, writeMessage);
                    ArtisanDebug.d("",
                            String.format("File write operation %s for Device Id :%s", "Succeeded", state.getDeviceId()));
                } catch (JSONException e) {
                    ArtisanDebug.e("",
                            String.format("Error Constructing JSON For Device Id:%s", state.getDeviceId()));
                } catch (ArtisanRuntimeException e) {
                    ArtisanDebug.e("Error writing message: " + writeMessage + " to filepath: "
                            + path);
                }
            }

            // command must be non-empty. Its first character is upper-cased with Locale.US, so
            // "showMessage" maps to com.dorvilor.messages.commands.ShowMessageARImpl.
            if (command != null) {
                // First Uppercase
                char[] chars = command.toCharArray();
                chars[0] = command.toUpperCase(Locale.US).charAt(0);
                String commandClass = new String(chars);

                String fqCommandClass = String.format("%s.%sARImpl", "com.dorvilor.messages.commands", commandClass);
                CommandExecutor executor = null;

                // The one-argument forName uses this class's loader and initialises the class;
                // newInstance then needs an accessible no-argument constructor.
                Object cmd = Class.forName(fqCommandClass).newInstance();

                if (cmd instanceof CommandExecutor) {
                    executor = (CommandExecutor) cmd;
                    ArtisanDebug.d("",
                            String.format("Got Executor: %s Command:%s", fqCommandClass, command));
                } else {
                    ArtisanDebug.e("",
                            String.format("Class for %s is not a command executor", command));
                }

                // The executor receives the service before execute, as in onMessage.
                executor.setService(service);
                executor.execute(msg);
            }
        } catch (JsonMappingException e) {
            ArtisanDebug.e("", "JSONMappingException: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            ArtisanDebug.e("", "No Class Found For Command:" + command);
            e.printStackTrace();
        } catch (InstantiationException e) {
            ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (NullPointerException e) {
            ArtisanDebug.e("", "Null Pointer: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JsonParseException e) {
            ArtisanDebug.e("", "JSON Parse Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ArtisanDebug.e("", "IO Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onClose, but with NotificationHelper and the error icon; retries call startSocket,
     * so they reopen through channelListener.
     */
    public final void onChannelClose(int code, String reason) {
        connected = false;
        ArtisanDebug.d("",
                String.format("Socket Connection has been closed. Code:%d\n Reason:%s", code, reason));
        // if disconnect was not manually initiated
        if (shouldReconnect) {
            NotificationHelper helper = new NotificationHelper(context);
            helper.showConnectionStatus(android.R.drawable.stat_notify_error,
                    "Click to Logout");
            // One Timer per close; cancelling it from its own task ends its thread after the
            // single run.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only attempts 1 to 3 call startSocket. Once a fourth close happens
                            // without a successful open, nothing more is tried until connect() or
                            // a successful open resets the count. A disconnect during the wait
                            // cancels the retry.
                            if (shouldReconnect && reconnectAttempts < NUM_RECONNECT_ATTEMPTS) {
                                reconnectAttempts++;
                                ArtisanDebug.d("",
                                        String.format("Trying to Establish Web Socket Connection for the %dth time",
                                                reconnectAttempts));
                                startSocket();
                            }
                        }
                    });
                }
            };
            // 5000 ms delay; after connect, closes one to three each trigger a retry, and the
            // fourth does nothing.
            timer.schedule(timerTask, 5000);
        }
    }

    /**
     * Only logs; any retry comes from onChannelClose.
     */
    public final void onChannelError(Exception ex) {
        ArtisanDebug.e("",
                String.format("Exception while Establishing WebSocket Connection:%s", ex.getLocalizedMessage()));

    }

    /**
     * This method is called when we receive a broadcast. The event it carries
     * is sent to the canvas client as an actuation message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without extras are ignored.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The type is only logged; every broadcast with extras is handled the same way.
            String type = extras.getString("broadcast_msg_type");

            ArtisanDebug.d("ART", "messageManager got a broadcast msg: " + type);
            // The data extra is treated as an AnalyticsEvent: its action and category fill the
            // map, and its label, control and control event go into the message itself.
            AnalyticsEvent event = (AnalyticsEvent) extras.get("data");
           
            // A one-element list holding {action, location}, where location takes the event's
            // category.
            List <HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("action", event.getAction());
            map.put("location", event.getCategory());
            
            aList.add(map);
            String outboundMessage = OutboundMessageManager.buildEventActuationMessage(event.getLabel(), event.getControl(),event.getControlEvent(), aList);
            // Goes through sendMessage, so while the socket is down the event is dropped.
            sendMessage(outboundMessage);
            
        }
    }
}
