package hu.dradatec.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "hu.dradatec.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "2.5";
    public static final boolean DEBUG = false;
    public static final String UPDATE_URL = "https://raw.example/example-org/example-repo/main/updates/latest.json";
}
