/*
 * Returns the remote 4K release list, cut to MAX_RELEASES_CAP entries, or null.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.app.MAX_RELEASES_CAP

class UHD: ReleaseProviderI() {
    override fun get(details: Boolean): ReleaseID? {
        return getReleases("/releases/4k_id.json")?.take(MAX_RELEASES_CAP)
    }
}
