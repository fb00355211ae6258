/*
 * Orders values by File name, casting each argument to File.
 */
package dralalio.launcher.text

import java.io.File

class FileNameComparator<T : Any?> : Comparator<T> {
    override fun compare(o: T?, o1: T?): Int {
        return compareValues((o as File).name, (o1 as File).name)
    }
}
