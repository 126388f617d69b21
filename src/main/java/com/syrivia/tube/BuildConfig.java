package com.syrivia.tube;

/**
 * Konstanta build untuk APK distribusi langsung.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.syrivia.tube";
    public static final String VERSION_NAME = "1.0.2";
    public static final int VERSION_CODE = 3;
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "direct";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean PLAY_STORE_SAFE = false;
}
