/*
 * Abstract ContentProvider base that keeps one Boolean per calling thread in a ThreadLocal.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
