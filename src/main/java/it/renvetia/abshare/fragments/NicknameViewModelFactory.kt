/*
 * Builds the nickname screen's view model: whatever class is requested, it returns
 * IMainViewModel.get with the fragment's context and its disposables.
 */
package it.renvetia.abshare.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import it.renvetia.abshare.interfaces.IMainViewModel

class NicknameViewModelFactory(private val fragment: FragmentSetInstagramNick) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return IMainViewModel.get(fragment.requireContext(), fragment.disposables) as T
    }
}
