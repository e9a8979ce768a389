/*
 * Opens the settings screen, clicks the sound preview entry and checks the PreviewDialog it shows.
 * Play toggles the shadow MediaPlayer and the button label; closing or cancelling dismisses the
 * dialog, removes it from the screen's list and releases the player. Install copies the raw tone
 * into the public ringtones directory, inserts it through a fake media provider registered under
 * the "media" authority, sets it as the default ringtone and reports with a toast, or reports
 * failure when the insert returns null.
 */
package valrarix.clouds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import app.cloud.graphics.PreviewDialog;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPreviewTest {
    /** MediaStore as the system answers; insert fails (null) when told to. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test reads what the provider instance that Robolectric builds received,
         * and can set fail before that instance exists.
         */
        static ContentValues inserted;
        static boolean fail;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Appending id 9 lets the test check that the ringtone URI is the one this insert
            // returned.
            return fail ? null : ContentUris.withAppendedId(uri, 9);
        }
    }

    WallpaperSettings settings;
    PreviewDialog dialog;

    @Before
    public void openPreview() {
        // ShadowMediaPlayer needs media info for the data source the dialog plays: a duration of
        // 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://valrarix.clouds/" + R.raw.tone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reuses the settings test's helpers to open the screen and click the preview entry.
        settings = WallpaperSettingsTest.open();
        WallpaperSettingsTest.click(settings, "pref_soundpreview");
        dialog = (PreviewDialog) ShadowDialog.getLatestDialog();
    }

    Button button(int id) {
        return dialog.findViewById(id);
    }

    /**
     * Idles the main looper so that posted dismissal work runs; state END means the player was
     * released.
     */
    void dismissed() {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(settings.dialogs.isEmpty());
        assertEquals(State.END, shadowOf(dialog.player).getState());
    }

    @Test
    public void previewPlaysStopsAndCloses() {
        assertTrue(dialog.isShowing());
        assertEquals(R.raw.tone, dialog.soundResId);
        // The open dialog is kept in the screen's dialogs list, and dismissed() expects that list
        // to be empty afterwards.
        assertEquals(settings.dialogs, java.util.List.of(dialog));
        button(R.id.play_button).performClick();
        assertTrue(dialog.player.isPlaying());
        assertEquals("Stop", button(R.id.play_button).getText().toString());
        button(R.id.play_button).performClick();
        assertFalse(dialog.player.isPlaying());
        assertEquals("Play", button(R.id.play_button).getText().toString());
        button(R.id.close_button).performClick();
        dismissed();
    }

    @Test
    public void cancelledPreviewReleasesThePlayer() {
        dialog.cancel(); // a touch outside the dialog
        dismissed();
    }

    Uri install(boolean fail) {
        Media.fail = fail;
        // Registers the fake provider under the authority that MediaStore URIs use, so the app's
        // insert reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        button(R.id.install_button).performClick();
        // The default ringtone as the install left it; the failing case expects null.
        return RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void installMakesToneTheRingtone() throws Exception {
        Uri ringtone = install(false);
        File file = new File(Environment.getExternalStoragePublicDirectory("ringtones"), "tone.wav");
        // The copied file must hold exactly as many bytes as the raw resource.
        assertEquals(settings.getResources().openRawResource(R.raw.tone).readAllBytes().length, file.length());
        assertEquals(file.getAbsolutePath(), Media.inserted.getAsString("_data"));
        assertEquals("Breeze chime", Media.inserted.getAsString("title"));
        assertTrue(Media.inserted.getAsBoolean("is_ringtone"));
        assertEquals("media", ringtone.getAuthority());
        assertEquals(9, ContentUris.parseId(ringtone));
        assertEquals("Ringtone set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRegistrationSaysSo() {
        assertNull(install(true));
        assertEquals("Could not set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
