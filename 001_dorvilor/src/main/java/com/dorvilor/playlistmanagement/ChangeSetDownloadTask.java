package com.dorvilor.playlistmanagement;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.dorvilor.errors.StorageException;
import com.dorvilor.network.TypedJsonRequest;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistChangeSet;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * future.get blocks, so this must run off the thread Volley delivers responses on, or it waits
 * forever.
 */
public final class ChangeSetDownloadTask implements Runnable {
	private ArtisanPlaylist playlist;
	private IArtisanService service;
	private boolean isCodeUpdate;
	
	public ChangeSetDownloadTask(final ArtisanPlaylist playlist, final IArtisanService service, final boolean isCodeUpdate) {
		this.playlist = playlist;
		this.service = service;
		this.isCodeUpdate = isCodeUpdate;
	}
	
	@Override
	public final void run() {
		try {
			
			// With no urls the loop is skipped, completed stays true, and the playlist is added
			// with no change sets.
			final Set<String> changeSetUrls = this.playlist.getChangedKeys();
			
			final Map<String, RequestFuture<PlaylistChangeSet>> changeSetRequests = new HashMap<String, RequestFuture<PlaylistChangeSet>>();
			
			// Every request is queued before any wait, so the downloads run in parallel.
			for (final String url : changeSetUrls) {
				final RequestFuture<PlaylistChangeSet> future = RequestFuture.newFuture();
				final TypedJsonRequest<PlaylistChangeSet> request = new TypedJsonRequest<PlaylistChangeSet>(Request.Method.GET, url, null, new TypeReference<PlaylistChangeSet>() {
				}, future, future);
				
				//add the request to the queue
				this.service.getRequestQueue().add(request);
				//save the future
				changeSetRequests.put(url, future);
			}

				boolean completed = true;
				
				final Map<String, PlaylistChangeSet> changeSets = new HashMap<String, PlaylistChangeSet>();
				
				//try to get the results of each change set download
				
				for (final String url : changeSetRequests.keySet()) {
					final RequestFuture<PlaylistChangeSet> future = changeSetRequests.get(url);
					
					//try to get the change set
					try {
						// Waits with no time limit.
						final PlaylistChangeSet changeSet = future.get();
						
						if (changeSet != null) {
							changeSets.put(url, changeSet);
						} else {
							//we will make note that something broke along the way
							completed = false;
						}
					} catch (final InterruptedException e) {
						ArtisanDebug.e("There was an error waiting on the change set to download", e);
						// Kept set, so the remaining waits end at once and the owner sees it.
						Thread.currentThread().interrupt();
						completed = false;
					} catch (final ExecutionException e) {
						ArtisanDebug.e("There was an error with a change set download", e);
						
						completed = false;
					}
				}
				
				//if the download completed, pass the changes on
				//otherwise reset!
				if (completed) {
					this.playlist.applyChangeSets(changeSets);
					this.service.getPlaylistManager().addPlaylist(this.playlist, this.isCodeUpdate);
				} else {
					this.service.getPlaylistManager().reset();
				}
		}
		catch(StorageException e){
			ArtisanDebug.e("", "Could not download Artisan change sets", e);
		}
	}
}
