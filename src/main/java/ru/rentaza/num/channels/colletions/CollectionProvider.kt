/*
 * Chooses the collection source from the collections_cat preference and keeps the last result in
 * memory. It fetches again only when the choice changes or nothing is held yet. Values "1" to "4"
 * pick four sources, any other value picks the empty one, and any fetch error yields an empty
 * list.
 */
package ru.rentaza.num.channels.colletions

import android.preference.PreferenceManager
import ru.rentaza.num.app.App
import ru.rentaza.num.channels.colletions.model_collections.Collections

object CollectionProvider {
    const val None = "none"
    const val Okko = "okko"
    const val Filmix = "filmix"
    const val IVI = "ivi"
    const val Amedia = "amedia"

    private var collections: Collections? = null
    private var selectedCollections: String = ""
    private val providers: Map<String, CollectionI> = mapOf(
            Pair(Okko, OkkoCollections()),
            Pair(Filmix, FilmixCollections()),
            Pair(IVI, IVICollections()),
            Pair(Amedia, AmediaCollections()),
            Pair(None, EmptyCollections())
    )


    fun get(): Collections {
        val per = PreferenceManager.getDefaultSharedPreferences(App.context)
        val sc = when (per.getString("collections_cat", "1")) {
            "1" -> Okko
            "2" -> Filmix
            "3" -> IVI
            "4" -> Amedia
            else -> None
        }
        // Switching the preference from "1" to "3" gives sc "ivi", which differs from the stored
        // "okko", so IVICollections is fetched.
        if (collections != null && selectedCollections == sc)
            return collections!!
        val provider = providers[sc]
        if (provider != null) {
            // The lock is per source, so calls for one source fetch one after another, while
            // different sources don't wait on each other.
            synchronized(provider) {
                //кэшированный источник
                return try {
                    // Marked selected only once fetched, so a failed fetch is tried again.
                    collections = provider.getCollections()
                    selectedCollections = sc
                    collections ?: Collections()
                } catch (e: Exception) {
                    Collections()
                }
            }
        } else {
            return Collections()
        }

    }
}
