package ru.rentaza.num.retrackers.numParser.model

/** A torrent as the parser's /search answers it. */
data class ParserTorrent(
    val title: String,
    val createDate: String,
    val size: String,
    val seed: Int,
    val peer: Int,
    val tracker: String,
    val magnet: String,
    val videoQuality: Int,
    val audioQuality: Int
)

/** The parser's /search answer: a JSON array of torrents. */
class ParserTorrents : ArrayList<ParserTorrent>()
