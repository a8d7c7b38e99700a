package com.elvelix.dj.remix.house;

final class Audio242964$18 implements Runnable {
	private final AudioItem item;
	private final Audio242964 owner;
	Audio242964$18(Audio242964 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Shows the track-info dialog with only the item's title and description; artist, album
		// and year stay empty.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;		   
	    owner.showDialog(2);
    }        
}
