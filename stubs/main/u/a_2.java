// Stand-in for the outside permission helper the app calls as u.a_2; written for this project, not the original.
package u;

import android.app.Activity;
import android.os.Build;

public final class a_2 {
    private a_2() {
    }

    /** Asks for the permissions; runtime permissions exist from API 23, so older systems are not asked. */
    public static void b(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
