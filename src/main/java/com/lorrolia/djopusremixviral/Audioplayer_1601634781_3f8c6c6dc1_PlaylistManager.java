/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, while onStartCommand handles cancel requests on the main thread before the cancel intent
 * is queued. Load stores its result in the static loadedPlaylist. Expand reads that playlist,
 * rebuilds its tracks from resource string arrays and puts the result back, so a load or
 * setSharedPlaylist must come first. Save writes whatever loadedPlaylist holds. Each step goes
 * through setStatus into SharedPreferences, so other components can poll progress with the static
 * helpers, and results are reported through local broadcasts carrying EXTRA_STATUS.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives.
     * Load, expand and the setter replace it, and save reads it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the current load or save job so the main thread can mark it CANCELLED. Each load and
     * each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared afterwards, so later load and expand intents
     * handled by the same instance report as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager() {
        super("Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist){ loadedPlaylist = playlist; }

    static Playlist getSharedPlaylist(){ return loadedPlaylist; }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so that destroying the service does not interrupt a file
        // write. The loader's isSaving test therefore matters only when status was changed after
        // the save began.
        if(status != PlaylistStatus.SAVING) {
            // Interrupt the loader job if it's still running
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isExpanding() || expander.isBuilding())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread at delivery time, before the intent waits in the queue, so a
        // cancel reaches a job already running in onHandleIntent. The cancel intent is still
        // passed to super and later reaches onHandleIntent, which ignores it.
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelRequested = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale.
                // createLoadIntent passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist fetchedPlaylist;
                // A null or empty filename ends the load with ERROR_LOADING, and the error
                // broadcast then carries no filename for null.
                if(filename != null && !"".equals(filename))
                    fetchedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrives mid-load discards
                // the result, although loadPlaylist has already handed a fresh playlist to
                // AudioService.
                if (cancelRequested || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null covers STALE, NOT_FOUND and ERROR_LOADING, and a failed loader leaves the
                // status at LOADING. The status name lets receivers tell these cases apart.
                if(fetchedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so a receiver that calls getSharedPlaylist
                    // gets the new playlist.
                    loadedPlaylist = fetchedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fetchedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                String filename;
                int unexpandedFilesResId;
                int titleResId;
                int descriptionResId;
                int trackTypesResId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpand;
                // Expansion works only on the playlist that is already shared, so it fails with
                // ERROR_EXPANDING if nothing has been loaded or set.
                Playlist source = loadedPlaylist;
                if(source == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = source.id;
                // The four array ids default to 0, which names no resource, so callers must supply
                // all of them or getStringArray throws.
                unexpandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the flag set the save is
                // attempted and savePlaylist reports ERROR_SAVING.
                saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expandedPlaylist = null;
                }
                else {
                    if(source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel a build in progress.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] unexpandedFiles = resources.getStringArray(unexpandedFilesResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's createdMillis,
                                // version, updatedMillis and source; only the tracks come from
                                // the resource arrays.
                                expander.createdMillis = source.createdMillis;
                                expander.version = source.version;
                                expander.updatedMillis = source.updatedMillis;
                                expander.source = source.source;
                                expandedPlaylist = expander.expand(unexpandedFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during expand or build discards the result and leaves the shared
                // playlist unchanged.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is broadcast before the optional save, after which the stored
                    // status moves on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, as the shared reference does below.
                    AudioService.setPlaylist(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpand)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist. If it is null or the filename is missing, the result
                // is ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)){
                // do nothing - just exit
            }
        }
    }

    // Loads the playlist from the given file, unless it is older than maxAgeMilliSecs
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist result = null;
        long lastModifiedMillis;
        long now;
        long ageMillis;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when the request
                // began.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status from
                // LOADING.
                if(loader.isCancelled() || loader.hasFailed()){

                } else {
                    lastModifiedMillis = loader.createdMillis;
                    ageMillis = now - lastModifiedMillis;
                    // Age comes from the playlist's createdMillis. For example, with maxAge
                    // 86400000 and createdMillis one hour before now, age is 3600000, which is
                    // within the limit, so the playlist is FRESH. A createdMillis later than now
                    // gives a negative age and counts as STALE unless maxAge is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setPlaylist(result);
                    }
                    else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist sourcePlaylist, String filename){
        if(sourcePlaylist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any earlier one in the field, and onDestroy skips cancelling
        // it while status is SAVING.
        loader = new Playlist.PlaylistLoader(sourcePlaylist);
        if(loader == null)
            return;
        try { loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition is committed synchronously, so a readStatus call from another component
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because the value lives in preferences, a
     * status such as LOADING remains stored if the process dies mid-job.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid queuing a load or expand while one of them is still in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 = always load
        return intent;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it.
     */
    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Private preferences file that holds only the status key.
     */
    private static final String PREFS_GROUP = "com.lorrolia.djopusremixviral.Audioplayer_1601634781_3f8c6c6dc1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.lorrolia.djopusremixviral.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.lorrolia.djopusremixviral.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrolia.djopusremixviral.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorrolia.djopusremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorrolia.djopusremixviral.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrolia.djopusremixviral.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrolia.djopusremixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrolia.djopusremixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorrolia.djopusremixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PREFIX = "com.lorrolia.djopusremixviral.Audioplayer_1601634781_3f8c6c6dc1.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the default max age for load intents.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    /**
     * The action constants are private, so receivers use this prefix to build the action strings
     * they register for.
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
}
