/*
 * Resource values for key backgrounds; MyKeyboard skips either field while it is zero.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

public class KeyStyle {

  int backgroundColor;

  int backgroundDrawable;

}
