package com.ralsator.surahalbaqarahsheikhalijaber;

/** The player screen keeps a reference of this type while it is bound to the cache. */
public class CacheHelper {
}
