package zenbeza.puzzle.match3.free.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "zenbeza.puzzle.match3.free.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.2.2";
    public static final int VERSION_CODE = 200022;
}
