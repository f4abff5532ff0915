package ru.rentaza.num.content.releases

class UHD: ReleaseProviderI() {
    override fun get(details: Boolean): ReleaseID? {
        // Caps the list at 1000 ids; a null from getReleases stays null.
        return getReleases("/releases/4k_id.json")?.take(1000)
    }
}
