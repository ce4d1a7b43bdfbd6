/*
 * Shows content items as cards with an image, title, description and release date, and asks for
 * more data as rows are bound. Each bind compares the item's page with the next item's page. When
 * they differ, it reports the next page through onPageChanged, and lastLoadedPage stops the same
 * page from being reported twice in a row. A click passes the bound item to readOnClickListener,
 * and updateData replaces the list and redraws every row.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elyeproj.loaderviewlibrary.LoaderImageView
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.coolDate
import it.renvetia.abshare.models.Content

class ContentAdapter(context: Context, private var dataset: List<Content>) : RecyclerView.Adapter<ContentAdapter.Holder>() {
    private val glide = Glide.with(context.applicationContext)

    /**
     * -1 means no page has been reported yet. Otherwise it holds the last page passed to
     * onPageChanged.
     */
    private var lastLoadedPage = -1L

    /**
     * Called with the page number that bind expects to load next.
     */
    var onPageChanged: ((Long) -> Unit)? = null

    var readOnClickListener: ((Content) -> Unit)? = null

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contentObj = dataset[position]
        holder.contentObj = contentObj

        glide.load(holder.contentObj?.ogImage)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .dontTransform()
            ).into(holder.image)

        val ogTitle = holder.contentObj?.ogTitle
        // Visibility is set on every bind because recycled holders keep the visibility left by
        // their previous item.
        if (ogTitle != null) {
            holder.title.visibility = View.VISIBLE
            holder.title.text = ogTitle
        } else {
            holder.title.visibility = View.GONE
        }

        val ogDescription = holder.contentObj?.ogDescription
        if (ogDescription != null) {
            holder.description.visibility = View.VISIBLE
            holder.description.text = ogDescription
        } else {
            holder.description.visibility = View.GONE
        }

        val contentDate = if (holder.contentObj != null && holder.contentObj?.releaseTime != null) {
            coolDate(holder.contentObj?.releaseTime!!, holder.message.context)
        } else ""

        // A missing release time gives an empty string, which hides the whole date row rather than
        // just the text.
        if (contentDate.isNullOrBlank()) {
            holder.messageContainer.visibility = View.GONE
        } else {
            holder.messageContainer.visibility = View.VISIBLE
            holder.message.text = contentDate
        }

        val currentPage = contentObj.page

        // For the last item there is no next item, so nextPage falls back to currentPage - 1.
        val nextItem = if (dataset.size > position + 1) dataset[position + 1] else null
        val nextPage =
            nextItem?.page ?: (currentPage - 1)

        // Example: when the last loaded item is on page 3, binding it gives nextPage 2, which is
        // reported and stored. Binding it again after scrolling back reports nothing. On page 1,
        // nextPage 0 fails the greater-than-zero check, so nothing is requested.
        if (currentPage != nextPage && nextPage > 0 && lastLoadedPage != nextPage) {
            lastLoadedPage = nextPage
            this.onPageChanged?.invoke(nextPage)
        }
    }

    fun updateData(contents: List<Content>) {
        dataset = contents
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = dataset.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var contentObj: Content? = null

        var image: LoaderImageView = view.findViewById(R.id.image_iv)
        var title: TextView = view.findViewById(R.id.title_tv)
        var description: TextView = view.findViewById(R.id.description_tv)
        var message: TextView = view.findViewById(R.id.message_tv)
        var messageContainer: LinearLayout = view.findViewById(R.id.message_container)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A click does nothing if the holder has no bound item.
            val contentObj = this.contentObj ?: return
            readOnClickListener?.invoke(contentObj)
        }
    }
}
