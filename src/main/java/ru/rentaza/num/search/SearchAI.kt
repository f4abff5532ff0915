/*
 * Turns a free-text request into entities by asking a Google generative model for a
 * semicolon-separated list of `Title (Year)` items, then resolving each item through SearchLocal.
 * search builds the prompt, splits the reply, parses each item with parseName and keeps one local
 * match per item. The key and model name come from Prefs on each call, and no state is kept
 * between searches.
 */
package ru.rentaza.num.search

import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.RequestOptions
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs
import kotlin.math.abs
import kotlin.text.Regex
import kotlin.text.RegexOption

object SearchAI {
    /**
     * Key and model are read on every search, so ones set in the settings later apply.
     */
    private val model get() = GenerativeModel(
        Prefs.googleAIModel,
        Prefs.googleAIKey,
        requestOptions = RequestOptions(60000L)
    )

    /**
     * The prompt asks for exactly the `Title (Year)` list, separated by semicolons, that search
     * and parseName depend on; the user query is appended after it.
     */
    private const val BASE_PROMPT = "Ты — эксперт по кино и сериалам. Пользователь просит подборку фильмов или сериалов.\n" +
        "Ответ должен быть **только в виде списка названий**, разделённых **ТОЛЬКО точкой с запятой**.\n" +
        "Правила:\n" +
        "1. Используй только оригинальные названия, **кроме фильмов и сериалов СССР и России — их называй на русском**.\n" +
        "2. Указывай год выпуска (для сериалов — год начала) в скобках сразу после названия: `Название (Год)`.\n" +
        "3. Используй **только реально существующие полнометражные фильмы или полные сериалы**.\n" +
        "4. Формат: `Title1 (Year1); Title2 (Year2); ...`\n" +
        "5. **Не добавляй** номера, точки в конце, кавычки, звёздочки, пояснения или любой другой текст.\n" +
        "6. Максимум **30 элементов**, лучше — 10–20 релевантных.\n" +
        "7. **Не включай** короткометражки.\n" +
        "8. **Запрещено повторять** названия.\n" +
        "9. Если запрос не о фильмах или сериалах — верни пустой список (т.е. ничего не выводи).\n\n" +
        "Запрос пользователя: "

    suspend fun search(query: String): List<Entity> {
        // If either setting is empty, the result is an empty list and no request is made.
        if (Prefs.googleAIKey.isEmpty() || Prefs.googleAIModel.isEmpty())
            return emptyList()
        val prompt = "$BASE_PROMPT $query"
        val response = model.generateContent(prompt)
        val names = response.text?.trim().orEmpty().let {
            // For example, "A (1999); ;B (2001)" becomes ["A (1999)", "B (2001)"], with blank
            // pieces dropped.
            if (it.isNotEmpty()) it.split(";").map { v -> v.trim() }.filter { v -> v.isNotEmpty() } else emptyList()
        }
        val infos = names.map { name ->
            parseName(name)
        }
        val result = mutableListOf<Entity>()
        infos.forEach {
            if (it == null)
                return@forEach
            // A candidate is dropped if its year or the parsed year is not numeric; a difference
            // below 2 means 1999 accepts 1998 through 2000.
            val entities = SearchLocal.search(it.title).filter { e -> abs((e.year?.toIntOrNull() ?: return@filter false) - (it.year.toIntOrNull()
                ?: return@filter false)) < 2 }
            // Only the first accepted candidate is kept, and results follow the order of the
            // model's reply.
            if (entities.isNotEmpty()) result.add(entities.first())
        }
        return result
    }

    data class EntityInfo(val title: String, val year: String)

    private fun parseName(response: String): EntityInfo? {
        val options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

        // Название и год в формате `Название (Год)`
        val yearPattern = "(.+?).\\((\\d\\d\\d\\d)\\);?"
        val regex = Regex(yearPattern, options)


        val match = regex.find(response)
        if (match != null) {
            val title = match.groupValues[1].trim()
            val year = match.groupValues[2]
            return EntityInfo(title, year)
        }

        return null
    }

}
