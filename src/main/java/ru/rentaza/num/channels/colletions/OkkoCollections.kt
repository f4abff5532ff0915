package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections
import java.util.concurrent.TimeUnit

class OkkoCollections : CollectionI() {
    override fun getCollections(): Collections {
        // This page is fetched only through the cache, which keeps it under an Okko-specific key
        // for one day.
        val text = Cache.get("collections_okko", TimeUnit.DAYS.toMillis(1)) {
            getPage("http://releases.app.example/releases/collections_okko.json")
        }
        val colls = Gson().fromJson(text, Collections::class.java)
        return colls
    }
}
