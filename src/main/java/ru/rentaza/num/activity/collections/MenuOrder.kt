/*
 * Holds the home menu order and builds a default of ten visible entries with order values 0
 * through 9.
 */
package ru.rentaza.num.activity.collections

data class MenuOrder(val menus: List<Order>)

fun DefMenuOrder(): MenuOrder {
    /**
     * Each entry is copied, giving fresh Order instances whose var fields callers may change.
     */
    return MenuOrder(
        listOf(
            Order("MyChoice", 0, true),
            Order("Movies", 1, true),
            Order("Serials", 2, true),
            Order("Cartoons", 3, true),
            Order("CartoonsTV", 4, true),
            Order("Anime", 5, true),
            Order("Top", 6, true),
            Order("4K|AnimeTV", 7, true),
            Order("Favorite", 8, true),
            Order("History", 9, true)

        ).map { it.copy() }
    )
}
