/*
 * Binds the same photo file names as a RecyclerView strip of thumbnails, loading each file from
 * Encoder.getDir with Glide and giving the one at selectedIndex an accent background. Taps are not
 * acted on here but forwarded through the optional listener with the item's position, leaving the
 * owner to update selectedIndex and refresh.
 */
package com.tellavel.tools.expiryphoto.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.tellavel.tools.expiryphoto.R
import com.tellavel.tools.expiryphoto.lib.Encoder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File

class ThumbAdapter(private val mContext: Context,
                   val data: ArrayList<String>)
    : RecyclerView.Adapter<ThumbAdapter.MyViewHolder>() {

    var listener: OnThumbnailListener? = null

    /**
     * Changing this does not redraw anything by itself; only rows rebound afterwards pick up the
     * new highlight.
     */
    var selectedIndex: Int = 0

    fun getFileName(pos: Int) : String {
        return data.get(pos)
    }

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById(R.id.imageView) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(mContext)
                .inflate(R.layout.gallery_thumb_item, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file : File = File(Encoder.getDir(mContext), data.get(position))

        // set background if it was selected.
        if(position == selectedIndex) {
            holder.imageView.setBackgroundResource(R.color.colorAccent)
        } else {
            holder.imageView.setBackgroundResource(android.R.color.transparent)
        }

        // add on click listener.
        holder.imageView.setOnClickListener {
            if(listener != null) {
                // adapterPosition is read at tap time, so it reflects the row's current position
                // rather than the one it was bound with.
                listener?.onThumbnailItemClicked(holder.adapterPosition)
            }
        }

        // thumbnail(0.1f) makes Glide first show a copy at one tenth of the full size while the
        // full image loads.
        Glide.with(mContext).load(file)
                .thumbnail(0.1f)
                .apply(RequestOptions().placeholder(R.drawable.loading))
                .into(holder.imageView)
    }

    interface OnThumbnailListener {
        /**
         * When thumbnail item clicked.
         */
        fun onThumbnailItemClicked(position: Int)
    }
}
