/*
 * Names the stages and outcomes that a connection check reports.
 */
package ru.rentaza.num.activity.utils

enum class TestStage {
    DNS_RESOLUTION, HTTP_CONNECTION, COMPLETE,
    TIMEOUT, PROXY_ERROR, NETWORK_ERROR, ERROR
}
