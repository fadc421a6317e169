package ru.brasaren.jacebook.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.brasaren.jacebook.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String DEFAULT_BASE_URL = "https://social.example";
}
