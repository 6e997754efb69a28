package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * A user's public profile, loaded through the SDK; `reload` loads the last user again. The
 * signed-in user's own profile (its local id) is the one the device keeps, which follows its edits.
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val user = MutableLiveData<User?>()

    /**
     * Null until loadUser, and reload does nothing until then.
     */
    private var userId: String? = null

    /** The user; null when the profile could not be loaded. */
    fun loadUser(userId: String): LiveData<User?> {
        this.userId = userId
        reload()
        // For the own profile the shared holder is returned, so the private user LiveData gets no
        // value for it.
        return if (isOwnProfile(userId)) CurrentUserHolder.getInstance(getApplication()) else user
    }

    fun reload() {
        val id = userId ?: return
        if (isOwnProfile(id)) {
            CurrentUserHolder.getInstance(getApplication()).load()
            return
        }
        // A result that is not a User gives null, as does a failed load.
        oax.contents().loadOoi(id).async { user.value = it as? User }
    }

    override fun onCleared() {
        oax.cancel()
    }

    /**
     * The own profile is recognised only by the repository's default local id.
     */
    private fun isOwnProfile(id: String): Boolean = id == UserProfileRepository.userProfileDefaultLocalId()
}
