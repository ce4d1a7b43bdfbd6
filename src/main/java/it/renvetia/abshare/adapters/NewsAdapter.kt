/*
 * Displays news Content items as cards with an optional image, title and excerpt, and reports
 * progress back to its owner through three callback properties. The dataset may be null, and then
 * the item count is zero. onBindViewHolder fills a recycled Holder and also decides when to fire
 * onPageChanged and onLastItemLoaded. Taps are routed from the Holder to readOnClickListener,
 * together with the image view. updateData swaps in a new list and rebinds everything.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elyeproj.loaderviewlibrary.LoaderImageView

import it.renvetia.abshare.R
import it.renvetia.abshare.models.Content

class NewsAdapter(val context: Context, private var dataset: List<Content>?) : RecyclerView.Adapter<NewsAdapter.Holder>() {
    private val glide = Glide.with(context.applicationContext)
    var readOnClickListener: ((View, Content) -> Unit)? = null
    var onLastItemLoaded: (() -> Unit)? = null
    var onPageChanged: ((Long) -> Unit)? = null

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // With a null dataset all content binding is skipped; getItemCount is 0 in that case, so
        // nothing is bound anyway.
        dataset?.let { cnt ->
            holder.newsObj = cnt[position]

            // When ogImage is null, the image is hidden and glide.clear cancels any load still
            // pending, so a recycled holder does not show the previous item's picture.
            holder.newsObj?.ogImage?.let { image ->
                holder.image.visibility = View.VISIBLE
                glide.load(image).apply(RequestOptions().placeholder(R.drawable.placeholder).dontTransform()).into(holder.image)
            } ?: kotlin.run {
                holder.image.visibility = View.GONE
                glide.clear(holder.image)
            }
            holder.newsObj?.ogTitle?.let {
                holder.title.visibility = View.VISIBLE
                holder.title.text = it
            } ?: kotlin.run {
                holder.title.visibility = View.GONE
            }
            holder.newsObj?.excerpt?.let {
                holder.description.visibility = View.VISIBLE
                holder.description.text = it
            } ?: kotlin.run {
                holder.description.visibility = View.GONE
            }
            // Reports the current item's page when the next item belongs to a different page. For
            // example, with pages [1, 1, 2], binding position 1 reports page 1. The last row never
            // reports a page because it has no next item.
            if (position + 1 < this.itemCount) {
                val page = cnt[position].page
                if (page != cnt.getOrNull(position + 1)?.page) {
                    onPageChanged?.invoke(page)
                }
            }
        }
        // Fires each time the final position is bound, including rebinds after updateData or
        // scrolling back. The owner may therefore receive it more than once for the same list.
        if (position == this.itemCount - 1) {
            onLastItemLoaded?.invoke()
        }
    }

    fun updateData(posts: List<Content>) {
        dataset = posts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Inflates with the adapter's own context rather than the parent's.
        val view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = dataset?.size ?: 0

    @Suppress("MemberVisibilityCanBePrivate")
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var newsObj: Content? = null
        val image = view.findViewById<LoaderImageView>(R.id.image_iv)
        val title = view.findViewById<TextView>(R.id.title_tv)
        val description = view.findViewById<TextView>(R.id.description_tv)

        init {
            // The listener is set once per holder and reads newsObj at click time, so it always
            // passes the item currently bound to this row.
            itemView.setOnClickListener {
                newsObj?.let { cnt -> readOnClickListener?.invoke(image, cnt) }
            }
        }
    }
}
