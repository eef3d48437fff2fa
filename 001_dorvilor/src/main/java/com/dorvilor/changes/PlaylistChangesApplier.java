package com.dorvilor.changes;

import android.app.Activity;
import android.view.View;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.optional.Optional;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanChangesApplied;
import com.dorvilor.otto.event.ArtisanChangesUnwound;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistScreenChanges;
import com.dorvilor.playlist.model.PlaylistViewChanges;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewtags.ViewTagMapper;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Each applyChanges pushes the screen's changes onto a stack. Each unwindChanges takes that
 * screen's newest entry off the stack and reverts it, so calls are expected in enter/exit pairs.
 */
public final class PlaylistChangesApplier implements PlaylistChangesHandler {
	
	/*
	 * Fields
	 */	
	private ArtisanPlaylist playlist;
	private Stack<PlaylistScreenChanges> changesStack = new Stack<>();
	private IArtisanService service;

	/*
	 * Constructor
	 */	
	public PlaylistChangesApplier(IArtisanService service) {
		this.service = service;
	}
		
	/*
	 * Public Methods
	 */
	/**
	 * Apply the changes from a new playlist to the specified activity. 
	 * Call when a screen is entered.
	 * @param activity the activity to apply changes to
	 */
	public void applyChanges(final Activity activity) {
		if (playlist == null) {
			ArtisanDebug.d("Artisan Changes", "No active playlist yet, so not applying any changes.");
			return;
		}

		if (activity == null) {
			ArtisanDebug.d("Artisan Changes", "Can't get current activity, so not applying any changes.");
			return;
		}
		
		// This only warns; the changes are still applied and pushed, so the stack can hold several
		// entries.
		if (changesStack.size() > 0) {
			ArtisanDebug.w("Artisan Changes", "Applying changes before all previous changes were unwound");
		}
		
		// pull out the changes for this screen and apply them
		final PlaylistScreenChanges screenChanges = playlist.getCanvasChanges().getScreenChanges(activity.getClass().getCanonicalName());
		if (screenChanges == null) {
			ArtisanDebug.d("Artisan Changes", "No changes for current screen");
			return;
		}
		
		// Load the view metadata before applying any changes
		this.service.getCanvasManager().loadViewMetaData();		
		// Tagged views are collected on the calling thread, and the runnable uses this snapshot.
		final Map<String, View> viewMap = ViewTagMapper.collectTaggedViews(activity.getWindow().getDecorView());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Variation ids with no matching tagged view are skipped.
				for (String variationId : screenChanges.getVariationIds()) {
					View taggedView = viewMap.get(variationId);
					if (taggedView == null) {
						continue;
					}
					
					ViewMetaData metaData = service.getCanvasManager().getViewMetaData(taggedView);
					
					List<PlaylistViewChanges> viewChangesList = screenChanges.getChangesForVariation(variationId);
					for (PlaylistViewChanges viewChanges : viewChangesList) {
						// a change is applied only while its schedule runs
						if (!ArtisanExperimentManager.isRunning(ArtisanExperimentManager.getNowUTC(),
								viewChanges.getStartDate(), viewChanges.getEndDate())) {
							continue;
						}
						// make sure to capture the view's original values before applying changes
						try {
							// A failure on one change is logged, and the remaining changes still
							// run.
							viewChanges.captureOriginalValues(taggedView, metaData);
						} 
						catch (Exception e) {
							ArtisanDebug.e("problem applying changes: ", e);
						}
					} // end for playlistChanges

				} // end for view tags		
				
				// notify the UI that we changed
				EventBus.post(new ArtisanChangesApplied());				
			}
		});
		
		// Pushed right after runOnUiThread; off the UI thread the runnable may not have run yet.
		changesStack.push(screenChanges);
	}

	public void unwindChanges(final Activity activity) {
		if (playlist == null) {
			ArtisanDebug.d("Artisan Changes", "No active playlist yet, so not applying any changes.");
			return;
		}

		if (activity == null) {
			ArtisanDebug.d("Artisan Changes", "Can't get current activity, so not applying any changes.");
			return;
		}

		if (changesStack.size() == 0) {
			ArtisanDebug.d("Artisan Changes", "No changes to unwind");
			return;			
		}		
		
		// The newest entry for this screen is taken, whichever screen's entry is on top.
		PlaylistScreenChanges found = null;
		for (int i = changesStack.size() - 1; i >= 0 && found == null; i--) {
			if (changesStack.get(i).getScreenName().equals(activity.getClass().getCanonicalName())) {
				found = changesStack.remove(i);
			}
		}
		final PlaylistScreenChanges screenChanges = found;
		if (screenChanges == null) {
			ArtisanDebug.w("Artisan Changes", "No changes to unwind for the current screen");
			return;			
		}
		
		this.service.getCanvasManager().loadViewMetaData();		
		final Map<String, View> viewMap = ViewTagMapper.collectTaggedViews(activity.getWindow().getDecorView());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (String variationId : screenChanges.getVariationIds()) {
					View taggedView = viewMap.get(variationId);

					List<PlaylistViewChanges> viewChangesList = screenChanges.getChangesForVariation(variationId);
					for (PlaylistViewChanges viewChanges : viewChangesList) {
						try {
							// Each revert is isolated, so one exception does not stop the rest.
							viewChanges.revertChanges(taggedView);
						} 
						catch (Exception e) {
							ArtisanDebug.e("problem unwinding changes: ", e);
						}
					} // end for playlistChanges

				} // end for view tags
					
				// notify UI that it changed
				EventBus.post(new ArtisanChangesUnwound());				
			}
		});
	}

	
	/*
	 * Interface implementations
	 */	
	@Override
	public void setPlaylist(ArtisanPlaylist aPlaylist) {
		this.playlist = aPlaylist;
	}

	@Override
	public ArtisanPlaylist getPlaylist() {
		return playlist;
	}

	@Override
    public void onScreenExit() {
        // Nothing happens when no client is connected; otherwise the client is cast to Activity.
        Optional optionalActivity = service.getLastConnectedClient();
        if (optionalActivity.isPresent()) {
            Activity activity = (Activity) optionalActivity.get();
            unwindChanges(activity);
        }
    }

	@Override
	public void onScreenEnter() {
        Optional optionalActivity = service.getLastConnectedClient();
        if (optionalActivity.isPresent()) {
            Activity activity = (Activity) optionalActivity.get();
            applyChanges(activity);
        }
    }
	
	@Override
	public void forwardPlaylist(ArtisanPlaylist upstreamPlaylist) {
		// When no playlist is set yet, the upstream playlist is left unchanged.
		if (this.playlist != null) {
			upstreamPlaylist.merge(playlist);
		}
	}

}
