package dralalio.launcher.backend.model.common

/** Converts a temperature in degrees Celsius to degrees Fahrenheit. */
fun Float.toFahrenheit(): Float = this * 9f / 5f + 32f
