/*
 * Immutable record of kind, key, url and revision, and data class equality compares all four.
 */
package com.example.mdmagent

data class Wanted(val kind: String, val key: String, val url: String, val revision: Int)
