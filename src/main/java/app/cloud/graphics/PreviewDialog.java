/*
 * Alert dialog that previews one raw sound resource and can install it as the ringtone. The
 * constructor stores the settings activity, file name and resource ids and inflates the layout.
 * onCreate creates the MediaPlayer and gives each of the three buttons a DialogButtonListener with
 * action 0, 1 or 2, and those listeners read this dialog's public fields. Cancelling, Back and
 * Close all release the player, and requestInstallAndSet is carried through saved instance state.
 */
package app.cloud.graphics;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import valrarix.clouds.R;
import valrarix.clouds.WallpaperSettings;

public final class PreviewDialog extends AlertDialog {
  public final WallpaperSettings settings;
  public final String fileName;
  public final int soundResId, titleResId, successResId;

  public MediaPlayer player;
  public DismissListener dismissListener = null;
  public boolean requestInstallAndSet = false;

  public PreviewDialog(
      final WallpaperSettings ctx,
      final String fn, int resid, final int tresid, final int sresid)
  {
    super(ctx);
    setTitle(tresid);

    this.settings = ctx;
    this.fileName = fn;
    this.soundResId = resid;
    this.titleResId = tresid;
    this.successResId = sresid;

    final LayoutInflater li = LayoutInflater.from(ctx);
    setView(li.inflate(R.layout.sound_preview, null));
    setCancelable(true);
    // Back and a touch outside cancel the dialog; either way its player is released.
    setOnCancelListener(dialog -> player.release());
  }

  @Override
  public void onCreate(
      final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // player stays null until the dialog is first created, so the cancel listener relies on
    // onCreate having run.
    player = MediaPlayer.create(this.settings, this.soundResId);
    player.setLooping(false);

    ((Button) findViewById(R.id.play_button))
        .setOnClickListener(new DialogButtonListener(this, 0));
    ((Button) findViewById(R.id.install_button))
        .setOnClickListener(new DialogButtonListener(this, 1));
    ((Button) findViewById(R.id.close_button))
        .setOnClickListener(new DialogButtonListener(this, 2));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    player.release();
    dismiss();
  }

  @Override
  public Bundle onSaveInstanceState() {
    final Bundle outState = super.onSaveInstanceState();
    // The key must match the one read in onRestoreInstanceState.
    outState.putBoolean
        ("SaveRequestInstallAndSet", requestInstallAndSet);
    return outState;
  }

  @Override
  public void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      requestInstallAndSet = savedInstanceState.getBoolean("SaveRequestInstallAndSet");
    }
  }
}
