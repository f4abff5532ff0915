/*
 * Pairs a total count with a list of Item entries.
 */
package ru.rentaza.num.retrackers.toloka

data class Items(var total: Int, var data: List<Item>)
