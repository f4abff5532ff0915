/*
 * Each getCollections call delegates to the base getCollection with the same fixed JSON path.
 */
package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.colletions.model_collections.Collections

class OkkoCollections : CollectionI() {
    override fun getCollections(): Collections {
        return getCollection("/releases/collections_okko.json")
    }
}
