package ru.mitario.klanz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ru.mitario.klanz";
  public static final String BUILD_TYPE = "shipping";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.0.0.30";

  public static final Boolean SHIPPING = true;

  public static final String[] modules = "rare.module_store".split(":");
}
