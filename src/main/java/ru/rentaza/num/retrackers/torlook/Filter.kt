/*
 * Keeps torrents whose name contains the entity's year, its normalized title and its normalized
 * original title as substrings. Each check passes on its own when the entity field it needs is
 * null. The year check is also skipped when the year is empty or the entity is "tv". A torrent is
 * kept only when all three checks hold.
 */
package ru.rentaza.num.retrackers.torlook

import ru.rentaza.num.tmdb.model.entity.Entity

object Filter {
    fun filter(ent: Entity, list: List<ru.rentaza.num.retrackers.Torrent>): List<ru.rentaza.num.retrackers.Torrent> {
        val torrents = mutableListOf<ru.rentaza.num.retrackers.Torrent>()
        for (t in list) {
            // The year is a plain substring test, so "2020" also matches those digits inside a
            // longer number in the name.
            val year = if (!ent.year.isNullOrEmpty() && ent.media_type != "tv")
                (t.name.indexOf(ent.year ?: "4321") != -1)
            else true
            val title = if (ent.title != null)
                fndNames(ent.title!!, t.name)
            else true
            val origTitle = if (ent.original_title != null)
                fndNames(ent.original_title!!, t.name)
            else true

            if (year && title && origTitle)
                torrents.add(t)
        }
        return torrents
    }

    /**
     * Uses the same normalization as the exact match but also maps an en dash to a hyphen. It
     * returns true when the normalized entity name occurs anywhere in the normalized torrent name.
     */
    private fun fndNames(entName: String, torrName: String): Boolean {
        val name1 = entName.toLowerCase()
                .replace("_", "")
                .replace("!", "")
                .replace(":", "")
                .replace("'", "")
                .replace(".", "")
                .replace(",", "")
                .replace("ё", "е")
                .replace("й", "и")
                .replace("–", "-")
        val name2 = torrName.toLowerCase()
                .replace("_", "")
                .replace("!", "")
                .replace(":", "")
                .replace("'", "")
                .replace(".", "")
                .replace(",", "")
                .replace("ё", "е")
                .replace("й", "и")
                .replace("–", "-")
        return name2.indexOf(name1) != -1
    }
}
