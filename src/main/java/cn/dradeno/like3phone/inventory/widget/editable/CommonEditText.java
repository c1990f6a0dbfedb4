/*
 * Composite input view that pairs a display TextView with an editing EditText, inflated from
 * common_edit_text. setEditMode swaps which child is visible and whether the EditText accepts
 * text. Text and style setters write both children, so switching modes keeps the value and the
 * look, while getText and the InputTarget selection methods read the EditText. A reflective call
 * keeps the soft keyboard from opening on focus, the selection action bar is refused, and clicks
 * on the display text go to an OnCommonTouchListener.
 */
package cn.dradeno.like3phone.inventory.widget.editable;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.widget.keyboard.InputTarget;
import cn.dradeno.log.FileLogger;

import java.lang.reflect.Method;

/**
 * 支持弹出和不弹出输入法的输入框
 */
public class CommonEditText extends LinearLayout implements ActionMode.Callback,
        View.OnClickListener, InputTarget {
    private TextView textView;
    private EditText editText;
    private OnCommonTouchListener touchListener;
    private Context context;
    // 1 表示密码输入
    private int inputType = 0;

    public CommonEditText(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Because the layout is attached to this view, inflate returns this, so the lookups below
        // search the freshly inflated children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.common_edit_text, this, true);

        textView = (TextView) rootView.findViewById(R.id.common_text);
        editText = (EditText) rootView.findViewById(R.id.common_edit);
        // The ActionMode callbacks below return false, which cancels the mode, so long-pressing
        // text brings up no copy or paste bar.
        editText.setCustomSelectionActionModeCallback(this);

        textView.setOnClickListener(this);

        // Finds setShowSoftInputOnFocus(boolean) by reflection and calls it with false, so
        // focusing the EditText does not raise the on-screen keyboard; any failure is written to a
        // FileLogger and construction continues.
        try {
            Class<?> cls = editText.getClass();
            Method setShowSoftInputOnFocus = null;
            // getDeclaredMethod sees only methods declared on that exact class, so the search
            // climbs superclasses until it finds one or reaches Object.
            while (cls!=Object.class){
                try {
                    setShowSoftInputOnFocus =cls.getDeclaredMethod("setShowSoftInputOnFocus", boolean.class);
                    break;
                } catch (NoSuchMethodException nsme) {
                    // Keep iterating up the class hierarchy
                }
                cls = cls.getSuperclass();
            }
            if (setShowSoftInputOnFocus!=null) {
                setShowSoftInputOnFocus.invoke(editText, false);
            }
        } catch (Exception e) {
            FileLogger logger = new FileLogger("CommonEditText");
            logger.appendException(e);
            logger.flush();
        }
    }

    public EditText getEditView(){
        return editText;
    }

    /**
     * Like the style setters that follow, this applies to both children so the field looks the
     * same in either mode.
     */
    public void setGravity(int gravity){
        textView.setGravity(gravity);
        editText.setGravity(gravity);
    }

    public void setHintText(String hintText){
        textView.setHint(hintText);
        editText.setHint(hintText);
    }

    public void setTextSize(float textSize){
        textView.setTextSize(textSize);
        editText.setTextSize(textSize);
    }

    public void setTextColorHint(int colorHint){
        textView.setHintTextColor(colorHint);
        editText.setHintTextColor(colorHint);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
        editText.setTextColor(color);
    }

    public void setMaxEms(int maxEms) {
        textView.setEms(maxEms);
        editText.setMaxEms(maxEms);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener){
        editText.setOnEditorActionListener(listener);
    }

    public void setMaxLength(int maxLength){
        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(maxLength);
        textView.setFilters(inputFilters);
    }

    /**
     * Reads the EditText, the child that holds typed input, whichever mode is showing.
     */
    public String getText(){
        return editText.getText().toString();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    /**
     * InputTarget entry point; writes both children so display and edit views agree, while the
     * selection methods below act on the EditText only.
     */
    @Override
    public void setText(CharSequence text) {
        textView.setText(text);
        editText.setText(text);
    }

    @Override
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    @Override
    public void setSelection(int newPos) {
        editText.setSelection(newPos);
    }

    /**
     * Same effect as the CharSequence overload; a String argument resolves here.
     */
    public void setText(String text){
        textView.setText(text);
        editText.setText(text);
    }

    /**
     * Only type 1 masks both children; any other value removes the transformation from both. The
     * value is kept for setEditMode.
     */
    public void setInputType(int type){
        inputType = type;
        if(type == 1) {
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }else{
            textView.setTransformationMethod(null);
            editText.setTransformationMethod(null);
        }
    }

    public void setOnItemTouchListener(OnCommonTouchListener listener){
        touchListener = listener;
    }

    /**
     * Edit mode shows the EditText, lets it take text, focuses it and selects all so the next
     * keystroke replaces it; display mode hides it, sets TYPE_NULL and drops focus and cursor.
     */
    public void setEditMode(boolean isEdit){
        if(isEdit) {
            textView.setVisibility(GONE);
            editText.setVisibility(VISIBLE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Masking is applied again after the input type change when inputType is 1, so a
            // password stays hidden while edited.
            if(inputType == 1) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            editText.requestFocus();
            editText.setSelection(0, editText.length());
            editText.setCursorVisible(true);
        }else{
            textView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
            editText.setInputType(InputType.TYPE_NULL);
            editText.clearFocus();
            editText.setCursorVisible(false);
        }
    }

    /**
     * Only the display TextView registers this listener, so it runs for clicks in display mode and
     * passes this view, not the child.
     */
    @Override
    public void onClick(View v) {
        if(touchListener != null){
            touchListener.onTouch(this);
        }
    }
}
