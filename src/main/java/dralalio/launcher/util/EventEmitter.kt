package dralalio.launcher.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArrayList

/** Tells the observers present of each value emitted (e.g. the key of a changed setting), once: a later observer gets no earlier value. */
class EventEmitter<T> {
    /**
     * Copy-on-write, so observers can be added or removed during an emit without breaking the
     * loop.
     */
    private val observers = CopyOnWriteArrayList<Observer<T>>()

    fun observeForever(observer: Observer<T>) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer<T>) {
        observers.remove(observer)
    }

    fun emit(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observers.forEach { it.onChanged(value) }
        } else {
            // Values from other threads are posted to the main looper, so onChanged always runs on
            // the main thread.
            Handler(Looper.getMainLooper()).post { emit(value) }
        }
    }
}
