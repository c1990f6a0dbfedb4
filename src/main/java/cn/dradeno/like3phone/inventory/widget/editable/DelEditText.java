/*
 * Wraps a CommonEditText with a delete button inflated from layout_del_edit_text. A text watcher
 * on the inner EditText shows the button while text is present, hides it when empty, and reports
 * each state to a TextEmptyCallback. Clicking the button empties the field, which runs the same
 * watcher path. Touches on the inner field's display text are relayed to this view's own listener.
 */
package cn.dradeno.like3phone.inventory.widget.editable;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradeno.like3phone.inventory.R;

public class DelEditText extends LinearLayout implements TextWatcher, View.OnClickListener, OnCommonTouchListener {

    private CommonEditText contentView;
    private LinearLayout deleteView;
    private OnCommonTouchListener touchListener;
    private View rootView;

    private TextEmptyCallback emptyCallback;

    public DelEditText(Context context) {
        this(context, null);
    }

    public DelEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent and then added as the only child of this layout.
        rootView = View.inflate(getContext(), R.layout.layout_del_edit_text, null);
        addView(rootView);

        contentView = (CommonEditText) rootView.findViewById(R.id.cet_content);
        deleteView = (LinearLayout) rootView.findViewById(R.id.fl_delete);

        deleteView.setOnClickListener(this);
        contentView.getEditView().addTextChangedListener(this);
        contentView.setOnItemTouchListener(this);

    }

    public CommonEditText getContentView() {
        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_delete:
                clearText();
                break;
            default:
                break;
        }
    }

    /**
     * CommonEditText.setText writes the EditText, so the watcher fires and afterTextChanged hides
     * the button and calls onEmpty.
     */
    private void clearText() {
        contentView.setText("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every change, not only when emptiness flips: typing "a" then "ab" calls
     * onNotEmpty twice. A missing callback is skipped.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(contentView.getText())) {
            deleteView.setVisibility(GONE);
            if (emptyCallback != null) {
                emptyCallback.onEmpty();
            }
        } else {
            deleteView.setVisibility(VISIBLE);
            if (emptyCallback != null) {
                emptyCallback.onNotEmpty();
            }
        }
    }

    /**
     * Relays the inner field's touch with the CommonEditText as argument; nothing happens until
     * setOnItemTouchListener has been called.
     */
    @Override
    public void onTouch(CommonEditText v) {
        if (touchListener != null) {
            touchListener.onTouch(v);
        }
    }

    public void setOnItemTouchListener(OnCommonTouchListener listener) {
        touchListener = listener;
    }

    public void setOnTextEmptyCallBack(TextEmptyCallback callBack) {
        this.emptyCallback = callBack;
    }

    public interface TextEmptyCallback {
        void onEmpty();

        void onNotEmpty();
    }
}
