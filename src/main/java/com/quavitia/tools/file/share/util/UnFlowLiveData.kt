/*
 * Counts setValue calls and wraps each observer, which compares the count at delivery with the
 * count at the moment it subscribed.
 */
package com.quavitia.tools.file.share.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that is not sticky: an observer gets only the values set after it subscribed, never
 * the value that was there before.
 */
class UnFlowLiveData<T> : MutableLiveData<T>() {

    private var setCount = 0

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val countAtSubscribe = setCount
        super.observe(owner, Observer<T> {
            // Example: an observer subscribes at count 2, so the replay of the old value sees 2
            // and is dropped, while the next set makes 3 and passes; postValue also ends in
            // setValue, so posted values count too.
            if (setCount > countAtSubscribe) {
                observer.onChanged(it)
            }
        })
    }

    override fun setValue(value: T) {
        setCount++
        super.setValue(value)
    }
}
