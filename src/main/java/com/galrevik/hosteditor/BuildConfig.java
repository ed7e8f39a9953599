package com.galrevik.hosteditor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
