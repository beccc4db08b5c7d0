package id.helios.livechat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "id.helios.livechat";
  public static final String BUILD_TYPE = "release";
  public static final String LIVECHAT_BASE_URL = "https://livechat-widget.example/sdk-mobile";
}
