/*
 * Hosts the wallpaper's preference screen, bound to the "WallpaperPrefs" shared preferences file.
 * onCreate initialises Engine, registers SettingsPrefListener and then this activity as listeners
 * on that file, inflates the settings XML, and wires the default-colours reset and a sound preview
 * that opens a PreviewDialog through onCreateDialog. Each preference change refreshes the matching
 * text field and toggles which light-colour preference is enabled from the time-of-day flag.
 * onActivityResult inspects an image picked under request code 1 and logs how its URI resolved,
 * and onDestroy unregisters both listeners.
 */
package valrarix.clouds;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;


import app.wallpaper.sky.ColorResetListener;

import app.cloud.graphics.Engine;
import app.cloud.graphics.SettingsPrefListener;
import app.cloud.graphics.DismissListener;
import app.cloud.graphics.PreviewDialog;

public class WallpaperSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	public final ArrayList activityListeners = null;
	public Uri selectedImageUri;
	/**
	 * Collects every PreviewDialog built by onCreateDialog; entries are only added in this class.
	 */
	public final ArrayList dialogs = new ArrayList();
	/**
	 * Set to this in initialize and used by later methods for content resolver and preferences
	 * access, so initialize must run before them.
	 */
	public WallpaperSettings activity;
	public final SettingsPrefListener prefsListener = new SettingsPrefListener(this);
	
	/**
	 * Walks nested preference groups depth-first; a null group or a null child ends that branch
	 * without error.
	 */
	public static void visitPreferences(PreferenceGroup pGroup) {
	    if (pGroup == null) {
	        // Do nothing
	    } else {
	        int preferenceCount = pGroup.getPreferenceCount();
	        for (int i = 0; i < preferenceCount; ++i) {  
	            Preference pref = pGroup.getPreference(i);
	            if (pref != null && pref instanceof PreferenceGroup) {
	                visitPreferences((PreferenceGroup) pref);
	            }
	        }
	    }
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	@SuppressWarnings("deprecation")
	public final void addPreferencesFromResource(int preferencesResId) {
	    super.addPreferencesFromResource(preferencesResId);
	    // Runs the walk over the whole screen after each inflation, so groups added by the
	    // resource are included.
	    visitPreferences(getPreferenceScreen());
	}
	
	public final void initialize(Bundle savedInstanceState) {
		// Engine is initialised first, before super.onCreate and before any listener is
		// registered.
		Engine.init(this);
		super.onCreate(savedInstanceState);
		activity = this;
		
		final SharedPreferences prefs = getSharedPreferences(
                "WallpaperPrefs", MODE_PRIVATE);
		// prefsListener receives changes to the same file the screen writes to, as onCreate points
		// the preference manager at "WallpaperPrefs".
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}
	
	public final void unregisterPrefsListener() {
		final SharedPreferences prefs = getSharedPreferences(
                "WallpaperPrefs", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Also calls super.onDestroy, so onDestroy must not call it again.
		super.onDestroy();
	}
	
	public final void requestPermission(String permission) {
		String[] permissionArry = new String[]{permission};
        StringBuilder missingPermissions = new StringBuilder();

        // The notification permission is not requested before API 33.
        Set<Integer> permissionCodes = new HashSet<Integer>();
        // Indices of entries to drop go in permissionCodes; null or empty entries go into
        // missingPermissions and cause the exception below.
        for (int i = 0; i < permissionArry.length; i++) {
            String p = permissionArry[i];
            if (!TextUtils.isEmpty(p)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                        TextUtils.equals(p, Manifest.permission.POST_NOTIFICATIONS)) {
                    permissionCodes.add(i);
                }
            } else {
                missingPermissions.append(p).append("; ");
            }
        }
        if (!TextUtils.isEmpty(missingPermissions)) {
            throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissionArry) +
                    " must not contain null or empty values");
        }
        int filteredRequestCount = permissionCodes.size();
        String[] filteredPermissionArry = filteredRequestCount > 0 ?
                new String[permissionArry.length - filteredRequestCount] :
                permissionArry;
        // Example: POST_NOTIFICATIONS below API 33 puts index 0 in the set, the count 1 equals the
        // array length, and the method returns without requesting anything.
        if (filteredRequestCount > 0) {
            if (filteredRequestCount == permissionArry.length) {
                return;
            }
            for (int i = 0, filteredIndex = 0; i < permissionArry.length; i++) {
                if (!permissionCodes.contains(i)) {
                    filteredPermissionArry[filteredIndex++] = permissionArry[i];
                }
            }
        }
    	// Runtime requests exist only from API 23, so older devices get no request; results arrive
    	// in onRequestPermissionsResult with request code 0.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		requestPermissions(permissionArry, 0);
    	}
	}
	
	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Listeners are walked under the activity's lock; the first that returns true stops the
		// walk.
		synchronized(this) {
			if (activityListeners != null) {
				for (Iterator iterator = activityListeners.iterator(); iterator.hasNext();) {
					PreferenceManager.OnActivityResultListener resultListener = (PreferenceManager.OnActivityResultListener) iterator.next();
					if (resultListener.onActivityResult(requestCode, resultCode, data))
						break;
				}
			}
		}
		// Request code 1 is handled as an image pick; other results only reach the listeners
		// above.
		if (resultCode == RESULT_OK && requestCode == 1) {
			try {
				String resolvedUri = "";
				boolean validUri = false;
				// A null data intent throws here and ends in the error log of the outer catch.
				selectedImageUri = data.getData();

				
				String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				// URIs with a content scheme whose host contains "android", "apps" and "docs" skip
				// the cursor query and are logged with an empty resolved path and validUri false.
				boolean newFormat = TextUtils.equals(selectedImageUri.getScheme(), ContentResolver.SCHEME_CONTENT) 
						&& selectedImageUri.getHost() != null && selectedImageUri.getHost().contains("android") 
						&& selectedImageUri.getHost().contains("apps") && selectedImageUri.getHost().contains("docs");
				if (!newFormat) {
				    Cursor cursor = activity.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
				    try {
				        if (cursor != null) {
				            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				            cursor.moveToFirst();
				            selectedImageUri.getHost();
				            // For content URIs, presence of the DISPLAY_NAME column marks the URI
				            // valid; other schemes take their file path from the DATA column.
				            if (TextUtils.equals(selectedImageUri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
				                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
				                if (columnIndex != -1) {
				                    validUri = true;
				                }
				            } else {
				                resolvedUri = cursor.getString(columnIndex);
				            }
				        } else {
				            // With no cursor, any non-empty URI string counts as valid.
				            if (selectedImageUri != null && selectedImageUri.toString().length() > 0) {
				                validUri = true;
				            }
				        }
				        cursor.close();
				    } catch (Exception ee) {
				        if (cursor != null) cursor.close();
				    }
				}
				Engine.log("Got image URI [" + selectedImageUri + "], resolved to [" + resolvedUri + "], valid URI [" + validUri + 
						"], content resolver URI [" + newFormat + "]", 1);

			} catch (Exception e) {
				Engine.log("ERROR: Problem getting image result!", 1);
				e.printStackTrace();
			}
		}
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		initialize(savedInstanceState);

		// Points the screen's preferences at the same file the listeners watch, and must precede
		// inflation so inflated preferences read and write there.
		getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");																								   
		addPreferencesFromResource(R.xml.settings);

		Preference reset = getPreferenceScreen().findPreference("pref_defaultcolors");
		reset.setOnPreferenceClickListener(new ColorResetListener(this));
		// The sound preview shows dialog 401 with the tone it plays and can install.
		getPreferenceScreen().findPreference("pref_soundpreview").setOnPreferenceClickListener(preference -> {
			Bundle args = new Bundle();
			args.putString("internalFileName", "tone.wav");
			args.putInt("toneResourceID", R.raw.tone);
			args.putInt("toneDisplayNameID", R.string.tone_name);
			args.putInt("toneSetMessageID", R.string.tone_set_message);
			// Calls onCreateDialog directly with id 401 rather than through showDialog, so a new
			// dialog is built and shown on each click.
			onCreateDialog(401, args).show();
			return true;
		});
		
		SharedPreferences prefs = activity.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key skips the text refresh and only sets the initial enabled states.
		onSharedPreferenceChanged(prefs, null);
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final Dialog onCreateDialog(int id, Bundle args) {
		// Only id 401 is built here; other ids go to the one-argument framework method.
		if (id == 401) {
			String filename = args.getString("internalFileName");
			int tID = args.getInt("toneResourceID");
			int tNAME = args.getInt("toneDisplayNameID");
			int tMSG = args.getInt("toneSetMessageID");
			PreviewDialog dialog = new PreviewDialog(activity, filename, tID, tNAME, tMSG);
			// The listener gets both this activity and the dialog, and is also stored on the
			// dialog as its dismissListener.
			DismissListener listener = new DismissListener(this, dialog);
			dialog.setOnDismissListener(listener);
			dialog.dismissListener = listener;
			dialogs .add(dialog);
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onDestroy() {
		unregisterPrefsListener();
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onResume() {
		super.onResume();
	}

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A field of the open screen shows a value written elsewhere, such as by Default colours.
        Preference changed = key == null ? null : getPreferenceScreen().findPreference(key);
        // Only text fields are refreshed; other preference types keep their own state.
        if (changed instanceof EditTextPreference)
            ((EditTextPreference) changed).setText(prefs.getString(key, null));
        // The flag is re-read on every change, whatever the key, which is why a null key
        // works for the first call.
        boolean useTOD = activity.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getBoolean("pref_usetimeofday", false);
        Preference checkbox = getPreferenceScreen().findPreference("pref_lightcolor_no_tod");
        Preference lightColor = getPreferenceScreen().findPreference("pref_use_tod_lights");
        // With time of day on, pref_lightcolor_no_tod is disabled and pref_use_tod_lights enabled;
        // off reverses both.
        if (useTOD) {
        	checkbox.setEnabled(false);
        	lightColor.setEnabled(true);
        } else {
        	checkbox.setEnabled(true);
        	lightColor.setEnabled(false);
        }
    }
	

}
