package dralalio.launcher.util

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LiveData that delivers each value sent through sendValue at most once. Every observer is
 * wrapped, and the wrappers share one pending flag that the first dispatched wrapper clears.
 * Observers must register on the main thread.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)
    /**
     * Holds the registered wrappers, so removeObserver can find them from either the wrapper or
     * the caller's original observer.
     */
    private val observers = ArrayList<ObserverWrapper>(2)

    override fun observeForever(observer: Observer<in T>) {
        assertMainThread()

        val wrapper = ObserverWrapper(observer)
        super.observeForever(wrapper)
        observers += wrapper
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer is SingleLiveEvent<*>.ObserverWrapper) {
            observers.removeAll { it === observer }
            super.removeObserver(observer)
        } else {
            val ourObservers = observers.filter { it.observer == observer }
            if (ourObservers.isNotEmpty()) {
                observers.removeAll(ourObservers)
                for (obs in ourObservers) super.removeObserver(obs)
            }
        }
    }

    open fun sendValue(t: T?) {
        // The flag is set before the value so that the dispatch the assignment triggers finds it
        // pending.
        pending.set(true)
        value = t
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        assertMainThread()

        val wrapper = ObserverWrapper(observer)
        super.observe(owner, wrapper)
        observers += wrapper
    }

    private fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "SingleLiveEvent must be observed on the main thread" }
    }

    inner class ObserverWrapper(
        val observer: Observer<in T>
    ) : Observer<T> {

        override fun onChanged(t: T) {
            if (pending.compareAndSet(true, false)) {
                if (t != null) observer.onChanged(t)
                // Resetting to null dispatches again, but the flag is now clear, so no observer
                // receives it; null values are never forwarded.
                value = null
            }
        }
    }
}
