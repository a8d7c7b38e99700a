package com.elvelix.dj.remix.house;

final class Audio242981TrackInfoRunnable implements Runnable {
	
	final Audio242981 outer;
	final AudioItem item;
	
	Audio242981TrackInfoRunnable(Audio242981 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio242981.clearTrackInfo(outer);
		
		// Opens dialog 2 with only the item's title and description; artist, album, year and
		// shoutcast are always left blank.
		Audio242981.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio242981.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
