package com.miravex.cubicdrive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
