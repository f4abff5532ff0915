/*
 * An ArrayList of Collection under a type name of its own.
 */
package ru.rentaza.num.content.colletions.model_collections

class Collections : ArrayList<Collection>()
