package app.launcher

// Digits are accumulated as a negative value so that the minimum value can be represented.
fun parseIntRadix(str: String, radix: Int): Int? {
    radix.checkRadix()
    val length = str.length
    if (length == 0) return null
    val first = str[0]
    var factor = 1
    var index = 0
    // This is the most negative allowed magnitude: -MAX_VALUE for positive input, MIN_VALUE after
    // a '-'.
    var limit = -Int.MAX_VALUE
    // Any char below '0' is treated as a sign, and a lone sign is rejected.
    if (first < '0') {
        if (length == 1) return null
        index = 1
        when (first) {
            '-' -> {
                factor = -1
                limit = Int.MIN_VALUE
            }
            '+' -> {}
            else -> return null
        }
    }
    // Overflow guard that holds for every radix up to 36.
    val fence0 = -Int.MAX_VALUE / 36
    var fence = fence0
    var value = 0
    while (index < length) {
        val next = str[index]
        val d = digitOf(next, radix)
        if (d < 0) return null
        // The coarse fence is checked first; the exact limit/radix bound is computed only once it
        // is crossed.
        if (value < fence) {
            if (fence == fence0) {
                fence = limit / radix
                if (value < fence) return null
            } else return null
        }
        value *= radix
        // value - d must not drop below limit, e.g. value -2147483640, d 9, limit -2147483648
        // returns null.
        if (value < limit + d) return null
        value -= d
        index++
    }
    // Negating cannot overflow here because limit was -MAX_VALUE.
    if (factor == 1) return -value
    return value
}

fun parseInt(str: String) = parseIntRadix(str, 10)

fun parseLong(str: String) = parseLongRadix(str, 10)

// Digits are accumulated as a negative value so that the minimum value can be represented.
fun parseLongRadix(str: String, radix: Int): Long? {
    radix.checkRadix()
    val length = str.length
    if (length == 0) return null
    val first = str[0]
    var factor = 1L
    var index = 0
    // Same scheme as parseIntRadix, with Long bounds.
    var limit = -Long.MAX_VALUE
    if (first < '0') {
        if (length == 1) return null
        index = 1
        when (first) {
            '-' -> {
                factor = -1
                limit = Long.MIN_VALUE
            }
            '+' -> {}
            else -> return null
        }
    }
    // Overflow guard that holds for every radix up to 36.
    val fence0 = -Long.MAX_VALUE / 36
    var fence = fence0
    var value = 0L
    while (index < length) {
        val next = str[index]
        val d = digitOf(next, radix)
        if (d < 0) return null
        if (value < fence) {
            if (fence == fence0) {
                fence = limit / radix
                if (value < fence) return null
            } else return null
        }
        value *= radix
        if (value < limit + d) return null
        value -= d
        index++
    }
    if (factor == 1L) return -value
    return value
}
