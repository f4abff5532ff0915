/*
 * Carries the settings of a Jackett server as one immutable data class, including API key,
 * caching, proxy and update options.
 */
package ru.rentaza.num.retrackers.jackett

/**
 * With no SerializedName annotations, a Gson-style mapper matches these property names exactly
 * against the JSON keys.
 */
data class JackettConfig(
    val api_key: String,
    val app_version: String,
    val basepathoverride: String,
    val blackholedir: String,
    val cache_enabled: Boolean,
    val cache_max_results_per_indexer: Int,
    val cache_ttl: Int,
    val can_run_netcore: Boolean,
    val external: Boolean,
    val flaresolverrurl: String,
    val logging: Boolean,
    val notices: List<Any>,
    val omdbkey: String,
    val omdburl: String,
    val password: String,
    val port: Int,
    val prerelease: Boolean,
    val proxy_password: String,
    val proxy_port: Any,
    val proxy_type: Int,
    val proxy_url: String,
    val proxy_username: String,
    val updatedisabled: Boolean
)
