package com.dalmero.SADSONGoffline;

import android.widget.Toast;

final class Audioplayer_1623330657_7e6b9834bc$19
  implements Runnable
{
  final Audioplayer_1623330657_7e6b9834bc outer;

  Audioplayer_1623330657_7e6b9834bc$19(Audioplayer_1623330657_7e6b9834bc paramAudioplayer_1623330657_7e6b9834bc)
  {
    this.outer = paramAudioplayer_1623330657_7e6b9834bc;
  }

  /**
   * Closes dialog 3 and shows no info dialog. A Toast duration of 1 is Toast.LENGTH_LONG.
   */
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
