package cn.dradeno.like3phone.inventory.widget.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.activity.SkuEditActivity;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.widget.editable.CommonEditText;
import cn.dradeno.like3phone.inventory.widget.editable.DelEditText;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KeyboardInputTest {

    /** Clicks the keyboard's key views: digits and '.', 'b' = backspace, 'c' = clear. */
    private static void type(View keyboard, String keys) {
        for (char c : keys.toCharArray()) {
            char code = c == 'b' ? '\b' : c == 'c' ? '\u001b' : c;
            JobFixture.key(keyboard, k -> k.getCode() == code).performClick();
        }
    }

    @Test
    public void skuEditNumpadRulesAndFieldSwitch() {
        GoodsInfo goods = new GoodsInfo();
        goods.setGoodsId("1");
        goods.setStock(12);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkuEditActivity.class)
                .putExtra("MODE_SKU_EDIT_ACTIVITY", SkuEditActivity.MODE_DUAL).putExtra("UPDATED_GOODS", goods);
        Activity activity = Robolectric.buildActivity(SkuEditActivity.class, intent).setup().get();
        View keyboard = activity.findViewById(R.id.keyboard);
        CommonEditText first = ((DelEditText) activity.findViewById(R.id.det1)).getContentView();
        CommonEditText second = ((DelEditText) activity.findViewById(R.id.det2)).getContentView();

        // At most three decimals and one point: "5.12345." ends as "5.123", with the extra digits
        // and the second '.' dropped.
        type(keyboard, "5.12345.");
        assertEquals("5.123", first.getText());
        type(keyboard, "b");
        assertEquals("5.12", first.getText());
        // After clear, leading zeros are not kept and input stops at six digits: "00712345678"
        // gives "712345".
        type(keyboard, "c00712345678");
        assertEquals("712345", first.getText());
        // A point on an empty field is not entered, so the field stays "".
        type(keyboard, "c.");
        assertEquals("", first.getText());

        // touching a field binds the keyboard to it; backspace then edits that field's own text
        type(keyboard, "5.12");
        // Clicking a field's common_text view rebinds the keyboard, so the "3" that follows goes
        // to the second field.
        second.findViewById(R.id.common_text).performClick();
        type(keyboard, "3");
        first.findViewById(R.id.common_text).performClick();
        // Backspace acts on the first field's own "5.12", not on the "3" typed last.
        type(keyboard, "b");
        assertEquals("5.1", first.getText());
        assertEquals("3", second.getText());

        type(keyboard, "c123");
        first.getEditView().setSelection(1, 2); // the middle digit selected, then typed over
        type(keyboard, "5");
        assertEquals("153", first.getText());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyTextAtItsDimensionAndOneControlRowPerLayout() {
        MyKeyboard keyboard = new MyKeyboard(RuntimeEnvironment.getApplication(), null);
        List<Key> controls = Arrays.asList(KeyDefinitions.keyInsertAction, KeyDefinitions.keyCancel, KeyDefinitions.keyConfirm);
        KeyboardLayouts.showNumpad(keyboard, controls);
        KeyboardLayouts.showFull(keyboard, controls);
        // Showing the numpad and then the full layout with the same controls must leave a single
        // row in the control bar, not one per layout.
        assertEquals(1, ((ViewGroup) keyboard.findViewById(R.id.keyboard_control_bar)).getChildCount());
        TextView key = (TextView) JobFixture.key(keyboard, k -> k == KeyDefinitions.keyInsertAction);
        // getDimension and getTextSize both give pixels, so the xhdpi density applies to both
        // sides alike.
        assertEquals(keyboard.getResources().getDimension(R.dimen.text_size_24), key.getTextSize(), 0.01);
    }

    @Test
    public void editTextHandlerReplacesTheSelection() {
        MyKeyboard keyboard = new MyKeyboard(RuntimeEnvironment.getApplication(), null);
        CommonEditText edit = new CommonEditText(RuntimeEnvironment.getApplication());
        EditTextHandler handler = new EditTextHandler(keyboard);
        handler.setTextTarget(edit);
        edit.setEditMode(true);
        edit.setText("abcdef");
        edit.getEditView().setSelection(1, 4);
        // "bcd" (1 to 4) is selected. The '1' replaces it, giving "a1ef", and the '2' is inserted
        // after it.
        handler.onKeyPressed(keyboard, KeyDefinitions.keyDigit1);
        handler.onKeyPressed(keyboard, KeyDefinitions.keyDigit2);
        assertEquals("a12ef", edit.getText());
        edit.getEditView().setSelection(1, 3);
        // "12" (1 to 3) is selected in "a12ef", and backspace removes just the selection.
        handler.onKeyPressed(keyboard, KeyDefinitions.keyBackspace);
        assertEquals("aef", edit.getText());
    }
}
