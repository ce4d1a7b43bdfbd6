/*
 * Builds the main view model from the fragment's context and disposables regardless of the
 * requested class, so the cast assumes IMainViewModel was requested.
 */
package it.renvetia.abshare.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import it.renvetia.abshare.interfaces.IMainViewModel

class MainViewModelFactory(private val achievement: FragmentAchievement) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
       return IMainViewModel.get(achievement.requireContext(), achievement.disposables) as T
    }

}
