package app.launcher

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

// A state flow holding [value] at first.
fun <T> stateFlowOf(value: T): MutableStateFlow<T> = MutableStateFlow(value)

// A percentage (0..100 as a fraction's 100 multiple) rounded to a whole number.
fun Float.toPercent(): Int = roundToInt()
