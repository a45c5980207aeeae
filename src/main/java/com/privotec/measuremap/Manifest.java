/*
 * Declares two custom permission names as string constants inside a nested permission class.
 */
package com.privotec.measuremap;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.privotec.measuremappro.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.privotec.measuremappro.permission.MAPS_RECEIVE";
  }
}
