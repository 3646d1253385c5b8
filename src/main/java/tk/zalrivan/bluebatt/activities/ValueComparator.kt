/*
 * Orders DataEntry objects by their value through LongCompare; neither entry may be null.
 */
package tk.zalrivan.bluebatt.activities

import java.util.Comparator

import comparisons.LongCompare
import data.DataEntry

class ValueComparator : Comparator<DataEntry> {
    override fun compare(left: DataEntry?, right: DataEntry?): Int {
        return LongCompare.compare(left!!.value, right!!.value)
    }
}
