/*
 * Shows toasts with a custom layout and switches a view to immersive fullscreen. Every showToast
 * overload ends in the String, Context, int version, which inflates layout_message, sets the text
 * at 16sp and shows it. A null context or null message does nothing, and the two-argument forms
 * use LENGTH_SHORT.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.inventory.R;

public class ToastUtils {
    public static void showToast(String message, Context context) {
        if (context != null) {
            showToast(message, context, Toast.LENGTH_SHORT);
        }
    }

    public static void showToast(int stringRes, Context context) {
        if (context != null) {
            showToast(stringRes, context, Toast.LENGTH_SHORT);
        }
    }

    public static void showToast(int stringRes, Context context, int length) {
        if (context != null) {
            // The resource id is turned into text here, so id and string calls share one rendering
            // method.
            String message = context.getResources().getString(stringRes);
            showToast(message, context, length);
        }
    }

    public static void showToast(String message, Context context, int length) {
        if (context != null && message != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.layout_message,null);
            TextView textView = (TextView) root.findViewById(R.id.txt_toast_message);
            textView.setText(message);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            Toast toast = new Toast(context);
            toast.setDuration(length);
            toast.setView(root);
            toast.show();
        }
    }


    public static void hideSystemUi(View view) {
        // Hides the status and navigation bars. With IMMERSIVE_STICKY a swipe shows them only
        // briefly, and the LAYOUT flags keep content laid out as if the bars were absent.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
