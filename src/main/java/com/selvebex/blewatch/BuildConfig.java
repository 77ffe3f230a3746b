package com.selvebex.blewatch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
