/*
 * Gets this source's collection JSON through Cache.get under its own key, with getPage as the
 * download, and parses it into Collections with Gson.
 */
package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections

class OkkoCollections : CollectionI() {
    override fun getCollections(): Collections {
        val text = Cache.get("collections_okko", Cache.CollectsTimeCache) {
            getPage("http://releases.app.example/releases/collections_okko.json")
        }
        return Gson().fromJson(text, Collections::class.java)
    }
}
