package com.dorvilor.storage;

import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Storage for the playlist and other library files on disk. Failures are reported through return
 * values, except in writeFile, which throws.
 */
public interface PlaylistStore {
  /**
   * Detects if a File exists on disk.
   * @param filePathName The path of the file. It must not be null.
   * @return {@code true} if the file exists on disk. Otherwise, {@code false} will be returned.
   */
  boolean fileExists(String filePathName);

  /**
   * Persists the given ArtisanPlaylist to disk
   * @param artisanPlaylist The playlist to be serialized and saved.
   * @return {@code true} if the object was successfully saved to disk. Otherwise, {@code false}.
   */
  boolean savePlaylist(ArtisanPlaylist artisanPlaylist);

  /**
   * Loads an ArtisanPlaylist from disk
   * @return whatever was loaded, or {@code null} if a problem occurred
   */
  Object loadPlaylist(TypeReference<?> typeToken);

  /**
   * Returns the full path of the Artisan Library
   * @return a path inside the app's files directory that represents the Artisan Library.
   */
 String getLibraryPath();

  /**
   * Writes a {@link String} to disk
   * @param pathName pathName of the file to be written to
   * @param fileData represents the data to be written to disk
   * @return {@code true} if the file was successfully written. Otherwise, {@code false} will be
   * returned.
   * @throws com.dorvilor.exception.ArtisanRuntimeException if the pathName given was invalid or a problem occurred
   * in accessing the file system.
   */
  boolean writeFile(String pathName, String fileData);

  /**
   * Reads the data of a file as a {@link String}
   * @param fileName fileName of the file to be read from
   * @return the String data of the file or {@code null} if the file does not exist or could not be read.
   */
  String readFile(String fileName);
}
