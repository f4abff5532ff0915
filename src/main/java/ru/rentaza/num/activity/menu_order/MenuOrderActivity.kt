/*
 * Shows the saved menu order in a list whose adapter reports each change. Every change is written
 * back to Prefs at once and flags the settings for a restart.
 */
package ru.rentaza.num.activity.menu_order

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.rentaza.num.R
import ru.rentaza.num.activity.BaseActivity
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.collections.MenuOrder
import ru.rentaza.num.utils.Prefs

/** Orders the home screen's menu rows and hides or shows each; the rows follow after a restart. */
class MenuOrderActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_order)
        findViewById<RecyclerView>(android.R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MenuOrderActivity)
            adapter = OrderAdapter().apply {
                setList(Prefs.menuOrder.menus)
                // orders holds the whole new list, so it replaces the saved MenuOrder rather than
                // patching it.
                setOnOrderChangedListener { orders ->
                    Prefs.menuOrder = MenuOrder(orders)
                    SettingsActivity.setNeedRestart(true)
                }
            }
        }
    }
}
