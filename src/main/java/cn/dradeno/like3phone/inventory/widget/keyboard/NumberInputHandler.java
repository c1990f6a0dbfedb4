/*
 * Keeps a StringBuffer copy of the target's text and rewrites it on each key. Typed text is merged
 * in, normalize reshapes the result into a non-negative decimal, and the result is written back
 * with the cursor at the end. setTextTarget resyncs the copy from the target. Input, backspace and
 * clear then notify the optional change listener and empty-state listener.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

public class NumberInputHandler extends KeyPressHandler {

  public interface ValueChangedListener {

    public void onValueChanged();

  }

  public interface InputStateListener {

    public void onNotEmpty();

    public void onEmpty();

  }

  private StringBuffer buffer;

  private ValueChangedListener changeListener;

  private InputStateListener stateListener;

  public NumberInputHandler(MyKeyboard keyBoard) {
    super(keyBoard);
    buffer = new StringBuffer();
  }

  @Override
  public void setTextTarget(InputTarget target) {
    super.setTextTarget(target);
    // Unlike the base method, this needs a non-null target because it reads the target's text at
    // once.
    buffer.replace(0, buffer.length(), target.getText().toString());
  }

  @Override
  protected void onInput(String text) {
    int start = textTarget.getSelectionStart();
    int end = textTarget.getSelectionEnd();
    if (start < end) {
      // When text is selected, the selected range is replaced in the buffer, which assumes the
      // buffer mirrors the target text; otherwise the buffer is resynced from the target.
      buffer = buffer.replace(start, end, text);
    } else {
      // With no selection the buffer is rebuilt from the target before appending, so edits made
      // outside this handler are picked up.
      buffer = buffer.replace(0, buffer.length(), textTarget.getText().toString());
      buffer.append(text);
    }
    buffer.replace(0, buffer.length(), normalize(buffer.toString()));
    if (!buffer.toString().equals(".")) {
      int lastDot = buffer.lastIndexOf(".");
      // Keeps three digits after the last dot: 12.3456 has lastDot 2 and length 7, so it becomes
      // 12.345.
      if (lastDot != -1 && buffer.length() > lastDot + 4) {
        buffer.replace(lastDot + 4,
                       buffer.length(), "");
      }
      textTarget.setText(buffer.toString());
      notifyChanged();
    } else {
      // A lone dot is dropped: the buffer is emptied and the target text is left as it was.
      buffer.delete(0, buffer.length());
    }
    textTarget.setSelection(buffer.length());
    if (stateListener != null) {
      if (buffer.length() > 0) {
        stateListener.onNotEmpty();
      } else {
        stateListener.onEmpty();
      }
    }
  }

  @Override
  protected void onClear() {
    buffer.delete(0, buffer.length());
    textTarget.setText("");
    textTarget.setSelection(buffer.length());
    notifyChanged();
  }

  @Override
  protected void onBackspace() {
    // Backspace trims the buffer's last character whatever the target's selection, so 12.5 becomes
    // 12.
    if (buffer.length() <= 1) {
      textTarget.setText("");
      buffer.delete(0, buffer.length());
    } else {
      buffer.delete(buffer.length() - 1, buffer.length());
      textTarget.setText(buffer.toString());
    }
    textTarget.setSelection(buffer.length());
    notifyChanged();
    if (stateListener != null) {
      if (buffer.length() > 0) {
        stateListener.onNotEmpty();
      } else {
        stateListener.onEmpty();
      }
    }
  }

  /**
   * The minus key is routed here and leaves the value unchanged.
   */
  @Override
  protected void onNegate() {
  }

  /**
   * Removes a leading minus and keeps the first dot when a second one appears. It turns 00 into 0
   * and strips one leading zero before a digit, so 05 becomes 5 while 0.5 stays. It also caps text
   * with no dot at six characters, so 1234567 becomes 123456.
   */
  private String normalize(String str) {
    if (str.equals("-")) {
      str = "";
    } else if (str.startsWith("-") && str.length() > 1) {
      str = str.substring(1, str.length());
    }
    // A second dot is the character just typed, appended or put over a selection; dropping the
    // last dot undoes it where it was appended.
    if (str.contains("..") || str.indexOf(".") != str.lastIndexOf(".")) {
      str = str.substring(0, str.lastIndexOf(".")) + str.substring(str.lastIndexOf(".") + 1);
    }
    if (str.equals("00")) {
      str = "0";
    }
    if (str.startsWith("0") && !str.startsWith("0.") && str.length() > 1) {
      str = str.substring(1, str.length());
    }

    if (!str.contains(".") && str.length() >= 6) {
      str = str.substring(0, 6);
    }

    return str;
  }

  private void notifyChanged() {
    if (changeListener != null) {
      changeListener.onValueChanged();
    }
  }

}
