/*
 * Loads its playlist through the playlist manager service and lists the track titles; tracks
 * mirrors the adapter row for row, so one list position indexes both. A tap asks TrackFetcher for
 * the track file and, once it is fetched, has SoundboardService play it with the track's index.
 * Dialog content lives in the info fields, which each info path fills completely before it shows
 * dialog 2, and dialog 2 is removed first so it is rebuilt from them.
 */
package com.lorrolia.djopusremixviral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen. It lists the tracks of its playlist, plays a chosen track once the audio
 * cache has it, and shows a track's info on a long press (dialog 3 while fetching, then dialog 2).
 */
public class Audioplayer_1601634781_3f8c6c6dc1 extends ListActivity {
	private static final String PLAYLIST_ID = "Audioplayer_1601634781_3f8c6c6dc1";
	private static final String PLAYLIST_FILENAME = "Audioplayer_1601634781_3f8c6c6dc1.playlist";
	private static final String EXTRA_PREFIX = "com.lorrolia.djopusremixviral.PlaylistManager.extra.";

	/**
	 * Set by PlayWhenFetched for offline and download errors and shown by showTrackError; cleared
	 * before each fetch.
	 */
	String trackErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoDetails;
	String infoImageUrl;
	String infoNote;
	String infoLink;
	/**
	 * Gate for onCreateDialog: dialog 2 is built only once the info fields are filled.
	 */
	boolean infoReady;

	/**
	 * The message of dialog 2, built by composeInfoText.
	 */
	private String infoText = "";
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> adapter;
	private TrackFetcher trackFetcher;

	/**
	 * A playlist file that is missing or unreadable is made from the playlist arrays and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// A fresh shared playlist with this screen's id and title is set before the expand
				// request is started.
				Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.setSharedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.audio_player_title)));
				Intent expandIntent = new Intent(prefix + "action.EXPAND", null, context, Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.class);
				expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
				expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
				expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_details_urls);
				expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				// The expanded playlist is also saved under PLAYLIST_FILENAME.
				expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expandIntent);
			} else {
				// LOADED and EXPANDED both land here, and both read the shared playlist rather
				// than anything in the intent.
				showTracks(Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.getSharedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes tracks directly, since tracks mirrors the adapter.
				showTrackInfo(tracks.get(position));
				return true;
			}
		});
		// The runnable is TrackFetcher's error hook; it shows the stored message if one was kept.
		trackFetcher = new TrackFetcher(this, new Runnable() {
			@Override
			public void run() {
				showTrackError();
			}
		});

		String prefix = Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the result broadcast is not
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		trackFetcher.stop();
		super.onDestroy();
	}

	private void showTracks(Playlist playlist) {
		// Both lists are cleared together and refilled in the same order; a null playlist leaves
		// the screen empty.
		tracks.clear();
		adapter.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
			for (AudioItem item : playlist.tracks) {
				adapter.add(item.title);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		AudioItem item = tracks.get(position);
		// Cleared so that a message from an earlier track is not shown for this one.
		trackErrorMessage = null;
		trackFetcher.fetch(item.file, new PlayWhenFetched(this, item));
	}

	private void playTrack(AudioItem item, Track track) {
		Intent playIntent = new Intent("com.lorrolia.djopusremixviral.soundboard.action.PLAY", Uri.fromFile(new File(track.path)), this, SoundboardService.class);
		// AudioItem does not override equals, so indexOf finds this exact object, and it gives -1
		// if the list has since been refilled with other objects.
		playIntent.putExtra("com.lorrolia.djopusremixviral.extra.TRACK_INDEX", tracks.indexOf(item));
		startService(playIntent);
	}

	private void showTrackError() {
		if (trackErrorMessage != null && trackErrorMessage.length() > 0) {
			Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void showTrackInfo(AudioItem item) {
		// The progress dialog is shown first; every path below removes it.
		showDialog(3);
		if (item.link == null || item.link.length() == 0) {
			new ShowInfoWithoutFetch(this, item).run();
		} else {
			trackFetcher.fetchInfo(item.link, new ShowFetchedInfo(this, item), new ShowInfoFailure(this));
		}
	}

	private void clearInfo() {
		infoReady = false;
	}

	private void composeInfoText() {
		StringBuilder text = new StringBuilder();
		// Example: artist "A", empty details and link "L" give "A\nL". Empty and null lines are
		// skipped, and the title is left out because it is the dialog title.
		for (String line : new String[] {infoArtist, infoDetails, infoImageUrl, infoNote, infoLink}) {
			if (line != null && line.length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		infoText = text.toString();
	}

	/**
	 * Dialog 2 is dropped so that the next showDialog(2) builds it from the new info.
	 */
	private void dropInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// When info is not ready, dialog 2 falls through to the default, which builds nothing.
		if (id == 2 && infoReady) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.fetching_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Track fetch callback bound to one playlist item of the outer activity.
	 */
	static final class PlayWhenFetched implements TrackFetcher.TrackCallback {
		final Audioplayer_1601634781_3f8c6c6dc1 outer;
		final AudioItem item;

		PlayWhenFetched(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
			outer = playlistActivity;
			item = track;
		}

		@Override
		public final void onTrackLoaded(Track track) {
			// Plays the fetched track's path with this item's playlist index.
			outer.playTrack(item, track);
		}

		@Override
		public final void onTrackError(String errorMsg, int errorCode) {
			// Only these error codes keep their message
			if ((errorCode == TrackFetcher.ERROR_OFFLINE) || (errorCode == TrackFetcher.ERROR_DOWNLOAD)) {
				outer.trackErrorMessage = errorMsg;
			}
		}
	}

	/**
	 * Fills the info fields for one item and shows dialog 2. Title and link always come from the item
	 * itself.
	 */
	static final class ShowFetchedInfo implements TrackInfoListener {
		final Audioplayer_1601634781_3f8c6c6dc1 outer;
		final AudioItem item;

		ShowFetchedInfo(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
			outer = playlistActivity;
			item = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Removing dialog 3 closes the progress dialog that showTrackInfo opened.
			outer.removeDialog(3);
			outer.clearInfo();
			outer.infoTitle = item.title;
			// A null info blanks artist, details and image URL instead of leaving values from an
			// earlier item.
			if (info != null) {
				outer.infoArtist = info.artist;
				outer.infoDetails = info.details;
				outer.infoImageUrl = info.imageUrl;
			} else {
				outer.infoArtist = "";
				outer.infoDetails = "";
				outer.infoImageUrl = "";
			}
			outer.infoNote = "";
			outer.infoLink = item.link;
			outer.composeInfoText();
			// All fields are filled before showDialog(2) is called.
			outer.infoReady = true;
			// Dropped after infoReady is set, so showDialog(2) rebuilds it with the new text.
			outer.dropInfoDialog();
			outer.showDialog(2);
		}
	}

	/**
	 * Path with no track info: it sets the same fields as the TrackInfoListener path would for a null
	 * info, with only title and link taken from the item.
	 */
	static final class ShowInfoWithoutFetch implements Runnable {
		final Audioplayer_1601634781_3f8c6c6dc1 outer;
		final AudioItem item;

		ShowInfoWithoutFetch(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
			outer = playlistActivity;
			item = track;
		}

		@Override
		public final void run() {
			// Same steps as ShowFetchedInfo, except that the old dialog 2 is dropped before the
			// fields change; this works because it is only rebuilt at showDialog.
			outer.removeDialog(3);
			outer.clearInfo();
			outer.dropInfoDialog();
			// Show the item without extra track info
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoDetails = "";
			outer.infoImageUrl = "";
			outer.infoNote = "";
			outer.infoLink = item.link;
			outer.composeInfoText();
			outer.infoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Failure path: dialog 3 is removed and a long toast is shown instead of the info dialog.
	 */
	static final class ShowInfoFailure implements Runnable {
		final Audioplayer_1601634781_3f8c6c6dc1 outer;

		ShowInfoFailure(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity) {
			outer = playlistActivity;
		}

		@Override
		public final void run() {
			// No info dialog is shown, and the info fields and infoReady keep their earlier
			// values.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
