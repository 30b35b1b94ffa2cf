package com.fenlanix.update.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
