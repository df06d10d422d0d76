/*
 * Assigns a fixed integer id to each property name, from _all at 0 up to view at 11, in
 * alphabetical order, so other code can refer to a property by a constant.
 */
package com.ralnotor.troposphere.modaltropo;

public class BR {
    public static final int _all = 0;
    public static final int bulletMargin = 1;
    public static final int content = 2;
    public static final int controller = 3;
    public static final int data = 4;
    public static final int dismissListener = 5;
    public static final int handler = 6;
    public static final int hasKeyboard = 7;
    public static final int item = 8;
    public static final int note = 9;
    public static final int section = 10;
    public static final int view = 11;
}
