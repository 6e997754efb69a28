package com.zendelix.showcase.architecture

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.api.BaseApiX

/**
 * Calls [onLogout] each time the signed-in user's token is removed from the SDK's store, for as long
 * as this owner lives.
 */
fun <T> T.observeLogout(onLogout: () -> Unit) where T : Context, T : LifecycleOwner {
    val store = getSharedPreferences(BaseApiX.STORE_NAME, Context.MODE_PRIVATE)
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == BaseApiX.KEY_TOKEN && preferences.getString(BaseApiX.KEY_TOKEN, null) == null) {
            onLogout()
        }
    }

    store.registerOnSharedPreferenceChangeListener(listener)
    // The observer keeps the listener reachable, which the store holds only weakly, and
    // unregisters it on destroy.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            store.unregisterOnSharedPreferenceChangeListener(listener)
        }
    })
}
