/*
 * Drives one MediaPlayerWrapper through Stopped, Preparing, Playing and Paused as subclasses turn
 * intents into process* calls. Playing a new path resets or creates the player and prepares it
 * asynchronously; the prepared callback starts it only when focus is held, and AudioFocusHelper
 * starts or pauses it later as focus changes. Track completion, a data-source error and a stop
 * request all go through processStopRequest, which releases the player, drops focus and the
 * notification, and stops the service. The playlist is a static field shared with other
 * components.
 */
package com.lorrolia.djopusremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks of the current playlist, or a stream URL, in a foreground service that holds
 * audio focus while it plays. Subclasses name the actions and handle focus requests.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum State { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocusNoDuck, Focused }

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    // The playlist whose name and tracks are played, handed over by the playlist managers.
    private static volatile Playlist playlist;

    /**
     * Read by AudioFocusHelper to decide whether regained focus restarts the player.
     */
    protected State state = State.Stopped;
    /**
     * Null until the first play, and null again after releasePlayback.
     */
    protected MediaPlayerWrapper player;
    protected AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    protected AudioFocusHelper audioFocusHelper;

    /**
     * The path or URL last given to the player; it lets a repeated play request resume instead of
     * restart.
     */
    private String source;
    /**
     * Position of the current track in the playlist; -1 means none, so the next skip goes to track
     * 0.
     */
    private int trackIndex = -1;
    private String notificationText;

    public static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer, because getSystemService needs the
        // service attached to its context.
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        releasePlayback();
        super.onDestroy();
    }

    /**
     * Plays the track named by the intent's data, a file path or URL. The same track again goes
     * on from where it is; without data, the current track goes on.
     */
    void playIntent(Intent intent) {
        Uri data = intent.getData();
        // With no data the current source is reused; if nothing has been played yet, both are null
        // and the request is ignored.
        String path = data == null ? source : data.toString();
        if (path == null) {
            return;
        }
        // An explicit TRACK_INDEX extra wins. Otherwise a request without data keeps the index,
        // and new data is looked up in the playlist, giving 0 when not found.
        trackIndex = intent.getIntExtra("com.lorrolia.djopusremixviral.extra.TRACK_INDEX", data == null ? trackIndex : indexOf(path));
        // Resuming needs the same path and a player in a state that allows START; anything else
        // restarts through play.
        if (path.equals(source) && player != null && player.canPerform(MediaPlayerWrapper.Operation.START)) {
            requestAudioFocus();
            if (audioFocus == AudioFocus.Focused) {
                player.start();
            }
            // Set to Playing even without focus, so a later focus gain starts the player.
            setState(State.Playing);
        } else {
            play(path);
        }
    }

    void processPauseRequest(boolean ignoreIfStopped) {
        // With ignoreIfStopped false, a stopped service is still marked Paused.
        if (state == State.Stopped && ignoreIfStopped) {
            return;
        }
        if (player != null) {
            player.pause();
        }
        setState(State.Paused);
        onPlaybackSettled();
    }

    void processPauseIfPlayingRequest() {
        if (state == State.Playing) {
            processPauseRequest(true);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (state == State.Paused) {
            playIntent(intent);
        }
    }

    void processSkipRequest() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        // Wraps around: with 3 tracks, index 2 gives 0, and index -1 also gives 0.
        int next = (trackIndex + 1) % current.tracks.size();
        Intent intent = new Intent(getPlayAction(), Uri.parse(current.tracks.get(next).file));
        intent.putExtra("com.lorrolia.djopusremixviral.extra.TRACK_INDEX", next);
        // If the next file equals the current source, as in a one-track playlist, playIntent
        // resumes it instead of restarting.
        playIntent(intent);
    }

    void processRewindRequest() {
        // Seeks only when the wrapper allows it; the state is left unchanged.
        if (player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    void processUrlRequest(Intent intent) {
        if (intent.getData() != null) {
            // A URL is not a playlist track, so the index is cleared, and play restarts even for
            // the same URL.
            trackIndex = -1;
            play(intent.getData().toString());
        }
    }

    void processStopRequest() {
        releasePlayback();
        setState(State.Stopped);
        onPlaybackStopped();
        // Playback is released and the state set before the subclass hook runs; then the service
        // ends itself.
        stopSelf();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getAudioUsage())
                .setContentType(getAudioContentType())
                .build();
    }

    void setState(State state) {
        this.state = state;
    }

    String getPlaylistName() {
        // The volatile field is read once, so a concurrent setPlaylist cannot swap the playlist
        // between the null check and the read; a missing playlist or name falls back to the app
        // name.
        Playlist current = playlist;
        return current != null && current.name != null ? current.name : getString(R.string.app_name);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O; this one uses low importance.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), getActionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), getActionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), getActionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), getActionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), getActionIntent(getStopAction()))
                .build();
        // Makes this a foreground service; releasePlayback later removes the notification with
        // stopForeground(true).
        startForeground(R.id.audio_playback_notification, notification);
    }

    private PendingIntent getActionIntent(String action) {
        // Each button targets this concrete subclass with its own action. Intents with different
        // actions are not equal, so the five PendingIntents stay separate even though all use
        // request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int indexOf(String path) {
        Playlist current = playlist;
        if (current != null) {
            List<AudioItem> tracks = current.tracks;
            for (int i = 0; i < tracks.size(); i++) {
                if (path.equals(tracks.get(i).file)) {
                    return i;
                }
            }
        }
        // An unmatched path and a missing playlist both give 0.
        return 0;
    }

    private void play(String path) {
        // Focus is requested before preparing, so the prepared callback already knows whether it
        // may start.
        requestAudioFocus();
        if (player == null) {
            player = new MediaPlayerWrapper(getAudioAttributes(), new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (audioFocus == AudioFocus.Focused) {
                        // Without focus, the prepared player waits until AudioFocusHelper gets
                        // focus while the state is Playing.
                        player.start();
                    }
                    onTimedEvent(source, System.currentTimeMillis());
                    // The subclass's own onPrepared runs after the timed event.
                    AudioService.this.onPrepared(mediaPlayer);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Completion does not advance to the next track; it ends playback through
                    // processStopRequest.
                    onPlaybackCompleted();
                    processStopRequest();
                }
            });
        } else {
            player.reset();
            // A reused player is reset before it takes new data, and subclasses are told.
            onPlaybackReset();
        }
        // Set before prepareAsync so the prepared callback reports the new path.
        source = path;
        setState(State.Preparing);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException ex) {
            // Only IOException is caught here; its message is passed on and playback stops.
            onStringEvent(ex.getMessage());
            processStopRequest();
        }
    }

    private void releasePlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        source = null;
        abandonAudioFocus();
        stopForeground(true);
    }

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    // Called when playback of a track starts, with its source and the time.
    protected abstract void onTimedEvent(String id, long timeMillis);

    // Called when a pause leaves the player at rest.
    protected abstract void onPlaybackSettled();

    // Called when the player is reset to take another track.
    protected abstract void onPlaybackReset();

    /**
     * Called after the release, with the state already Stopped, just before stopSelf.
     */
    protected abstract void onPlaybackStopped();

    /**
     * Called when a track ends, before the stop that follows it.
     */
    protected abstract void onPlaybackCompleted();

    // Called with the message of an error.
    protected abstract void onStringEvent(String message);

    // The usage of the audio attributes.
    abstract int getAudioUsage();

    // The content type of the audio attributes.
    abstract int getAudioContentType();

    /**
     * The action strings used by the notification buttons and by the intent built for a skip.
     */
    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();
}
