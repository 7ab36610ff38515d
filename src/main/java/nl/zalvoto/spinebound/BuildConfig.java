package nl.zalvoto.spinebound;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "nl.zalvoto.spinebound";
  public static final String BUILD_TYPE = "release";
  public static final String GOOGLE_BOOKS_KEY = "YOUR_GOOGLE_BOOKS_API_KEY";
  public static final String GOOGLE_CSE_KEY = "";
  public static final String GOOGLE_CSE_CX = "";
  public static final String HARDCOVER_DEBUG_TOKEN = "";
  public static final String HARDCOVER_CLIENT_ID = "YOUR_HARDCOVER_CLIENT_ID";
  public static final int VERSION_CODE = 5007;
  public static final String VERSION_NAME = "0.5.7";
}
