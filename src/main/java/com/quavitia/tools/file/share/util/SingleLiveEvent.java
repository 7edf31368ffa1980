/*
 * LiveData that delivers each value set on it at most once. setValue raises a shared pending flag,
 * and every observer is wrapped so it forwards a change only if it can clear that flag. With
 * several observers, only the first to run receives the value, and observers added later see no
 * replay.
 */
package com.quavitia.tools.file.share.util;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class SingleLiveEvent<T>  extends MutableLiveData<T> {

    private static final String tag = "SingleLiveEvent";

    private final AtomicBoolean pending = new AtomicBoolean(false);

    public static AtomicBoolean getPending(SingleLiveEvent liveEvent) {
        return liveEvent.pending;
    }

    @Override
    @MainThread
    public void observe(@NotNull LifecycleOwner owner, @NotNull final Observer<? super T> observer) {
        hasActiveObservers();

        // Forward a value only once, while it is still pending
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    @MainThread
    public void setValue(@Nullable T t) {
        pending.set(true);
        super.setValue(t);
    }

    // Emits a null value to signal an event that carries no data.
    @MainThread
    public void call() {
        setValue(null);
    }
}
