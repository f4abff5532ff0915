/*
 * Runs a two-step network check from a preference screen, a DNS lookup of a fixed host and then an
 * HTTP HEAD request through the shared client, and reports each step in one preference's summary
 * and the outcome in a toast. testProxyConnection disables the preference and runs
 * testConnectionWithTimeout on the IO dispatcher. It then re-enables the preference and shows the
 * result. Progress goes through a callback into updateTestProgress, which posts to the main looper
 * because the callback fires on the IO thread. The outcome is one ConnectionResult variant, chosen
 * by where the check stopped, and both updateTestResult and the toast switch on it.
 */
package ru.rentaza.num.activity.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.UnknownHostException

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import okhttp3.Request

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.app.HttpClientManager

/**
 * If no preference has the key "test_proxy_connection", every summary and enable update is skipped
 * through the safe calls, but the test still runs and the toast still appears.
 */
fun PreferenceFragmentCompat.testProxyConnection() {
    // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled when that
    // lifecycle is destroyed.
    lifecycleScope.launch {
        val testPref = findPreference<Preference>("test_proxy_connection")

        try {
            // Disabling the preference blocks a second tap from starting a parallel test. Both the
            // result path and the catch path turn it back on.
            withContext(Dispatchers.Main) {
                testPref?.isEnabled = false
                testPref?.summary = getString(R.string.testing_initial)
            }

            // The lambda calls requireContext() on the IO thread at each progress step, and
            // updateTestProgress then moves the UI work to the main thread.
            val result = withContext(Dispatchers.IO) {
                testConnectionWithTimeout { stage, progress, status ->
                    updateTestProgress(requireContext(), testPref, stage, progress, status)
                }
            }

            withContext(Dispatchers.Main) {
                testPref?.isEnabled = true
                updateTestResult(requireContext(), testPref, result)

                // Each variant builds its own toast from its own fields. For example, Success
                // formats durationMs into connection_successful.
                when (result) {
                    is ConnectionResult.Success ->
                        App.toast(getString(R.string.connection_successful, result.durationMs), true)

                    is ConnectionResult.DnsFailure ->
                        App.toast(getString(R.string.test_dns_failed, result.error), true)

                    is ConnectionResult.HttpFailure ->
                        App.toast("${getString(R.string.test_http_failed)}: ${result.code} ${result.message}", true)

                    is ConnectionResult.Timeout ->
                        App.toast(getString(R.string.test_timeout, result.timeoutMs), true)

                    is ConnectionResult.NetworkError ->
                        App.toast("${getString(R.string.test_network_error)}: ${result.errorMessage}", true)

                    is ConnectionResult.ProxyError ->
                        App.toast("${getString(R.string.test_proxy_error)}: ${result.errorMessage}", true)
                }
            }
        } catch (e: Exception) {
            // Any exception that escapes the test or the result handling ends here, so the
            // preference is never left disabled.
            withContext(Dispatchers.Main) {
                testPref?.isEnabled = true
                testPref?.summary = getString(R.string.test_failed)
                App.toast("${getString(R.string.test_failed)}: ${e.message}", true)
            }
        }
    }
}

/**
 * Expected failures come back as a ConnectionResult instead of being thrown. The callback runs on
 * whatever thread calls this function, which is IO here.
 */
private suspend fun testConnectionWithTimeout(
    onProgressUpdate: (stage: TestStage, progress: Int, status: String) -> Unit
): ConnectionResult {
    // This function has no fragment to read strings from, so it uses the application context.
    val context = App.context
    // The whole check, DNS and HTTP together, is capped at 30 000 ms.
    return withTimeout(30_000.milliseconds) {
        try {
            onProgressUpdate(TestStage.DNS_RESOLUTION, 20, context.getString(R.string.dns_resolving))
            Log.d("ConnectionTest", "Testing DNS resolution...")

            // The lookup blocks. An UnknownHostException and any other lookup error both become
            // DnsFailure, only with different status text, and return@withTimeout skips the HTTP
            // stage entirely.
            val addresses = try {
                InetAddress.getAllByName("api.themoviedb.org")
            } catch (e: UnknownHostException) {
                onProgressUpdate(
                    TestStage.DNS_RESOLUTION,
                    100,
                    context.getString(R.string.dns_failed)
                )
                return@withTimeout ConnectionResult.DnsFailure(
                    hostname = "api.themoviedb.org",
                    error = e.message ?: "Unknown host"
                )
            } catch (e: Exception) {
                onProgressUpdate(
                    TestStage.DNS_RESOLUTION,
                    100,
                    context.getString(R.string.dns_error)
                )
                return@withTimeout ConnectionResult.DnsFailure(
                    hostname = "api.themoviedb.org",
                    error = e.message ?: "DNS error"
                )
            }

            // The status shows the address count and at most two addresses. Three resolved
            // addresses show count 3 and the first two joined with ", ".
            onProgressUpdate(
                TestStage.DNS_RESOLUTION,
                100,
                context.getString(
                    R.string.dns_resolved,
                    addresses.size,
                    addresses.take(2).joinToString { it.hostAddress }
                )
            )
            // The resolved-address text stays in the summary for 300 ms before the next stage
            // overwrites it.
            delay(300.milliseconds)

            Log.d("ConnectionTest", "DNS resolved to ${addresses.size} addresses: ${addresses.joinToString { it.hostAddress }}")

            onProgressUpdate(
                TestStage.HTTP_CONNECTION,
                30,
                context.getString(R.string.connecting_to_server)
            )
            Log.d("ConnectionTest", "Testing HTTP connection...")

            // The test uses the client from HttpClientManager rather than a new one, so it
            // exercises that client's configuration.
            val client = HttpClientManager.getClient()

            // HEAD returns only the status line and headers, with no body.
            val request = Request.Builder()
                .url("https://api.themoviedb.org/3/movie/550?api_key=YOUR_TMDB_API_KEY")
                .head()
                .addHeader("X-Test-Connection", "true")
                .build()

            onProgressUpdate(
                TestStage.HTTP_CONNECTION,
                60,
                context.getString(R.string.sending_request)
            )

            // The duration is wall-clock milliseconds around the blocking execute(), covering
            // connect, send and receipt of the response headers.
            val startTime = System.currentTimeMillis()
            val response = client.newCall(request).execute()
            val duration = System.currentTimeMillis() - startTime

            onProgressUpdate(
                TestStage.HTTP_CONNECTION,
                90,
                context.getString(R.string.receiving_response)
            )

            // use closes the response on every path out of this block, including the returns.
            response.use {
                Log.d("ConnectionTest", "HTTP response: ${response.code} in ${duration}ms")

                // isSuccessful means a 2xx code. Anything else, such as 404, becomes HttpFailure
                // carrying the code, message and duration.
                return@withTimeout if (response.isSuccessful) {
                    onProgressUpdate(
                        TestStage.COMPLETE,
                        100,
                        context.getString(R.string.connection_successful, duration)
                    )

                    ConnectionResult.Success(duration)
                } else {
                    onProgressUpdate(
                        TestStage.HTTP_CONNECTION,
                        100,
                        context.getString(R.string.http_error, response.code, response.message)
                    )
                    ConnectionResult.HttpFailure(
                        code = response.code,
                        message = response.message,
                        durationMs = duration
                    )
                }
            }

        } catch (e: InterruptedIOException) {
            // SocketTimeoutException is a subclass of InterruptedIOException. Both
            // ConnectException and InterruptedIOException are subclasses of IOException, so these
            // catches must come before the IOException catch or they would never be reached.
            Log.e("ConnectionTest", "Timeout error", e)
            onProgressUpdate(
                TestStage.TIMEOUT,
                100,
                context.getString(R.string.timeout_occurred)
            )
            ConnectionResult.Timeout(15_000L)

        } catch (e: ConnectException) {
            Log.e("ConnectionTest", "Connection error", e)
            if (e.message?.contains("proxy", ignoreCase = true) == true ||
                e.message?.contains("failed to connect", ignoreCase = true) == true) {
                onProgressUpdate(
                    TestStage.PROXY_ERROR,
                    100,
                    context.getString(R.string.proxy_connection_failed)
                )
                ConnectionResult.ProxyError(e.message ?: "Proxy connection failed")
            } else {
                onProgressUpdate(
                    TestStage.NETWORK_ERROR,
                    100,
                    context.getString(R.string.network_connection_failed)
                )
                ConnectionResult.NetworkError(e.message ?: "Connection failed")
            }

        } catch (e: IOException) {
            // Remaining I/O failures, such as TLS handshake errors, are reported under the
            // NETWORK_ERROR stage.
            Log.e("ConnectionTest", "IO error", e)
            onProgressUpdate(
                TestStage.NETWORK_ERROR,
                100,
                context.getString(R.string.io_error)
            )
            ConnectionResult.NetworkError(e.message ?: "Network error")

        } catch (e: Exception) {
            // Any other exception is also reported as NetworkError, but under the ERROR stage.
            Log.e("ConnectionTest", "Unexpected error", e)
            onProgressUpdate(
                TestStage.ERROR,
                100,
                context.getString(R.string.unexpected_error)
            )
            ConnectionResult.NetworkError(e.message ?: "Unknown error")
        }
    }
}

/**
 * Update progress in preference UI
 */
private fun updateTestProgress(
    context: Context,
    testPref: Preference?,
    stage: TestStage,
    progress: Int,
    details: String
) {
    // Posting hands the update to the main thread. The call returns at once and does not wait for
    // the update to be shown.
    Handler(Looper.getMainLooper()).post {
        // The summary is set before the checks below, so every stage's text is shown whatever
        // those checks decide.
        testPref?.summary = buildProgressSummary(context, stage, details)

        if (stage == TestStage.HTTP_CONNECTION && progress % 30 != 0) {
            return@post
        }

        if (stage == TestStage.COMPLETE) {
            context.getString(R.string.test_complete)
        }
    }
}

/**
 * The caller runs this on the main thread after the test, so the summary can be set directly. For
 * DnsFailure the summary uses the hostname, while the toast uses the error text.
 */
private fun updateTestResult(context: Context, testPref: Preference?, result: ConnectionResult) {
    val summary = when (result) {
        is ConnectionResult.Success ->
            context.getString(R.string.test_success, result.durationMs)

        is ConnectionResult.DnsFailure ->
            context.getString(R.string.test_dns_failed, result.hostname)

        is ConnectionResult.HttpFailure ->
            context.getString(R.string.test_http_failed, result.code)

        is ConnectionResult.Timeout ->
            context.getString(R.string.test_timeout, result.timeoutMs)

        is ConnectionResult.NetworkError ->
            context.getString(R.string.test_network_error)

        is ConnectionResult.ProxyError ->
            context.getString(R.string.test_proxy_error)
    }

    testPref?.summary = summary
}

/**
 * Builds "stage: details". When details is null the result is the stage label alone, with no
 * trailing colon.
 */
private fun buildProgressSummary(context:Context, stage: TestStage, details: String?): String {
    val stageText = when (stage) {
        TestStage.DNS_RESOLUTION -> context.getString(R.string.dns_stage)
        TestStage.HTTP_CONNECTION -> context.getString(R.string.http_stage)
        TestStage.COMPLETE -> context.getString(R.string.complete_stage)
        TestStage.TIMEOUT -> context.getString(R.string.timeout_stage)
        TestStage.PROXY_ERROR -> context.getString(R.string.proxy_error_stage)
        TestStage.NETWORK_ERROR -> context.getString(R.string.network_error_stage)
        TestStage.ERROR -> context.getString(R.string.error_stage)
    }

    return "$stageText${details?.let { ": $it" } ?: ""}"
}
