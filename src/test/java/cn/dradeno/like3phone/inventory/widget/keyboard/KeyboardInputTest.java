package cn.dradeno.like3phone.inventory.widget.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.activity.SkuEditActivity;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.widget.editable.CommonEditText;
import cn.dradeno.like3phone.inventory.widget.editable.DelEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        type(keyboard, "5.12345.");
        assertEquals("5.123", first.getText());
        type(keyboard, "b");
        assertEquals("5.12", first.getText());
        type(keyboard, "c00712345678");
        assertEquals("712345", first.getText());
        type(keyboard, "c.");
        assertEquals("", first.getText());

        // touching a field binds the keyboard to it; backspace then edits that field's own text
        type(keyboard, "5.12");
        second.findViewById(R.id.common_text).performClick();
        type(keyboard, "3");
        first.findViewById(R.id.common_text).performClick();
        type(keyboard, "b");
        assertEquals("5.1", first.getText());
        assertEquals("3", second.getText());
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
        handler.onKeyPressed(keyboard, KeyDefinitions.keyUpperB);
        handler.onKeyPressed(keyboard, KeyDefinitions.keyUpperC);
        assertEquals("a12ef", edit.getText());
        edit.getEditView().setSelection(1, 3);
        handler.onKeyPressed(keyboard, KeyDefinitions.keyUpperM);
        assertEquals("aef", edit.getText());
    }
}
