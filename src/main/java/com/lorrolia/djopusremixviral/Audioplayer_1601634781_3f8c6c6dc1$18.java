package com.lorrolia.djopusremixviral;

/**
 * Path with no track info: it sets the same fields as the TrackInfoListener path would for a null
 * info, with only title and link taken from the item.
 */
final class Audioplayer_1601634781_3f8c6c6dc1$18 implements Runnable {
	final Audioplayer_1601634781_3f8c6c6dc1 outer;
	final AudioItem item;

	Audioplayer_1601634781_3f8c6c6dc1$18(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
		outer = playlistActivity;
		item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1601634781_3f8c6c6dc1.access$4500(outer);
		Audioplayer_1601634781_3f8c6c6dc1.access$4700(outer);
		// Show the item without extra track info
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoDetails = "";
		outer.infoImageUrl = "";
		outer.infoNote = "";
		outer.infoLink = item.link;
		Audioplayer_1601634781_3f8c6c6dc1.access$4300(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
