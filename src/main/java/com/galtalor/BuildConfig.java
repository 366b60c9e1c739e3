package com.galtalor;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
