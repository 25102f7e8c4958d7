package com.dalmero.SADSONGoffline;

final class Audioplayer_1623330657_7e6b9834bc$18
  implements Runnable
{
  final Audioplayer_1623330657_7e6b9834bc outer;
  final AudioItem item;

  Audioplayer_1623330657_7e6b9834bc$18(Audioplayer_1623330657_7e6b9834bc paramAudioplayer_1623330657_7e6b9834bc, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1623330657_7e6b9834bc;
    this.item = paramAudioItem;
  }

  /**
   * Fallback that shows only the item's title and path, with the other fields blanked.
   * trackInfoLoaded is still set to true before dialog 2 opens.
   */
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1623330657_7e6b9834bc.access$5300(this.outer);
    Audioplayer_1623330657_7e6b9834bc.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1623330657_7e6b9834bc.access$5100(this.outer);
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
