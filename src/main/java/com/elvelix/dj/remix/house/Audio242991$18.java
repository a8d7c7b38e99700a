package com.elvelix.dj.remix.house;

final class Audio242991$18 implements Runnable {


	final Audio242991 outer;
	final AudioItem item;
	
	Audio242991$18(Audio242991 audio242991, AudioItem audioItem) {
		outer = audio242991;
		item = audioItem;
	} // end constructor(Audio242991 audio242991, AudioItem audioItem)
	
	
	/**
	 * Shows the track-info dialog from the item alone: title and description, with every other
	 * field cleared to an empty string.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshTrackInfoPanel();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	} // end run()
	
} // end inner class
