package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections
import java.util.concurrent.TimeUnit

class AmediaCollections : CollectionI() {
    override fun getCollections(): Collections {
        // Entries are cached under a key of their own, with a one-day age of 86,400,000 ms.
        val text = Cache.get("collections_amedia", TimeUnit.DAYS.toMillis(1)) {
            getPage("http://releases.app.example/releases/collections_amedia.json")
        }
        // The JSON must be a top-level array of collection objects.
        val colls = Gson().fromJson(text, Collections::class.java)
        return colls
    }
}
