/*
 * Builds the request body that uploads the powerhook configuration. The constructor wraps the
 * variable and block maps in an inner PowerHookUploadConfiguration and serializes that to a JSON
 * string with the writer from JsonConfig.createFilteredPlaylistWriter. The string is stored in the
 * "configuration" property, so the configuration travels as a string field inside the outer JSON
 * body instead of as a nested object. The app id, auth token and SDK version go to the base body.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.json.JsonConfig;
import com.dorvilor.network.ArtisanAPIJsonUploadBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

/**
 * Used as is for the upload.
 * The configuration is a JSON blob with all the variables under "config_settings" and all blocks under "code_blocks".
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookUpload extends ArtisanAPIJsonUploadBody {
    @JsonProperty("configuration")
    private String configuration;

	public PowerHookUpload() {
		super();
	}

    public PowerHookUpload(final Map<String, PowerHookVariable> allVariables,
                           final Map<String, PowerHookBlock> allBlocks,
                           final String appId,
                           final String authToken,
                           final String sdkVersion) throws JsonProcessingException {

        super(appId, authToken, sdkVersion);
        PowerHookUploadConfiguration configuration = this.new PowerHookUploadConfiguration(allVariables, allBlocks);
        // Serialization happens once, here, so later changes to the maps don't reach this string.
        // A JsonProcessingException from the writer propagates to the caller. Each block is
        // written with the "current_data" property produced by getDataForArtisanTools.
        this.configuration = JsonConfig.createFilteredPlaylistWriter().writeValueAsString(configuration);
    }

	public String getConfiguration() {
		return configuration;
	}

    /**
     * This is an inner class created with this.new in the constructor. Its two annotated fields
     * become the "config_settings" and "code_blocks" objects inside the serialized string.
     */
    public class PowerHookUploadConfiguration {
        @JsonProperty("config_settings")
        private  Map<String, PowerHookVariable> allVariables;

        @JsonProperty("code_blocks")
        private  Map<String, PowerHookBlock> allBlocks;

        public PowerHookUploadConfiguration() {
        }

        public PowerHookUploadConfiguration(final Map<String, PowerHookVariable> allVariables,
                                            final Map<String, PowerHookBlock> allBlocks) {
            this.allVariables = allVariables;
            this.allBlocks = allBlocks;
        }

        public Map<String, PowerHookVariable> getAllVariables() {
            return allVariables;
        }
        public Map<String, PowerHookBlock> getAllBlocks() {
            return allBlocks;
        }
    }
}
