/*
 * Holds the TMDB title model and three helpers that move its data between forms. lite returns a
 * copy without the heavy sub-resources, applyDetails merges a fully loaded title into one already
 * in use, and toTmdbID narrows a title to a TmdbId. All fields are mutable vars, so applyDetails
 * changes the instance in place. Only lite leaves its receiver untouched.
 */
package ru.rentaza.num.tmdb.model.entity

import ru.rentaza.num.content.TmdbId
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
    // Pairs of id and name; TMDB.initGenres fills its shared genre map from lists of these.
    data class Genre(val id: Int, val name: String)
    data class ProductionCountry(val iso_3166_1: String, val name: String)
    data class ProductionCompany(val id: Int, val name: String)
    data class Network(val id: Int, val name: String)
    data class SpokenLanguage(val iso_639_1: String, val name: String)
    // The release_dates answer is nested: one entry per country, each with its own dates.
    // fixEntity takes the first date of the app's country that has a non-blank certification.
    data class ReleaseDates(val results: List<CountryReleases>?)
    data class CountryReleases(val iso_3166_1: String, val release_dates: List<ReleaseDate>?)
    data class ReleaseDate(val certification: String?)
}

/**
 * Without its own JVM name, this function and the extension below would both compile to a static
 * lite(Entity) in the same class, which clashes.
 */
@JvmName("liteOf")
fun lite(entity: Entity): Entity = entity.lite()

// Copy of the entity without the heavy detail fields
fun Entity.lite(): Entity {
    // copy is shallow, so lists such as genres, seasons and torrent stay shared with the original.
    // Changing one of them in place shows in both.
    return copy(
        credits = null,
        images = null,
        videos = null,
        recommendations = null,
        similar = null
    )
}


/**
 * Each field takes full's value unless that value is null, so a missing value never erases a
 * loaded one. For example, full.runtime null and runtime 120 leaves 120. Fields not listed keep
 * the receiver's values: id, media_type, the titles and names, overview, the dates, year, votes,
 * images' paths, genre_ids and torrent.
 */
fun Entity.applyDetails(full: Entity) {
    alternative_titles = full.alternative_titles ?: alternative_titles
    belongs_to_collection = full.belongs_to_collection ?: belongs_to_collection
    budget = full.budget ?: budget
    certification = full.certification ?: certification
    content_ratings = full.content_ratings ?: content_ratings
    credits = full.credits ?: credits
    episode_run_time = full.episode_run_time ?: episode_run_time
    genres = full.genres ?: genres
    homepage = full.homepage ?: homepage
    images = full.images ?: images
    imdb_id = full.imdb_id ?: imdb_id
    in_production = full.in_production ?: in_production
    last_air_date = full.last_air_date ?: last_air_date
    networks = full.networks ?: networks
    number_of_episodes = full.number_of_episodes ?: number_of_episodes
    number_of_seasons = full.number_of_seasons ?: number_of_seasons
    origin_country = full.origin_country ?: origin_country
    production_companies = full.production_companies ?: production_companies
    production_countries = full.production_countries ?: production_countries
    recommendations = full.recommendations ?: recommendations
    release_dates = full.release_dates ?: release_dates
    revenue = full.revenue ?: revenue
    runtime = full.runtime ?: runtime
    seasons = full.seasons ?: seasons
    similar = full.similar ?: similar
    spoken_languages = full.spoken_languages ?: spoken_languages
    status = full.status ?: status
    tagline = full.tagline ?: tagline
    videos = full.videos ?: videos

    // Cleared even when full carried nothing, so the title stops counting as a list item waiting
    // for details.
    partial = null
}

/**
 * A null id becomes 0 and a null media_type becomes "". genre_ids come from genres when that list
 * is non-empty, so empty genres with genre_ids [16] give [16]. Country codes from
 * production_countries win over origin_country whenever they are present, even when empty.
 */
fun Entity.toTmdbID(): TmdbId {
    return TmdbId(
        id = this.id ?: 0,
        media_type = this.media_type ?: "",
        torrent = this.torrent,
        genre_ids = this.genres?.map { it?.id }.takeIf { it?.isNotEmpty() == true } ?: this.genre_ids,
        vote_average = this.vote_average,
        vote_count = this.vote_count,
        origin_country = this.production_countries?.map { it.iso_3166_1 } ?: this.origin_country,
        // An empty release date falls back to the first air date; an empty result becomes null
        release_date = release_date
            .let { if (it != null && it.isEmpty()) this.first_air_date else it }
            .let { if (it != null && it.isEmpty()) null else it },
    )
}
