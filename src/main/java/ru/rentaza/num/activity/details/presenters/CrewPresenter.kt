/*
 * Fills a card view from a Crew item, the same way the cast card does, but adds the person's job.
 * Known jobs are replaced by localized strings from the app context, and any other job is appended
 * as written. The text is enlarged to 16sp when the card has 2 or 3 rows.
 */
package ru.rentaza.num.activity.details.presenters

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.util.Locale

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.tmdb.model.person.Crew

class CrewPresenter : CardPresenter() {
    override fun onBindView(view: View, item: Any?) {
        val crew = item as Crew?
        var name = crew?.name
        val poster = crew?.profile_path
        val job = crew?.job

        val imgView = view.findViewById<ImageView>(R.id.ivPoster)
        // An empty path falls back to the default poster, just like a null one.
        if (poster != null && poster.isNotEmpty()) {
            glideManager.loadThumbnail(poster, imgView)
        } else {
            imgView.setImageDrawable(defaultPoster)
        }
        if (job != null && job.isNotEmpty()) {
            // Matching runs on a lowercased copy in the default locale, so "Director" and
            // "DIRECTOR" both map to the localized director string. The else branch appends the
            // original `job`, not the lowercased copy, so an unknown job such as "Sound Designer"
            // keeps its casing. Every branch wraps its text in " (...)".
            job.lowercase(Locale.getDefault()).also { jobLowerCase ->
                name += when (jobLowerCase) {
                    "director" -> " (${App.context.getString(R.string.director)})"
                    "novel" -> " (${App.context.getString(R.string.novel)})"
                    "screenplay" -> " (${App.context.getString(R.string.screenplay)})"
                    "producer" -> " (${App.context.getString(R.string.producer)})"
                    "editor" -> " (${App.context.getString(R.string.editor)})"
                    "author" -> " (${App.context.getString(R.string.author)})"
                    else -> " (${job})"
                }
            }
        }
        val textViewCard = view.findViewById<TextView>(R.id.tvCardText)
        // When the layout has no text view, only the image is bound.
        if (textViewCard != null) {
            textViewCard.text = name
            if (numRows == 2 || numRows == 3) {
                textViewCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
    }
}
