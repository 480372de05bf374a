package com.example.mdmagent

import kotlin.Triple

class RenderKioskThenByThird<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // The third component decides only when all earlier comparisons tie.
        val first = previous.compare(o1, o2)
        return if (first != 0) first else compareValues((o1 as Triple<*, *, *>).third as Comparable<*>?, (o2 as Triple<*, *, *>).third as Comparable<*>?)
    }
}
