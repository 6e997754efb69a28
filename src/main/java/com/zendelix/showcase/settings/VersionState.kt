package com.zendelix.showcase.settings

/**
 * What AppVersionInfo found about the installed version at launch.
 */
sealed class VersionState

class FreshInstallState(private val versionCode: Int) : VersionState() {
    fun getVersionCode(): Int = versionCode
}

class UpgradeState(val fromVersion: Int, val toVersion: Int) : VersionState() {
    /**
     * An upgrade reports the version it moved to, as a fresh install reports its own.
     */
    fun getVersionCode(): Int = toVersion
}

object CurrentVersionState : VersionState()
