package com.elvelix.dj.remix.house;

final class Audio242988TrackInfoRunnable implements Runnable {
	
	final Audio242988 outer;
	final AudioItem item;
	
	Audio242988TrackInfoRunnable(Audio242988 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio242988.clearTrackInfo(outer);
		
		// Opens dialog 2 with only the item's title and description; artist, album, year and
		// shoutcast are always left blank.
		Audio242988.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio242988.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
