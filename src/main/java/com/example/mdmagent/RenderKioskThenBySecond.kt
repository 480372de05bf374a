package com.example.mdmagent

import kotlin.Triple

class RenderKioskThenBySecond<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // The second component decides only when the previous comparator reports a tie.
        val first = previous.compare(o1, o2)
        return if (first != 0) first else compareValues((o1 as Triple<*, *, *>).second as Comparable<*>?, (o2 as Triple<*, *, *>).second as Comparable<*>?)
    }
}
