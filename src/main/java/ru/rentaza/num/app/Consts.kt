/*
 * Shared constants: size caps for cached lists and search results, image loading timeouts, the
 * update locations, default upstream proxy settings and general network timeouts, all of them
 * compile-time values.
 */
package ru.rentaza.num.app

// Cache domain
internal const val MAX_RELEASES_CAP = 1000
internal const val MAX_CHANNEL_CAP = 100
internal const val SEARCH_RESULTS_MAX = 60

// Image load timings
internal const val imageConnectTimeout = 7000L
internal const val imageReadTimeout = 10000L
/**
 * The whole-call limit of 20000 is above connect plus read, which is 7000 + 10000 = 17000.
 */
internal const val imageCallTimeout = 20000L

// Update path
internal const val updatePath = "http://releases.example/num/version.json"

// Update path - host
internal const val mainHost = "http://releases.example"

// Upstream proxy
internal const val defaultProxyHost = "127.0.0.1"
internal const val defaultProxyPort = 3128
internal const val defaultProxyUser = ""
internal const val defaultProxyPass = ""

// Network timeout
internal const val connectTimeout = 15000L
internal const val readTimeout = 15000L
internal const val writeTimeout = 15000L
internal const val dnsTimeout = 10000L
/**
 * At 30000 the whole-call cap is below connect, read and write combined (45000), so it can end a
 * call before every phase has used its own limit.
 */
internal const val callTimeout = 30000L
internal const val jackTimeout = 60000L
