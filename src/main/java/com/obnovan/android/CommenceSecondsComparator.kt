/*
 * Sorts items by commenceSeconds ascending, casting each to AdSpec, so any other element type
 * throws ClassCastException.
 */
package com.obnovan.android

/** Orders ads by [AdSpec.commenceSeconds] ascending. */
class CommenceSecondsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as AdSpec).commenceSeconds,
        (b as AdSpec).commenceSeconds
    )
}
