/*
 * Keeps one boolean per element and paints each TextView from it. A selected element gets
 * selectedColor as its background and unselectedColor as its text, and an unselected one gets the
 * reverse. setElements rebuilds the children and adopts the caller's array itself, so taps change
 * that array in place. setColors only repaints, while the choice mode and the listener take effect
 * on the next tap.
 */
package toggle

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Segmented toggle: one TextView per element in a row. In single choice a tap selects only the
 * tapped element; in multiple choice it flips it. The listener gets the tapped index. While the
 * view is disabled taps are ignored.
 */
class CustomView(context: Context) : LinearLayout(context) {
    var states = BooleanArray(0)
        private set
    private var multipleChoice = false
    private var selectedColor = 0
    private var unselectedColor = 0
    private var listener: ((Int) -> Unit)? = null

    fun setElements(labels: List<String>, states: BooleanArray) {
        removeAllViews()
        // The array must hold at least one entry per label, since applyColors reads states[i] for
        // every child.
        this.states = states
        for (i in labels.indices) {
            val text = TextView(context)
            text.text = labels[i]
            text.gravity = Gravity.CENTER
            text.setOnClickListener { onTap(i) }
            // A width of 0 with weight 1 shares the row equally among the elements.
            addView(text, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        applyColors()
    }

    fun setColors(selectedColor: Int, unselectedColor: Int) {
        this.selectedColor = selectedColor
        this.unselectedColor = unselectedColor
        applyColors()
    }

    fun enableMultipleChoice(multipleChoice: Boolean) {
        this.multipleChoice = multipleChoice
    }

    fun setOnValueChangedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    private fun onTap(i: Int) {
        if (!isEnabled) return
        if (multipleChoice) {
            states[i] = !states[i]
        } else {
            // Clears every element first, so exactly one stays selected even if the array had
            // several set.
            states.fill(false)
            states[i] = true
        }
        applyColors()
        listener?.invoke(i)
    }

    private fun applyColors() {
        for (i in 0 until childCount) {
            val text = getChildAt(i) as TextView
            text.setBackgroundColor(if (states[i]) selectedColor else unselectedColor)
            text.setTextColor(if (states[i]) unselectedColor else selectedColor)
        }
    }
}
