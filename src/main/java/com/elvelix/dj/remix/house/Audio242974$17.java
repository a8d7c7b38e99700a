package com.elvelix.dj.remix.house;

final class Audio242974$17
implements TrackInfoListener
{

    final Audio242974 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio242974.access$5100(outer);
        outer.trackTitle = item.title;
        // A null trackinfo leaves artist, album and genre as empty strings, never null.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio242974.access$4900(outer);
        // Set once every field is filled, before dialog 2 is shown.
        outer.trackInfoReady = true;
        Audio242974.access$5300(outer);
        outer.showDialog(2);
    }

    Audio242974$17(Audio242974 audio242974, AudioItem audioitem)
    {
        super();
        outer = audio242974;
        item = audioitem;
    }
}
