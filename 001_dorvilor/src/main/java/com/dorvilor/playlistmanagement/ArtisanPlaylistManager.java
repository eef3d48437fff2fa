/*
 * Keeps the app's active playlist in step with the server, the disk and the editor. A download
 * goes through the executor in stages: startDownload submits a PlaylistDownloadTask, which calls
 * setPlaylist; setPlaylist submits a ChangeSetDownloadTask, which calls addPlaylist on success or
 * reset on failure, and reset retries after ten minutes by timer. Applying a playlist restarts its
 * in-code experiments, sets power hook values and blocks, then hands it to the change manager.
 * State broadcasts and canvas updates switch the change manager between the user, everybody and
 * canvas playlists, and experiment start and stop events rewrite the active ids on disk.
 */
package com.dorvilor.playlistmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorvilor.changes.PlaylistChangesHandler;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.ArtisanPlaylistInCodeEntry;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ArtisanPlaylistManager extends BroadcastReceiver implements PlaylistManager {
    private IArtisanService service;
    private ArtisanPlaylist canvasPlaylist; //the canvas base playlist with the canvas changes merged in
    private ArtisanPlaylist canvasBasePlaylist; //a copy of the everybody playlist with the canvas base applied
    private ArtisanPlaylist userPlaylist; //the playlist last loaded from or written to disk
    private ArtisanPlaylist everybodyPlaylist; //the playlist applied while in edit mode
    private Object playlistLock;
    private PlaylistStorage fileManager;
    /**
     * Non-null only after a retry has been scheduled; every new schedule or download start cancels
     * the previous timer first.
     */
    private Timer downloadTimer;
    /**
     * Source of the playlist download, returned by getCurrentPlaylistId; while it is null,
     * startDownload schedules the timer instead of downloading.
     */
    private String playlistUrl;

    /**
     * everybodyPlaylist starts empty rather than null, while userPlaylist stays null until a load
     * or a successful save sets it.
     */
    public ArtisanPlaylistManager(final IArtisanService service) {
        this.service = service;
        this.fileManager = service.getFileManager();
        this.playlistLock = new Object();
        this.userPlaylist = null;
        this.downloadTimer = null;
        this.everybodyPlaylist = new ArtisanPlaylist();
    }

    /**
     * Returns null without touching disk when the state cannot record; otherwise userPlaylist is
     * replaced by whatever the load returns, null included.
     */
    private ArtisanPlaylist loadPlaylist() {
        if (!this.service.getState().canRecord()) {
            return null;
        }

        synchronized (this.playlistLock) {
            ArtisanPlaylist playlist = (ArtisanPlaylist) this.fileManager.loadPlaylist(new TypeReference<ArtisanPlaylist>() {
            });

            this.userPlaylist = playlist;
            return playlist;
        }
    }

    /**
     * Only a successful save replaces userPlaylist; on failure the previous one stays and false is
     * returned, which sends addPlaylist down its non-applying branch.
     */
    private boolean writePlaylistToDisk(final ArtisanPlaylist playlist) {
        boolean result = false;

        synchronized (this.playlistLock) {

            if (this.fileManager.savePlaylist(playlist)) {
                ArtisanDebug.d("Playlist entries were written to disk");
                this.userPlaylist = playlist;
                result = true;
            } else {
                ArtisanDebug.w("Failed to write playlist entries to disk");
            }
        }

        return result;
    }

    public final Timer getDownloadTimer() {
        return this.downloadTimer;
    }

    public final void reloadFromDisk() {

        final ArtisanPlaylist playlistFromDisk = loadPlaylist();
        applyPlaylist(playlistFromDisk);
    }

    private void applyPlaylist(final ArtisanPlaylist playlist) {
        if (!this.service.getState().canRecord()) {
            return;
        }

        if (playlist == null) {
            return;
        }

        // Stopping every experiment first means any experiment not listed in this playlist stays
        // stopped afterwards.
        ArtisanExperimentManager.stopAllExperiments();

        final Map<String, ArtisanPlaylistInCodeEntry> inCodeExps = playlist.getInCodeExperiments();

        for (final String id : inCodeExps.keySet()) {
            final ArtisanPlaylistInCodeEntry entry = inCodeExps.get(id);

            // An id with no registered experiment skips setPublishedValue but is still passed to
            // startExperiment.
            final Experiment experiment = ArtisanExperimentManager.getAllExperiments().get(id);
            if (experiment != null) {
                experiment.setPublishedValue(entry.getPublishedValue());
            }

            ArtisanExperimentManager.startExperiment(id, entry.getActiveValue(),
                    entry.getStartDate(),
                    entry.getEndDate(),
                    entry.getVariationId());
        }

        // Names are set one by one; this method does not clear variables or blocks that the
        // playlist leaves out.
        Map<String, PowerHookVariable> variables = playlist.getPowerHookVariables();
        for (final String variableName : variables.keySet()) {
            PowerHookManager.setValueForVariable(variableName, variables.get(variableName));
        }

        Map<String, PowerHookBlock> blocks = playlist.getPowerHookBlocks();
        for (final String blockName : blocks.keySet()) {
            PowerHookManager.setDataForBlock(blockName, blocks.get(blockName));
        }

        this.service.getChangeManager().setPlaylist(playlist);
    }

    /**
     * The playlist is reloaded from disk right before the write, so only its active keys change;
     * when nothing loads, nothing is written.
     */
    private void updateExperimentIds(final Set<String> playlistIds) {
        final ArtisanPlaylist latestPlaylist = loadPlaylist();

        if (latestPlaylist != null) {
            latestPlaylist.setActiveExperimentKeys(playlistIds);
            writePlaylistToDisk(latestPlaylist);
        }
    }

    @Override
    public final void reset() {
        // Downloads nothing now; it only arranges a download ten minutes later.
        scheduleDownloadTimer();
    }

    //start a regular download operation
    public final void refreshPlaylist() {
        startDownload(false);
    }

    /**
     * Cancelling the pending timer first keeps a timed retry from starting a second download. With
     * recording paused nothing is scheduled at all, so downloads stop until startDownload is
     * called again.
     */
    private void startDownload(final boolean isCodeUpdate) {
        if (this.downloadTimer != null) {
            this.downloadTimer.cancel();
            this.downloadTimer = null;
        }
        if (!this.service.getState().isRecordingPaused()) {

            if (this.playlistUrl == null) {
                scheduleDownloadTimer();
            } else {
                this.service.getExecutorService().submit(new PlaylistDownloadTask(this, this.service, isCodeUpdate));
            }
        } else {
            ArtisanDebug.d("", "Playlist download operation not scheduled due to permanent disabled property in arconfig");
        }
    }

    private void scheduleDownloadTimer() {
        if (this.downloadTimer != null) {
            this.downloadTimer.cancel();
            this.downloadTimer = null;
        }

        // A new Timer is needed each time because a cancelled Timer cannot schedule further tasks.
        this.downloadTimer = new Timer();

        // The logged 10 minutes matches the 600000 ms delay below; change both together.
        ArtisanDebug.d("", String.format("Playlist download operation scheduled, next download will start aftr %d minutes", Long.valueOf(10L)));

        //download again in ten minutes
        this.downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshPlaylist();
            }
        }, 600000L);
    }

    /**
     * For a regular download the raw playlist reaches the change manager at once, before its
     * change sets arrive; a code update skips that step. In both cases ChangeSetDownloadTask
     * finishes the work by calling addPlaylist or reset.
     */
    @Override
    /***
     * Forwards the playlist to the change manager and downloads its change sets
     *
     * @param playlist
     * @param isCodeUpdate
     */
    public final void setPlaylist(final ArtisanPlaylist playlist, final boolean isCodeUpdate) {

        //forward the playlist config directly to the change manager
        if (!isCodeUpdate) {
            this.service.getChangeManager().forwardPlaylist(playlist);
        }

        this.service.getExecutorService().submit(new ChangeSetDownloadTask(playlist, this.service, isCodeUpdate));
    }

    @Override
    /***
     * Stores the playlist and applies most recent playlist entries
     *
     * @param playlist
     * @param isCodeUpdate
     */
    public final void addPlaylist(final ArtisanPlaylist playlist, final boolean isCodeUpdate) {
        // A code update is never written to disk. Code updates and failed saves share the first
        // branch, where only a code update in edit mode becomes the everybody playlist. A
        // successful regular save outside edit mode applies userPlaylist, which the save has just
        // set to this playlist.
        if (isCodeUpdate || !writePlaylistToDisk(playlist)) {
            //in edit mode, a code update becomes the everybody playlist
            if (isCodeUpdate && this.service.getState().isEditMode()) {
                this.everybodyPlaylist = playlist;

                if (!this.service.getState().isEditingScreen()) {
                    ArtisanDebug.d("Artisan Changes", "Applying everybody playlist");
                    // The apply is wrapped in onScreenExit and onScreenEnter, the same order
                    // applyToChangeManager uses.
                    this.service.getChangeManager().onScreenExit();
                    applyPlaylist(this.everybodyPlaylist);
                    this.service.getChangeManager().onScreenEnter();
                }
            }

        } else if (!this.service.getState().isEditMode()) {
            applyPlaylist(this.userPlaylist);
        }

        this.service.getAnalyticsManager().onPlaylistUpdated();
    }

    @Override
    public final boolean isEnabled() {
        // False when no playlist is loaded, when its key set is null, or when that set is empty.
        final Set<String> playlistIds = getPlaylistIds();
        return playlistIds != null && !playlistIds.isEmpty();
    }

    @Override
    public final boolean hasActiveVariants() {
        return isEnabled();
    }

    @Override
    public final Set<String> getPlaylistIds() {
        // A fresh empty set when nothing is loaded; otherwise whatever getActiveExperimentKeys
        // returns, which the notify handlers modify before writing.
        if (this.userPlaylist == null) {
            return new HashSet<String>();
        }

        return this.userPlaylist.getActiveExperimentKeys();
    }

    @Override
    public final Set<String> getVariationIds() {
        return getPlaylistIds();
    }

    @Override
    public final void loadPlaylistFromUrl(String playlistUrl) {
        this.setPlaylistUrl(playlistUrl, true);
    }

    @Override
    public final void removePlaylist(final String playlistUrl) {
        this.setPlaylistUrl(playlistUrl, false);
    }

    private void setPlaylistUrl(final String playlistUrl, final boolean isCodeUpdate) {
        boolean urlChanged = false;
        // Outside edit mode a new url counts as changed; in edit mode it never does. Example: the
        // url is "a", not editing, and removePlaylist("a") is called; urlChanged and isCodeUpdate
        // are both false, so the url is stored and no download starts. A code update always
        // downloads.
        if ((this.playlistUrl == null || !this.playlistUrl.equals(playlistUrl)) && !this.service.getState().isEditMode()) {
            urlChanged = true;
        }

        //set new url
        this.playlistUrl = playlistUrl;

        //kick off download operation if url changed
        if (isCodeUpdate || urlChanged) {
            this.startDownload(isCodeUpdate);
        }
    }

    @Override
    public final String getCurrentPlaylistId() {
        return this.playlistUrl;
    }

    //will be called each time an experiment is started
    @Subscribe
    public void notifyExperimentStarted(final ArtisanExperimentStarted event) {
        // Adding an id that is already present leaves the set unchanged, yet the playlist is still
        // reloaded and rewritten.
        final String expId = event.getVariationId();
        if (expId != null) {
            final Set<String> playlistIds = this.getPlaylistIds();
            playlistIds.add(expId);
            this.updateExperimentIds(playlistIds);
        }
    }

    //will be called each time an experiment is stopped
    @Subscribe
    public void notifyExperimentStopped(final ArtisanExperimentStopped event) {
        final String expId = event.getVariationId();
        if (expId != null) {
            final Set<String> playlistIds = this.getPlaylistIds();

            playlistIds.remove(expId);
            this.updateExperimentIds(playlistIds);
        }
    }

    //handles changes in the ArtisanState
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Intents without extras are dropped, because the choice below depends on which change
        // extras are present.
        if (intent.getExtras() == null) {
            return;
        }

        final String action = intent.getAction();
        if (ArtisanState.STATE_CHANGED_ACTION.equals(action)) {
            //if the editing screen or edit mode changed we need to change the playlist
            //we have loaded for the change manager to respond to
            if (intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED_EXTRA) ||
                    intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED_EXTRA)) {

                // Edit mode with no screen being edited shows the everybody playlist and empties
                // the canvas playlist; edit mode while editing a screen shows the canvas playlist;
                // leaving edit mode shows the user playlist. Any other combination changes
                // nothing.
                if (this.service.getState().isEditMode() && !this.service.getState().isEditingScreen()) {
                    //for now we just have an empty canvas playlist
                    this.canvasPlaylist = new ArtisanPlaylist();

                    applyToChangeManager(this.everybodyPlaylist);

                    // Only a change of editing screen clears the playlists, and it does so through
                    // a task on the executor.
                    if (intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED_EXTRA)) {
                        this.clearPlaylists();
                    }
                } else if (this.service.getState().isEditMode() && this.service.getState().isEditingScreen()) {
                    applyToChangeManager(canvasPlaylist);
                } else if (intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED_EXTRA) && !this.service.getState().isEditMode() &&
                        !this.service.getState().isEditingScreen()) {
                    applyToChangeManager(this.userPlaylist);
                }
            }
        }
    }

    @Override
    public final void applyCanvasUpdate(CanvasPlaylistUpdate message) {
        // The base is a fresh copy of everybodyPlaylist on each call. If everybodyPlaylist is null
        // the previous base is reused, and if there is no base an empty playlist is used. Only a
        // non-empty canvas base from the message replaces the base's canvas changes.
        PlaylistCanvasChanges base = message.getCanvasBase();

        if (this.everybodyPlaylist != null) {
            this.canvasBasePlaylist = copyPlaylist(this.everybodyPlaylist);
        }

        if (this.canvasBasePlaylist == null) {
            this.canvasBasePlaylist = new ArtisanPlaylist();
        }

        if (base != null && base.size() > 0) {
            this.canvasBasePlaylist.setCanvasChanges(base);
        }

        PlaylistCanvasChanges changes = message.getCanvasChanges();
        // Copied so that merging the changes never alters canvasBasePlaylist. A failed copy leaves
        // canvasPlaylist null, and applyToChangeManager ignores null.
        this.canvasPlaylist = copyPlaylist(this.canvasBasePlaylist);

        if (changes != null && this.canvasPlaylist != null) {
            this.canvasPlaylist.mergeCanvasChanges(changes);
        }

        //if we are in edit mode apply these to the change manager
        if (this.service.getState().isEditMode()) {
            applyToChangeManager(this.canvasPlaylist);
        }
    }

    /**
     * Null is ignored, and the swap happens between an exit call and an enter call on the change
     * manager.
     */
    private void applyToChangeManager(ArtisanPlaylist playlist) {
        if (playlist != null) {
            PlaylistChangesHandler changeHandler = this.service.getChangeManager();
            changeHandler.onScreenExit();
            changeHandler.setPlaylist(playlist);
            changeHandler.onScreenEnter();
        }
    }

    @Override
    public final void clearPlaylists() {
        // Returns at once; the loader runs later on the executor.
        service.getExecutorService().submit(new EverybodyPlaylistLoader(service));
    }

    /**
     * Copies through JSON: the playlist writer serializes the playlist and the shared mapper reads
     * it back, so the copy holds only what that writer outputs. Returns null when the text is
     * empty or either step throws.
     */
    private ArtisanPlaylist copyPlaylist(ArtisanPlaylist original) {
        ArtisanPlaylist result = null;
        ObjectMapper mapper = JsonConfig.getMapper();
        ObjectWriter writer = JsonConfig.createPlaylistWriter();

        try {
            String playlistJson = writer.writeValueAsString(original);

            if (!TextUtils.isEmpty(playlistJson)) {
                result = mapper.readValue(playlistJson, new TypeReference<ArtisanPlaylist>() {

                });
            }

        } catch (JsonProcessingException e) {
            ArtisanDebug.e("Error parsing playlist for copy", e);
        } catch (IOException e) {
            ArtisanDebug.e("Error parsing playlist for copy", e);
        }

        return result;
    }
}
