/*
 * Lists the screens of MainActivity with the fragment tag, bottom bar item and fragment class for
 * each.
 */
package it.renvetia.abshare.fragments

import it.renvetia.abshare.R
import kotlin.reflect.KClass

/**
 * The screens of MainActivity: index is the fragment tag (in tab order), actionId the bottom bar item.
 */
enum class Fragments(val index: String, val actionId: Int?, val baseFragment: KClass<out BaseFragment>) {
    HOME("0", R.id.action_home, FragmentContentPublic::class),
    NEWS("1", R.id.action_news, FragmentNews::class),
    ARCHIVE("2", R.id.action_archive, FragmentArchive::class),
    MAIN_ACHIEVEMENT("3", R.id.action_achievement, FragmentAchievementsContainer::class),
    SETTINGS("4", R.id.action_settings, FragmentSettings::class),
    /**
     * The set-up screens have a null actionId, so no bottom bar item selects them directly.
     */
    SET_NICK("5", null, FragmentSetNick::class),
    SET_AVATAR("6", null, FragmentSetAvatar::class),
    SET_INSTAGRAM_NICK("7", null, FragmentSetInstagramNick::class)
}
