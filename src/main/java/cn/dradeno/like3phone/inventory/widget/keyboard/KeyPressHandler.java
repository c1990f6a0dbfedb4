/*
 * Turns a MyKeyboard key press into either a page selection or a text edit. The constructor
 * registers the handler as the keyboard's only listener, replacing any earlier one. onKeyPressed
 * sends keys whose span is 1 to the page listener. Every other key, once a text target is set,
 * goes to one of four abstract edit hooks chosen by the key's code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

import cn.dradeno.like3phone.inventory.widget.keyboard.key.ActionKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

public abstract class KeyPressHandler implements MyKeyboard.OnKeyPressListener {

  public interface OnIndexSelectedListener {

    public void onIndexSelected(MyKeyboard keyboard, int index);

  }

  /**
   * Null until set; text keys are ignored while it is null.
   */
  protected InputTarget textTarget;

  private MyKeyboard keyboard;

  private OnIndexSelectedListener pageListener;

  public KeyPressHandler(MyKeyboard keyboard) {
    this(keyboard, null);
  }

  public KeyPressHandler(MyKeyboard keyboard, InputTarget target) {
    this.keyboard = keyboard;
    keyboard.setOnKeyPressListener(this);
    textTarget = target;
  }

  public void setTextTarget(InputTarget target) {
    this.textTarget = target;
  }

  public void setPageListener(OnIndexSelectedListener listener) {
    pageListener = listener;
  }

  @Override
  public void onKeyPressed(MyKeyboard keyBoard, Key key) {
    // A span of 1 marks an action key, which must be an ActionKey or the cast throws; it is
    // forwarded even when no text target is set.
    if (key.getSpan() == 1) {
      ActionKey actionKey = (ActionKey) key;
      notifyPageSelected(actionKey.getActionCode());
    } else {
      if (null == textTarget) {
        return;
      }
      char code = key.getCode();
      if (code == '\u001b') {
        onClear();
      } else if (code == '\b') {
        onBackspace();
      } else if (code == '-') {
        onNegate();
      } else {
        // Any other code inserts the key's text as given by toString().
        onInput(key.toString());
      }
    }
  }

  /** Passes the index of a pressed action key to the listener. */
  protected void notifyPageSelected(int index) {
    if (pageListener != null) {
      pageListener.onIndexSelected(keyboard, index);
    }
  }

  protected abstract void onClear();

  protected abstract void onInput(String text);

  protected abstract void onBackspace();

  protected abstract void onNegate();

}
