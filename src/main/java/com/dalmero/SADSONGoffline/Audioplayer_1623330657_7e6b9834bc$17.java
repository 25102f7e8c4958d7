package com.dalmero.SADSONGoffline;

final class Audioplayer_1623330657_7e6b9834bc$17
  implements InfoCallback
{
  final Audioplayer_1623330657_7e6b9834bc outer;
  final AudioItem item;

  Audioplayer_1623330657_7e6b9834bc$17(Audioplayer_1623330657_7e6b9834bc paramAudioplayer_1623330657_7e6b9834bc, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1623330657_7e6b9834bc;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Every info field is overwritten on each result, so values from a previously shown track
    // never carry into dialog 2.
    this.outer.removeDialog(3);
    Audioplayer_1623330657_7e6b9834bc.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      // A null TrackInfo blanks artist, album and year rather than leaving them null. The title
      // and path still come from the item.
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // No comment is taken from TrackInfo, so this field is always blank.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1623330657_7e6b9834bc.access$5100(this.outer);
    this.outer.trackInfoLoaded = true;
    Audioplayer_1623330657_7e6b9834bc.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
