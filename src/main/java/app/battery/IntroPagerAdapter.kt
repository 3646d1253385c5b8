/*
 * Supplies the intro ViewPager with five slides. Each slide is inflated from the intro_slide
 * layout and filled with the image and description at its position. Pages are added to the
 * container in instantiateItem and removed in destroyItem. The inflated View itself is the page
 * key, which isViewFromObject checks by identity, and the page count comes from the descriptions
 * array, so both arrays must stay the same length.
 */
package app.battery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import tk.zalrivan.bluebatt.R

/**
 * Pager adapter for the intro view pager
 */
class IntroPagerAdapter(private var context: Context) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private val slideImages = intArrayOf(
            R.drawable.intro_1,
            R.drawable.intro_2,
            R.drawable.intro_3,
            R.drawable.intro_4,
            R.drawable.intro_5
    )
    /**
     * Descriptions are resolved once, at construction, using the context passed in.
     */
    private val slideDescriptions = arrayOf(
            context.getString(R.string.intro_1),
            context.getString(R.string.intro_2),
            context.getString(R.string.intro_3),
            context.getString(R.string.intro_4),
            context.getString(R.string.intro_5)
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The inflater is fetched again on every call and overwrites the field.
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater!!.inflate(R.layout.intro_slide, container, false)

        val slideLayout: LinearLayout = view.findViewById(R.id.intro_slide_layout)
        val slideImageView: ImageView = view.findViewById(R.id.intro_slide_img)
        val slideDescriptionView: TextView = view.findViewById(R.id.intro_slide_description)

        slideImageView.setImageResource(slideImages[position])
        // The position lies within 0 to 4 because getCount limits the pager to the array size.
        slideDescriptionView.setText(slideDescriptions[position])

        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough, because the object returned by instantiateItem is the view
        // itself.
        return view === `object`
    }

    override fun getCount(): Int {
        return slideDescriptions.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast always succeeds because instantiateItem only returns inflated Views.
        container.removeView(`object` as View)
    }
}
