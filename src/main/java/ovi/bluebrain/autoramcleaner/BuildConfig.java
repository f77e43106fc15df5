package ovi.bluebrain.autoramcleaner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
