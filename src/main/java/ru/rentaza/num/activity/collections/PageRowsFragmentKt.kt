@file:JvmName("PageRowsFragmentKt")

package ru.rentaza.num.activity.collections

/**
 * Built-in page ids are negative and distinct; AICollPageId is the only positive one.
 */
const val MoviesPageId = -1
const val UHDPageId = -2
const val TVPageId = -3
const val CartoonPageId = -4
const val CartoonTVPageId = -5
const val TopPageId = -6
const val MyChoicePageId = -7
const val HistoryPageId = -8
const val FavoritePageId = -9
const val SearchPageId = -10
const val SettingsPageId = -11
const val AnimePageId = -12
const val AnimeTVPageId = -13
const val AICollPageId = 1
