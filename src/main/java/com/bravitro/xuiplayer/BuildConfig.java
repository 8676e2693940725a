package com.bravitro.xuiplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bravitro.xuiplayer";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.27.295";
    public static final int VERSION_CODE = 270319;
    public static final String XUI_BASE_URL = "https://media-host.example";
    public static final String TMDB_API_KEY = "";
    public static final String APP_CONFIG_URL = "https://config.media-host.example/v1/config.json";
}
