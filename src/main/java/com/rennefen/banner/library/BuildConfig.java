package com.rennefen.banner.library;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
