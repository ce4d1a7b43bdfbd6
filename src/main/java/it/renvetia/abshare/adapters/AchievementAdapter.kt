/*
 * Shows achievements as badge images in a RecyclerView and opens a dialog with an achievement's
 * title and description when its badge is tapped. updateData replaces the whole list and redraws
 * every row. onBindViewHolder stores the achievement on its holder and loads the badge through one
 * shared Glide request manager and options. The holder's click handler then reads that stored
 * achievement.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import it.renvetia.abshare.R
import it.renvetia.abshare.models.Achievement

class AchievementAdapter(context: Context) : RecyclerView.Adapter<AchievementAdapter.Holder>() {
    /**
     * Using the application context ties these image requests to the application's lifetime rather
     * than to the screen that created the adapter.
     */
    private val glide = Glide.with(context.applicationContext)
    private val glideOpts = RequestOptions()
        .placeholder(R.drawable.placeholder)
        .dontTransform()

    /**
     * Stays empty until updateData is first called, so no rows show before then.
     */
    private var dataset: List<Achievement> = emptyList()

    fun updateData(achievement: List<Achievement>) {
        dataset = achievement
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val achievement = dataset[position]
        // Kept on the holder so a click opens the dialog for the achievement bound now, since
        // holders are reused for other positions.
        holder.achievement = achievement

        glide.load(
            achievement.image
        ).apply(this.glideOpts)
            .into(holder.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievement, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = dataset.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val image: ImageView = view.findViewById(R.id.badge_iv)
        var achievement: Achievement? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val context = v?.context ?: return
            // If nothing is bound, or the title or description is null, the click does nothing.
            val title = achievement?.title ?: return
            val description = achievement?.description ?: return

            MaterialDialog.Builder(context)
                .title(title)
                .content(description)
                .positiveText(android.R.string.ok)
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }
}
