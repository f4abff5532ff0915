/*
 * Builds the UI, loads the rows, then sets up search, in order.
 */
package ru.rentaza.num.activity.collections

suspend fun CollectionsFragment.setupAndLoadRows() {
    setupUI()
    loadRows()
    setupSearch()
}
