package com.elvelix.dj.remix.house;

final class Audio242981ResolveListener implements MetadataFetchTask.Listener {
	
	final Audio242981 outer;
	final AudioItem item;
	
	Audio242981ResolveListener(Audio242981 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final ResolvedTrack track) {
		Audio242981.showTrackInfo(outer, item, track);
	}
	
	@Override
	public final void onError(final String htmlCode, final int status) {
		// Only statuses -3 and -1 keep the returned HTML in outer.lastBadHtml; any other error
		// status is ignored.
		switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = htmlCode;
				break;
			default :
				break;
		}
	}
}
