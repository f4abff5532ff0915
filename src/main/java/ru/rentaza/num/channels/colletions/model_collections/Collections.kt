/*
 * Gson fills this plain list of Collection from a top-level JSON array.
 */
package ru.rentaza.num.channels.colletions.model_collections

class Collections : ArrayList<Collection>()
