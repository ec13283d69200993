package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Created once, the first time its holder is read (AndromoApplication reads it at startup).
 */
public final class EarlyInitSingleton {
    private EarlyInitSingleton() {
    }

    public static final class Holder {
        public static final EarlyInitSingleton INSTANCE = new EarlyInitSingleton();
    }
}
