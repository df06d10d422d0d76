package com.ralnotor.troposphere;

/**
 * The boolean and String constants here are compile-time constants that other classes inline, so
 * changing one needs every class that reads it rebuilt.
 */
public class Defines {
  /** Whether Android Expansion Files are enabled */
  public static final boolean HAS_EXPANSION_FILES = false;
  /** The modulus */
  public static final String MODULUS = "uknjkfj854qy692xw9ggqo5d96e1ksrzdpo7qpukrv7zdlpnnm22lb2vtmt6tv4vmdsapuj5h5m5u64kgqv0ca8amevjvhsb9sr1";
  public static final byte[] DEV_TEST = new byte[] {};
  public static final byte[] RANDOM_SUB = new byte[] {};
  /** The target build */
  public static final String TARGET = "release";
  /** The target build */
  public static final String BUILD_TARGET = "release";
  /** The initial Url */
  public static final String INITIAL_URL = "https://live.example/nursedhb2/3.5/config/troposphere";
  /** The Troposphere version */
  public static final String TROPO_VERSION = "Troposphere/5 (6bd65640) nursedhb2/3.5.0 (5fbe3db6)";
}
