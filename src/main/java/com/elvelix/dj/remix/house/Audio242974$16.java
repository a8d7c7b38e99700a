package com.elvelix.dj.remix.house;

final class Audio242974$16 implements MetadataFetchTask.Listener {
	final Audio242974 outer;
	final AudioItem item;

	Audio242974$16(Audio242974 audio242974, AudioItem audioitem) {
		super();
		outer = audio242974;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack) {
		Audio242974.access$3100(outer, item, resolvedtrack);
	}

	/**
	 * Only codes -3 and -1 update statusMessage; every other code is ignored.
	 */
	@Override
	public final void onStatus(String message, int code) {
		switch(code) {
			case -3:
			case -1:
				outer.statusMessage = message;
				break;
			default:
				break;
		}
	}
}
