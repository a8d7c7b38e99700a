package com.elvelix.dj.remix.house;

final class Audio242940$16 implements TrackInfoTask.Callback {
	private final AudioItem item;
	private final Audio242940 owner;
	Audio242940$16(Audio242940 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo r) {
		owner.showTrackInfo(item, r);		
	}
	
	@Override
	public void onError(String p_html, int p_reason) {
		// only these failure reasons keep the returned HTML
		switch (p_reason) {
		// Any other reason leaves lastBadHtml unchanged, so it may still hold HTML from an earlier
		// failure.
		case -3:
		case -1: 
	    	owner.lastBadHtml = p_html;
	    	break;
		}
	}    	
}
