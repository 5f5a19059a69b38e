package com.lorberia.Lin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
