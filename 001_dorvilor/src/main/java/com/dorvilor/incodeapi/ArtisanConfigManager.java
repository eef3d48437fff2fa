package com.dorvilor.incodeapi;

import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;

/**
 * <p>
 * This class manages runtime configurations and their defaults. It can be used to provide dynamic configurations.
 * </p>
 */
public class ArtisanConfigManager
{
	/**
	 * Current values by configuration ID; the default map keeps each ID's value as first
	 * registered.
	 */
	private HashMap<String, String>	configurationHash			= new HashMap<String, String>();
	private HashMap<String, String>	configurationDefaultHash	= new HashMap<String, String>();

	private ArtisanConfigManager()
	{
	}

	/*
	 * Initialization-on-demand holder for the singleton instance.
	 */
	private static class ARConfigManagerInstanceHolder
	{
		private static final ArtisanConfigManager	INSTANCE;
		static
		{

			INSTANCE = new ArtisanConfigManager();
		}
	}

	/**
	 * Returns the shared instance
	 */
	public static ArtisanConfigManager getInstance()
	{
		return ArtisanConfigManager.ARConfigManagerInstanceHolder.INSTANCE;
	}

	/**
	 * <p>
	 * This method is used to register a Configuration ID with Artisan.
	 * </p>
	 * <p>
	 * A single Artisan can support multiple configurations.
	 * Any updates made to the configurations will override the passed in default value
	 * </p>
	 * <p>
	 * @param configurationId identifier for the configuration
	 * @param defaultValue    value used in the absence of any other value
	 *                        </p>
	 */
	public static void registerConfigurationWithId(final String configurationId, final String defaultValue)
	{
		// The first registration wins; a duplicate is logged and neither the value nor the default
		// changes.
		if (getInstance().configurationHash.containsKey(configurationId))
		{
			ArtisanDebug.e(
					"",
					String.format(
							"Attempt to register duplicate Artisan configuration : %s", configurationId));
			return;
		}

		getInstance().configurationHash.put(configurationId, defaultValue);
		getInstance().configurationDefaultHash.put(configurationId, defaultValue);
	}

	public static String getValueForConfigurationById(final String configurationId)
	{
		// A registered ID whose default was null still returns null, not the empty string.
		if (getInstance().configurationHash.containsKey(configurationId))
		{
			return getInstance().configurationHash.get(configurationId);
		}
		/*
		 * Unregistered ids yield an empty string
		 */
		return "";
	}

	public static void setValueForConfigurationById(final String configurationId, final String value)
	{
		// Only registered IDs can be set; others are logged and ignored.
		if (getInstance().configurationHash.containsKey(configurationId))
		{
			getInstance().configurationHash.put(configurationId, value);
		}
		else
		{
			ArtisanDebug.e("", String.format("configuration id %s not available in hash", configurationId));
		}

	}

}
