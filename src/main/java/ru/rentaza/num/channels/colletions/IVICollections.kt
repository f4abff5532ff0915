package ru.rentaza.num.channels.colletions

import com.google.gson.Gson
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.channels.colletions.model_collections.Collections
import java.util.concurrent.TimeUnit

class IVICollections : CollectionI() {
    override fun getCollections(): Collections {
        // Kept for one day, 86,400,000 ms, under the key used only by this provider.
        val text = Cache.get("collections_ivi", TimeUnit.DAYS.toMillis(1)) {
            getPage("http://releases.app.example/releases/collections_ivi.json")
        }
        val colls = Gson().fromJson(text, Collections::class.java)
        return colls
    }
}
