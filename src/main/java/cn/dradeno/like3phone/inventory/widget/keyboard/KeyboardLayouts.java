/*
 * Builds the page lists MyKeyboard shows: a three-column numpad page alone, or that page followed
 * by a ten-column letter page. Each call makes new KeyRow objects over the shared static arrays
 * and passes them to setPages. It then installs the caller's control keys, which MyKeyboard
 * ignores unless the list holds exactly three.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyboardLayouts {

  /**
   * Twelve keys in three columns give four rows: 7 8 9, then 4 5 6, then 1 2 3, then 0, dot and
   * backspace.
   */
  private static final Key[] numpadKeys = { KeyDefinitions.keyDigit7, KeyDefinitions.keyDigit8, KeyDefinitions.keyDigit9, KeyDefinitions.keyDigit4,
      KeyDefinitions.keyDigit5, KeyDefinitions.keyDigit6, KeyDefinitions.keyDigit1, KeyDefinitions.keyDigit2, KeyDefinitions.keyDigit3,
      KeyDefinitions.keyDigit0, KeyDefinitions.keyDot, KeyDefinitions.keyBackspace };

  /**
   * Thirty keys at ten per row; keyCancel appears twice, so both positions share one view tag
   * object.
   */
  private static final Key[] fullKeys = { KeyDefinitions.keyQ, KeyDefinitions.keyW, KeyDefinitions.keyE, KeyDefinitions.keyR,
      KeyDefinitions.keyT, KeyDefinitions.keyY, KeyDefinitions.keyU, KeyDefinitions.keyI, KeyDefinitions.keyO,
      KeyDefinitions.keyP, KeyDefinitions.keyA, KeyDefinitions.keyS, KeyDefinitions.keyD, KeyDefinitions.keyF,
      KeyDefinitions.keyG, KeyDefinitions.keyH, KeyDefinitions.keyJ, KeyDefinitions.keyK, KeyDefinitions.keyL,
      KeyDefinitions.keyBackspace, KeyDefinitions.keyCancel, KeyDefinitions.keyZ, KeyDefinitions.keyX, KeyDefinitions.keyC,
      KeyDefinitions.keyV, KeyDefinitions.keyB, KeyDefinitions.keyN, KeyDefinitions.keyM, KeyDefinitions.keyUnderscore,
      KeyDefinitions.keyCancel };

  /**
   * With a single page, setPages hides the page indicator.
   */
  public static void showNumpad(MyKeyboard keyboard, List<Key> controlKeys) {
    KeyRow keyRow = new KeyRow();
    keyRow.setColumnCount(3);
    keyRow.setKeys(Arrays.asList(numpadKeys));
    List<KeyRow> pages = new ArrayList<KeyRow>();
    pages.add(keyRow);
    keyboard.setPages(pages);
    keyboard.setControlKeys(controlKeys);
  }

  /**
   * With two pages, setPages shows two indicator dots, with the numpad page at index 0 marked as
   * selected.
   */
  public static void showFull(MyKeyboard keyboard, List<Key> controlKeys) {
    KeyRow numpadRow = new KeyRow();
    numpadRow.setColumnCount(3);
    numpadRow.setKeys(Arrays.asList(numpadKeys));
    KeyRow fullRow = new KeyRow();
    fullRow.setColumnCount(10);
    fullRow.setKeys(Arrays.asList(fullKeys));
    List<KeyRow> pages = new ArrayList<KeyRow>();
    pages.add(numpadRow);
    pages.add(fullRow);
    keyboard.setPages(pages);
    keyboard.setControlKeys(controlKeys);
  }

}
