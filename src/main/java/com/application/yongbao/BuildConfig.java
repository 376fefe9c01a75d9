package com.application.yongbao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.application.yongbao.bj";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bj";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.14";
    public static final String API_SERVER_1 = "https://api-server.example";
    public static final String API_SERVER_2 = "https://api-server.example";
    public static final String LICENSE_CODE = "YOUR_LICENSE_CODE";
}
