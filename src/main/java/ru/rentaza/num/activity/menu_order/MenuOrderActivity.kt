package ru.rentaza.num.activity.menu_order

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.rentaza.num.activity.BaseActivity
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.collections.MenuOrder
import ru.rentaza.num.utils.Prefs

/** Orders the home screen's menu rows and hides or shows each; the rows follow after a restart. */
class MenuOrderActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = OrderAdapter().apply {
            setList(Prefs.menuOrder.menus)
            setOnOrderChangedListener { orders ->
                Prefs.menuOrder = MenuOrder(orders)
                SettingsActivity.setNeedRestart(true)
            }
        }
        setContentView(RecyclerView(this).apply {
            id = android.R.id.list
            layoutManager = LinearLayoutManager(this@MenuOrderActivity)
            this.adapter = adapter
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        })
    }
}
