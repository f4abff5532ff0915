/*
 * Gson-serialized wrapper whose var list callers replace after sorting or appending.
 */
package ru.rentaza.num.filter

data class FiltersData(var filters: List<FltData>)
