package dralalio.launcher.util

import java.util.function.UnaryOperator

/**
 * An ArrayList that skips duplicates on add. Each add scans the list with contains, so it takes
 * linear time. Operations that insert at an index in bulk or replace elements throw.
 */
class UniqueArrayList<E> : ArrayList<E> {

  constructor() : super()

  constructor(initialCapacity: Int) : super(initialCapacity)

  /**
   * Inserts [item] at [index] unless the list already contains it.
   */
  override fun add(index: Int, item: E) {
    if (!contains(item)) {
      super.add(index, item)
    }
  }

  /**
   * Appends [item] unless the list already contains it.
   *
   * @return `true` if the list was modified.
   */
  override fun add(item: E): Boolean {
    if (!contains(item)) {
      if (super.add(item)) {
        return true
      }
    }
    return false
  }

  override fun addAll(index: Int, elements: Collection<E>): Boolean {
    throw UnsupportedOperationException()
  }

  /**
   * Goes through add, so duplicates within elements are dropped too. Returns true if at least one
   * element was appended.
   */
  override fun addAll(elements: Collection<E>): Boolean {
    var modified = false
    for (e in elements)
      if (add(e))
        modified = true
    return modified
  }

  override fun replaceAll(operator: UnaryOperator<E>) {
    throw UnsupportedOperationException()
  }

  override fun set(index: Int, element: E): E {
    throw UnsupportedOperationException()
  }
}
