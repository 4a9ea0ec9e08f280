package com.bravalio.StoneWarsPuzzle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
