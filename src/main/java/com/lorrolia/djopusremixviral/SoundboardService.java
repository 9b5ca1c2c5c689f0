/*
 * Dispatches soundboard action intents to the inherited request handlers and rewinds the current
 * sound to the start when play arrives during playback. It manages audio focus with a transient,
 * duck-pausing request on API 26 and later, and with music-stream focus on older releases. A
 * receiver registered in onCreate and removed in onDestroy turns the "audio becoming noisy"
 * broadcast into a pause command routed back through onStartCommand. The action strings returned
 * by the getters are the same literals onStartCommand compares against.
 */
package com.lorrolia.djopusremixviral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 *
 * The main service for the soundboard.
 */

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action; the check keeps any other action
            // from pausing playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.lorrolia.djopusremixviral.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly instead of starting the service, so the pause runs
                // through the same action dispatch as external commands; the zero flags and start
                // id are not read by that dispatch.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so it must be unregistered on that same
            // context, as onDestroy does; a failed registration is ignored.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
            // ignore errors
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove broadcast listeners
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
            // ignore errors
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and START_NOT_STICKY asks the system not to recreate the
        // service with a null intent after it is killed.
        if (intent != null) {
            final String action = intent.getAction();
            // Each action maps to one handler, and an unrecognised action is ignored.
            if ("com.lorrolia.djopusremixviral.soundboard.action.PLAY".equals(action)) {
                playIntent(intent);
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.lorrolia.djopusremixviral.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<SoundboardService>(this);
    }

    /**
     * When a sound is already playing and the player supports seeking, it jumps back to position 0
     * before the base class handles the play request, so a repeated press restarts playback.
     */
    @Override
    final void playIntent(Intent intent) {
        // reset position if playing
        if (state == State.Playing && player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(0);
        }

        super.playIntent(intent);
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built once and cached so that abandonAudioFocus passes the same request object that
        // requestAudioFocus used; only the API 26+ branches call this.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only while not already held, and audioFocus becomes Focused only when
        // the helper reports success, so a denied request leaves the state unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                audioFocus = AudioFocus.Focused;
            }
        } else {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only while held; on success the state drops to NoFocusNoDuck, and
            // on failure it stays Focused.
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
        } else {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonStreamFocus()) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks playback as running, then shows a notification reading "<playlist name> (<playing
        // text>)".
        setState(State.Playing);

        String playlistName = getPlaylistName();
        setNotificationText(playlistName + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /**
     * The soundboard takes no action on these playback callbacks from the base class.
     */
    @Override
    protected final void onTimedEvent(String id, long timeMillis) {
    }

    @Override
    protected final void onPlaybackSettled() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onStringEvent(String message) {
    }

    @Override
    final int getAudioUsage() {
        // Media usage with music content type describe this player's audio to the base class.
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        // These strings must match the literals in onStartCommand; the noisy receiver builds its
        // pause intent from getPauseAction.
        return "com.lorrolia.djopusremixviral.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lorrolia.djopusremixviral.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lorrolia.djopusremixviral.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.lorrolia.djopusremixviral.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.lorrolia.djopusremixviral.soundboard.action.REWIND";
    }
}
