/*
 * One menu entry: its name, mutable position and mutable visibility.
 */
package ru.rentaza.num.activity.collections

data class Order(val name: String, var order: Int, var visible: Boolean)
