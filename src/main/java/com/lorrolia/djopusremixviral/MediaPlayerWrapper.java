/*
 * Wraps one MediaPlayer with a shadow state that follows its lifecycle. setDataSource,
 * prepareAsync, the prepared and completion callbacks, start, pause, reset and release each move
 * that state. canPerform reads it, so start and pause are silently skipped in states where
 * MediaPlayer would refuse them. The expected order is setDataSource, then prepareAsync, then
 * waiting for the prepared listener before calling start.
 */
package com.lorrolia.djopusremixviral;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its state, so that a call is made only in a state that
 * allows it.
 */
final class MediaPlayerWrapper {
    /**
     * Only PAUSE has its own rule; START and SEEK_TO share the other one.
     */
    enum Operation { START, PAUSE, SEEK_TO }

    private enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Completed, End }

    /**
     * Package-visible for calls the wrapper does not cover; such calls leave the tracked state
     * unchanged.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private State state = State.Idle;

    MediaPlayerWrapper(AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
            final MediaPlayer.OnCompletionListener completionListener) {
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The state is set before the caller's listener runs, so that listener can call
                // start and pass canPerform.
                state = State.Prepared;
                preparedListener.onPrepared(mp);
            }
        });
        // After an error the player calls this too.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.Completed;
                completionListener.onCompletion(mp);
            }
        });
    }

    boolean canPerform(Operation operation) {
        if (operation == Operation.PAUSE) {
            return state == State.Started || state == State.Paused;
        }
        // Completed allows START, so a finished track can be played again. Idle, Initialized,
        // Preparing and End allow nothing.
        return state == State.Prepared || state == State.Started || state == State.Paused || state == State.Completed;
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        // The state changes only after the call returns, so a throwing setDataSource leaves it as
        // it was.
        state = State.Initialized;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        state = State.Preparing;
    }

    void start() {
        if (canPerform(Operation.START)) {
            mediaPlayer.start();
            state = State.Started;
        }
    }

    void pause() {
        if (canPerform(Operation.PAUSE)) {
            mediaPlayer.pause();
            state = State.Paused;
        }
    }

    void seekTo(int millis) {
        // Unlike start and pause, this does not consult canPerform.
        mediaPlayer.seekTo(millis);
    }

    void reset() {
        mediaPlayer.reset();
        state = State.Idle;
    }

    void release() {
        mediaPlayer.release();
        state = State.End;
    }
}
