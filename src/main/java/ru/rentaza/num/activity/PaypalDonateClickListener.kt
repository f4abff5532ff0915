/*
 * Opens a PayPal.me donation link priced by the default locale's currency, or toasts an error when
 * no app handles it.
 */
package ru.rentaza.num.activity

import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import java.util.Currency
import java.util.Locale

object PaypalDonateClickListener: View.OnClickListener {
    override fun onClick(view: View) {
        val cur = Currency.getInstance(Locale.getDefault()).toString()
        // Unlisted currencies get 0, e.g. JPY yields 0JPY.
        val price = when(cur){
            "USD" -> "5"
            "EUR" -> "5"
            "GBP" -> "5"
            "UAH" -> "150"
            "CAD" -> "5"
            "RUB" -> "150"
            else -> "0"
        }
        val link = "https://www.paypal.me/exampledonor/$price$cur"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Started from the application context, not an activity, so a new task is required.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Checking first avoids ActivityNotFoundException.
        if (intent.resolveActivity(App.context.packageManager) != null)
            ContextCompat.startActivity(App.context, intent, null)
        else
            App.toast(App.context.getString(R.string.error_app_not_found))

    }
}
