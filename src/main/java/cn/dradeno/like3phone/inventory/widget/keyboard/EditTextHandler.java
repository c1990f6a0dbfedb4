/*
 * Turns keypad presses into edits of the superclass's textTarget. Typed keys and the minus from
 * onNegate go in at the cursor or over the selection, backspace removes the selection or the
 * character before the cursor, and clear empties the text. applyEdit copies the text into a
 * StringBuilder and lets one of two stateless EditOperation strategies edit it and return a new
 * cursor index. It then writes the text back, clamps the index and reports emptiness to the
 * optional TextListener.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

public class EditTextHandler extends KeyPressHandler {
    private TextListener listener;
    private final static EditOperation insertHandler = new EditOperation() {
        // Returns the new cursor index. Example: "12" with the cursor at 2 and key "3" appends to
        // "123" and returns 3. With no selection, the index advances by one.
        @Override
        public int apply(StringBuilder target, int from, int to, String key) {
            int length = target.length();
            int pos = to;

            // A non-empty selection is replaced by the key, and pos moves to just after the key.
            if (from < to) {
                // 选中代码段的处理
                target.replace(from, to, key);
                pos = from + key.length();
            } else {
                if (to == length) {
                    target.append(key);
                    pos++;
                } else {
                    target.insert(to, key);
                    pos++;
                }
            }

            return pos;
        }
    };
    private final static EditOperation deleteHandler = new EditOperation() {
        // Returns the new cursor index, or -1 when the cursor is at 0 with no selection and
        // nothing is removed. Example: "123" with the cursor at 3 becomes "12" and returns 2. A
        // selection from 1 to 3 becomes "1" and returns 1.
        @Override
        public int apply(StringBuilder target, int from, int to, String key) {
            int pos = from;

            if (from < to) {
                target.delete(from, to);
            } else if (to > 0) {
                target.delete(to - 1, to);
                pos = to - 1;
            } else {
                pos = -1;
            }

            return pos;
        }
    };

    public EditTextHandler(MyKeyboard keyboard) {
        super(keyboard);
    }

    @Override
    protected void onInput(String key) {
        applyEdit(key, insertHandler);
    }

    @Override
    protected void onClear() {
        // Bypasses applyEdit, so no TextListener callback and no cursor placement follow.
        textTarget.setText("");
    }

    @Override
    protected void onBackspace() {
        applyEdit("", deleteHandler);
    }

    @Override
    protected void onNegate() {
        // Inserts a minus at the cursor or over the selection and does not toggle an existing
        // sign.
        applyEdit("-", insertHandler);
    }

    @Override
    protected void notifyPageSelected(int position) {
        super.notifyPageSelected(position);
    }

    private void applyEdit(String key, EditOperation operation) {
        int from = textTarget.getSelectionStart();
        int to = textTarget.getSelectionEnd();
        // The operation edits a copy, and the result goes back to the widget in one setText call.
        StringBuilder buffer = new StringBuilder(textTarget.getText().toString());
        int pos = operation.apply(buffer, from, to, key);

        // setText must come before setSelection so the cursor index refers to the edited text.
        textTarget.setText(buffer.toString());

        // 根据尺寸计算下一个光标位置
        if (pos < 0) {
            // The -1 that deleteHandler returns at the start of the text ends up here as 0.
            pos = 0;
        } else if (pos > buffer.length()) {
            pos = buffer.length();
        }

        // Fires on every edit, not only when emptiness changes. It is skipped while no listener is
        // set.
        if (buffer.length() == 0) {
            if (listener != null) {
                listener.onEmpty();
            }
        } else {
            if (listener != null) {
                listener.onNotEmpty();
            }
        }

        textTarget.setSelection(pos);
    }

    private interface EditOperation {
        int apply(StringBuilder target, int from, int to, String key);
    }

    public interface TextListener {
        void onEmpty();

        void onNotEmpty();
    }
}
