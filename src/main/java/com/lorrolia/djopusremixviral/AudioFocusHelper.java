/*
 * Wraps the system AudioManager for one AudioService, offering both the AudioFocusRequest calls
 * and the older stream-type calls. Each call returns true only when the manager answers
 * AUDIOFOCUS_REQUEST_GRANTED. From focus callbacks it writes the service's audioFocus field and
 * drives its player directly, so it reads state and player as the service leaves them.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService. As the focus listener it pauses the
 * player when focus is lost and starts it again when focus comes back.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestStreamFocus(int streamType) {
        // Asks for a transient gain that lets other apps duck; this helper is the listener for the
        // stream-type calls.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonStreamFocus() {
        // Must pass the same listener object as requestStreamFocus, which is this helper.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The state stays Playing while focus is away, so playback goes on when it comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            if (service.state == AudioService.State.Playing) {
                // Only a service in the Playing state is restarted; a paused one stays paused.
                service.player.start();
            }
        } else if (focusChange < 0) {
            // Every kind of loss is negative.
            service.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
            if (service.player != null) {
                // Ducking losses also pause, since the focus state has no ducked value.
                service.player.pause();
            }
        }
    }
}
