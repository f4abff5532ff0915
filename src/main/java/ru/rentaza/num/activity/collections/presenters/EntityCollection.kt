package ru.rentaza.num.activity.collections.presenters

/** The card that leads from a collection's titles back to the list of collections. */
object EntityCollection
