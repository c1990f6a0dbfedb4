/*
 * Progress dialog showing the title_loading message that keeps the system UI hidden, calling
 * ToastUtils.hideSystemUi on its decor view at each show and focus change.
 */
package cn.dradeno.like3phone.inventory.widget.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

public class ImmersiveLoadingDialog extends ProgressDialog {

    public ImmersiveLoadingDialog(Context context) {
        super(context);
        setMessage(context.getResources().getString(R.string.title_loading));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setCanceledOnTouchOutside(false);
    }

    public void updateMessage(String message) {
        setMessage(message);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hide is repeated on every window focus change, and the not-focusable flag is cleared
        // again.
        ToastUtils.hideSystemUi(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void show() {
        // The window is unfocusable while it appears so showing it takes no focus, then the system
        // UI is hidden and the flag cleared so the dialog accepts input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        ToastUtils.hideSystemUi(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
