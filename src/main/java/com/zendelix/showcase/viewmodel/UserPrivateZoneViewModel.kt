/*
 * UserPrivateZoneViewModel backs a screen that edits the current user's private zones. A draft
 * zone is built from a GeoJson point, titled first with its coordinates and then, once the address
 * lookup returns, with the formatted address. commitDraftZone appends the draft to the user's
 * account settings, and removePrivateZone deletes one by index. Both rebuild the user through its
 * builders and pass it to CurrentUserHolder.updateUser. The holder is created and loaded on the
 * first getUserData call, and onCleared disconnects and releases it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.address.AddressSource
import com.zendelix.geocoding.AddressDelegate
import com.zendelix.geocoding.AddressLoader
import com.zendelix.geocoding.DelegateAddressSource
import com.zendelix.geocoding.DeviceAddressSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.framework.geo.formatAddress
import com.zendelix.showcase.framework.geo.toCoordinate
import com.zendelix.showcase.framework.geo.toCoordinateString
import com.zendelix.showcase.R

class UserPrivateZoneViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    // LiveData to store the private zone being created
    private val privateZoneData = MutableLiveData<PrivateZone?>()

    /**
     * The address sources are added in this order: the delegate source first, then the device
     * source.
     */
    private val loader = AddressLoader.create()
        .add(DelegateAddressSource(PrivateZoneSource()))
        .add(DeviceAddressSource(application))

    /**
     * This stays null until getUserData is first called. Before that, saveUser does nothing.
     */
    private var userRepository: CurrentUserHolder? = null

    fun getPrivateZone(): LiveData<PrivateZone?> {
        return privateZoneData
    }

    fun getUserData(): LiveData<User?> {
        val b = userRepository
        if (b != null) return b

        // load user data holder
        val holder = CurrentUserHolder.getInstance(getApplication())
        holder.load()
        userRepository = holder
        return holder
    }

    override fun onCleared() {
        super.onCleared()

        // The holder is disconnected only when logged in. It is always released when one was
        // created.
        userRepository?.let {
            if (it.isLoggedIn) {
                it.disconnect()
            }
        }

        userRepository?.release()
        oax.cancel()
    }

    fun saveUser(updatedData: User) {
        userRepository?.updateUser(updatedData)
    }

    fun commitDraftZone() {
        val user = getUserData().value
        if (user == null) return

        // Nothing is saved if the user or their account settings have not loaded yet.
        var accountSettings = user.accountSettings
        if (accountSettings == null) return

        val zone = getPrivateZone().value
        if (zone != null) {
            val privateZonesList =
                accountSettings.privateZones?.let { it.toMutableList() } ?: ArrayList()

            privateZonesList.add(zone)

            accountSettings =
                accountSettings.newBuilder().privateZones(privateZonesList).build()
        }

        saveUser(user.newBuilder().accountSettings(accountSettings).build())
    }

    fun setDraftZone(privateZone: PrivateZone) {
        this.privateZoneData.value = privateZone
    }

    fun hasDraftZone() : Boolean {
        return privateZoneData.getValue()!=null;
    }

    fun setDraftTitle(title: String) {
        // An empty title is ignored, and so is a call made when there is no draft.
        if (title.isEmpty()) {
            return
        }

        val zone = getPrivateZone().value
        if (zone == null) return

        setDraftZone(zone.newBuilder().title(title).build())
    }

    fun removePrivateZone(zoneIndex: Int) {
        val user = getUserData().value
        if (user == null) return

        var accountSettings: AccountSettings = user.accountSettings ?: return

        val zones = accountSettings.privateZones?.let { it.toMutableList() }
        if (zones == null) return

        // An index outside the list throws IndexOutOfBoundsException. A null zone list returns
        // without saving.
        zones.removeAt(zoneIndex)
        accountSettings = accountSettings.newBuilder().privateZones(zones).build()
        saveUser(user.newBuilder().accountSettings(accountSettings).build())
    }

    fun createDraftZone(geoJson: GeoJson) {
        // Create the PrivateZone object
        val privateZone: PrivateZone =
            PrivateZone.Builder()
                .point(geoJson.point)
                .title(geoJson.point.toCoordinateString(oax.context))
                .distance(oax.context.resources.getInteger(R.integer.private_zone_radius))
                .build()

        setDraftZone(privateZone)

        oax.util().block<AddressSource?> {
            loader.load(geoJson.point.toCoordinate(), 400)
        }.async { locationAddress ->
            val coordinate = if (locationAddress == null) null else locationAddress.formatAddress(", ", excludeCountyAndState = true)
            // A null or blank address keeps the coordinate title. Otherwise setDraftTitle renames
            // whatever draft is current when the lookup finishes.
            if (coordinate != null && !coordinate.isBlank()) {
                setDraftTitle(coordinate)
            }
        }
    }

    private class PrivateZoneSource : AddressDelegate {}
}
