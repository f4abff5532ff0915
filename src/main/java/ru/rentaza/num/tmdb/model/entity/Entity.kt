package ru.rentaza.num.tmdb.model.entity

import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.tmdb.model.content_ratings.ContentRatingsModel
import ru.rentaza.num.tmdb.model.person.Credits
import ru.rentaza.num.tmdb.model.titles.AlternativeTitles
import ru.rentaza.num.tmdb.model.trailers.Trailers

/**
 * A TMDB movie or tv show as the API sends it (snake_case keys), with the sub-resources that
 * append_to_response adds and the app's own fields: year, certification, the torrents found for it
 * and partial (a list item whose details are not loaded yet).
 */
data class Entity(
    var id: Int? = null,
    var media_type: String? = null,
    var imdb_id: String? = null,
    var title: String? = null,
    var name: String? = null,
    var original_title: String? = null,
    var original_name: String? = null,
    var original_language: String? = null,
    var overview: String? = null,
    var tagline: String? = null,
    var status: String? = null,
    var homepage: String? = null,
    var release_date: String? = null,
    var first_air_date: String? = null,
    var last_air_date: String? = null,
    var year: String? = null,
    var vote_average: Double? = null,
    var vote_count: Int? = null,
    var popularity: Double? = null,
    var runtime: Int? = null,
    var episode_run_time: List<Int>? = null,
    var number_of_seasons: Int? = null,
    var number_of_episodes: Int? = null,
    var budget: Long? = null,
    var revenue: Long? = null,
    var in_production: Boolean? = null,
    var poster_path: String? = null,
    var backdrop_path: String? = null,
    var images: Images? = null,
    var genre_ids: List<Int>? = null,
    var genres: List<Genre>? = null,
    var origin_country: List<String>? = null,
    var production_countries: List<ProductionCountry>? = null,
    var production_companies: List<ProductionCompany>? = null,
    var networks: List<Network>? = null,
    var spoken_languages: List<SpokenLanguage>? = null,
    var seasons: List<Season>? = null,
    var credits: Credits? = null,
    var videos: Trailers? = null,
    var recommendations: Entities? = null,
    var similar: Entities? = null,
    var release_dates: ReleaseDates? = null,
    var content_ratings: ContentRatingsModel? = null,
    var alternative_titles: AlternativeTitles? = null,
    var belongs_to_collection: BelongsToCollection? = null,
    var certification: String? = null,
    var torrent: List<Torrent>? = null,
    var partial: Boolean? = null,
) {
    data class Genre(val id: Int, val name: String)
    data class ProductionCountry(val iso_3166_1: String, val name: String)
    data class ProductionCompany(val id: Int, val name: String)
    data class Network(val id: Int, val name: String)
    data class SpokenLanguage(val iso_639_1: String, val name: String)
    data class ReleaseDates(val results: List<CountryReleases>?)
    data class CountryReleases(val iso_3166_1: String, val release_dates: List<ReleaseDate>?)
    data class ReleaseDate(val certification: String?)
}
