/*
 * Handles the three buttons of a PreviewDialog, with the action code fixed at construction. Action
 * 0 toggles playback of the dialog's player. Action 1 copies the dialog's raw sound into the
 * public ringtones folder, registers the copy in MediaStore and makes it the default ringtone.
 * Action 2, or any other code, releases the player and dismisses the dialog.
 * setRingtoneFromResource reports its outcome with toasts and Engine.log.
 */
package app.cloud.graphics;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import valrarix.clouds.R;

public final class DialogButtonListener implements
    View.OnClickListener
{
  public final PreviewDialog dialog;

  public DialogButtonListener(
      final PreviewDialog dialog,
      final int action)
  {
    this.action = action;
    this.dialog = dialog;
  }

  @Override
  public void onClick(
      final View view)
  {
    final PreviewDialog d = this.dialog;

    switch (this.action)
    {
      default:
      // default shares this branch, so an unknown action code closes the dialog.
      case 2: // Close
        d.player.release ();
        d.dismiss ();
        break;

      case 0: // Play/Stop
        {
          // The listener must be attached to a Button; the label always names the next action, so
          // it reads play while the sound is playing and stop while it is paused.
          final Button btn = (Button)view;

          if (d.player.isPlaying ()) {
            btn.setText (R.string.play_buton);
            d.player.pause ();
          } else {
            btn.setText (R.string.stop_button);
            d.player.start ();
          }
        }
        break;

      case 1: // Install
        // The dialog's WallpaperSettings serves as the Context for resources, storage and the
        // content resolver.
        setRingtoneFromResource
            (d.settings,
                d.soundResId,
                d.fileName,
                d.titleResId,
                d.successResId,
                R.string.set_ringtone_toast_failure);
        break;
    }
  }

  private static void setRingtoneFromResource(
      final Context context,
      final int soundResId,
      final String fileName,
      final int titleResId,
      final int successResId,
      final int failureResId)
  {
    final String title = context.getResources ().getString (titleResId);
    final String success = context.getResources ().getString (successResId);
    final InputStream in = context.getResources ().openRawResource (soundResId);
    // artist name stored with the ringtone
    final String artist = context.getString (R.string.ringtone_artist);
    Uri uri = null;
    File file;

    // Copy the raw resource into the public ringtones folder.
    try {
      // Buffers the whole resource in memory, sized by in.available(), and writes it out with one
      // call.
      final byte[] data = new byte[in.available ()];
      in.read (data);
      in.close ();
      final File dir = Environment.getExternalStoragePublicDirectory
          (Environment.DIRECTORY_RINGTONES.toLowerCase (Locale.ENGLISH));
      dir.mkdirs ();
      file = new File (dir, fileName);
      final OutputStream out = new FileOutputStream (file);
      try {
        out.write (data);
      } finally {
        out.close ();
      }
    } catch (final IOException e) {
      e.printStackTrace ();
      Engine.log ("FAILED! " + e.getMessage (), 1);
      // A null file marks a failed copy: it skips the MediaStore step and leaves uri null, so the
      // block below goes straight to its catch, where the null file keeps a second failure toast
      // from showing.
      file = null;
      try {
        final Toast toast = Toast.makeText (context, failureResId, Toast.LENGTH_SHORT);
        toast.setGravity (Gravity.CENTER, toast.getXOffset () / 2, 200);
        toast.show ();
      } catch (final Exception ignored) {
      }
    }

    // Replace any existing media entry for the file.
    if (file != null) {
      final String path = file.getAbsolutePath ();
      final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath (path);
      // Removing any row for the same path first keeps the insert below from leaving duplicate
      // entries for one file.
      context.getContentResolver ()
          .delete (contentUri, "_data=?", new String[] { path });
      final ContentValues values = new ContentValues ();
      values.put ("_data", path);
      values.put ("title", title);
      values.put ("_size", Long.valueOf (file.length ()));
      values.put ("artist", artist);
      values.put ("is_ringtone", Boolean.TRUE);
      values.put ("is_notification", Boolean.TRUE);
      values.put ("is_alarm", Boolean.TRUE);
      values.put ("is_music", Boolean.FALSE);
      uri = context.getContentResolver ().insert (contentUri, values);
    }

    final String failure = context.getString (failureResId);
    try {
      if (uri == null) {
        // A null uri, from a failed copy or a failed insert, is sent through the same catch as an
        // error from setActualDefaultRingtoneUri.
        throw new Exception ();
      }
      RingtoneManager.setActualDefaultRingtoneUri (context, RingtoneManager.TYPE_RINGTONE, uri);
      if (success != null) {
        final Toast toast = Toast.makeText (context, success, Toast.LENGTH_LONG);
        toast.setGravity (Gravity.CENTER, toast.getXOffset () / 2, 200);
        toast.show ();
      }
    } catch (final Throwable t) {
      Engine.log ("ERROR: Couldn't set ringtone!", 1);
      final String message = (failure == null) ? context.getString (failureResId) : failure;
      // A failed copy has already said so.
      if (failure != null && file != null) {
        final Toast toast = Toast.makeText (context, message, Toast.LENGTH_SHORT);
        toast.setGravity (Gravity.CENTER, toast.getXOffset () / 2, 200);
        toast.show ();
      }
    }
  }

  /**
   * 0 plays or stops, 1 installs, and any other value closes the dialog.
   */
  public final int action;
}
