package com.zendelix.showcase.architecture

import androidx.fragment.app.Fragment
import com.zendelix.showcase.dialogs.FragmentLauncher

/**
 * Hands over whether the community features (e.g. creating own lists) may be used: they need a
 * signed-in user. Called now and on every change of the user while the fragment's view lives.
 */
fun Fragment.withCommunityPermission(callback: (Boolean) -> Unit) {
    // A null user means nobody is signed in, which denies the community features.
    FragmentLauncher.observeUser(this) { user -> callback(user != null) }
}
