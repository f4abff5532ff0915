package ru.rentaza.num.receivers

/**
 * Log tag; private to this file, so other files cannot use it.
 */
private const val TAG = "HomeWatch"
