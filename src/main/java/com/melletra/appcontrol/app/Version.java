/*
 * Holds the build version string, the same value as the server build in DEFAULT_POLICY_CONTENT.
 */
package com.melletra.appcontrol.app;

public class Version {

	public static final String BUILD_VERSION = "3.4.2.9157";
}
