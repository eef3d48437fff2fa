/*
 * Contract for a string message channel: connect, send, disconnect.
 */
package com.dorvilor.network;

public interface MessageChannel {
	void connect();
	
	void send(String message);
	
	void disconnect();
			
}
