package dralalio.launcher.util

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/** Tells its observers of each value emitted (e.g. the key of a changed setting). */
class EventEmitter<T> : MutableLiveData<T>() {
    fun emit(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value)
        } else {
            postValue(value)
        }
    }
}
