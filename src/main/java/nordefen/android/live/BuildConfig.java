package nordefen.android.live;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nordefen.android.live";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15600;
  public static final String VERSION_NAME = "1.56.0";
}
