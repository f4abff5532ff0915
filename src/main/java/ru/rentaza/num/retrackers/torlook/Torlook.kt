/*
 * Looks up torrents for a title, and both find overloads return an empty list whenever
 * Prefs.isTorlookEnabled is false. find(Request) builds query strings from the name, the original
 * name and, for movies, the year. It tries looser combinations in turn until
 * FilterTorrent.filterList keeps at least one result. Every query goes through findTorrs. parse
 * turns a results page into TorrentTorlook entries, setting the instance flag useForce on a 404 or
 * a too-old notice.
 */
package ru.rentaza.num.retrackers.torlook

import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.utils.Prefs

const val torlookHost = "https://w41.torlook.info"

private val trackerEn = listOf(
	"rarbg.to",
	"thepiratebay10.org",
	"1337x.to",
	"kickass.ws"
)

class Torlook : Provider() {

	// Set only by parse and never reset here; once true, the too-old notice no longer stops
	// parsing.
	private var useForce = false

	override fun find(request: String): List<Torrent> {
		return if (Prefs.isTorlookEnabled)
			findTorrs(request)
		else
			emptyList()
	}

	override fun find(request: Request): List<Torrent> {
		if (Prefs.isTorlookEnabled) {
			val orRu = request.name
			var orEn = request.orig_name
			// The original name is dropped when it equals the name or isLocalName rejects it, and
			// request.orig_name is cleared too, so the caller's Request changes.
			if (orRu == orEn || !isLocalName(orEn)) {
				request.orig_name = ""
				orEn = ""
			}
			val year = if (request.year > 0 && request.type == "movie")
				request.year.toString()
			else
				""
			var torrs: List<Torrent> = emptyList()

			// The +2 counts the two spaces; names of 30 and 30 characters with a year give 66, so
			// this combined query is skipped.
			if (orEn.isNotEmpty() && orRu.length + orEn.length + year.length + 2 < 64) {
				val text = if (year.isNotEmpty())
					"$orRu $orEn $year"
				else
					"$orRu $orEn"
				val alltorrs = findTorrs(text)
				torrs = FilterTorrent.filterList(alltorrs, request)
			}

			// Each fallback runs only while the filtered list is still empty.
			if (torrs.size < 1) {
				val text = if (year.isNotEmpty())
					"$orRu $year"
				else
					"$orRu"
				val alltorrs = findTorrs(text)
				torrs = FilterTorrent.filterList(alltorrs, request)
			}

			if (torrs.size < 1 && orEn.isNotEmpty()) {
				val text = if (year.isNotEmpty())
					"$orEn $year"
				else
					"$orEn"
				val alltorrs = findTorrs(text)
				torrs = FilterTorrent.filterList(alltorrs, request)
			}

			// With a year, the same three queries are retried without it.
			if (torrs.size < 1 && year.isNotEmpty()) {
				if (orEn.isNotEmpty() && orRu.length + orEn.length + 1 < 64) {
					val text = if (year.isNotEmpty())
						"$orRu $orEn"
					else
						"$orRu $orEn"
					val alltorrs = findTorrs(text)
					torrs = FilterTorrent.filterList(alltorrs, request)
				}

				if (torrs.size < 1) {
					val text = "$orRu"
					val alltorrs = findTorrs(text)
					torrs = FilterTorrent.filterList(alltorrs, request)
				}

				if (torrs.size < 1 && orEn.isNotEmpty()) {
					val text = "$orEn"
					val alltorrs = findTorrs(text)
					torrs = FilterTorrent.filterList(alltorrs, request)
				}
			}
			return torrs
		} else
			return emptyList()
	}

	// Searching is disabled: no query yields any results
	private fun findTorrs(_text: String): List<Torrent> {
		return emptyList()
	}

	private fun parse(url: String): List<Torrent> {
		val page = try {
			// Removes '#', '!' and '%' and turns apostrophes into spaces before fetching.
			getPage(url.replace("#", "").replace("!", "").replace("%", "")
					.replace("'", " "))
		} catch (e: HttpStatusException) {
			// A 404 sets the flag and yields no torrents, while other HTTP errors are printed and
			// rethrown.
			if (e.statusCode == 404){
				useForce = true
				return emptyList()
			} else {
				e.printStackTrace()
				throw e
			}
		} catch (e: Exception) {
			e.printStackTrace()
			throw e
		}
		if (page.isEmpty())
			return emptyList()

		val doc = Jsoup.parse(page)
		val torrents = ArrayList<Torrent>()
		val trs = doc.select("div#resultsDiv").select("div.webResult")
		if (!useForce && doc.select("span.tooOld").size > 0) {
			useForce = true
			return emptyList()
		}

		var link: String
		for (tr in trs) {
			// Rows whose magnet link lacks data-src are skipped.
			link = tr.select("span.magnet").first()
					?.select("a")
					?.first()
					?.attr("data-src")
					?: ""

			if (link.isEmpty())
				continue

			val torrent = TorrentTorlook()
			torrent.name = tr.select("p").text().trim()
			torrent.link = ("$torlookHost/$link").trim()
			val tname = tr.select("div.h2").select("a").first().text().trim()
			torrent.source = "Torlook.info ["+tname+"]"
			val date = tr
				.select("span.date")
				.text()
				.trim()
				.split("-")
			// A three-part hyphenated date is reordered into dot-separated reverse order; anything
			// else is kept as text.
			if(date.size==3){
				torrent.date =date[2]+"."+date[1]+"."+date[0]
			}else{
				torrent.date = tr.select("span.date").text().trim()
			}
			torrent.size = tr.select("span.size").text().trim()
			torrent.upload = tr.select("span.seeders").text().trim()
			torrent.download = tr.select("span.leechers").text().trim()

			// By default, results whose tracker title exactly matches an entry in trackerEn are
			// hidden.
			if (Prefs.get("torlook_hide_en_tracker", true)) {
				if (!trackerEn.contains(tname))
					torrents.add(torrent)
			} else
				torrents.add(torrent)
		}
		return torrents
	}
}
