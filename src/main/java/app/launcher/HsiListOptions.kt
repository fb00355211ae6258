package app.launcher

import kotlinx.coroutines.flow.MutableStateFlow

/** The loading state of the home list: [isLoading] while a page loads its rows (drives the busy indicator). */
class HsiListOptions(private val busy: MutableStateFlow<Boolean>) {

    /**
     * Kept in the shared flow, so its collectors see each change. Setting the same value again
     * emits nothing.
     */
    var isLoading: Boolean
        get() = busy.value
        set(value) {
            busy.value = value
        }
}
