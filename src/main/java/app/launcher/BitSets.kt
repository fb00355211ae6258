package app.launcher

/** Runs [action] with each bit set in this value, as a value of that bit alone, lowest first */
inline fun Long.forEachBitSet(action: (Long) -> Unit) {
    var rest = this
    while (rest != 0L) {
        // In two's complement, x and -x keeps only the lowest set bit; for example 12 gives 4.
        val bit = rest and -rest
        action(bit)
        rest = rest and bit.inv()
    }
}
