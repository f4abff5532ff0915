/*
 * Named list type that holds every parsed release.
 */
package ru.rentaza.num.updater.model

class Versions: ArrayList<Version>()
