/*
 * Gives a local service's clients a Binder from which they reach the service object itself,
 * without the binder keeping that object alive.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; service.get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
