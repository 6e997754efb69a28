package com.zendelix.showcase.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * The signed-in user for a screen: the application's [CurrentUserHolder] (null while nobody is
 * signed in).
 */
object CurrentUserProvider {

    @JvmStatic
    fun forFragment(fragment: Fragment): LiveData<User?> {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        return CurrentUserHolder.getInstance(fragment.requireActivity().application)
    }
}
