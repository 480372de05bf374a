/*
 * Sorts KioskManager.WebLink entries by ascending position; other element types throw
 * ClassCastException.
 */
package com.example.mdmagent

class WebLinksComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as KioskManager.WebLink).position, (o2 as KioskManager.WebLink).position)
    }
}
