package com.valranor.mycompany.kreuzfahrt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
