package eu.gardavik.speedtest;

/** BuildConfig of the release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.gardavik.speedtest";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10402;
    public static final String VERSION_NAME = "1.4.2";
}
