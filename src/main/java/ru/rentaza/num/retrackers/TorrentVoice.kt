/*
 * Classifies the voice-over track named in a torrent title and turns the result into a display
 * label. parse normalises the title with cleanName, skips the text before the first '|', and
 * passes each later segment to findVoice. findVoice first looks for a known studio name (license
 * list, then V_P_Names, then V_L_Names); failing that, it reads short space-separated tokens and
 * keeps the highest code. toString maps that code to a localized string and calls getStudio on the
 * same title to append the matched studio. Titles and studio names both go through cleanName, so
 * they are compared in the same form.
 */
package ru.rentaza.num.retrackers

import java.util.Locale
import ru.rentaza.num.R
import ru.rentaza.num.app.App

object TorrentVoice {

    // Voice-over categories; when several are found, the highest value wins
    private const val V_UNKNOWN = 0

    private const val V_A = 1

    /**
     * Codes are grouped by hundreds so any 3xx beats any 2xx, which beats any 1xx, which beats
     * V_A. Only the token codes compete in findVoice's max; V_LS, V_PS and V_LICENSE are returned
     * directly on a studio match.
     */
    private const val V_LS = 103
    private const val V_L2 = 101
    private const val V_L1 = 100
    private const val V_L = 102

    private const val V_PS = 203
    private const val V_P2 = 201
    private const val V_P1 = 200
    private const val V_P = 202

    private const val V_D = 300

    /**
     * Highest code, and its list is searched first, so a segment naming both a license entry and a
     * studio yields V_LICENSE.
     */
    private const val V_LICENSE = 301

    private val V_Lic_Names = listOf(
        "Лицензия",
        "iTunes",
        "Netflix"
    )

    /**
     * "Filiza Studio" is also in V_L_Names, but because this list is searched first such a segment
     * yields V_PS; a repeated entry changes nothing since the first hit returns.
     */
    private val V_P_Names = listOf(
        "100ТВ",
        "2х2",
        "Agatha Studdio",
        "AlexFilm",
        "Amedia",
        "NovaFilm",
        "Novamedia",
        "AMS",
        "ARS-studio",
        "Astana TV",
        "AzOnFilm",
        "AXN Sci-Fi",
        "CDV",
        "CGInfo",
        "CP Digital",
        "Disney",
        "DniproFilm",
        "DVDXpert",
        "Elrom",
        "Filiza Studio",
        "Flarrow Films",
        "FocusX",
        "FocusStudio",
        "FOXCrime",
        "FoxLife",
        "Gears Media",
        "Good People",
        "HDrezka Studio",
        "IdeaFilm",
        "IVI",
        "Jaskier",
        "Kansai Studio",
        "LostFilm",
        "MC Entertaiment",
        "Mega-Anime",
        "MTV",
        "Neoclassica",
        "NewComers",
        "NewStudio",
        "Nickelodeon",
        "NovaFilm",
        "NovaMedia",
        "Ozz",
        "Pazl Voice",
        "Paramount",
        "Profix Media",
        "Rattlebox",
        "SDI Media",
        "Sony Sci-Fi",
        "Superbit",
        "TUMBLER Studio",
        "TVShows",
        "FilmsClub",
        "Tycoon",
        "Universal",
        "ViruseProject",
        "WestVideo",
        "Арена",
        "Арк-ТВ",
        "Воротилин",
        "Домашний",
        "ДТВ",
        "ДубльPR studio",
        "Екатеринбург-Арт",
        "Инис",
        "Лексикон",
        "Киномания",
        "Кипарис",
        "Кириллица",
        "Кравец",
        "Кубик в Кубе",
        "Кураж Бомбей",
        "Невафильм",
        "Новый канал",
        "НТВ",
        "НТВ+",
        "Омикрон",
        "ОРТ",
        "Парадиз-ВС",
        "Первый канал",
        "Петербург 5 канал",
        "Пифагор",
        "Позитив-Мультимедиа",
        "Премьер Видео Фильм",
        "РЕН-ТВ",
        "С.Р.И.",
        "Специальное Российское Издание",
        "СВ-Студия",
        "СоюзВидео",
        "студия «Велес»",
        "студия «Нота»",
        "студия «СВ Дубль»",
        "ТВ3",
        "ТВЦ",
        "ТНТ",
        "ТОО Прим",
        "Хабар"
    )

    /**
     * Entries are kept as displayed; matching uses their cleanName form, so "Web_Money" is
     * compared as "webmoney" and "F-TRAIN" as "ftrain".
     */
    private val V_L_Names = listOf(
        "Albion Studio",
        "Alternative Production",
        "AniDub",
        "AniFilm",
        "AniLibria",
        "Anilife Project",
        "AniMedia",
        "AnimeReactor",
        "AnimeVost",
        "AniPlay",
        "AniStar",
        "ApofysTeam",
        "Baibako",
        "BraveSound",
        "CACTUS TEAM",
        "\u0421oldFilm",
        "DexterTV",
        "DreamRecords",
        "Eleonor Film",
        "E-Production",
        "Etvox Film",
        "Filiza Studio",
        "Flux-Team",
        "F-TRAIN",
        "GladiolusTV",
        "GostFilm",
        "Gramalant",
        "GREEN TEA",
        "GSGroup",
        "HamsterStudio",
        "ICG",
        "Jetvis Studio",
        "Jimmy J",
        "LevshaFilm",
        "LugaDUB",
        "LE-Production",
        "Mallorn Studio",
        "MYDIMKA",
        "Naruto-Hokage",
        "NetLab Anima Group",
        "NewStation",
        "NikiStudio Records",
        "OmskBird",
        "OneFilm",
        "OpenDub",
        "Padabajour",
        "ParadoX",
        "RG.Paravozik",
        "Shiza Project",
        "SkyeFilmTV",
        "STEPonee",
        "StopGame",
        "Sunny-Films",
        "To4kaTV",
        "VictoryFilms",
        "Web_Money",
        "ZM-SHOW",
        "Несмертельное оружие",
        "Причудики",
        "Райдо",
        "Синема-УС",
        "Студия Пиратского Дубляжа",
        "Сладкая парочка",
        "Частная Студия"
    )

    /**
     * Each code maps to a fixed index of entries_torrents_voice whose order (V_L1, V_L2, V_L,
     * V_LS, ...) differs from the numeric order, so the array must hold eleven entries in this
     * sequence. tname should be the title that was passed to parse so getStudio finds the same
     * studio. Codes not listed here yield an empty string.
     */
    fun toString(tname: String, voice: Int): String {
        // Requires App.context to be available; the array is loaded again on every call.
        val res = App.context.resources.getStringArray(R.array.entries_torrents_voice)
        return when (voice) {
            V_UNKNOWN -> res[0]
            V_A -> res[1]
            V_L1 -> res[2]
            V_L2 -> res[3]
            V_L -> res[4]
            // When getStudio finds nothing, the result is the label followed by a single space.
            V_LS -> "${res[5]} ${getStudio(tname)}"
            V_P1 -> res[6]
            V_P2 -> res[7]
            V_P -> res[8]
            V_PS -> "${res[9]} ${getStudio(tname)}"
            V_D -> res[10]
            // With no matched studio this returns an empty string.
            V_LICENSE -> "${getStudio(tname)}"
            else -> ""
        }
    }

    /**
     * Searches the lists in the same order as findVoice, so the studio shown agrees with the
     * category parse returned. Returns "" when nothing matches.
     */
    private fun getStudio(name: String): String {
        val names = cleanName(name).split("|")
        if (names.size < 2)
            return ""
        val nm = names.drop(1)
        for (n in nm) {
            for (l in V_Lic_Names) {
                if (n.contains(cleanName(l)))
                    // Returns the entry as written, e.g. "LostFilm", not its cleaned form.
                    return l
            }
            for (l in V_P_Names) {
                if (n.contains(cleanName(l)))
                    return l
            }
            for (l in V_L_Names) {
                if (n.contains(cleanName(l)))
                    return l
            }
        }
        return ""
    }

    /**
     * Example: "Film | 1080p | p2 l1 a" splits into three parts and drops "film ". The segment "
     * 1080p " has no studio and no exact token, so the next segment yields max(201, 100, 1) = 201
     * (V_P2). The first segment with a known code wins, even if a later one would score higher.
     */
    fun parse(name: String): Int {
        val names = cleanName(name).split("|")
        if (names.size < 2)
            return V_UNKNOWN
        val nm = names.drop(1)
        for (n in nm) {
            val voice = findVoice(n)
            if (voice != V_UNKNOWN)
                return voice
        }
        return V_UNKNOWN
    }

    /**
     * Studio checks use substring containment, so a cleaned name also matches inside a longer
     * word.
     */
    private fun findVoice(name: String): Int {
        for (n in V_Lic_Names) {
            if (name.contains(cleanName(n)))
                return V_LICENSE
        }
        for (lcs in V_P_Names) {
            if (name.contains(cleanName(lcs)))
                return V_PS
        }
        for (lcs in V_L_Names) {
            if (name.contains(cleanName(lcs)))
                return V_LS
        }
        val voices: MutableList<Int> = mutableListOf()
        // Only whole tokens count: "p2" gives V_P2 but "p2x" gives nothing.
        val names = name.split(" ")
        for (n in names) {
            val nm = n.trim()
            if (nm.trim() == "d") {
                voices.add(V_D)
                continue
            }
            if (nm.trim() == "p") {
                voices.add(V_P)
                continue
            }
            if (nm.trim() == "p2") {
                voices.add(V_P2)
                continue
            }
            if (nm.trim() == "p1") {
                voices.add(V_P1)
                continue
            }
            if (nm.trim() == "l") {
                voices.add(V_L)
                continue
            }
            if (nm.trim() == "l2") {
                voices.add(V_L2)
                continue
            }
            if (nm.trim() == "l1") {
                voices.add(V_L1)
                continue
            }
            if (nm.trim() == "a") {
                voices.add(V_A)
                continue
            }
        }

        // For tokens "l" and "d" the codes are 102 and 300, so 300 (V_D) is returned; with no
        // recognised token the result is V_UNKNOWN.
        if (voices.maxOrNull() != null)
            return voices.maxOrNull()!!
        else
            return V_UNKNOWN
    }

    private fun cleanName(name: String): String {
        // Locale.ROOT makes lowercasing independent of the device locale.
        var res = name.lowercase(Locale.ROOT)
        // keep only latin and russian letters, digits, spaces, '+' and '|'
        val regex = Regex("[^a-zа-я0-9 +|]")
        // Punctuation is removed rather than replaced with a space, so "С.Р.И." becomes "сри" and
        // "ARS-studio" becomes "arsstudio".
        res = res.replace(regex, "")
        val regexp = Regex("\\s+")
        // Runs of whitespace collapse to one space so that the split on " " in findVoice yields
        // no empty tokens.
        res = res.replace(regexp, " ")
        // Only the ends of the whole string are trimmed; the segments parse gets from split("|")
        // can still start or end with a space.
        res = res.trim()
        return res
    }
}
