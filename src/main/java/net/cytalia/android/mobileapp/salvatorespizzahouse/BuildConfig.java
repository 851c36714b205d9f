package net.cytalia.android.mobileapp.salvatorespizzahouse;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
