/*
 * Compares Triples by their first component with compareValues, where null sorts before any value.
 */
package com.example.mdmagent

class RenderKioskByFirst : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as Triple<*, *, *>).first as Comparable<*>?, (o2 as Triple<*, *, *>).first as Comparable<*>?)
    }
}
