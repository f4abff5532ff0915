/*
 * Returns Collections built by the inherited getCollection helper from its own fixed JSON path.
 */
package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.colletions.model_collections.Collections

class FilmixCollections : CollectionI() {
    override fun getCollections(): Collections {
        return getCollection("/releases/collections_filmix.json")
    }
}
