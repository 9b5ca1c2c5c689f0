package com.lorrolia.djopusremixviral;

/**
 * Fills the info fields for one item and shows dialog 2. Title and link always come from the item
 * itself.
 */
final class Audioplayer_1601634781_3f8c6c6dc1$17 implements TrackInfoListener {
	final Audioplayer_1601634781_3f8c6c6dc1 outer;
	final AudioItem item;

	Audioplayer_1601634781_3f8c6c6dc1$17(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
		outer = playlistActivity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1601634781_3f8c6c6dc1.access$4500(outer);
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
		Audioplayer_1601634781_3f8c6c6dc1.access$4300(outer);
		// All fields are filled before showDialog(2) is called.
		outer.infoReady = true;
		Audioplayer_1601634781_3f8c6c6dc1.access$4700(outer);
		outer.showDialog(2);
	}
}
