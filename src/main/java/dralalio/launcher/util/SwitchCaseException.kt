/*
 * Exception for an unhandled case value; enum arguments are reported by ordinal, for example "case
 * 2".
 */
package dralalio.launcher.util

class SwitchCaseException(private val caseValue: String?): RuntimeException() {
    constructor(enum: Enum<*>?): this(enum?.ordinal)
    constructor(int: Int?): this(int?.toString())
    override val message: String
        get() = "switch default type error: case $caseValue"
}
