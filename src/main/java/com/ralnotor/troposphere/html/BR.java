/*
 * Assigns a fixed integer id to each of twelve names, from _all at 0, then alphabetically from
 * bulletMargin at 1 to view at 11.
 */
package com.ralnotor.troposphere.html;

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
