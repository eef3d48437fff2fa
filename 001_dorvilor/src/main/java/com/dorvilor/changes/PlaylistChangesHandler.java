package com.dorvilor.changes;

import com.dorvilor.playlist.model.ArtisanPlaylist;

/**
 * Receives downloaded playlists and applies or reverts their changes as screens are entered and
 * left.
 */
public interface PlaylistChangesHandler {

	/*
	 * Public Methods
	 */
	/**
	 * Subclass handlers of downloaded playlist changes should implement this method -- used for injection by a client handler
	 * 
	 * @param to Playlist
	 */
	public void setPlaylist(ArtisanPlaylist to);

	/**
	 * Called when the current screen is exited.
	 */
	public void onScreenExit();

	/**
	 * Called when a screen is entered.
	 */
	public void onScreenEnter();

	/**
	 * Merges this handler's current playlist into the given playlist.
	 * 
	 * @param clientPlaylist The current playlist data model
	 */
	public void forwardPlaylist(ArtisanPlaylist clientPlaylist);

	/**
	 * The playlist last set on this handler, or null if none was set.
	 */
	public ArtisanPlaylist getPlaylist();

}
