package com.calvovan.codecon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
