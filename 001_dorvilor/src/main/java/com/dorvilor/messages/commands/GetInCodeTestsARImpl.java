package com.dorvilor.messages.commands;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Callback to communicate InCode Tests to the backend.
 */

public class GetInCodeTestsARImpl extends BaseExecutor {
    
    /**
     * Answers the request with a messageCallback holding the complete experiments under
     * "experiments".
     */
    @Override
    public void execute(ArtisanMessage message) {
        HashMap<String, Experiment> experiments = ArtisanExperimentManager.getAllExperiments();

        //loop through inCode tests set and check if null, do nothing if its null. Otherwise, append to local array and send it as a message callback
        List<Experiment> localExperimentArray = new ArrayList<Experiment>();
        for (Experiment experiment   : experiments.values()) {
            if(!(experiment.getExperimentName() == null || experiment.getDescription() == null || experiment.getDefaultVariant() == null || experiment.getVariants() == null)) {
                localExperimentArray.add(experiment);
            }
        }

        HashMap<String, Object> callbackData = new HashMap<String, Object>();
        callbackData.put("experiments", localExperimentArray);

        // The reply echoes the request's callbackId and carries this device's id.
        String callbackMessage = OutboundMessageManager.buildCallbackMessage(message, callbackData, getService().getState().getDeviceId());
        ArtisanDebug.i("", "Callback Message: " + callbackMessage);
        getService().getMessageManager().sendMessage(callbackMessage);

    }
}
