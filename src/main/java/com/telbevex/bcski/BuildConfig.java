package com.telbevex.bcski;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.telbevex.bcskilite";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "lite";
	public static final int VERSION_CODE = 10107;
	public static final String VERSION_NAME = "1.1.7";
	public static final boolean LITE = true;
	public static final boolean ADS = false;
}
