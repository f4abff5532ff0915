/*
 * Keeps only the torrents whose release name exactly matches the entity, after parsing the text
 * before the first ")" into title parts and a year. For entities whose media_type is not "tv", the
 * year in parentheses must equal ent.year. The title before "(" is then compared to ent.title.
 * When that title holds a "/", its two halves are compared to ent.title and ent.original_title
 * instead.
 */
package ru.rentaza.num.retrackers.rutor

import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.tmdb.model.entity.Entity

object Filter {
    fun filter(ent: Entity, list: List<Torrent>): List<Torrent> {
        val torrents = mutableListOf<Torrent>()
        for (t in list) {
            val title = t.name.split(")")
            if (title.size <= 0)
                continue

            // For "Фильм / Film (2020) [BDRip]", the text before ")" is "Фильм / Film (2020", so
            // fields[0] is "Фильм / Film " and fields.last() is "2020".
            val fields = title[0].split("(")
            if (ent.media_type != "tv") {
                if (ent.year.isNullOrEmpty())
                    continue
                if (ent.year != fields.last().trim())
                    continue
            }
            if (!fields[0].contains("/")) {
                val tName = fields[0].trim()
                if (eqNames(tName, ent.title!!))
                    torrents.add(t)
            } else {
                val names = fields[0].split("/")
                if (names.size >= 2) {
                    val tName = names[0].trim()
                    if (eqNames(tName, ent.title!!.lowercase())) {
                        val oName = names[1].trim()
                        if (eqNames(oName, ent.original_title!!))
                            torrents.add(t)
                    }
                }
            }
        }
        return torrents
    }

    /**
     * Both names are lowercased and stripped of _ ! : ' . and ",", with ё and й folded to е and и,
     * and then must be equal; spaces are kept.
     */
    private fun eqNames(entName: String, torrName: String): Boolean {
        val name1 = entName.lowercase()
                .replace("_","")
                .replace("!","")
                .replace(":", "")
                .replace("'", "")
                .replace(".", "")
                .replace(",","")
                .replace("ё","е")
                .replace("й","и")
        val name2 = torrName.lowercase()
                .replace("_","")
                .replace("!","")
                .replace(":", "")
                .replace("'", "")
                .replace(".", "")
                .replace(",","")
                .replace("ё","е")
                .replace("й","и")
        return name1 == name2
    }
}
