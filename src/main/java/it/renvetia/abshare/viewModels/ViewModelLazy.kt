/*
 * Lets an activity declare a view model through by-delegation with a creator lambda.
 */
package it.renvetia.abshare.viewModels

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

/**
 * An activity-scoped view model built by [creator] the first time it is read.
 */
inline fun <reified VM : ViewModel> ComponentActivity.viewModel(noinline creator: () -> VM) =
    ViewModelLazy(VM::class, { viewModelStore }, {
        // The creator runs only when the store lacks a VM; modelClass is ignored, hence the
        // unchecked cast.
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T = creator() as T
        }
    })
