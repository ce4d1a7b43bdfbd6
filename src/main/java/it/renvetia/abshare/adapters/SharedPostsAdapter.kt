/*
 * Lists shared posts with their like, share and comment counts, a title and an image. While rows
 * are bound, it asks its owner for further pages through onPageChanged. A page number is derived
 * from the bound item and its neighbour. lastLoadedPage stops the same page from being requested
 * twice in a row. updateData swaps the list and rebinds every row, but it does not reset
 * lastLoadedPage.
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

class SharedPostsAdapter(val context: Context, private var dataset: List<Content>) : RecyclerView.Adapter<SharedPostsAdapter.Holder>() {
    private val glide = Glide.with(context.applicationContext)
    var onPageChanged: ((Long) -> Unit)? = null
    /**
     * -1 means no page has been requested yet. Only the most recent request is remembered, so
     * alternating between two pages triggers repeated requests.
     */
    private var lastLoadedPage = -1L

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val content = dataset[position]
        holder.contentObj = content
        holder.likes_tv.text = content.likes.toString()
        holder.shares_tv.text = content.sharesCount.toString()
        holder.comment_tv.text = content.comments.toString()
        glide.load(holder.contentObj?.ogImage).apply(RequestOptions().placeholder(R.drawable.placeholder).dontTransform()).into(holder.image)
        // A post without ogTitle shows an empty title, which clears any text left by a recycled
        // row.
        holder.title.text = holder.contentObj?.ogTitle ?: ""

        // request the next page when the page changes at this position, or the previous one at the end of the list
        var pageToCall = -1L
        val page = content.page
        val nextContent = dataset.getOrNull(position + 1)
        // Worked example with pages [3, 3, 2]: position 0 sees the same page next and leaves -1;
        // position 1 sees page 2 next and picks 2; the last position picks 3 - 1 = 2... for page 2
        // at the end, it picks 2 - 1 = 1.
        when {
            nextContent == null -> pageToCall = page - 1
            page != nextContent.page -> pageToCall = nextContent.page
        }
        // Only positive pages are requested, so a list ending on page 1 yields 0 and nothing is
        // sent. A value equal to lastLoadedPage is skipped.
        if (pageToCall > 0 && pageToCall != lastLoadedPage) {
            lastLoadedPage = pageToCall
            onPageChanged?.invoke(pageToCall)
        }
    }

    fun updateData(contents: List<Content>) {
        dataset = contents
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shared_post, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = dataset.size

    @Suppress("MemberVisibilityCanBePrivate")
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var contentObj: Content? = null
        var image = view.findViewById<LoaderImageView>(R.id.image_iv)
        var title = view.findViewById<TextView>(R.id.title_tv)
        var shares_tv = view.findViewById<TextView>(R.id.share_count_tv)
        var likes_tv = view.findViewById<TextView>(R.id.like_count_tv)
        var comment_tv = view.findViewById<TextView>(R.id.comment_count_tv)
    }
}
