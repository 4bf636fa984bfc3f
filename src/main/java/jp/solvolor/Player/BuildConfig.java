package jp.solvolor.Player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.solvolor.plusfm.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fmRc";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "6.4.0fm25";
  public static final boolean DEVELOPER_MODE = false;
  public static final String DATA_PROVIDER_AUTHRITY = "jp.solvolor.plusfm.player.DataProvider";
  public static final boolean HAS_HYBRID01KEY = true;
  public static final String LAST_UPDATE = "2022/9/8";
}
