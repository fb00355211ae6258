package app.launcher

sealed class DescribedValue : PrivateConstructorBase() {
    abstract fun describe(): String

    override fun toString(): String {
        return describe()
    }
}
