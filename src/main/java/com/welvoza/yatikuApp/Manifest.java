/*
 * Holds the custom permission name strings as constants inside a nested permission class.
 */
package com.welvoza.yatikuApp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.welvoza.yatikuApp.permission.C2D_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.welvoza.yatikuApp.permission.MIPUSH_RECEIVE";
  }
}
