/*
 * Base for every category provider; get returns a list or null.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.ContentHttp

abstract class ReleaseProviderI : ContentHttp() {
    abstract fun get(details: Boolean = false): ReleaseID?
}
