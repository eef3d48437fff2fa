/*
 * Operations for holding a playlist and for applying, unwinding or copying its changes for the
 * last connected screen.
 */
package com.dorvilor.playlistchanges;

import com.dorvilor.playlist.model.ArtisanPlaylist;

public interface PlaylistChangesController {
    void setPlaylist(ArtisanPlaylist playlist);

    void unwindLastScreen();
    
    void applyToLastScreen();

    void copyPlaylistTo(ArtisanPlaylist targetPlaylist);

    ArtisanPlaylist getPlaylist();
}
