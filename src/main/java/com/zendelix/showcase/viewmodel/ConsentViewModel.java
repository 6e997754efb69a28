package com.zendelix.showcase.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.zendelix.sdk.OAX;

import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder;

import java.util.List;

/**
 * The signed-in user of the consent screens and the outside accounts the user can connect: a
 * changed consent is stored on the device and sent to the server by the user profile's sync.
 */
public class ConsentViewModel extends AndroidViewModel {

    private final CurrentUserHolder user;
    private MediatorLiveData<List<ConnectedAccount>> connectedAccounts;

    public ConsentViewModel(@NonNull Application application) {
        super(application);
        // The application-wide holder, so every screen sees the same user.
        user = CurrentUserHolder.getInstance(application);
    }

    /** The signed-in user, null while nobody is signed in. */
    public LiveData<User> getUser() {
        return user;
    }

    /**
     * The outside accounts, read from the server after each read of the user, so that they show
     * with the user's consents; null when that fails.
     */
    public LiveData<List<ConnectedAccount>> getConnectedAccounts() {
        if (connectedAccounts == null) {
            connectedAccounts = new MediatorLiveData<>();
            // Added once. Every value of the user, null included, starts a new read of the
            // accounts.
            connectedAccounts.addSource(user, signedIn -> loadConnectedAccounts());
        }
        return connectedAccounts;
    }

    /** Reads the user, and then the outside accounts, again. */
    public void refresh() {
        // The accounts follow through the source once getConnectedAccounts has been called.
        user.load();
    }

    private void loadConnectedAccounts() {
        // A fresh OAX per read; the class keeps none.
        new OAX(getApplication()).community().user().getConnectedAccounts().async(connectedAccounts::setValue);
    }

    /** Stores the changed user and asks for the sync that sends it. */
    public void updateUser(User changed) {
        user.updateUser(changed);
    }
}
