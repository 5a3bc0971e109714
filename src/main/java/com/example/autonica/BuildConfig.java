package com.example.autonica;

public final class BuildConfig {
   public static final boolean DEBUG = false;
   public static final String APPLICATION_ID = "com.example.autonica";
   public static final String BUILD_TYPE = "release";
   public static final int VERSION_CODE = 9;
   public static final String VERSION_NAME = "1.8";
   public static final String SERVER_URL = "https://server.example/app/";
}
