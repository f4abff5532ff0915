package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections

class IVICollections : CollectionI() {
    override fun getCollections(): Collections {
        // Kept for one day under the key used only by this provider.
        val text = Cache.get("collections_ivi", Cache.CollectsTimeCache) {
            getPage("http://releases.app.example/releases/collections_ivi.json")
        }
        return Gson().fromJson(text, Collections::class.java)
    }
}
