/*
 * Persists one playlist as JSON in the app's files directory. savePlaylist serializes it with the
 * JsonConfig writer and stores it through writeFile. loadPlaylist reads it back through readFile
 * and the JsonConfig mapper. Both go through getPlaylistPath, which yields
 * <filesDir>/artisan_library/playlists/<appId>-<sdkVersion>/playlist.json, so each app id and SDK
 * version pair keeps a separate file. Save and load report failure as false or null, while
 * writeFile itself throws StorageException. The service must supply a context and a configuration.
 */
package com.dorvilor.persistence;

import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.errors.StorageException;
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

public final class PlaylistStore implements PlaylistStorage
{
	private IArtisanService	service;

	public PlaylistStore(final IArtisanService artisanService)
	{
		this.service = artisanService;
	}

	@Override
	public final boolean fileExists(final String pathName)
	{
		return new File(pathName).exists();
	}

	@Override
	public final boolean savePlaylist(final ArtisanPlaylist object)
	{
		// If serialization fails, the method returns false before any file is touched.
		final ObjectWriter writer = JsonConfig.createPlaylistWriter();
		String json = null;

		try
		{
			json = writer.writeValueAsString(object);
		}
		catch (final IOException e)
		{
			ArtisanDebug.d("Failed to write playlist to disk", e);
			return false;
		}
		ArtisanDebug.d("about to save " + json);
		// Used only in log messages; a null playlist is still serialized, and Jackson writes the
		// text "null".
		String type = "Null";
		if (object != null)
		{
			type = object.getClass().getSimpleName();
		}

		// Building the path also creates the playlist directory as a side effect.
		final String pathName = getPlaylistPath();
		try
		{
			// The boolean result is ignored; write failures arrive as StorageException and are
			// caught below.
			writeFile(pathName, json);
			ArtisanDebug.d(String.format("%s object saved successfully on %s", type, pathName));
			return true;
		}
		catch (final StorageException ex)
		{
			ArtisanDebug.e("error saving file", ex);
			ArtisanDebug.e(String.format("Failed to write %s object on %s", type, pathName));
			return false;
		}
	}

	@Override
	public final Object loadPlaylist(final TypeReference<?> type)
	{
		// Stays null when the file is missing or unreadable or the JSON does not fit the type,
		// since every exception is caught and logged.
		Object object = null;
		String json = null;
		try
		{
			final String pathName = getPlaylistPath();
			json = readFile(pathName);

			if (json != null)
			{
				/* we got the json from disk. Turn it into a playlist */
				object = JsonConfig.getMapper().readValue(json, type);
			}
			else
			{
				ArtisanDebug.v("No playlist on disk");
			}
		}
		catch (final Exception e)
		{
			ArtisanDebug.e("EXCEPTION", "Error loading artisan playliat from disk", e);
		}
		return object;
	}

	@Override
	public final String getLibraryPath()
	{
		final StringBuilder b = new StringBuilder();
		// Requires the service's context; getFilesDir is the app's private internal storage.
		b.append(this.service.getContext().getFilesDir().getPath());
		b.append(File.separator);
		b.append("artisan_library");
		return b.toString();
	}

	@Override
	public final boolean writeFile(final String pathName, final String fileText)
	{
		try
		{
			final File file = new File(pathName);
			/*
			 * Does not append but overwrites previous file
			 */
			final FileOutputStream stream = new FileOutputStream(file);
			try
			{
				// UTF-16 encoding writes a byte order mark, and readFile must decode with the same
				// charset or the JSON comes back garbled.
				stream.write(fileText.getBytes("UTF-16"));
				stream.flush();
			}
			finally
			{
				// Closing in finally releases the file even when the write throws; the exception
				// still reaches the catches below.
				stream.close();
			}
			return true;
		}
		catch (final FileNotFoundException e)
		{
			// Thrown, for example, when the parent directory is missing or the path names a
			// directory; wrapping means callers only handle StorageException.
			throw new StorageException("FileNotFound - file pathName: " + pathName, e);
		}
		catch (final IOException e)
		{
			throw new StorageException("IO - file pathName: " + pathName, e);
		}
	}

	@Override
	public final String readFile(final String pathName)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathName), "UTF-16"));
			final StringBuffer buffer = new StringBuffer("");
			int character;
			try
			{
				// Reads one char at a time until -1, through the buffered reader.
				while ((character = reader.read()) != -1)
				{
					buffer.append((char) character);
				}
			}
			finally
			{
				reader.close();
			}
			return buffer.toString();
		}
		catch (final FileNotFoundException e)
		{
			/*
			 * our artisan playlist json does not exist. Return null
			 */
			return null;
		}
		catch (final IOException e)
		{
			// Any other read error also yields null, so callers cannot tell it apart from a
			// missing file.
			return null;
		}
	}

	/**
	 * Builds the playlist file path, unique to this app ID and SDK version, and creates its directory if needed.
	 * 
	 * @return pathName
	 */
	private String getPlaylistPath()
	{
		final ArtisanConfiguration config = this.service.getConfiguration();
		// find our libray
		String pathName = getLibraryPath();
		// append the playlist directory
		pathName += File.separator + "playlists";
		// now append our unique app ID/SDK endpoint version
		pathName += File.separator + config.getAppId() + "-" + config.getSdkVersion();

		// make sure that directory exists
		final File f = new File(pathName);
		// mkdirs also creates any missing parents, such as artisan_library and playlists.
		if (!f.exists())
		{
			ArtisanDebug.d("playlist directory did not exist. Making DIRS");
			f.mkdirs();
		}

		// now append the filename
		pathName += "/playlist.json";
		return pathName;
	}
}
