/*
 * Opens a fixed payment URL with ACTION_VIEW, starting it from the application context. If no
 * installed app resolves the intent, it shows the error_app_not_found toast instead.
 */
package ru.rentaza.num.activity

import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import ru.rentaza.num.R
import ru.rentaza.num.app.App

object DetailActivityPaymentClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://money.yandex.ru/to/WALLET_ID/150")
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (sendIntent.resolveActivity(App.context.packageManager) != null)
            ContextCompat.startActivity(App.context, sendIntent, null)
        else
            App.toast(App.context.getString(R.string.error_app_not_found))
    }
}
