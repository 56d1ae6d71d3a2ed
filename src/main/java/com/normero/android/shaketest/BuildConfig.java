package com.normero.android.shaketest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
