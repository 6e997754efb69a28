package com.zendelix.showcase.settings

/**
 * What AppVersionInfo found about the installed version at launch.
 */
sealed class VersionState

class FreshInstallState(private val versionCode: Int) : VersionState() {
    fun getVersionCode(): Int = versionCode
}

class UpgradeState(val previousVersionCode: Int, private val versionCode: Int) : VersionState() {
    fun getVersionCode(): Int = versionCode
}

object CurrentVersionState : VersionState()
