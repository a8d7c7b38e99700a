package com.elvelix.dj.remix.house;

/**
 * Callback to receive the track metadata fetch result.
 */
final class Audio242991$16 implements MetadataFetchTask.Callback {
	
	/** The outer. */
	final Audio242991 outer;
	
	/** The item. */
	final AudioItem item;

	/**
	 * Instantiates a new audio242991 $16.
	 *
	 * @param audio242991 the audio242991
	 * @param audioItem the audio item
	 */
	Audio242991$16(Audio242991 audio242991, AudioItem audioItem) {
		outer = audio242991;
		item = audioItem;
	} // end constructor(Audio242991 audio242991, AudioItem audioItem)

	/**
	 * Hands the fetched track straight to the outer activity together with the item it was
	 * requested for.
	 */
	@Override
	public final void onResult(ResolvedTrack result) {
		outer.showTrackInfo(item, result);
	} // end onResult(ResolvedTrack result)
	
	
	@Override
	public final void onStatus(String lastBadHtml, int status) {
		// Only statuses -1 and -3 store the HTML; any other status leaves the previous value in
		// place.
		switch (status) {
		case -1:
		case -3:
			outer.lastBadHtml = lastBadHtml;
			break;
		}
	} // end onStatus(String lastBadHtml, int status)
	
} // end inner class
