package tk.zalrivan.bluebatt.activities

import java.util.Comparator

/**
 * Orders maps by "startInstant". A missing or non-Long value throws during the cast.
 */
class StartInstantComparator2 : Comparator<Map<*, *>> {
    override fun compare(left: Map<*, *>, right: Map<*, *>): Int {
        val leftInstant = left["startInstant"]
        val rightInstant = right["startInstant"]
        return compareValues(leftInstant as Long, rightInstant as Long)
    }
}
