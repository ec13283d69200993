package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Per-thread value, so each thread sees only its own transaction flag.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
