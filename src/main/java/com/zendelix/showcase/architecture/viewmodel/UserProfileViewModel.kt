package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A user's public profile, loaded through the SDK; `reload` loads the last user again.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val user = MutableLiveData<User?>()

    private var userId: String? = null

    /** The user; null when the profile could not be loaded. */
    fun loadUser(userId: String): LiveData<User?> {
        this.userId = userId
        reload()
        return user
    }

    fun reload() {
        val id = userId ?: return
        oax.contents().loadOoi(id).async { user.value = it as? User }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
