/*
 * Orders map entries by their string values, ignoring keys, using compareValues.
 */
package ru.rentaza.num.activity.fragments

class GenreEntryComparator : Comparator<Map.Entry<String, String>> {

    override fun compare(o1: Map.Entry<String, String>, o2: Map.Entry<String, String>): Int {
        return compareValues(o1.value, o2.value)
    }
}
