package com.ralsadex.export;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
