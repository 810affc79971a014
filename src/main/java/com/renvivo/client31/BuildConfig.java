package com.renvivo.client31;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
