/*
 * Shows a ranked list of leaderboard users, one row per user with rank, nickname, score and an
 * avatar picture. updateData replaces the whole list and triggers a full rebind.
 * onCreateViewHolder inflates a row, and its Holder looks up the row's views once.
 * onBindViewHolder then fills those views for a position. Avatar images all load through one Glide
 * instance tied to the application context, with request options shared by every row.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import it.renvetia.abshare.R
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.util.Avatars

class LeaderboardAdapter(context: Context) : RecyclerView.Adapter<LeaderboardAdapter.Holder>() {
    private var dataset: List<LeaderboardUser> = emptyList()
    /**
     * Built from the application context, so image loads are not bound to the lifecycle of the
     * screen that created the adapter.
     */
    private val glide = Glide.with(context.applicationContext)
    private val glideOpts = RequestOptions().placeholder(R.drawable.placeholder).dontTransform()

    /**
     * notifyDataSetChanged carries no per-item changes, so every visible row is rebound after each
     * call.
     */
    fun updateData(users: List<LeaderboardUser>) {
        dataset = users
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = dataset[position]
        holder.user = user
        // A missing ranking or nickname shows "---". For example, ranking 3 with a null nickname
        // renders as "3    ---", with four spaces between.
        holder.nickname.text = "${user.ranking ?: "---"}    ${user.nickname ?: "---"}"
        holder.score.text = user.score.toString()
        // Searches every Avatars entry for a serverId equal to the user's avatar. When nothing
        // matches, the row falls back to AVATAR_0's drawable.
        val avatar = Avatars.values().firstOrNull { it.serverId == user.avatar }
        val image = avatar?.resId ?: Avatars.AVATAR_0.resId
        glide.load(image).apply(glideOpts).into(holder.image)
        // alternate row colors: light grey on even rows, white on odd rows
        val backColor = if (position % 2 == 0) 0xFFE6E6E6.toInt() else 0xFFFFFFFF.toInt()
        holder.background.setBackgroundColor(backColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = dataset.size

    @Suppress("MemberVisibilityCanBePrivate")
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var user: LeaderboardUser? = null
        var nickname: TextView = view.findViewById<TextView>(R.id.nickname_tv)
        var score: TextView = view.findViewById<TextView>(R.id.score_tv)
        var image: ImageView = view.findViewById<ImageView>(R.id.avatar_iv)
        var background: View = view.findViewById<View>(R.id.item_root)
    }
}
