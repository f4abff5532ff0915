/*
 * A leanback ListRow that also carries numRows, a row count fixed at construction.
 */
package ru.rentaza.num.activity.collections

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

class GridListRow(header: HeaderItem, adapter: ObjectAdapter, val numRows: Int) :
    ListRow(header, adapter)
