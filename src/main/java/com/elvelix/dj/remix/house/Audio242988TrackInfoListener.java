package com.elvelix.dj.remix.house;

final class Audio242988TrackInfoListener implements TrackInfoListener {
	
	final Audio242988 outer;
	final AudioItem item;
	
	Audio242988TrackInfoListener(Audio242988 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio242988.clearTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with blank artist, album and year; title and
		// description always come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio242988.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio242988.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
