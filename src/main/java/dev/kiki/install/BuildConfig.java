package dev.kiki.install;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "dev.kiki.install";

  public static final String BUILD_TYPE = "release";

  public static final String SDK_TYPE = "I";

  public static final String SDK_VERSION = "1.3.0";
}
