/*
 * Single-line EditText that never raises the soft keyboard and builds its value in a private
 * 128-char buffer from hardware key-up events instead of normal text editing. Characters enter the
 * buffer at once, but the visible text is redrawn by a Handler task only after 100 ms without
 * input, while deletions redraw at once. A newline either discards URL-like input or reports
 * onEnter. An InputTarget view of the same buffer lets an external keyboard replace the text, and
 * BarCodeCallback receives the resulting events.
 */
package cn.dradeno.like3phone.inventory.widget.editable;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.dradeno.like3phone.inventory.widget.keyboard.InputTarget;
import cn.dradeno.log.FileLogger;

import java.lang.reflect.Method;

public class FastBarCodeEdit extends EditText {
    /**
     * onCursorChanged(false) and onEmpty come from the InputTarget's setText, onClick from a tap,
     * onEnter from a newline key, onEditModeSwitched from a change in cursor visibility.
     */
    public interface BarCodeCallback {
        void onCursorChanged(boolean profile);
        void onClick();
        void onEnter();
        void onEmpty();
        void onEditModeSwitched();
    }

    private int cursorPosition;

    private BarCodeCallback callback;
    /**
     * Reports a collapsed selection at cursorPosition and ignores setSelection; writes go straight
     * into the buffer rather than through key events.
     */
    private InputTarget keyboardSupport = new InputTarget() {
        @Override
        public CharSequence getText() {
            return FastBarCodeEdit.this.getCode();
        }

        @Override
        public void setText(CharSequence text) {
            // Copies at most 128 characters; anything longer is cut off.
            int len = text.length();
            int ix = 0;
            while (ix < len && ix < buffer.length) {
                buffer[ix] = text.charAt(ix);
                ix++;
            }
            // Moves the cursor one step toward the length change, or to the end when the length is
            // unchanged: with "123" and cursor 3, new text "12" gives 2 and "1234" gives 4.
            if (ix > length) {
                cursorPosition++;
            } else if (ix < length) {
                cursorPosition--;
            } else if(ix == length){
                cursorPosition = length;
            }
            FastBarCodeEdit.this.setText(new String(buffer, 0, ix));
            length = ix;
            FastBarCodeEdit.this.setSelection(cursorPosition);

            if (callback != null) {
               if (length > 0) {
                   callback.onCursorChanged(false);
               } else {
                   callback.onEmpty();
               }
            }
        }

        @Override
        public int getSelectionStart() {
            return cursorPosition;
        }

        @Override
        public int getSelectionEnd() {
            return cursorPosition;
        }

        @Override
        public void setSelection(int newPos) {
        }
    };

    /**
     * Gaining focus hides any open soft keyboard and sets TYPE_NULL on the view; losing focus
     * changes nothing.
     */
    protected OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d("BarCode", "BarCodeEdit focus=" + hasFocus);
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (v instanceof EditText) {
                    ((EditText) v).setInputType(InputType.TYPE_NULL);
                }
            }
        }
    };

    // 点击输入框时显示光标
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setCursorShown(true);
            if (callback != null) {
                callback.onClick();
            }
        }
    };

    private Context context;
    public FastBarCodeEdit(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FastBarCodeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FastBarCodeEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * The buffer length is reset too, so getCode returns "" at once and a pending flush draws
     * nothing.
     */
    public void clearCode() {
        length = 0;
        setText("");
    }

    /**
     * Built from the buffer, so it is current even while the displayed text waits for the delayed
     * flush.
     */
    public String getCode() {
        return new String(buffer, 0, length);
    }

    public void setCallback(BarCodeCallback cb) {
        callback = cb;
    }

    public InputTarget getKeyboardChangeSupport() {
        return keyboardSupport;
    }

    public void focusInput() {
        this.requestFocus();
    }

    public boolean isCursorShown() {
        return inEditMode;
    }

    /**
     * onEditModeSwitched fires only when the value changes: calling with true twice reports once.
     */
    public void setCursorShown(boolean showCursor) {
        boolean switched = inEditMode != showCursor;
        inEditMode = showCursor;
        if (switched && callback != null) {
            callback.onEditModeSwitched();
        }
        setCursorVisible(showCursor);
    }

    private void init() {
        setSingleLine();
        setOnFocusChangeListener(focusListener);
        setOnClickListener(clickListener);
        disableSoftInput(this);
    }

    /**
     * A nonzero selection start becomes the cursor; a zero start counts only when the displayed
     * text length equals the buffer length, otherwise the old position is kept.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selStart != 0) {
            cursorPosition = selStart;
        }
        if (getText().toString().length() == length && selStart == 0) {
            cursorPosition = 0;
        }
    }

    /**
     * Consuming every key-down stops EditText's own handling from inserting or deleting text; all
     * editing happens in onKeyUp against the buffer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BACK and DEL both remove the last buffered character, and the key is consumed either
        // way.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
            deleteChar();
        } else {
            // getUnicodeChar gives 0 for keys with no character, and those are ignored.
            char uc = (char) event.getUnicodeChar();

            if (uc == '\n') {
                // While keepUrl is false, URL-like input (see isUrl) is discarded instead of being
                // reported.
                if (!keepUrl && isUrl()) {
                    clearCode();
                } else if (callback != null) {
                    callback.onEnter();
                }
            } else if (uc != 0) {
                appendChar(uc);
            }
        }
        return true;
    }

    /**
     * Treated as a URL if it starts with "htt" or holds at least two '/' characters.
     */
    private boolean isUrl() {
        if (length < 3 || buffer[0] != 'h' || buffer[1] != 't' || buffer[2] != 't') {
            int ct = 0;
            for (int ix = 0; ix < length; ix++) {
                if (buffer[ix] == '/') {
                    ct++;
                    if (ct >= 2) {
                        return true;
                    }
                }
            }
        } else {
            // starts with http
            return true;
        }
        return false;
    }

    /**
     * Holds the code; appendChar drops characters once 128 are stored, and length counts the valid
     * ones.
     */
    private char[] buffer = new char[128];
    private int length = 0;
    private boolean inEditMode = false;
    private boolean keepUrl = false;

    /**
     * Earliest time at which a posted flushTask may redraw.
     */
    private long lastInputTime = 0;
    private Handler handler = new Handler();
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Each keystroke moves the deadline 100 ms ahead and posts a run for then, so only the
            // last run passes: keys at t=0 and t=30 set the deadline to 130, the run at 100 skips
            // and the one at 130 draws.
            if (System.currentTimeMillis() >= lastInputTime) {
                Log.d("BarCode", "flush display, len=" + length);
                setText(buffer, 0, length);
                setSelection(length);
            }
        }
    };

    private void appendChar(char uc) {
        if (length < buffer.length) {
            buffer[length] = uc;
            length++;
            lastInputTime = System.currentTimeMillis() + 100;
            handler.postDelayed(flushTask, 100);
        }
    }

    private void deleteChar() {
        if (length > 0) {
            length--;
        }

        // The deadline is set to now and the task is posted without delay, so a deletion redraws
        // on the next Handler turn.
        lastInputTime = System.currentTimeMillis();
        handler.post(flushTask);
    }

    /**
     * Climbs the class chain for setShowSoftInputOnFocus(boolean) and calls it with false;
     * failures are logged to a FileLogger tagged CommonEditText.
     */
    private void disableSoftInput(EditText editText){
        try {
            Class<?> cls = editText.getClass();
            Method setShowSoftInputOnFocus = null;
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
}
