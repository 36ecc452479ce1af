package com.telrovex.box;

public final class BuildConfig {
    public static final boolean MOSQUE = false;
    public static final String FLAVOR = "home";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.6";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telrovex.box";
}
