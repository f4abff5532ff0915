/*
 * Scores how closely a search query matches an entity as the smaller case-insensitive Levenshtein
 * edit distance to its title and its original title, lowercasing both strings with the default
 * locale and passing them to a single-row dynamic programming helper.
 */
package ru.rentaza.num.search

import java.util.Locale

import ru.rentaza.num.tmdb.model.entity.Entity

object Utils {
    fun getDistance(ent: Entity, query: String): Int {
        // 100000 is the score for a null title, so a missing title loses to any real distance; if
        // both titles are null the result is 100000.
        var title = 100000
        ent.title?.let { t ->
            val lowerT = t.lowercase(Locale.getDefault())
            val lowerQ = query.lowercase(Locale.getDefault())
            title = levenshtein(lowerT, lowerQ)
        }

        var originalTitle = 100000
        ent.original_title?.let { t ->
            val lowerT = t.lowercase(Locale.getDefault())
            val lowerQ = query.lowercase(Locale.getDefault())
            originalTitle = levenshtein(lowerT, lowerQ)
        }

        return minOf(title, originalTitle)
    }

    // Вычисление расстояния Левенштейна
    private fun levenshtein(first: String, second: String): Int {
        val m = first.length
        val n = second.length
        val dp = IntArray(n + 1)
        val prev = IntArray(n + 1)

        for (j in 0..n) dp[j] = j

        for (i in 1..m) {
            // prev keeps row i-1 while dp is rewritten in place as row i; for example, "cat"
            // against "cut" ends with dp[3] = 1.
            dp.copyInto(prev)
            dp[0] = i

            for (j in 1..n) {
                val cost = if (first[i - 1] == second[j - 1]) 0 else 1
                dp[j] = min(
                    prev[j] + 1,          // удаление
                    dp[j - 1] + 1,        // вставка
                    prev[j - 1] + cost    // замена
                )
            }
        }
        return dp[n]
    }

    private fun min(a: Int, b: Int, c: Int) = minOf(a, b, c)
}
