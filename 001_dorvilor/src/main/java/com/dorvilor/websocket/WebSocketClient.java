/*
 * Adapts the Java-WebSocket client to a four-method listener, dropping the handshake and the
 * remote-close flag. Calls must go initialize, then connect, then send or close. Before
 * initialize, every other method throws NullPointerException because the library client has not
 * been built yet.
 */
package com.dorvilor.websocket;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The message socket client, over Java-WebSocket. It reports open, message, close and error to
 * one listener; the callbacks arrive on the library's own socket thread. A client is used for one
 * connection only: to connect again, make a new one.
 */
public class WebSocketClient {

    /**
     * Receives the socket's callbacks.
     */
    public interface WebSocketListener {
        void onOpen();

        void onMessage(String message);

        void onClose(int code, String reason);

        void onError(Exception ex);
    }

    private final URI uri;
    private final WebSocketListener listener;
    /**
     * Null until initialize; each call to initialize replaces it with a new library client.
     */
    private org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, WebSocketListener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * Builds the library client for the URI; connect then opens it.
     */
    public void initialize() {
        client = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The handshake details are not passed on.
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so the listener cannot tell which side closed.
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /**
     * Starts connecting without waiting; the listener hears whether it opened.
     */
    public void connect() {
        client.connect();
    }

    public void send(String message) {
        client.send(message);
    }

    /**
     * Starts the closing handshake without waiting for it to finish.
     */
    public void close() {
        client.close();
    }

    /**
     * Reflects the library's state, so it is false while still connecting and after closing.
     */
    public boolean isOpen() {
        return client.isOpen();
    }
}
