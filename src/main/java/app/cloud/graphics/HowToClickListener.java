/*
 * Handles taps on the help screen's buttons, choosing behaviour from the action code fixed at
 * construction. Code 0 opens a web page through ACTION_VIEW. Every other code tries to send the
 * user straight to the live-wallpaper preview for this package's wallpaper service. If that start
 * throws, it shows a centered hint naming the wallpaper and opens the generic live-wallpaper
 * chooser instead. No state is kept beyond the activity and the action code, so each button needs
 * its own instance.
 */
package app.cloud.graphics;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import valrarix.clouds.HowToActivity;
import valrarix.clouds.R;
import util.WallpaperServiceNames;

public final class HowToClickListener implements View.OnClickListener {
    public final int action;
    public final HowToActivity activity;

    public HowToClickListener(HowToActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                    this.activity.startActivity(intent);
                    break;
                }
            default:
                {
                    HowToActivity activity = this.activity;
                    Resources resources = activity.baseContext.getResources();
                    // The hint is built before the attempt so the fallback can show it; it joins
                    // the prefix, the activity's wallpaper name resource and the postfix with
                    // single spaces.
                    String explainLiveWallpaperOnScreen = resources.getString(R.string.explain_onscreen_prefix) + " " + resources.getString(activity.wallpaperNameResId) + " " + resources.getString(R.string.explain_onscreen_postfix_combined);
                    Context context = activity.baseContext;
                    String pkgName = activity.getPackageName();
                    String serviceClassName = WallpaperServiceNames.serviceName(pkgName, ".WallpaperService");
                    try {
                        ComponentName component = new ComponentName(pkgName, serviceClassName);
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
                        // NEW_TASK is added because the start goes through the base context rather
                        // than the activity itself.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception anye) {
                        // Direct selection failed: explain what to pick and open the generic chooser
                        if (explainLiveWallpaperOnScreen != null) {
                            Toast toast = Toast.makeText(context, explainLiveWallpaperOnScreen, Toast.LENGTH_LONG);
                            // Centers the toast, then moves it 200 px down from center and halves
                            // its default x offset.
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, 200);
                            toast.show();
                        }
                        // The generic chooser lists every installed live wallpaper, so the toast
                        // above tells the user which entry to pick.
                        Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                }
        }
    }
}
