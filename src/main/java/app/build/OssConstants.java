/*
 * Compile-time constants describing this build: its type, debug flag, package name and version.
 */
package app.build;

public final class OssConstants {

	public static final String BUILD_TYPE = "release";

	public static final boolean DEBUG = false;

	public static final String PACKAGE_NAME = "com.alibaba.sdk.android.oss_android_sdk";

	public static final String VERSION_NAME = "2.9.21";

	public static final int VERSION_CODE = 40;
}
