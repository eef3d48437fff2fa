/*
 * Applies a canvas playlist from the message. The draftId is set as the canvas manager's screen
 * name first. The "playlist" map is then converted by CanvasPlaylistUpdate and handed to the
 * playlist manager, so a conversion failure still leaves the new screen name set.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

import java.util.Map;

public class UpdateCanvasPlaylistARImpl extends BaseExecutor {
	public UpdateCanvasPlaylistARImpl() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(ArtisanMessage message) {
		Map<String, Object> nestedPlaylist = (Map<String, Object>)message.getData().get("playlist");
		String draftId = (String) message.getData().get("draftId");
		getService().getCanvasManager().setScreenName(draftId);
		CanvasPlaylistUpdate update = new CanvasPlaylistUpdate(nestedPlaylist);
		getService().getPlaylistManager().applyCanvasUpdate(update);
	}

}
