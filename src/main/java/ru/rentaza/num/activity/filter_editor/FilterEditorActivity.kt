/*
 * Lets the user edit the list of text filters. Tapping, long-pressing or focusing a row loads it
 * into the name, filter and regex fields. The buttons add, replace, delete, reset to defaults, or
 * save and close. The activity's filters list is the same object the adapter displays, so each
 * button edits it in place and then notifies the adapter. selectedIndex records which row the
 * fields came from, and replace and delete act on it. The window is made transparent and full
 * screen, and the logo acts as a back button.
 */
package ru.rentaza.num.activity.filter_editor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.PointerIcon
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.rentaza.num.R
import ru.rentaza.num.activity.BaseActivity
import ru.rentaza.num.activity.utils.breath
import ru.rentaza.num.activity.utils.convertActivityToTranslucent
import ru.rentaza.num.activity.utils.hideSystemUI
import ru.rentaza.num.filter.FilterData
import ru.rentaza.num.filter.FiltersData
import ru.rentaza.num.filter.FltData

class FilterEditorActivity : BaseActivity() {
    /**
     * The list is read once when the activity is constructed; if readFilters yields null, the
     * editor starts with an empty list.
     */
    private var filters = (FilterData.readFilters())?.filters?.toMutableList() ?: mutableListOf()
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Pops a fragment back stack entry first, and finishes the activity only when the
            // stack is empty.
            if (supportFragmentManager.backStackEntryCount > 0)
                supportFragmentManager.popBackStack()
            else
                finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_editor)
        setupWindowTransparency()
        setupSystemUI()
        setupBackHandler()
        setupLogo()
        setupRecyclerView()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setupWindowTransparency() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // setTranslucent is called only on API 30 and above; older versions go through
        // convertActivityToTranslucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            setTranslucent(true)
        else
            convertActivityToTranslucent(this)
    }

    private fun setupSystemUI() {
        hideSystemUI(this)
        window.decorView.setOnSystemUiVisibilityChangeListener { flags ->
            if (flags and View.SYSTEM_UI_FLAG_FULLSCREEN == 0)
                hideSystemUI(this)
        }
    }

    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    private fun setupLogo() {
        val logo = findViewById<ImageView>(R.id.ivLogo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            logo.pointerIcon = PointerIcon.getSystemIcon(logo.context, PointerIcon.TYPE_HAND)
        logo.setOnClickListener {
            backPressedCallback.handleOnBackPressed()
        }
        logo.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                logo.clearAnimation()
                logo.alpha = 1f
            } else {
                logo.alpha = 0.8f;
                breath(logo)
            }
        }
        logo.visibility = View.VISIBLE
        logo.alpha = 0.8f
        breath(logo)
    }

    private fun setupRecyclerView() {
        // This local state is shared by the callbacks and buttons below. It starts at 0, so
        // replace and delete act on the first row before any row is chosen.
        var selectedIndex = 0
        val name = findViewById<EditText>(R.id.etName)
        val filter = findViewById<EditText>(R.id.etFilter)
        val useRegex = findViewById<Switch>(R.id.switchUseRegex)
        val typeface = ResourcesCompat.getFont(this@FilterEditorActivity, R.font.ae_regular)
        findViewById<TextView>(R.id.tvTitle)?.typeface = typeface
        name?.typeface = typeface
        filter?.typeface = typeface
        val rv = findViewById<RecyclerView>(R.id.rvFilters)
        rv.layoutManager = LinearLayoutManager(this@FilterEditorActivity)
        val adapter = FilterAdapter({ d, p ->
            name.setText(d.name)
            filter.setText(d.filter)
            useRegex.isChecked = d.isRegex
            selectedIndex = p
        }, { d, p ->
            name.setText(d.name)
            filter.setText(d.filter)
            useRegex.isChecked = d.isRegex
            selectedIndex = p
        }, { d, p, f ->
            if (f) {
                name.setText(d.name)
                filter.setText(d.filter)
                useRegex.isChecked = d.isRegex
                selectedIndex = p
            }
        })
        adapter.setList(filters)
        adapter.refresh()
        rv.adapter = adapter

        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val f = FltData(name.text.toString(), filter.text.toString(), useRegex.isChecked)
            filters.add(f)
            // Adding keeps the list sorted by name, so the new entry may not be last; indexOf
            // finds where it landed.
            if (filters.size > 1)
                filters.sortBy { it.name }
            selectedIndex = filters.indexOf(f)
            adapter.refresh()
        }
        findViewById<Button>(R.id.btnReplace).setOnClickListener {
            if (selectedIndex < 0 || selectedIndex >= filters.size)
                return@setOnClickListener
            filters[selectedIndex] = FltData(name.text.toString(), filter.text.toString(), useRegex.isChecked)
            if (filters.size > 1)
                filters.sortBy { it.name }
            adapter.refresh()
            // After sorting, the replaced entry is found again by matching name and filter text.
            // If none matches, selectedIndex stays -1 and later replace or delete clicks do
            // nothing.
            selectedIndex = -1
            for (i in filters.indices) {
                if (filters[i].name == name.text.toString() && filters[i].filter == filter.text.toString()) {
                    selectedIndex = i
                    break
                }
            }
        }
        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            if (filters.isEmpty() || selectedIndex < 0 || selectedIndex >= filters.size)
                return@setOnClickListener
            filters.removeAt(selectedIndex)
            // The entry is removed from the list first, and then the adapter is told which
            // position vanished.
            adapter.remove(selectedIndex)
        }
        findViewById<Button>(R.id.btnDefault).setOnClickListener {
            // The list is cleared and refilled in place rather than replaced by a new list, so the
            // adapter keeps seeing the same object.
            filters.clear()
            filters.addAll(FilterData.default.filters)
            adapter.refresh()
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            if (filters.size > 1)
                filters.sortBy { it.name }
            FilterData.saveFilters(FiltersData(filters))
            finish()
        }
    }
}
