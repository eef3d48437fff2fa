/*
 * Applies the active playlist's changes to the views of one activity and undoes them again.
 * applyChanges looks up the changes for the activity's canonical class name, loads view metadata
 * and collects the tagged views from the window's decor view. On the UI thread it then passes each
 * matching view and its metadata to every change for that tag, and posts ArtisanChangesApplied.
 * Each applied screen is pushed onto a stack, and unwindChanges pops the latest one, checks that
 * it belongs to the given activity and reverts its changes on the UI thread.
 */
package com.dorvilor.playlistchanges;

import android.app.Activity;
import android.view.View;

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
import com.dorvilor.viewtag.ViewTagReader;

import java.util.Map;
import java.util.Stack;

public final class PlaylistChangesApplier implements PlaylistChangesController {
    private IArtisanService service;
    /**
     * Last-in-first-out record of screens whose changes were applied; each unwind removes only the
     * top entry.
     */
    private Stack<PlaylistScreenChanges> appliedChanges;
    /**
     * Null until setPlaylist runs, and while it is null both apply and unwind return at once.
     */
    private ArtisanPlaylist playlist;

    public PlaylistChangesApplier(final IArtisanService service) {
        this.appliedChanges = new Stack<PlaylistScreenChanges>();
        this.service = service;
    }

    public final void applyChanges(final Activity activity) {
        if (this.playlist == null) {
            ArtisanDebug.d("Artisan Changes", "No active playlist yet, so not applying any changes.");
            return;
        }
        
        if (activity == null) {
            ArtisanDebug.d("Artisan Changes", "Can't get current activity, so not applying any changes.");
            return;
        }

        // A non-empty stack is only logged; the new screen is still applied and stacked on top.
        if (this.appliedChanges.size() > 0) {
            ArtisanDebug.w("Artisan Changes", "Applying changes before all previous changes were unwound");
        }

        // Changes are keyed by the activity's canonical class name, the same name unwindChanges
        // compares against the popped entry.
        final PlaylistScreenChanges screenChanges = this.playlist.getCanvasChanges().getScreenChanges(activity.getClass().getCanonicalName());
        
        if (screenChanges == null) {
            ArtisanDebug.d("Artisan Changes", "No changes for current screen");
            return;
        }

        // Metadata is loaded here, before the UI-thread task asks the canvas manager for each
        // view's data.
        this.service.getCanvasManager().loadViewMetaData();

        // Tagged views are collected now on the calling thread, and the runnable reads this map
        // later.
        final Map<String, View> taggedViews = ViewTagReader.collectTaggedViews(activity.getWindow().getDecorView());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final String viewTag : screenChanges.getVariationIds()) {
                    final View view = taggedViews.get(viewTag);
                    
                    if (view != null) {
                        final ViewMetaData data = service.getCanvasManager().getViewMetaData(view);
                        
                        for (PlaylistViewChanges changes : screenChanges.getChangesForVariation(viewTag)) {
                            // A failing change is logged and the loop moves on, so one bad change
                            // does not stop the rest or the applied event.
                            try {
                                changes.captureOriginalValues(view, data);
                            } catch (Exception e) {
                                ArtisanDebug.e("problem applying changes: ", e);
                            }
                        }
                    }
                }
                
                EventBus.post(new ArtisanChangesApplied());
            }
        });

        // The push happens right after the runnable is scheduled, so the stack may list a screen
        // before its changes have run on the UI thread.
        this.appliedChanges.push(screenChanges);
    }

    public final void unwindChanges(final Activity activity) {
        if (this.playlist == null) {
            ArtisanDebug.d("Artisan Changes", "No active playlist yet, so not applying any changes.");
            return;
        }
        
        if (activity == null) {
            ArtisanDebug.d("Artisan Changes", "Can't get current activity, so not applying any changes.");
            return;
        }

        // An empty stack means nothing is left to pop since the last unwind.
        if (this.appliedChanges.size() == 0) {
            ArtisanDebug.d("Artisan Changes", "No changes to unwind");
            return;
        }
        
        final PlaylistScreenChanges screenChanges = this.appliedChanges.pop();

        // The entry is popped before this check, so when its screen name differs from the
        // activity's it is dropped and not pushed back.
        if (screenChanges == null || !screenChanges.getScreenName().equals(activity.getClass().getCanonicalName())) {
            ArtisanDebug.w("Artisan Changes", "No changes to unwind for the current screen");
            return;
        }

        this.service.getCanvasManager().loadViewMetaData();

        final Map<String, View> taggedViews = ViewTagReader.collectTaggedViews(activity.getWindow().getDecorView());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final String viewTag : screenChanges.getVariationIds()) {
                    final View view = taggedViews.get(viewTag);
                    
                    for (PlaylistViewChanges changes : screenChanges.getChangesForVariation(viewTag)) {
                        try {
                            changes.revertChanges(view);
                        } catch (Exception e) {
                            ArtisanDebug.e("problem unwinding changes: ", e);
                        }
                    }
                }
                
                // Posted once after every variation has been processed, even when some reverts
                // failed.
                EventBus.post(new ArtisanChangesUnwound());
            }
        });
    }

    @Override
    public final void setPlaylist(ArtisanPlaylist playlist) {
        this.playlist = playlist;
    }
    
    @Override
    public final ArtisanPlaylist getPlaylist() {
        return playlist;
    }

    /**
     * Does nothing when the service has no last connected activity.
     */
    @Override
    public final void unwindLastScreen() {
        Optional<Activity> lastConnectedClient = this.service.getLastConnectedClient();
        
        if (lastConnectedClient.isPresent()) {
            this.unwindChanges(lastConnectedClient.get());
        }
    }

    @Override
    public final void applyToLastScreen() {
        Optional<Activity> lastConnectedClient = this.service.getLastConnectedClient();
        
        if (lastConnectedClient.isPresent()) {
            this.applyChanges(lastConnectedClient.get());
        }
    }

    /**
     * Merges this playlist into the target rather than replacing it; with no playlist set, the
     * target is left untouched.
     */
    @Override
    public final void copyPlaylistTo(ArtisanPlaylist targetPlaylist) {
        if (this.playlist != null) {
            targetPlaylist.merge(this.playlist);
        }
    }
}
