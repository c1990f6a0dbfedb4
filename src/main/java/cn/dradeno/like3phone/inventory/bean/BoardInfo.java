package cn.dradeno.like3phone.inventory.bean;

import java.util.List;

/**
 * board.info 请求的数据，由 ProductSnapshotTemplate 编码
 */
public class BoardInfo {
    /**
     * Package-private with no accessors; these fields are reached from this package or by
     * reflection.
     */
    int version;
    String firstText, secondText, thirdText, fourthText, fifthText, sixthText, seventhText, eighthText, ninthText, tenthText;
    String[] firstTextArray, secondTextArray;
    List<String> textList;
    int firstNumber, secondNumber, thirdNumber;
}
