/*
 * Overrides getCollections to delegate to the inherited getCollection with one hard-coded JSON
 * path.
 */
package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.colletions.model_collections.Collections

class IVICollections : CollectionI() {
    override fun getCollections(): Collections {
        return getCollection("/releases/collections_ivi.json")
    }
}
