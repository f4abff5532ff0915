package ru.rentaza.num.activity.fragments

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment

/** A full-screen error with an icon, its message and one button. */
class CustomErrorFragment : ErrorSupportFragment() {
    private var iconRes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (iconRes != 0) imageDrawable = ContextCompat.getDrawable(requireContext(), iconRes)
    }

    companion object {
        fun newInstance(message: String, iconRes: Int, buttonText: String, onClick: () -> Unit): Fragment =
            CustomErrorFragment().apply {
                this.iconRes = iconRes
                setMessage(message)
                setButtonText(buttonText)
                setButtonClickListener { onClick() }
            }
    }
}
