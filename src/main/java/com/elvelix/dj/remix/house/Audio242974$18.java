package com.elvelix.dj.remix.house;

/**
 * Opens dialog 2 with only the title and path; every other track field is cleared to an empty
 * string.
 */
final class Audio242974$18
	implements Runnable
{

	final Audio242974 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio242974.access$5100(outer);
		Audio242974.access$5300(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audio242974.access$4900(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	Audio242974$18(Audio242974 audio242974, AudioItem audioitem)
	{
		super();
		outer = audio242974;
		item = audioitem;
	}
}
