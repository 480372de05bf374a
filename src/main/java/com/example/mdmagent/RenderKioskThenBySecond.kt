/*
 * Chains after another comparator. The second Triple component decides only when the previous
 * result is 0, and nulls sort first.
 */
package com.example.mdmagent

class RenderKioskThenBySecond(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val previousResult = previous.compare(o1, o2)
        return if (previousResult != 0) previousResult else compareValues((o1 as Triple<*, *, *>).second as Comparable<*>?, (o2 as Triple<*, *, *>).second as Comparable<*>?)
    }
}
