/*
 * Declares this package's C2D_MESSAGE permission name as a constant.
 */
package com.ralnotor.troposphere.nursedhb2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ralnotor.troposphere.nursedhb2.permission.C2D_MESSAGE";
  }
}
