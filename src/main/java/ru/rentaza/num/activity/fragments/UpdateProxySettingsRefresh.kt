package ru.rentaza.num.activity.fragments

import ru.rentaza.num.app.App
import ru.rentaza.num.app.HttpClientManager
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.Urls

/**
 * The proxy is applied before the client is rebuilt, and URLs and genres refresh only after a
 * client exists.
 */
private suspend fun updateProxySettingsRefresh() {
    App.setProxy()
    // Пересоздаем клиент с новыми настройками прокси
    HttpClientManager.refreshClient()
    // Убеждаемся, что клиент создан
    HttpClientManager.getClient()
    Urls.refresh()
    // Загружаем жанры если список пустой
    TMDB.reloadGenresIfEmpty()
}
