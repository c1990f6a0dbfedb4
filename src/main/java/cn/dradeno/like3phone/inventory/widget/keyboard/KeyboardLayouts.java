package cn.dradeno.like3phone.inventory.widget.keyboard;

import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds keyboard pages from key arrays; each array length must be a multiple of the row width
 * given to it.
 */
public class KeyboardLayouts {

  /**
   * Twelve keys, 7 8 9 / 4 5 6 / 1 2 3 / 0 . backspace, shown at three per row.
   */
  private static final Key[] numpadKeys = { KeyDefinitions.keyUpperH, KeyDefinitions.keyUpperI, KeyDefinitions.keyUpperJ, KeyDefinitions.keyUpperE,
      KeyDefinitions.keyUpperF, KeyDefinitions.keyUpperG, KeyDefinitions.keyUpperB, KeyDefinitions.keyUpperC, KeyDefinitions.keyUpperD,
      KeyDefinitions.keyUpperA, KeyDefinitions.keyUpperK, KeyDefinitions.keyUpperM };

  /**
   * Thirty keys at ten per row; keyUpperL appears twice, so both positions share one view tag
   * object.
   */
  private static final Key[] fullKeys = { KeyDefinitions.keyLowerQ, KeyDefinitions.keyLowerW, KeyDefinitions.keyLowerE, KeyDefinitions.keyLowerR,
      KeyDefinitions.keyLowerT, KeyDefinitions.keyLowerY, KeyDefinitions.keyLowerU, KeyDefinitions.keyLowerI, KeyDefinitions.keyLowerO,
      KeyDefinitions.keyLowerP, KeyDefinitions.keyLowerA, KeyDefinitions.keyLowerS, KeyDefinitions.keyLowerD, KeyDefinitions.keyLowerF,
      KeyDefinitions.keyLowerG, KeyDefinitions.keyLowerH, KeyDefinitions.keyLowerJ, KeyDefinitions.keyLowerK, KeyDefinitions.keyLowerL,
      KeyDefinitions.keyUpperM, KeyDefinitions.keyUpperL, KeyDefinitions.keyLowerZ, KeyDefinitions.keyLowerX, KeyDefinitions.keyLowerC,
      KeyDefinitions.keyLowerV, KeyDefinitions.keyLowerB, KeyDefinitions.keyLowerN, KeyDefinitions.keyLowerM, KeyDefinitions.keyUpperZ,
      KeyDefinitions.keyUpperL };

  public static void showNumpad(MyKeyboard keyboard, List<Key> controlKeys) {
    KeyRow keyRow = new KeyRow();
    keyRow.setRow(3);
    keyRow.setKeys(Arrays.asList(numpadKeys));
    List<KeyRow> pages = new ArrayList<KeyRow>();
    pages.add(keyRow);
    keyboard.setPages(pages);
    // setPages must run before setControlKeys here so the pager count is set before the control
    // bar is built.
    keyboard.setControlKeys(controlKeys);
  }

  public static void showFull(MyKeyboard keyboard, List<Key> controlKeys) {
    KeyRow numpadRow = new KeyRow();
    numpadRow.setRow(3);
    numpadRow.setKeys(Arrays.asList(numpadKeys));
    KeyRow fullRow = new KeyRow();
    fullRow.setRow(10);
    fullRow.setKeys(Arrays.asList(fullKeys));
    List<KeyRow> pages = new ArrayList<KeyRow>();
    pages.add(numpadRow);
    pages.add(fullRow);
    keyboard.setPages(pages);
    keyboard.setControlKeys(controlKeys);
  }

}
