package com.elvelix.dj.remix.house;

final class Audio242940$17 implements TrackDetailsListener {
	private final AudioItem item;
	private final Audio242940 owner;
	Audio242940$17(Audio242940 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackDetails(TrackDetails t) {
		owner.removeDialog(3);
		owner.stopRefreshSpinner();        	

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (t != null) {
			owner.trackInfoArtist = t.artist;   
			owner.trackInfoAlbum = t.album;     
			owner.trackInfoYear = t.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;       		       		        
		// All the fields are set before the dialog is prepared and shown as dialog 2.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}        		
};
