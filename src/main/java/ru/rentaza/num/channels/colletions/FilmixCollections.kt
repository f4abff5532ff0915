/*
 * Gets this source's collection JSON through Cache.get under its own key, with getPage as the
 * download, and parses it into Collections with Gson.
 */
package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections

class FilmixCollections : CollectionI() {
    override fun getCollections(): Collections {
        val text = Cache.get("collections_filmix", Cache.CollectsTimeCache) {
            getPage("http://releases.app.example/releases/collections_filmix.json")
        }
        return Gson().fromJson(text, Collections::class.java)
    }
}
