/*
 * Drives SoundboardService through Robolectric by sending it action intents, then checks its
 * state, its MediaPlayer's shadow state and data source, audio focus, the foreground notification
 * and whether it stopped itself. setUp registers a 60-second media entry for every source and
 * installs a two-track playlist before the service is built and created. Each helper that sends an
 * intent then runs the main looper, so work the command posted finishes before any assertion.
 * Advancing the looper clock is also what moves the shadow player's position and ends a track.
 */
package com.lorrolia.djopusremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * A and B are the playlist's paths and STREAM is played through the URL action; each must have
     * media info registered in setUp.
     */
    private static final String A = "/sdcard/a.mp3", B = "/sdcard/b.mp3", STREAM = "http://radio.test/live";
    // A track's file in the audio cache, as the audio player screen plays it.
    private static final String CACHED = "file:///data/cache/b.mp3";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        for (String source : new String[] {A, B, STREAM, CACHED}) {
            // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so prepare
            // finishes at once and a track completes after 60000 ms of idle time, which
            // aFinishedTrackStopsTheService relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(60000, 0));
        }
        Playlist playlist = new Playlist("p", "Party");
        playlist.tracks.add(new AudioItem(A, "A", null, null));
        playlist.tracks.add(new AudioItem(B, "B", null, null));
        // The playlist goes in before the service is built; SKIP is expected to move from A (index
        // 0) to B (index 1) and wrap.
        AudioService.setPlaylist(playlist);
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    private void send(String action, String data) {
        // The action is the prefix plus the given name, so "PLAY" becomes
        // "com.lorrolia.djopusremixviral.soundboard.action.PLAY"; the data, when given, is the
        // track's path as a Uri.
        Intent intent = new Intent("com.lorrolia.djopusremixviral.soundboard.action." + action);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        // Every command uses start id 1 and flags 0; idle(0) then runs what the command posted
        // without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances Robolectric's clock, which ShadowMediaPlayer uses for its current
        // position and for firing completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer media() {
        // The field is read at each call, so assertions follow whichever MediaPlayer the service
        // holds at that moment.
        return shadowOf(service.player.mediaPlayer);
    }

    /**
     * A track counts as playing only when the service state, the shadow state STARTED and the data
     * source all agree.
     */
    private void assertPlaying(String source) {
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(State.STARTED, media().getState());
        assertEquals(DataSource.toDataSource(source), media().getDataSource());
    }

    @Test
    public void playsTracksInTurnWithFocusAndNotification() {
        send("PLAY", A);
        assertPlaying(A);
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        // assertSame checks that the very AudioFocusRequest object the service keeps was the one
        // handed to AudioManager.
        assertSame(service.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text joins the playlist name "Party" with the state in parentheses.
        assertEquals("Party (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send("PLAY", B);
        assertPlaying(B);
    }

    @Test
    public void pauseThenPlayIfPausedGoesOnFromThere() {
        send("PLAY", A);
        idle(3000);
        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(State.PAUSED, media().getState());

        send("PLAY_IF_PAUSED", A);
        assertPlaying(A);
        // After 3000 ms of play and a pause, resuming must keep position 3000, so PLAY_IF_PAUSED
        // resumes the paused player instead of starting the track again.
        assertEquals(3000, service.player.mediaPlayer.getCurrentPosition());
        // Focus lost and won back pauses and resumes the player.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, media().getState());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(A);
    }

    // Sends the intent of the notification's action with this title.
    private void tapAction(String title) {
        // Every action whose title matches is sent; getSavedIntent gives the Intent the
        // PendingIntent wraps.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (title.equals(action.title.toString())) {
                controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 1);
            }
        }
        idle(0);
    }

    @Test
    public void notificationActionsPauseAndPlay() {
        send("PLAY", A);
        tapAction("Pause");
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(State.PAUSED, media().getState());
        tapAction("Play");
        assertPlaying(A);
    }

    @Test
    public void resumedCachedTrackKeepsItsIndex() {
        Intent play = new Intent("com.lorrolia.djopusremixviral.soundboard.action.PLAY", Uri.parse(CACHED));
        // CACHED is not a playlist path, so TRACK_INDEX 1 ties it to track B; after pause and
        // resume, SKIP must then wrap from index 1 to A at index 0.
        controller.withIntent(play.putExtra("com.lorrolia.djopusremixviral.extra.TRACK_INDEX", 1)).startCommand(0, 1);
        idle(0);
        send("PAUSE", null);
        send("PLAY_IF_PAUSED", null);
        assertPlaying(CACHED);
        send("SKIP", null);
        assertPlaying(A);
    }

    @Test
    public void rewindAndPlayingAgainStartOver() {
        send("PLAY", A);
        idle(5000);
        send("REWIND", null);
        // REWIND after 5000 ms sets the position to 0.
        assertEquals(0, service.player.mediaPlayer.getCurrentPosition());
        idle(2000);
        send("PLAY", A);
        assertPlaying(A);
        // Position 0 after a further 2000 ms shows that PLAY of the current track starts it over
        // rather than going on from 2000.
        assertEquals(0, service.player.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void skipPlaysTheNextTrack() {
        send("PLAY", A);
        send("SKIP", null);
        assertPlaying(B);
        send("SKIP", null);
        // From B, the last track, SKIP wraps back to A.
        assertPlaying(A);
    }

    @Test
    public void stopDropsNotificationAndFocusAndStopsService() {
        send("PLAY", A);
        send("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The abandoned request must be the same object that was requested.
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFinishedTrackStopsTheService() {
        send("PLAY", A);
        // 61000 ms passes the 60000 ms duration, so the completion callback has run.
        idle(61000);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playsUrl() {
        send("URL", STREAM);
        assertPlaying(STREAM);
    }

    @Test
    public void headphonesUnpluggedPauses() {
        send("PLAY", A);
        // The broadcast only reaches the service once the looper is idled on the next line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(State.PAUSED, media().getState());
    }

    @Test
    public void pauseWhileStoppedIsIgnored() {
        send("PAUSE", null);
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Stopped, service.state);
        // With nothing playing, neither pause action requests focus or posts a notification.
        assertNull(audio.getLastAudioFocusRequest());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
