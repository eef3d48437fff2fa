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

import com.dorvilor.ab.l;
import com.dorvilor.ab.t;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.exception.ArtisanRuntimeException;
import com.dorvilor.gesture.NotificationHelper;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.CommandExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ServiceState;
import com.dorvilor.storage.PlaylistStore;
import com.dorvilor.u.i;
import com.dorvilor.utils.ArtisanDebug;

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
 * Broadcasts are relayed to the server over the socket. The a(...) methods handle open, message,
 * close and error callbacks from socket.
 */
public class ArtisanMessageManager extends BroadcastReceiver implements com.dorvilor.f.b.a, MessageChannel {

    private IArtisanService service;
    private int reconnectAttempts = 0;
    private com.dorvilor.f.b socket;
    private boolean reconnectEnabled;
    private boolean connected;
    private Context context;
    private PlaylistStore fileManager;


    public ArtisanMessageManager(IArtisanService service) {
        this.service = service;
        this.context = service.getContext();
        this.fileManager = service.getFileManager();
        connected = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String type = bundle.getString("broadcast_msg_type");
            ArtisanDebug.d("ART", "messageManager got a broadcast msg: " + type);
            Object dataObj = bundle.get("data");
            // The "data" extra must be an AnalyticsEvent. Anything else throws ClassCastException,
            // and a missing one throws NullPointerException at getAction.
            AnalyticsEvent event = (AnalyticsEvent) dataObj;
            List actuations = new ArrayList();
            HashMap<String, Object> actuation = new HashMap<>();
            actuation.put("action", event.getAction());
            actuation.put("location", event.getLocation());
            actuations.add(actuation);
            send(OutboundMessageManager.buildEventActuationMessage(event.getCategory(), event.getEventName(),
                    event.getControlName(), event.getEventType().toString(), actuations));
        }

    }

    @Override
    public final void connect() {
        // Resets the retry count and re-enables reconnecting before opening, so a manual connect
        // after disconnect gets a fresh three retries.
        reconnectAttempts = 0;
        reconnectEnabled = true;
        startSocket();

    }

    public final boolean isConnected() {
        return connected;
    }

    @Override
    public final void send(String message) {
        // Messages sent while not connected are logged and dropped, not queued.
        if (connected) {
            socket.a(message);
        } else {
            ArtisanDebug.d("",
                    String.format("Socket Is Closed. Can't Send Message"));
        }
    }

    private void startSocket() {
        String deviceInfoPath = getDeviceInfoPath();

        // Get Canvas Socket ID/Device Id from file
        if (fileManager.exists(deviceInfoPath)) {
            String content = fileManager.read(deviceInfoPath);
            ArtisanDebug.d("",
                    String.format("FilePath for DeviceId:%s", deviceInfoPath));
            ArtisanDebug.d("",
                    String.format("Content from DeviceId File:%s", content));

            try {
                JSONObject json = new JSONObject(content);
                String deviceId = json.getString("deviceId");
                // JSONObject.getString throws JSONException when the key is missing, which is
                // handled by the catch below.
                if (deviceId != null) {
                    ServiceState state = service.getState();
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
        ServiceState state = service.getState();
        Uri.Builder builder = Uri.parse(config.withApiUrl("")).buildUpon();
        // path() replaces any path coming from the API URL with /ms.
        builder.path("/ms");
        builder.appendQueryParameter("userId", state.getUserId());
        // getConfigVersion supplies the app id here, as it does for {app_id} in ApiUrls.
        builder.appendQueryParameter("appId", config.getConfigVersion());
        builder.appendQueryParameter("version", config.getApiVersion());
        builder.appendQueryParameter("deviceSdkVersion", "2.4.0");
        builder.appendQueryParameter("type", "APP-Android");

        String deviceId = state.getDeviceId();
        if (deviceId != null) {
            builder.appendQueryParameter("deviceId", deviceId);
        }

        if (context != null) {
            // ns is 1 for connected mobile, 2 for connecting or connected Wi-Fi, and 0 otherwise.
            // Mobile is checked first, so having both gives 1. The parameter is left out when
            // context is null.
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
            // A new socket is made on every start and replaces the previous reference. Only
            // URISyntaxException is caught here.
            socket = new com.dorvilor.f.b(new URI(urlString), this);
            socket.a();
            socket.c();

        } catch (URISyntaxException e) {
            ArtisanDebug.e("", String.format("Error creating URI from urlString: %s", urlString));
        }
    }

    @Override
    public final void disconnect() {
        ArtisanDebug.d("Shutting Down Web Socket");
        // Clearing the flag before closing stops the close callback from scheduling a reconnect.
        reconnectEnabled = false;
        if (socket != null) {
            socket.d();
        }
    }

    private String getDeviceInfoPath() {
        String deviceInfoPath = fileManager.getDirectory();
        StringBuilder pathBuilder = new StringBuilder(deviceInfoPath);
        pathBuilder.append(File.separator);
        pathBuilder.append("DeviceInfo.json");
        return pathBuilder.toString();
    }

    @Override
    public final void a() {
        connected = true;
        reconnectAttempts = 0;
        NotificationHelper helper = new NotificationHelper(context);
        helper.show(android.R.drawable.stat_notify_sync,
                "Click to Logout");
        ArtisanDebug.d("",
                "Socket Connection has been established");
    }

    @Override
    public final void a(String data) {
        String command = null;
        try {
            t mapper = new t();
            ArtisanMessage msg = mapper.a(data, ArtisanMessage.class);
            command = msg.getCommand();

            // Save device id in file if not already there
            if (service.getState().getDeviceId() == null) {
                String writeMessage = null;
                String path = getDeviceInfoPath();
                String deviceId = msg.getDeviceId();
                ServiceState state = service.getState();
                state.setDeviceId(deviceId);

                // Write message to File
                try {

                    JSONObject json = new JSONObject();
                    json.put("deviceId", state.getDeviceId());
                    writeMessage = json.toString();
                    ArtisanDebug.d("",
                            String.format("FilePath for DeviceId:%s", path));
                    fileManager.write(path, writeMessage);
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

                // The command class needs a public no-argument constructor. Otherwise
                // InstantiationException or IllegalAccessException is thrown and logged.
                Object cmd = Class.forName(fqCommandClass).newInstance();

                if (cmd instanceof CommandExecutor) {
                    executor = (CommandExecutor) cmd;
                    ArtisanDebug.d("",
                            String.format("Got Executor: %s Command:%s", fqCommandClass, command));
                } else {
                    ArtisanDebug.e("",
                            String.format("Class for %s is not a command executor", command));
                }

                // If the class is not a CommandExecutor, executor stays null here, and the
                // NullPointerException is caught and logged below.
                executor.setService(service);
                executor.execute(msg);
            }
        } catch (l e) {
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
        } catch (i e) {
            ArtisanDebug.e("", "JSON Parse Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ArtisanDebug.e("", "IO Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void a(int code, String reason) {
        // connected is cleared before anything else, so send drops messages from this point on.
        connected = false;
        ArtisanDebug.d("",
                String.format("Socket Connection has been closed. Code:%d\n Reason:%s", code, reason));
        // if disconnect was not manually initiated
        if (reconnectEnabled) {
            NotificationHelper helper = new NotificationHelper(context);
            helper.show(android.R.drawable.stat_notify_error,
                    "Click to Logout");
            // Each close schedules a one-shot Timer. After 5000 ms the retry is posted to the main
            // looper.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only attempts 1 to 3 call startSocket. Once a fourth close happens
                            // without a successful open, nothing more is tried until connect() or
                            // a successful open resets the count.
                            if (reconnectAttempts < 3) {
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
            timer.schedule(timerTask, 5000);
        }
    }

    @Override
    public final void a(Exception ex) {
        // This callback only logs. Retries are scheduled from the close callback.
        ArtisanDebug.e("",
                String.format("Exception while Establishing WebSocket Connection:%s", ex.getLocalizedMessage()));

    }
}
