/*
 * Shows a list of image links as ViewPager pages, inflating the given layout for each page and
 * loading the picture into it with Picasso. The scaling follows the ImageParams given to the
 * constructor. A tap on a page tells the delegate that page's index. After updateData,
 * getItemPosition makes the pager rebuild every page from the new links.
 */
package net.taltetix.app.adapters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import java.util.ArrayList

/**Адаптер для ViewPager*/
class PhotoPageAdapter(
    private val links: ArrayList<String>,
    private val context: Context,
    private val layout: Int,
    private val param: ImageParams
) : PagerAdapter() {


    /**
     * Optional. While it is null, taps on pages are ignored.
     */
    var delegate: Delegate? = null

    /**
     * Empties the ArrayList passed to the constructor and refills it, so the caller's list object
     * changes as well.
     */
    fun updateData(links: List<String>) {
        this.links.clear()
        this.links.addAll(links)
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // The layout's root view must be an ImageView, because it is cast to one below.
        val view = LayoutInflater.from(context).inflate(layout, container, false)
        container.addView(view)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.handleItemClick(position)
            }
        })
        // fit() makes Picasso size the image to the ImageView's measured bounds, which is why a
        // crop or inside mode follows it.
        val creator = Picasso.get().load(links[position]).fit()
        if (param == ImageParams.fit){
            creator.centerCrop(Gravity.TOP)
        } else{
            creator.centerInside()
        }
        creator.into(view as ImageView)

        return view
    }

    /**
     * Every page counts as changed, so after updateData the pager builds its pages again from the
     * new links.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * Each page's key object is its view, as returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return links.size
    }

    interface Delegate {
        fun handleItemClick(index: Int)
    }

}
