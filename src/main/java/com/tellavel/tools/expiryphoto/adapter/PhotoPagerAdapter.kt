/*
 * Feeds a ViewPager with full-screen, zoomable photos whose file names sit in data and whose files
 * live in the directory returned by Encoder.getDir. Each page is inflated from gallery_pager_item
 * and loaded asynchronously by Glide. removeCurrentItem deletes a name, and since getItemPosition
 * always reports POSITION_NONE, the pager rebuilds every page instead of keeping ones that now
 * show the wrong photo.
 */
package com.tellavel.tools.expiryphoto.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.alexvasilkov.gestures.views.GestureImageView
import com.tellavel.tools.expiryphoto.R
import com.tellavel.tools.expiryphoto.lib.Encoder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File

class PhotoPagerAdapter(private val mContext: Context,
                        private val mViewPager: ViewPager,
                        val data: ArrayList<String>)
    : PagerAdapter() {
    private val mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The cast requires the root of gallery_pager_item to be a LinearLayout, the same object
        // instantiateItem returns; destroyItem relies on this too.
        return view == obj as LinearLayout
    }

    override fun getCount(): Int {
        return data.size
    }

    fun removeCurrentItem(pos: Int) {
        // Positions at or beyond the list size are ignored, so removing index 3 from a two-item
        // list does nothing.
        if(data.size > 0 && data.size > pos) {
            data.removeAt(pos)
            this.notifyDataSetChanged()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = mLayoutInflater.inflate(R.layout.gallery_pager_item, container, false)

        val imageView = itemView.findViewById(R.id.imageView) as GestureImageView
        imageView.controller.enableScrollInViewPager(mViewPager)
        val file = File(Encoder.getDir(mContext), data.get(position))
        Glide.with(mContext).load(file)
                .apply(RequestOptions().placeholder(R.drawable.loading))
                .into(imageView)

        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as LinearLayout)
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes it possible to reload the PagerAdapter
        return POSITION_NONE
    }
}
