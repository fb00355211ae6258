package app.launcher

/** A home-screen item that may stand for something the launcher can open, its [target]. */
interface Hsi {
    /**
     * Null when the item stands for nothing the launcher can open.
     */
    val target: Any?
}
