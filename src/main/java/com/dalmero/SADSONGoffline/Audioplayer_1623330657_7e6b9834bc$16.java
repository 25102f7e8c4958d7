package com.dalmero.SADSONGoffline;

final class Audioplayer_1623330657_7e6b9834bc$16
  implements AudioLoader.ResultListener
{
  final Audioplayer_1623330657_7e6b9834bc outer;
  final AudioItem item;

  Audioplayer_1623330657_7e6b9834bc$16(Audioplayer_1623330657_7e6b9834bc paramAudioplayer_1623330657_7e6b9834bc, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1623330657_7e6b9834bc;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audioplayer_1623330657_7e6b9834bc.access$3300(this.outer, this.item, paramLoadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 overwrite the outer errorMessage, and the latest one wins. All other
    // codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.errorMessage = paramString;
  }
}
