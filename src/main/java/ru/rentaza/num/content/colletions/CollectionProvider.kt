package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.colletions.model_collections.Collections
import ru.rentaza.num.utils.Prefs

/**
 * The curated collections of a source: "2" Okko, "3" Filmix, "4" IVI, "5" Amedia, as the entries of
 * the collections_cat setting number them ("1" is the AI's choice, which has no list). By default the
 * source that the setting picks.
 */
object CollectionProvider {
    private val providers: Map<String, CollectionI> = mapOf(
        "2" to OkkoCollections(),
        "3" to FilmixCollections(),
        "4" to IVICollections(),
        "5" to AmediaCollections()
    )

    fun get(source: String? = Prefs.appPrefs.getString("collections_cat", "0")): Collections {
        val provider = providers[source] ?: return Collections()
        // One fetch per source at a time; ContentHttp caches the answer for a day.
        synchronized(provider) {
            return try {
                provider.getCollections()
            } catch (e: Exception) {
                Collections()
            }
        }
    }
}
