/*
 * Holds the library's version string as one shared constant.
 */
package com.browserstack.config;

public class Constants {
    /** The library's version, the same as the pom's. */
    public static final String JAVAAGENT_VERSION = "1.0.0";
}
