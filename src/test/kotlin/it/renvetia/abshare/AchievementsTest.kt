/*
 * Runs the Achievements tab against the stub backend. The first test meets a user with neither
 * nickname nor avatar, who passes the nickname screen and then the avatar screen before the
 * container shows the leaderboard and the achievement list. The second test checks the avatar
 * screen's refusals: no choice made, and a failing backend call.
 */
package it.renvetia.abshare

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.adapters.AvatarAdapter
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.FragmentAchievementsContainer
import it.renvetia.abshare.fragments.FragmentSetAvatar
import it.renvetia.abshare.fragments.FragmentSetNick
import it.renvetia.abshare.models.Achievement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AchievementsTest : AppTest() {

    /**
     * Selecting the bottom bar item switches the fragment; idling runs the transaction and the
     * requests it starts.
     */
    private fun MainActivity.openTab() {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_achievement
        idle()
    }

    /**
     * The fragment now in the container; throws when the container is empty.
     */
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun MainActivity.click(id: Int) {
        shown.requireView().findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * Searches the whole activity, whereas click looks only inside the shown fragment.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun nicknameThenAvatarThenAchievementsAndLeaderboard() {
        val me = user(nickname = null, avatar = null)
        backend.addUser("luigi", "password1", nickname = "Luigi", avatar = 7)
        backend.achievements[Achievement(1, "First", "Welcome aboard")] = 0
        backend.achievements[Achievement(2, "Star", "Share a lot")] = 50
        val main = login()
        // An achievement stored locally but unknown to the backend, for the removal check.
        Init.realmInstance.executeTransaction { it.copyToRealm(Achievement(9, "Old")) }

        main.openTab()
        assertTrue(main.shown is FragmentSetNick)
        // There is no cancel button on this first nickname screen.
        assertEquals(View.GONE, main.findViewById<View>(R.id.cancel_btn).visibility)
        // The padded two letters are refused as too short, so length is judged after trimming; 21
        // letters are refused as too long.
        for ((nick, error) in listOf("  ab  " to R.string.achievement_nickname_too_short, "a".repeat(21) to R.string.achievement_nickname_too_long)) {
            main.findViewById<EditText>(R.id.nickname_et).setText(nick)
            main.click(R.id.confirm_btn)
            assertEquals(string(error), lastToast())
        }
        main.findViewById<EditText>(R.id.nickname_et).setText("  Supermario  ")
        main.click(R.id.confirm_btn)
        assertEquals("Supermario", me.nickname)

        assertTrue(main.shown is FragmentSetAvatar)
        val avatars = main.findViewById<RecyclerView>(R.id.avatar_list)
        // The avatar at position 2; the backend must receive its serverId.
        val picked = avatars.findViewHolderForAdapterPosition(2) as AvatarAdapter.Holder
        picked.itemView.performClick()
        main.click(R.id.confirm_btn)
        assertEquals(picked.avatar!!.serverId, me.avatar)

        assertTrue(main.shown is FragmentAchievementsContainer)
        assertEquals("Supermario", main.text(R.id.nickname_tv))
        assertEquals("Supermario", main.text(R.id.user_first_nickname))
        assertEquals("Luigi", main.text(R.id.user_second_nickname))
        // The empty third place on the leaderboard shows ---.
        assertEquals("---", main.text(R.id.user_third_nickname))
        // only the earned achievement is kept, the stored one no longer listed is removed
        assertEquals(listOf(1), Init.realmInstance.where(Achievement::class.java).findAll().map { it.id })
        val list = main.findViewById<RecyclerView>(R.id.achievement_list)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the achievement opens a dialog with its title and description.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("First", dialog.titleView.text.toString())
        assertEquals("Welcome aboard", dialog.contentView!!.text.toString())
    }

    @Test
    fun avatarGateNeedsAChoiceAndTheBackend() {
        // The user already has a nickname, so the tab goes straight to the avatar screen.
        val me = user(nickname = "mario", avatar = null)
        val main = login()
        main.openTab()
        assertTrue(main.shown is FragmentSetAvatar)
        main.click(R.id.confirm_btn)
        assertEquals(string(R.string.achievement_must_select_avatar), lastToast())
        // With the backend's tokens cleared the save fails, and the screen, the account and the
        // stored auth data must all stay as they were.
        backend.tokens.clear()
        main.findViewById<RecyclerView>(R.id.avatar_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.click(R.id.confirm_btn)
        assertEquals(string(R.string.error), lastToast())
        assertTrue(main.shown is FragmentSetAvatar)
        assertNull(me.avatar)
        assertNull(Init.realmInstance.getAuthData("mario")!!.avatar)
    }
}
