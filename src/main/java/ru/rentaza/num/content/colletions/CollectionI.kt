package ru.rentaza.num.content.colletions

import ru.rentaza.num.content.ContentHttp
import ru.rentaza.num.content.colletions.model_collections.Collections

/** A source of curated collections, read from the release server. */
abstract class CollectionI {
    /** The collections at [path] on the release server; none when it can't be read. */
    protected fun getCollection(path: String): Collections = ContentHttp().getCollection(path) ?: Collections()

    abstract fun getCollections(): Collections
}
