/*
 * Text and cursor access that NumberInputHandler reads and rewrites on each key press.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

public interface InputTarget {

  CharSequence getText();

  void setText(CharSequence text);

  int getSelectionStart();

  int getSelectionEnd();

  void setSelection(int index);

}
