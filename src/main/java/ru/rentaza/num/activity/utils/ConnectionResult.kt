/*
 * Outcomes of a connection check as a sealed hierarchy, so a when over it can cover all six cases.
 * Only Success and HttpFailure carry a duration.
 */
package ru.rentaza.num.activity.utils

sealed class ConnectionResult {
    data class Success(val durationMs: Long) : ConnectionResult()
    data class DnsFailure(val hostname: String, val error: String) : ConnectionResult()
    data class NetworkError(val errorMessage: String) : ConnectionResult()
    data class HttpFailure(val code: Int, val message: String, val durationMs: Long) : ConnectionResult()
    data class Timeout(val timeoutMs: Long) : ConnectionResult()
    data class ProxyError(val errorMessage: String) : ConnectionResult()
}
