/*
 * Raised when a page fetch is redirected to another host; its message is a host name.
 */
package ru.rentaza.num.retrackers

class RKNException(error: String) : Exception(error)
