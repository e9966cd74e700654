package com.solvotec.cleanwidgets;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
