/*
 * Shows a dialog-styled help screen about setting the live wallpaper. When the device reports the
 * live wallpaper feature or resolves the live wallpaper chooser intent, it loads the
 * orientation-specific how-to layout, wires its settings and picker buttons to HowToClickListener,
 * hides the OK button and sets the help text; otherwise it loads the layout for devices without
 * live wallpapers. onCreate does all of this through setUpLayout.
 */
package valrarix.clouds;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import app.cloud.graphics.Engine;
import app.cloud.graphics.HowToClickListener;

public class HowToActivity extends Activity {
    public Context baseContext;
    public int wallpaperNameResId = R.string.app_name;

    public final void setUpLayout(Bundle savedInstanceState) {
        // setUpLayout makes the super.onCreate call itself, so onCreate does not call super again.
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Holo_Dialog);
        
        boolean hasPackageLiveWallpaper = this.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
		final Intent pickWallpaper = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		Button settingsButton;
		List<ResolveInfo> list = this.getPackageManager().
		        queryIntentActivities(pickWallpaper, PackageManager.MATCH_DEFAULT_ONLY);
		// Either a resolvable chooser activity or the system feature is enough; with neither, the
		// no-live layout is used.
		boolean canUseLiveWallpaper = list.size() > 0 || hasPackageLiveWallpaper;
		// Android requires this before any setContentView call, so it sits ahead of both layout
		// branches.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (canUseLiveWallpaper) {
		    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		        setContentView(R.layout.howto_land);
		    } else {
		        setContentView(R.layout.howto);
		    }
		    settingsButton = (Button)findViewById(R.id.howto_settings);
		    settingsButton.setOnClickListener(new HowToClickListener(this, 1));
		    Engine.log("Detected SDK16+", 0);
		    settingsButton.setText(R.string.howto_settings);
		    Button liveWallpaperPicker = (Button)findViewById(R.id.howto_live);
	        liveWallpaperPicker.setOnClickListener(new HowToClickListener(this, 0));
		    Button okButton = (Button) findViewById(R.id.howto_ok);
		    okButton.setVisibility(Button.GONE);
		    TextView androidInfo = (TextView) findViewById(R.id.android_1);
		    androidInfo.setText(R.string.howto_text);
		} else {
		    setContentView(R.layout.howto_nolive);
		}
		
		baseContext = getBaseContext();
    }
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
		wallpaperNameResId = R.string.wallpaper_name;
		setUpLayout(savedInstanceState);
    }
}
