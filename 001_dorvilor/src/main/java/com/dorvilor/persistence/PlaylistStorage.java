/*
 * Declares file-based playlist persistence: checking, reading and writing text files by path,
 * locating the library directory, and loading or saving a playlist.
 */
package com.dorvilor.persistence;

import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.fasterxml.jackson.core.type.TypeReference;

public interface PlaylistStorage
{
	boolean fileExists(String pathName);

	Object loadPlaylist(TypeReference<?> type);

	String getLibraryPath();

	boolean writeFile(String pathName, String fileText);

	String readFile(String pathName);

	boolean savePlaylist(ArtisanPlaylist object);
}
