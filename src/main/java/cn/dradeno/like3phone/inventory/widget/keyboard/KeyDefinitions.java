/*
 * Holds one shared instance of each keyboard key as a static final field, created once when the
 * class is first initialized. Layout arrays, control-key lists and the views MyKeyboard builds all
 * point at these same objects. MyKeyboard tags each view with its Key and hands that object back
 * on a click, so a pressed key is the instance itself, not a copy. Because the instances are
 * shared, any state a key object carries is seen by every layout that places it.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

import cn.dradeno.like3phone.inventory.widget.keyboard.key.BackspaceKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.CancelKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.ClearKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.ColonKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.ConfirmKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.DeleteActionKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit0Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit1Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit2Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit3Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit4Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit5Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit6Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit7Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit8Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Digit9Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.DollarKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.DotKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.InsertActionKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyL;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyM;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyN;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyO;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyP;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyQ;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyR;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyS;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyT;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyU;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyV;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyW;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyX;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyY;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyZ;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterAKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterBKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterCKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterDKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterEKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterFKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterGKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterHKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterIKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterJKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.LetterKKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.MinusKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.PercentKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.PlusKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.SlashKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.SpaceKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.StarKey;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.UnderscoreKey;

/**
 * Only static fields; nothing here is instantiated, and no field is reassigned after class
 * initialization.
 */
public final class KeyDefinitions {

  /**
   * Letter keys. KeyboardLayouts places all twenty-six on its full page in QWERTY order, not
   * alphabetical order, so swapping the object behind a field here moves a letter on that page.
   */
  public final static Key keyA = new LetterAKey();

  public final static Key keyB = new LetterBKey();

  public final static Key keyC = new LetterCKey();

  public final static Key keyD = new LetterDKey();

  public final static Key keyE = new LetterEKey();

  public final static Key keyF = new LetterFKey();

  public final static Key keyG = new LetterGKey();

  public final static Key keyH = new LetterHKey();

  public final static Key keyI = new LetterIKey();

  public final static Key keyJ = new LetterJKey();

  public final static Key keyK = new LetterKKey();

  public final static Key keyL = new KeyL();

  public final static Key keyM = new KeyM();

  public final static Key keyN = new KeyN();

  public final static Key keyO = new KeyO();

  public final static Key keyP = new KeyP();

  public final static Key keyQ = new KeyQ();

  public final static Key keyR = new KeyR();

  public final static Key keyS = new KeyS();

  public final static Key keyT = new KeyT();

  public final static Key keyU = new KeyU();

  public final static Key keyV = new KeyV();

  public final static Key keyW = new KeyW();

  public final static Key keyX = new KeyX();

  public final static Key keyY = new KeyY();

  public final static Key keyZ = new KeyZ();

  /**
   * The digit keys 0 to 9, the dot, and the control and symbol keys. KeyboardLayouts
   * depends on this mapping, so changing which key sits under a name changes every layout that
   * uses it.
   */
  public final static Key keyDigit0 = new Digit0Key();

  public final static Key keyDigit1 = new Digit1Key();

  public final static Key keyDigit2 = new Digit2Key();

  public final static Key keyDigit3 = new Digit3Key();

  public final static Key keyDigit4 = new Digit4Key();

  public final static Key keyDigit5 = new Digit5Key();

  public final static Key keyDigit6 = new Digit6Key();

  public final static Key keyDigit7 = new Digit7Key();

  public final static Key keyDigit8 = new Digit8Key();

  public final static Key keyDigit9 = new Digit9Key();

  /**
   * keyDot sits beside keyDigit0 in the numpad's last row, and keyBackspace ends that row;
   * keyBackspace also ends the second row of the full page.
   */
  public final static Key keyDot = new DotKey();

  /**
   * keyCancel fills two slots of the full page: the first and the last of its third row.
   */
  public final static Key keyCancel = new CancelKey();

  public final static Key keyBackspace = new BackspaceKey();

  /**
   * The keys from keyClear to keyPlus are in neither layout array, so a caller can only show them
   * as control keys handed to KeyboardLayouts, which MyKeyboard accepts only in groups of exactly
   * three.
   */
  public final static Key keyClear = new ClearKey();

  public final static Key keyConfirm = new ConfirmKey();

  public final static Key keyInsertAction = new InsertActionKey();

  public final static Key keyDeleteAction = new DeleteActionKey();

  public final static Key keyMinus = new MinusKey();

  public final static Key keySpace = new SpaceKey();

  public final static Key keyColon = new ColonKey();

  public final static Key keyDollar = new DollarKey();

  public final static Key keySlash = new SlashKey();

  public final static Key keyStar = new StarKey();

  public final static Key keyPercent = new PercentKey();

  public final static Key keyPlus = new PlusKey();

  /**
   * keyUnderscore is the ninth key of the full page's last row, between keyM and the second
   * keyCancel.
   */
  public final static Key keyUnderscore = new UnderscoreKey();

}
