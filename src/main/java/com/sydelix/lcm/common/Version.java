/*
 * Holds the SDK release label as a string constant.
 */
package com.sydelix.lcm.common;

public class Version {
  public static final String SDK_VERSION = "RC9.5.6";
}
