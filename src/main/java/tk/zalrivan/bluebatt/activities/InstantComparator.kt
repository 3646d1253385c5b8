/*
 * Orders maps ascending by the Long stored under "instant"; every compared map must hold one, or
 * the cast throws.
 */
package tk.zalrivan.bluebatt.activities

import java.util.Comparator

class InstantComparator : Comparator<Map<*, *>> {
    override fun compare(left: Map<*, *>, right: Map<*, *>): Int {
        val leftInstant = left["instant"]
        val rightInstant = right["instant"]
        return compareValues(leftInstant as Long, rightInstant as Long)
    }
}
