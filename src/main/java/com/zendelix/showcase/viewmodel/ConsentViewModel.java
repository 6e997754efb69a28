package com.zendelix.showcase.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder;

/**
 * The signed-in user of the consent screens: a changed consent is stored on the device and sent
 * to the server by the user profile's sync.
 */
public class ConsentViewModel extends AndroidViewModel {

    private final CurrentUserHolder user;

    public ConsentViewModel(@NonNull Application application) {
        super(application);
        user = CurrentUserHolder.getInstance(application);
    }

    /** The signed-in user, null while nobody is signed in. */
    public LiveData<User> getUser() {
        return user;
    }

    /** Reads the user again. */
    public void refresh() {
        user.load();
    }

    /** Stores the changed user and asks for the sync that sends it. */
    public void updateUser(User changed) {
        final RepositoryManager repositoryManager = RepositoryManager.instance(getApplication());

        repositoryManager.getUserProfile().update(changed)
                .async(stored -> repositoryManager.requestSync(Repository.Type.USER_PROFILE));
    }
}
