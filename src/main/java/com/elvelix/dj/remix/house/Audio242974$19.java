package com.elvelix.dj.remix.house;

import android.widget.Toast;

final class Audio242974$19
	implements Runnable
{

	final Audio242974 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio242974$19(Audio242974 audio242974)
	{
		super();
		outer = audio242974;
	}
}
