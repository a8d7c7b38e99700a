package com.elvelix.dj.remix.house;

final class Audio242940$18 implements Runnable {
	private final AudioItem item;
	private final Audio242940 owner;
	Audio242940$18(Audio242940 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Shows the track-info dialog with only the item's title and description; artist, album
		// and year are empty.
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;		   
	    owner.showDialog(2);
    }        
}
