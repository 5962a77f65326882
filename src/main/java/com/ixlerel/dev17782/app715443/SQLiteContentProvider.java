package com.ixlerel.dev17782.app715443;

import android.content.ContentProvider;

/**
 * Base class for a {@link android.content.ContentProvider} implementation which uses
 * sqlite to store its data.
 */
abstract public class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread gets its own flag; a thread that never set it reads null.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
