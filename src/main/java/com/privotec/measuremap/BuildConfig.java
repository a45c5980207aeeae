package com.privotec.measuremap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privotec.measuremappro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "measureMapPro";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "3.5.1";
  public static final int MAX_POINTS = -1;
  public static final int MAX_POLYGONS = -1;
  public static final boolean HAS_IAP = true;
  public static final boolean HAS_EXTRA_MAPS = true;
  public static final int APPLICATION_CODE = 2;
  public static final String APPLICATION_PUBLIC_KEY = "YOUR_APPLICATION_PUBLIC_KEY";
  public static final String SKU_EXTRA_MAPS = "mmp_extra_maps";
  public static final String DROPBOX_API_KEY = "YOUR_DROPBOX_API_KEY";
  public static final String DROPBOX_API_SECRET = "YOUR_DROPBOX_API_SECRET";
}
