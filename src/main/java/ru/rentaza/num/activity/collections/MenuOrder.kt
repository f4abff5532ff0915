package ru.rentaza.num.activity.collections

/**
 * Menu entries; each Order holds its own position and visibility.
 */
data class MenuOrder(val menus: List<Order>)
