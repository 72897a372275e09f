package com.obvalix.videoshare;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
