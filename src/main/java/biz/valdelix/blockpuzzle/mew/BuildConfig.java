package biz.valdelix.blockpuzzle.mew;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
