package com.dorvilor.storage;

import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.exception.ArtisanRuntimeException;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Keeps the playlist as UTF-16 text under the app's files directory. The folder is named by config
 * and API version, so each version pair reads and writes its own file.
 */
public final class FilePlaylistStore implements PlaylistStore {

  private IArtisanService service;

  public FilePlaylistStore(IArtisanService service){
    this.service = service;
  }

  /**
   * Detects if a File exists on disk.
   *
   * @param filePathName The path of the file. It must not be null.
   * @return {@code true} if the file exists on disk. Otherwise, {@code false} will be returned.
   */
  @Override
  public final boolean fileExists(String filePathName) {
    return new File(filePathName).exists();
  }

  /**
   * Persists the given ArtisanPlaylist to disk
   *
   * @param artisanPlaylist The playlist to be serialized and saved.
   * @return {@code true} if the object was successfully saved to disk. Otherwise, {@code false}.
   */
  @Override
  public final boolean savePlaylist(ArtisanPlaylist artisanPlaylist) {
    // If serialization fails, false is returned before any file is touched, so an existing
    // playlist file is left as it was.
    ObjectWriter serializer = JsonConfig.createPlaylistWriter();
    String serializedString;
    try {
      serializedString = serializer.writeValueAsString(artisanPlaylist);
    } catch (IOException e) {
      ArtisanDebug.d("ArtisanPlaylist - ", "Failed to write playlist to disk", e);
      return false;
    }
    ArtisanDebug.d("ArtisanPlaylist - ", "Saving Playlist: " + serializedString);
    // The class name is used only in log messages; "Null" stands in when the playlist is null.
    String toSaveClassName =
            (artisanPlaylist == null ? "Null" : artisanPlaylist.getClass().getSimpleName());
    String pathName = getPlaylistPath();
    try {
      // writeFile reports failure by throwing, so its return value is not checked. The catch below
      // turns that exception into false.
      writeFile(pathName, serializedString);
      ArtisanDebug.d("ArtisanPlaylist - ",
                     String.format("%s object saved successfully on %s", toSaveClassName, pathName));
      return true;
    } catch (ArtisanRuntimeException exception) {
      ArtisanDebug.e("ArtisanPlaylist - ", "Error saving file", exception);
      ArtisanDebug
              .e("ArtisanPlaylist - ", String.format("Failed to write %s object on %s", toSaveClassName, pathName));
      return false;
    }
  }


  /**
   * Loads an ArtisanPlaylist from disk
   *
   * @return whatever was loaded, or {@code null} if a problem occurred
   */
  @Override
  public final Object loadPlaylist(TypeReference<?> typeToken) {
    Object loadedObject = null;
    try {
      // readFile gives null for a missing or unreadable file, which is logged as no playlist. Any
      // deserializer exception also ends in a null return.
      String serializedString = readFile(getPlaylistPath());
      if (serializedString != null) {
        loadedObject = JsonConfig.getMapper().readValue(serializedString, typeToken);
      } else {
        ArtisanDebug.v("ArtisanPlaylist - ", "No playlist on disk");
      }
    } catch (Exception exception) {
      ArtisanDebug.e("ArtisanPlaylist - ", "Error loading artisan playliat from disk", exception);
    }
    return loadedObject;
  }

  /**
   * Returns the full path of the Artisan Library
   *
   * @return a path inside the app's files directory that represents the Artisan Library.
   */
  @Override
  public final String getLibraryPath() {
    StringBuilder sb = new StringBuilder();
    // For example, a files dir of <filesDir> gives <filesDir>/artisan_library.
    sb.append(service.getContext().getFilesDir().getPath());
    sb.append(File.separator);
    sb.append("artisan_library");
    return sb.toString();
  }


  /**
   * Writes a {@link String} to disk
   *
   * @param pathName pathName of the file to be written to
   * @param fileData represents the data to be written to disk
   * @return {@code true} if the file was successfully written. Otherwise, {@code false} will be
   * returned.
   * @throws com.dorvilor.exception.ArtisanRuntimeException if the pathName given was invalid or a problem occurred
   * in accessing the file system.
   */
  @Override
  public final boolean writeFile(String pathName, String fileData) {
    File file;
    FileOutputStream fileOutputStream;
    try {
      file = new File(pathName);
      fileOutputStream = new FileOutputStream(file);
      try {
        // The text is written as UTF-16, which is what readFile decodes; changing one without the
        // other makes stored files unreadable. An existing file is overwritten, not appended to.
        fileOutputStream.write(fileData.getBytes("UTF-16"));
        fileOutputStream.flush();
      } finally {
        fileOutputStream.close();
      }
      return true;
    } catch (FileNotFoundException e) {
      throw new ArtisanRuntimeException("FileNotFound - file pathName: " + pathName, e);
    } catch (IOException e) {
      throw new ArtisanRuntimeException("IO - file pathName: " + pathName, e);
    }
  }


  /**
   * Reads the data of a file as a {@link String}
   *
   * @param fileName fileName of the file to be read from
   * @return the String data of the file or {@code null} if the file does not exist or could not be read.
   */
  @Override
  public final String readFile(String fileName) {
    File fileToRead;
    BufferedReader bufferedReader;
    FileInputStream fileInputStream;
    InputStreamReader reader;
    StringBuffer stringBuffer;
    String fromFile = null;
    try {
      fileToRead = new File(fileName);
      fileInputStream = new FileInputStream(fileToRead);
      reader = new InputStreamReader(fileInputStream, "UTF-16");
      bufferedReader = new BufferedReader(reader);
      stringBuffer = new StringBuffer("");
      int readBytes;
      // Reads one char at a time until end of stream. An empty file gives an empty string, not
      // null.
      try {
        while ((readBytes = bufferedReader.read()) != -1) {
          stringBuffer.append((char) readBytes);
        }
      } finally {
        bufferedReader.close();
      }
      fromFile = stringBuffer.toString();
    } catch (FileNotFoundException e) {
      // A missing file and a read error both give null, so callers cannot tell them apart.
      return null;
    } catch (IOException e) {
      return null;
    }
    return fromFile;
  }

  @SuppressWarnings("WeakerAccess")
  private String getPlaylistPath() {
    ArtisanConfiguration artisanConfiguration = service.getConfiguration();
    // For example, versions 3 and 2 give <library>/playlists/3-2, and the file inside it is
    // playlist.json.
    String path = getLibraryPath() + File.separator + "playlists" + File.separator + artisanConfiguration.getConfigVersion() + "-" + artisanConfiguration.getApiVersion();
    File playlistDirectory = new File(path);
    if (!playlistDirectory.exists()) {
      ArtisanDebug.d("playlist directory did not exist. Making DIRS");
      // The result of mkdirs is ignored. If the directory cannot be made, a later write throws and
      // savePlaylist returns false, and a read returns null.
      playlistDirectory.mkdirs();
    }
    return path + "/playlist.json";
  }
}
