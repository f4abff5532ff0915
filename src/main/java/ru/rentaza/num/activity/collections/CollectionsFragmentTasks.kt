package ru.rentaza.num.activity.collections

import androidx.fragment.app.FragmentActivity

// The start-up tasks of the home screen: the update check, then loading the lists of the other
// rows into the cache while the first one shows.

internal fun CollectionsFragment.onCreateTask2(act: FragmentActivity) {
    if (!act.isFinishing) checkForUpdates()
}

internal fun onCreateTask3() = loadSerials()

internal fun onCreateTask4() = loadCartoons()

internal fun onCreateTask5() = loadCartoonsTv()

internal fun onCreateTask6() = loadAnime()

internal fun onCreateTask7() = loadLegends()

internal fun onCreateTask8() = loadAnimeTv()

internal fun onCreateTask9() = loadUhd()
