/*
 * Fills the recommendations RecyclerView using a vertical FocusLinearLayoutManager and a
 * PostersAdapter over the given entities. Clicking a poster starts the intent that
 * Utils.buildPendingIntent builds for that entity. On API 26 and later, a long press toggles Watch
 * Next through RecommendationLongClickHandler.
 */
package ru.rentaza.num.activity

import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import ru.rentaza.num.R
import ru.rentaza.num.activity.adapters.FocusLinearLayoutManager
import ru.rentaza.num.activity.adapters.PostersAdapter
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Utils

class DetailActivityLoadRecommendationsRunnable(
    private val list: List<Entity>,
    private val activity: DetailActivity
) : Runnable {
    override fun run() {
        activity.findViewById<RecyclerView>(R.id.rvRecommendations).let { rv ->
            if (list.isEmpty()) {
                return
            }
            rv.visibility = View.VISIBLE
            rv.setHasFixedSize(true)
            rv.layoutManager = FocusLinearLayoutManager(rv.context, LinearLayoutManager.VERTICAL, false)
            val adapter = PostersAdapter()
            adapter.setResult(list, rv)
            adapter.setOnClickItem { _, ent, _ ->
                val intent = Utils.buildPendingIntent(ent)
                activity.startActivity(intent)
                // The current detail activity is finished after the new one is started.
                activity.finish()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adapter.setOnLongClickItem(RecommendationLongClickHandler)
            }
            rv.adapter = adapter
        }
    }
}
