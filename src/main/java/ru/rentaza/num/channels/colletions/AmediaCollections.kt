package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections

class AmediaCollections : CollectionI() {
    override fun getCollections(): Collections {
        // Entries are cached under a key of their own for a day.
        val text = Cache.get("collections_amedia", Cache.CollectsTimeCache) {
            getPage("http://releases.app.example/releases/collections_amedia.json")
        }
        // The JSON must be a top-level array of collection objects.
        return Gson().fromJson(text, Collections::class.java)
    }
}
