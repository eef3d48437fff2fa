/*
 * Declares what a playlist manager offers: whether it is enabled, which playlist and variation ids
 * it holds, setting, adding, removing or clearing playlists, applying canvas updates and loading a
 * playlist from an address.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.playlist.model.ArtisanPlaylist;

import java.util.Set;

public interface PlaylistManager {

    boolean isEnabled();
    boolean hasActiveVariants();

    Set<String> getPlaylistIds();
    Set<String> getVariationIds();
    String getCurrentPlaylistId();

    void setPlaylist(ArtisanPlaylist playlist, boolean isCodeUpdate);
    void addPlaylist(ArtisanPlaylist playlist, boolean isCodeUpdate);
    void reset();
    void applyCanvasUpdate(CanvasPlaylistUpdate update);

    void removePlaylist(String id);
    void clearPlaylists();
    /**
     * EverybodyPlaylistLoader calls this only with an address that is non-empty and not the text
     * "null".
     */
    void loadPlaylistFromUrl(String everybodyURL);
}
