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
 * Shared key instances; the same object can appear on several pages and in several layouts at
 * once.
 */
public final class KeyDefinitions {

  public final static Key keyLowerA = new LetterAKey();

  public final static Key keyLowerB = new LetterBKey();

  public final static Key keyLowerC = new LetterCKey();

  public final static Key keyLowerD = new LetterDKey();

  public final static Key keyLowerE = new LetterEKey();

  public final static Key keyLowerF = new LetterFKey();

  public final static Key keyLowerG = new LetterGKey();

  public final static Key keyLowerH = new LetterHKey();

  public final static Key keyLowerI = new LetterIKey();

  public final static Key keyLowerJ = new LetterJKey();

  public final static Key keyLowerK = new LetterKKey();

  public final static Key keyLowerL = new KeyL();

  public final static Key keyLowerM = new KeyM();

  public final static Key keyLowerN = new KeyN();

  public final static Key keyLowerO = new KeyO();

  public final static Key keyLowerP = new KeyP();

  public final static Key keyLowerQ = new KeyQ();

  public final static Key keyLowerR = new KeyR();

  public final static Key keyLowerS = new KeyS();

  public final static Key keyLowerT = new KeyT();

  public final static Key keyLowerU = new KeyU();

  public final static Key keyLowerV = new KeyV();

  public final static Key keyLowerW = new KeyW();

  public final static Key keyLowerX = new KeyX();

  public final static Key keyLowerY = new KeyY();

  public final static Key keyLowerZ = new KeyZ();

  /**
   * The keyUpper names do not follow the key types: keyUpperA to keyUpperJ are digits 0 to 9,
   * keyUpperK is the dot, and keyUpperL to keyUpperZ are control and symbol keys. KeyboardLayouts
   * depends on this mapping, so changing which key sits under a name changes every layout that
   * uses it.
   */
  public final static Key keyUpperA = new Digit0Key();

  public final static Key keyUpperB = new Digit1Key();

  public final static Key keyUpperC = new Digit2Key();

  public final static Key keyUpperD = new Digit3Key();

  public final static Key keyUpperE = new Digit4Key();

  public final static Key keyUpperF = new Digit5Key();

  public final static Key keyUpperG = new Digit6Key();

  public final static Key keyUpperH = new Digit7Key();

  public final static Key keyUpperI = new Digit8Key();

  public final static Key keyUpperJ = new Digit9Key();

  public final static Key keyUpperK = new DotKey();

  public final static Key keyUpperL = new CancelKey();

  public final static Key keyUpperM = new BackspaceKey();

  public final static Key keyUpperN = new ClearKey();

  public final static Key keyUpperO = new ConfirmKey();

  public final static Key keyUpperP = new InsertActionKey();

  public final static Key keyUpperQ = new DeleteActionKey();

  public final static Key keyUpperR = new MinusKey();

  public final static Key keyUpperS = new SpaceKey();

  public final static Key keyUpperT = new ColonKey();

  public final static Key keyUpperU = new DollarKey();

  public final static Key keyUpperV = new SlashKey();

  public final static Key keyUpperW = new StarKey();

  public final static Key keyUpperX = new PercentKey();

  public final static Key keyUpperY = new PlusKey();

  public final static Key keyUpperZ = new UnderscoreKey();

}
