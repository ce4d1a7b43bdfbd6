/*
 * Shows avatar images to pick one from, with the first avatar always first and the rest in random
 * order. selectedId holds the server id of the chosen avatar, and while one is chosen every other
 * avatar is drawn at half opacity. The first click redraws all rows. Later clicks move the
 * selection with two item updates whose payload is the new alpha, which the payload overload of
 * onBindViewHolder applies.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import it.renvetia.abshare.R
import it.renvetia.abshare.util.Avatars

class AvatarAdapter(context: Context) : RecyclerView.Adapter<AvatarAdapter.Holder>() {

    private val glide = Glide.with(context.applicationContext)
    private val glideOpts = RequestOptions()
        .placeholder(R.drawable.placeholder)
        .dontTransform()

    private var orderedAvatars = Avatars.values().toList()
    /**
     * Built once for each adapter, so the shuffled order stays fixed while it lives. It relies on
     * orderedAvatars being set on the line above.
     */
    private val dataset = getRandomizedList()

    var selectedId: Int? = null

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val avatarSet = dataset[position]

        holder.avatar = avatarSet

        glide.load(avatarSet.resId)
            .apply(glideOpts)
            .into(holder.image)

        // Example: with selectedId 3, the avatar whose serverId is 3 gets alpha 1.0 and every
        // other avatar gets 0.5. With nothing selected, all get 1.0.
        holder.image.alpha = if (selectedId != null && selectedId != avatarSet.serverId) 0.5f else 1.0f
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // The base implementation runs the full bind above, so a payload only overrides the alpha
        // that bind already set.
        super.onBindViewHolder(holder, position, payloads)
        // A single payload must be a Float alpha. When updates are merged into several payloads,
        // the alpha from the full bind is kept.
        if (payloads.size == 1) {
            holder.image.alpha = payloads.first() as Float
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_avatar, parent, false) as ImageView
        return Holder(v)
    }

    override fun getItemCount() = dataset.size

    inner class Holder(val image: ImageView) : RecyclerView.ViewHolder(image), View.OnClickListener {
        var avatar: Avatars? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val avatar = this.avatar ?: return

            // User has clicked on the same previous avatar, so do nothing
            if (selectedId == avatar.serverId)
                return

            // User has selected for the first time, so make only this avatar fully opaque
            if (selectedId == null) {
                selectedId = avatar.serverId
                notifyDataSetChanged()
                return
            }

            // Gets the position of the already selected avatar
            val selectedItemIndex = dataset.indexOfFirst { it.serverId == selectedId }

            // Dims the previously selected avatar and makes this one fully opaque
            notifyItemChanged(selectedItemIndex, 0.5f)
            selectedId = avatar.serverId
            // adapterPosition is this holder's current position, so the clicked row is redrawn
            // fully opaque.
            notifyItemChanged(adapterPosition, 1f)
        }
    }

    private fun getRandomizedList(): List<Avatars> {
        val list = arrayListOf<Avatars>()
        // Needs at least one avatar, because subList(1, size) and first() throw on an empty list.
        list.addAll(orderedAvatars.subList(1, orderedAvatars.size))
        list.shuffle()
        // Example: for avatars A, B, C, D the result is A followed by B, C and D in shuffled
        // order.
        list.add(0, orderedAvatars.first())

        return list
    }
}
