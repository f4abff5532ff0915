/*
 * Orders entities by year, earliest first; equal years compare as zero.
 */
package ru.rentaza.num.activity.details

import kotlin.comparisons.compareValues
import ru.rentaza.num.tmdb.model.entity.Entity

class EntityYearComparator : Comparator<Entity> {
    override fun compare(o1: Entity, o2: Entity): Int = compareValues(o1.year, o2.year)
}
