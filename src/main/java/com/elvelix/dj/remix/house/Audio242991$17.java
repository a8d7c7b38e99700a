package com.elvelix.dj.remix.house;

final class Audio242991$17 implements TrackInfoListener {

	final Audio242991 outer;
	final AudioItem item;
	
	Audio242991$17(Audio242991 audio242991, AudioItem audioItem) {
		outer = audio242991;
		item = audioItem;
	} // end constructor(Audio242991 audio242991, AudioItem audioItem)
	
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings rather than null; title and
		// description always come from the item.
		if (null != info) {
			outer.trackInfoArtist = 
					(info.artist);
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} // end if there is an info object
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} // end if there is an info object, else there isn't
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Views are updated before the panel is refreshed and the dialog shown.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoPanel();
		outer.showDialog(2);
	} // end onTrackInfo(TrackInfo info)
	
} // end inner class
