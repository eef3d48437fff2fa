/*
 * Fetches the playlist from the manager's current playlist id, used as a url, by queuing a request
 * on the service's request queue. On success the listener turns a null body into a disabled empty
 * playlist, and handleDownloaded passes an enabled playlist to setPlaylist or calls reset
 * otherwise. A network error is reported to analytics and also calls reset.
 */
package com.dorvilor.playlistmanagement;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.errors.StorageException;
import com.dorvilor.network.TypedJsonRequest;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

public final class PlaylistDownloadTask implements Runnable {

	IArtisanService service;
	PlaylistManager manager;
	private boolean isCodeUpdate;

	public PlaylistDownloadTask(final PlaylistManager manager, final IArtisanService service, final boolean isCodeUpdate) {
		this.manager = manager;
		this.service = service;
		this.isCodeUpdate = isCodeUpdate;
	}

	@Override
	public final void run() {
		// If building or queuing the request throws StorageException, the error is only logged and
		// this task schedules no retry.
		try {
			final TypedJsonRequest<ArtisanPlaylist> request = new TypedJsonRequest<ArtisanPlaylist>(Request.Method.GET, this.manager.getCurrentPlaylistId(),
					null,
					new TypeReference<ArtisanPlaylist>() {
					},
					new PlaylistResponseListener(), new Response.ErrorListener() {
				@Override
				public final void onErrorResponse(final VolleyError error) {
					service.getAnalyticsManager().onPlaylistDownloadFailed();
					ArtisanDebug.e("", "There was an error downloading the Artisan playlist", error);

					//reschedule the download
					manager.reset();
				}
			});

			//add request to queue
			this.service.getRequestQueue().add(request);

		} catch (final StorageException e) {
			ArtisanDebug.e("", "Could not update playlist", e);
		}
	}

	public final class PlaylistResponseListener implements Response.Listener<ArtisanPlaylist> {

		@Override
		public final void onResponse(final ArtisanPlaylist response) {

			ArtisanPlaylist result = response;

			// A null body becomes a disabled playlist, so it takes the reset path in
			// handleDownloaded.
			if (result == null) {
				result = new ArtisanPlaylist();
				result.disable();
			}

			handleDownloaded(result);
		}
	}

	protected final void handleDownloaded(final ArtisanPlaylist playlist) {
		//if playlist is enabled, hand it to the manager
		if (playlist.isEnabled()) {
			this.manager.setPlaylist(playlist, this.isCodeUpdate);
		}
		//otherwise reschedule the download
		else {
			this.manager.reset();
		}
	}
}
