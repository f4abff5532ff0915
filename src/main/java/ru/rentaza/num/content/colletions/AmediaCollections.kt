/*
 * Supplies a Collections result by handing the inherited getCollection helper one fixed JSON path.
 */
package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.colletions.model_collections.Collections

class AmediaCollections : CollectionI() {
    override fun getCollections(): Collections {
        return getCollection("/releases/collections_amedia.json")
    }
}
