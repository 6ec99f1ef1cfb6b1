package com.branovo.jiecaone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
