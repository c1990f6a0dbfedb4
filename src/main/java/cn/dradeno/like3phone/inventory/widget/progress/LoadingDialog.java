/*
 * Progress dialog showing the given message, or a fixed Chinese default, which touches outside it
 * do not dismiss.
 */
package cn.dradeno.like3phone.inventory.widget.progress;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 提示框
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        this(context, "数据加载中");
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        setCanceledOnTouchOutside(false);
        setMessage(message);
    }
}
