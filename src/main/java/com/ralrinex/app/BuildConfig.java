package com.ralrinex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralrinex.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.222";
    public static final int VERSION_CODE = 222;
    public static final String OFFICIAL_SITE = "https://www.photohost.example/";
}
