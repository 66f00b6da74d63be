/*
 * Shows a toast built from text or from a string resource. The resource overload resolves the
 * string first and then delegates to the text overload.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
