package com.elvelix.dj.remix.house;

final class Audio242981TrackInfoListener implements TrackInfoListener {
	
	final Audio242981 outer;
	final AudioItem item;
	
	Audio242981TrackInfoListener(Audio242981 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio242981.clearTrackInfo(outer);
		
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
		
		Audio242981.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio242981.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
