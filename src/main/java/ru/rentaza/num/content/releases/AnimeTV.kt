/*
 * Serves animetv releases entirely through inherited TMDBReleaseProvider behaviour.
 */
package ru.rentaza.num.content.releases

class AnimeTV : TMDBReleaseProvider("animetv")
