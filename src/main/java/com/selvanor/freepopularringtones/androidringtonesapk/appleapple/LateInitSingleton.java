package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Created once, the first time its holder is read (AndromoApplication reads it at startup).
 */
public final class LateInitSingleton {
    private LateInitSingleton() {
    }

    public static final class Holder {
        public static final LateInitSingleton INSTANCE = new LateInitSingleton();
    }
}
