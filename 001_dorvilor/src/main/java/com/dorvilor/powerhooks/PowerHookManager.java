/*
 * Keeps one process-wide registry of powerhook variables and blocks keyed by id. The public static
 * methods reach it by forwarding to a singleton that is created on first use. Registration stores
 * the defaults. setValueForVariable and setDataForBlock later merge server values into entries
 * that are already registered and ignore unknown ids. Reading a variable or executing a block
 * picks the value from the entry's schedule, and when its experiment runs under a non-null name,
 * records an experiment view with ExperimentTracker.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.ExperimentTracker;
import com.dorvilor.optional.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that maps ids to the registered powerhook variables and code
 * blocks, and executes the blocks at runtime.
 *
 */
public class PowerHookManager {
	
	private Map<String, PowerHookVariable> variables   = null;
	private Map<String, PowerHookBlock> blocks         = null;

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * builds INSTANCE exactly once.
     */
    private static class PowerHookManagerInstanceHolder {
        private static final PowerHookManager INSTANCE = new PowerHookManager();
    }

    public static PowerHookManager getInstance() {
        return PowerHookManagerInstanceHolder.INSTANCE;
    }
	
    private PowerHookManager() {
        initialize();
    }

    /**
     * Replaces both maps with empty ones, which drops every registered variable and block.
     */
    protected  void initialize() {
		this.variables   = new HashMap<String, PowerHookVariable>();
		this.blocks		 = new HashMap<String, PowerHookBlock>();
	}

    public static void registerVariable(String id, String friendlyName, String defaultValue) {
        PowerHookManager.getInstance()._registerVariable(id, friendlyName, defaultValue);
    }

	/**
	 * Registering an id again replaces the earlier entry, including any server values merged into
	 * it.
	 */
	private void _registerVariable(String id, String friendlyName, String defaultValue) {
		this.variables.put(id, new PowerHookVariable(friendlyName, defaultValue));
	}
    public static void registerBlock(String id, String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
        PowerHookManager.getInstance()._registerBlock(id, friendlyName, defaultData, block);
    }

	private void _registerBlock(String id, String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
		this.blocks.put(id, new PowerHookBlock(friendlyName, defaultData, block));
	}

    public static void executeBlock(String id) {
        executeBlock(id, new HashMap<String, Object>());
    }
    public static void executeBlock(String id, Map<String, Object> extraMetadata) {
        PowerHookManager.getInstance()._executeBlock(id, extraMetadata);
    }

	/**
	 * An unknown id does nothing. getCurrentData, and with it the started or stopped event, runs
	 * only when a callback exists. A block without a callback still reaches the tracking step.
	 */
	private void _executeBlock(String id, Map<String, Object> extraMetadata) {
		PowerHookBlock block = this.blocks.get(id);
        if (block == null) return;

		if (block.getBlock() != null) {
			block.getBlock().execute(block.getCurrentData(), extraMetadata);
		}

        Optional<String> experimentNameOptional = getInstance().getExperimentNameForBlock(id);
        if (experimentNameOptional.isPresent()) {
        	ExperimentTracker.trackExperimentView(experimentNameOptional.get(), AnalyticsEvent.EventOrigin.POWERHOOK);
        }
	}

    /**
     * Assumes the id is registered, since block is dereferenced without a check. Its only caller,
     * _executeBlock, has already returned for unknown ids.
     */
    private Optional<String> getExperimentNameForBlock(String id) {
        PowerHookBlock block = this.blocks.get(id);
        if (block.isRunning()) {
            return Optional.fromNullable(block.getExperimentName());
        }
        return Optional.absent();
    }

    /**
     * The view is recorded before the value is read, and every read made while an experiment runs
     * records another view. An unknown id yields null.
     */
    public static String getVariableValue(String id) {
        Optional<String> experimentNameOptional = getInstance().getExperimentNameForVariable(id);
        if (experimentNameOptional.isPresent()) {
            ExperimentTracker.trackExperimentView(experimentNameOptional.get(), AnalyticsEvent.EventOrigin.POWERHOOK);
        }
    	return PowerHookManager.getInstance()._getPowerHookVariableValue(id);
    }

    private Optional<String> getExperimentNameForVariable(String id) {
        PowerHookVariable variable = this.variables.get(id);
        if (variable != null) {
            if (variable.isRunning()) {
                return Optional.fromNullable(variable.getExperimentName());
            }
        }
        return Optional.absent();
    }
	
	private String _getPowerHookVariableValue(String id) {
		PowerHookVariable variable = this.variables.get(id);
		return variable != null ? variable.getCurrentValue() : null;
	}

    public static void setValueForVariable(String id, PowerHookVariable variable) {
        PowerHookManager.getInstance()._setValueForVariable(id, variable);
    }
	
	/**
	 * Only registered ids are updated. The incoming variable's current value becomes its published
	 * value. Then the registered default and friendly name overwrite the incoming ones, and the
	 * incoming object replaces the entry. Example: incoming exp "B", published "A", running
	 * schedule → published becomes "B".
	 */
	private void _setValueForVariable(String id, PowerHookVariable variable) {
		if (null == this.variables.get(id)) return;
		
		String defaultValue = this.variables.get(id).getDefaultValue();
		String friendlyName = this.variables.get(id).getFriendlyName();
		variable.setPublishedValue(variable.getCurrentValue());
		variable.setDefaultValue(defaultValue);
		variable.setFriendlyName(friendlyName);
		this.variables.put(id, variable);
	}

    public static void setDataForBlock(String id, PowerHookBlock block) {
        PowerHookManager.getInstance()._setDataForBlock(id, block);
    }

	/**
	 * Updates the registered block in place, so its ArtisanBlock callback, default data and
	 * friendly name remain. The experimental map is always replaced, even by null. The published
	 * map is replaced only by a non-null one. copyFields then takes the schedule, experiment name
	 * and variation id. Unknown ids are ignored.
	 */
	private void _setDataForBlock(String id, PowerHookBlock block) {
        PowerHookBlock existingBlock = this.blocks.get(id);
        
        if (existingBlock != null) {

            existingBlock.setExperimentalValue(block.getExperimentalValue());
            if (null != block.getPublishedValue()) {
                existingBlock.setPublishedValue(block.getPublishedValue());
            }
			existingBlock.copyFields(block);
		}
	}

    public static Map<String, PowerHookVariable> getAllVariables() {
        return PowerHookManager.getInstance()._getAllVariables();
    }
	
	/**
	 * Returns the live map rather than a copy, so any caller's changes alter the registry itself.
	 */
	private Map<String, PowerHookVariable> _getAllVariables() {
		return this.variables;
	}

    public static Map<String, PowerHookBlock> getAllBlocks() {
        return PowerHookManager.getInstance()._getAllBlocks();
    }
	
	private Map<String, PowerHookBlock> _getAllBlocks() {
		return this.blocks;
	}

    /**
     * The block registered under the id, or null when none is.
     */
    public static PowerHookBlock getBlock(String id) {
        return getAllBlocks().get(id);
    }
}
