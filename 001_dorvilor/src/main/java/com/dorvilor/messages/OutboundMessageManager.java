/*
 * Builds the outbound JSON message strings. Each builder starts from an ArtisanMessage that
 * carries a command name, fills a HashMap of data fields and, where a device is involved, sets the
 * message's device id. It then passes the message to serialize, which writes it with the shared
 * JsonConfig mapper. Callers get either the JSON string or a StorageException wrapping the Jackson
 * failure.
 */
package com.dorvilor.messages;

import com.dorvilor.errors.StorageException;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutboundMessageManager {
	
	public static ArtisanMessage buildBaseMessage(String command) {
		return new ArtisanMessage(command);
	}
	
	/**
	 * Delegates with a null analytics type, so the data map gets no "eventType" key at all.
	 */
	public static String buildEventActuationMessage(String eventName, String eventType, String eventValue, List<? extends Map<String, ?>> actionList) {
		return buildEventActuationMessage(eventName, eventType, eventValue, null, actionList);
	}

	/**
	 * As above, and the analytics event's own type goes under "eventType" when one is given.
	 */
	public static String buildEventActuationMessage(String eventName, String eventType, String eventValue, String analyticsEventType, List<? extends Map<String, ?>> actionList) {
		ArtisanMessage message = buildBaseMessage("eventActuated");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("name", eventName);
		data.put("type", eventType);
		data.put("event", eventValue);
		if (analyticsEventType != null) {
			data.put("eventType", analyticsEventType);
		}
		data.put("actions", actionList);
		message.setData(data);
		return serialize(message);
	}

	/**
	 * Sends the view definition as a "triggerEvent" named screenDefinitionUpdate. The device
	 * fields are nested under "payload", and the device id is set both in the data and on the
	 * message itself.
	 */
	public static String buildScreenDefinitionUpdateMessage(String screenName, String deviceId, ReverseEngineeredView definition) {
		ArtisanMessage message = buildBaseMessage("triggerEvent");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("name", "screenDefinitionUpdate");
		data.put("deviceId", deviceId);
		
		HashMap<String, Object> deviceData = new HashMap<String, Object>();
		deviceData.put("definition", definition);
		deviceData.put("idiom", "Android");
		deviceData.put("os", "Android");
		// autoLayout is the string "0", not a number, so it serializes as a JSON string.
		deviceData.put("autoLayout", "0");
		deviceData.put("screenName", screenName);
		data.put("payload", deviceData);
		message.setDeviceId(deviceId);
		message.setData(data);
		
		return serialize(message);
	}

	public static String buildScreenChangedMessage(String activityName, String deviceId) {
		ArtisanMessage message = buildBaseMessage("screenChange");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("deviceId", deviceId);
		data.put("interfaceIdiom", "Android");
		data.put("screenName", activityName);
		// This is the literal string "[]", so the JSON carries "screenNames":"[]" rather than an
		// empty array.
		data.put("screenNames", "[]");
		message.setDeviceId(deviceId);
		message.setData(data);
		
		return serialize(message);
	}

	/**
	 * Builds a "messageCallback" reply to an inbound message. targetDeviceId and callbackId are
	 * copied from the inbound data; if either is present but not a String, the cast throws
	 * ClassCastException.
	 */
	public static String buildCallbackMessage(ArtisanMessage message, Map<String, Object> payload, String deviceId){
		ArtisanMessage callbackMessage = buildBaseMessage("messageCallback");

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("deviceId", deviceId);
		data.put("targetDeviceId", (String)message.getData().get("deviceId"));
		data.put("callbackId", (String)message.getData().get("callbackId"));
		// Payload entries are copied after the fixed fields, so a payload key such as "callbackId"
		// overwrites the copied value. A null payload sends only the three fixed fields.
		if(payload != null){
			for (String key : payload.keySet()){
					data.put(key, payload.get(key));
			}	
		}
		callbackMessage.setDeviceId(deviceId);
		callbackMessage.setData(data);
		return serialize(callbackMessage);
	}
	
	/**
	 * Serializes any object with the shared mapper. Generation, mapping and other IO errors each
	 * become a StorageException with a different message.
	 */
	public static String serialize(Object object){
		ObjectMapper mapper = JsonConfig.getMapper();
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonGenerationException e) {
			throw new StorageException( "generating json message", e);
		} catch (JsonMappingException e) {
			throw new StorageException( "problem mapping message", e);
		} catch (IOException e) {
			throw new StorageException( "io error with message", e);
		}
	}
}
