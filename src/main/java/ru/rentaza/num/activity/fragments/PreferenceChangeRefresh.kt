/*
 * Private suspend wrapper whose only work is awaiting Urls.refresh.
 */
package ru.rentaza.num.activity.fragments

import ru.rentaza.num.tmdb.Urls

private suspend fun preferenceChangeRefresh() {
    Urls.refresh()
}
