package app.launcher

/** [value] rounded to a whole number, as text (e.g. a percentage). */
fun DimenUtils.format(value: Double): String = Math.round(value).toString()
