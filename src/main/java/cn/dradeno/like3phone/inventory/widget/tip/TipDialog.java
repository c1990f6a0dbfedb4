/*
 * Message dialog from the dialog_tip layout with optional positive and negative buttons. Built
 * with the constructor, it shows both buttons and is cancelable by touching outside. Built through
 * Builder, values gather in DialogParams and are applied in create; the result is non-cancelable,
 * and each button shows only when its listener is set. Either button runs its listener, if any,
 * and then dismisses the dialog.
 */
package cn.dradeno.like3phone.inventory.widget.tip;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;

import java.util.List;

public class TipDialog extends Dialog implements View.OnClickListener {

    private TextView messageView;
    private PositiveListener positiveListener;
    private NegativeListener negativeListener;
    private TextView positiveView;
    private TextView negativeView;

    public interface NegativeListener {
        void onNegativeClick(TipDialog dialog);
    }

    public interface PositiveListener {
        void onPositiveClick(TipDialog dialog);
    }

    /**
     * Overrides without calling super, so this dialog contributes no keyboard shortcuts.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu,
                                           int deviceId) {
    }

    public TipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//将当前布局的背景颜色设置为透明色
        setCanceledOnTouchOutside(true); //设置触摸事件（点击对话框以外的区域可取消对话框）
        View mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        //定义布局资源
        setContentView(mDialogView);    // 将View添加到Dialog

        messageView = (TextView) mDialogView.findViewById(R.id.tv_msg);
        positiveView = (TextView) mDialogView.findViewById(R.id.tv_positive);
        positiveView.setOnClickListener(this);
        negativeView = (TextView) mDialogView.findViewById(R.id.tv_negative);
        negativeView.setOnClickListener(this);
    }

    /**
     * A null message is ignored and the current text stays.
     */
    public void setMessage(String message) {
        if (message != null) {
            messageView.setText(message);
        }
    }

    /**
     * dismiss runs after the listener returns, and also when no listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_positive:
                if (positiveListener != null) {
                    positiveListener.onPositiveClick(this);
                }
                break;
            case R.id.tv_negative:
                if (negativeListener != null) {
                    negativeListener.onNegativeClick(this);
                }
                break;
        }
        dismiss();
    }

    /**
     * Holds Builder values until create copies them onto a new dialog.
     */
    private static class DialogParams {

        CharSequence title;
        CharSequence message;
        PositiveListener positiveListener;
        NegativeListener negativeListener;
        final Context context;

        /**
         * @param context
         *            The Context the dialog is to run in.
         */
        DialogParams(Context context) {
            this.context = context;
        }

        /**
         * Apply the supplied parameters to the given <code>dialog</code>.
         *
         * @param dialog
         *            A tip dialog to supply parameters to.
         */
        void apply(TipDialog dialog) {
            // Title and message are applied only when set, so the layout's text stays otherwise;
            // listeners are copied as they are, null included.
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.messageView.setText(message);
            }
            dialog.positiveListener = this.positiveListener;
            dialog.negativeListener = this.negativeListener;
        }
    }

    public static class Builder {

        private final DialogParams params;

        /** Creates a builder for a tip dialog.
         * @param context the parent context
         */
        public Builder(Context context) {
            params = new DialogParams(context);
        }

        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setPositiveListener(PositiveListener positiveListener) {
            params.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeListener(NegativeListener negativeListener) {
            params.negativeListener = negativeListener;
            return this;
        }

        /**
         * Unlike the plain constructor, the result ignores back and outside touches, and a button
         * appears only with its listener: a positive listener alone gives one button, and with
         * neither the dialog has none and must be dismissed from code.
         */
        public TipDialog create() {
            final TipDialog dialog = new TipDialog(params.context);
            params.apply(dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (params.negativeListener == null) {
                dialog.negativeView.setVisibility(View.GONE);
            }
            if (params.positiveListener == null) {
                dialog.positiveView.setVisibility(View.GONE);
            }
            return dialog;
        }

        /**
         * Creates, shows and returns the dialog so the caller can dismiss it later.
         */
        public TipDialog show() {
            final TipDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
