package de.gartevan.calvadrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "de.gartevan.calvadrive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "original";
    public static final int VERSION_CODE = 1909051654;
    public static final String VERSION_NAME = "2.0.4";
}
