/*
 * Stand-in for the Android support library's ContextCompat, which no registry here serves.
 * Only the member the app calls, handing on to the framework's own Context method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
