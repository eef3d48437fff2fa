/*
 * Copies whichever state fields the message data carries onto the service state, skipping keys
 * that are absent or null. It then captures a screenshot on every call.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.utils.ArtisanDebug;

import java.net.MalformedURLException;
import java.net.URL;

public class SetStateARImpl extends BaseExecutor{

	@Override
	public void execute(ArtisanMessage message) {
		if(message.getData().get("temp_aws_url") != null) {
			URL urlTemp;
			try {
				// A malformed URL is only logged, and the previously stored temp URL stays in
				// place.
				urlTemp = new URL((String)message.getData().get("temp_aws_url"));
				getService().getState().setTempAwsUrl(urlTemp);
			} catch (MalformedURLException e) {
				ArtisanDebug.d("bad url sent form server");
			}
		}
		if(message.getData().get("selectingScreen") != null ) {
			// The flag is true only for the exact string "1"; values such as "0", "true" or a
			// numeric 1 all give false.
			Boolean selectingScreen = message.getData().get("selectingScreen").equals("1");
			getService().getState().setSelectingScreen(selectingScreen);
		}
		if(message.getData().get("editingScreen") != null ) {
			Boolean editingScreen = message.getData().get("editingScreen").equals("1");
			getService().getState().setEditingScreen(editingScreen);
			// Editing keeps the screen on; leaving edit mode allows it to turn off again.
			if(editingScreen == true) {
				getService().getCanvasManager().keepScreenOn();
			}
			else {
				getService().getCanvasManager().allowScreenOff();
			}
		}
		if(message.getData().get("canvasTargetScreen") != null ) {
			String screenName = (String)message.getData().get("canvasTargetScreen");
			getService().getState().setCanvasTargetScreen(screenName);
		}
		
		if(message.getData().get("canvasSelectedView") != null ) {
			String uid = (String)message.getData().get("canvasSelectedView");
			getService().getState().setCanvasSelectedView(uid);
		}
		// This runs even when the message carried none of the keys above.
		getService().getCanvasManager().captureScreenshot();
	}

}
