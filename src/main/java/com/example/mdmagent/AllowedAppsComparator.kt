/*
 * Orders KioskManager.LauncherApp entries by ascending position; any other element type throws
 * ClassCastException.
 */
package com.example.mdmagent

class AllowedAppsComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as KioskManager.LauncherApp).position, (o2 as KioskManager.LauncherApp).position)
    }
}
