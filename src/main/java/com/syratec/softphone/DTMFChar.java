/*
 * Sixteen DTMF keys, each holding its character; asString joins the characters of an array in
 * order, so {DIGIT_1, STAR} gives "1*" and an empty array gives "".
 */
package com.syratec.softphone;

/**
 * The DTMF keys, each with the character that stands for it.
 */
public enum DTMFChar {
    DIGIT_0('0'), DIGIT_1('1'), DIGIT_2('2'), DIGIT_3('3'), DIGIT_4('4'),
    DIGIT_5('5'), DIGIT_6('6'), DIGIT_7('7'), DIGIT_8('8'), DIGIT_9('9'),
    STAR('*'), HASH('#'), A('A'), B('B'), C('C'), D('D');

    private final char value;

    DTMFChar(char value){
        this.value = value;
    }

    public static String asString(DTMFChar[] digits){
        StringBuilder builder = new StringBuilder(digits.length);
        for (DTMFChar digit : digits) {
            builder.append(digit.value);
        }
        return builder.toString();
    }
}
