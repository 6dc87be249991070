package xyz.selnedor.royal;

/** 应用构建配置类 */
public final class BuildConfig {

  // 应用包名
  public static final String APPLICATION_ID = "xyz.selnedor.royal";

  // 构建类型（release = 发布版，debug = 调试版）
  public static final String BUILD_TYPE = "release";

  // 是否为调试模式（发布版为false，调试版为true）
  public static final boolean DEBUG = false;

  // 应用版本名（用户可见的版本号）
  public static final String VERSION_NAME = "1.2";

  // 应用版本号（内部版本号，用于应用市场更新判断）
  public static final int VERSION_CODE = 3;
}
