/*
 * Source that fetches nothing and always returns a new empty list.
 */
package ru.rentaza.num.channels.colletions

import ru.rentaza.num.channels.colletions.model_collections.Collections

class EmptyCollections : CollectionI() {
    override fun getCollections(): Collections = Collections()
}
