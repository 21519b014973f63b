package me.dranoro.babymusic;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
