package ru.mivomex.starpulse;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ru.mivomex.starpulse";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";

  public static final String ORIGIN = "https://starpulse.example";

  public static final String CREATE = "/api/v1/sky";

  public static final String REVISION = "2a541af59fa26dfde5c21168caa1ca5a9355c3e2";

  public static final int MAX_PROMPT = 240;

  public static final int MAX_NAME = 60;

  public static final int MAX_ENDING = 180;

  public static final int MAX_STARS = 12;

  public static final int MIN_STARS = 3;
}
