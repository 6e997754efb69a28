package com.zendelix.showcase.modules

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.edit.FacilityDetailsFragment
import com.zendelix.showcase.content.edit.SignpostEditFragment
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.modules.ScreenSteps.find
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Once signed in, My Page shows the user's name, and its profile link opens the user's profile with
 * the server's home region, qualification, website and social profile. Signed in with the user's
 * tours synced, My Page counts them and offers the user's contents and community entries. A Pro
 * member's membership page names the subscription; signed out, the next user's entries show once.
 * A Pro member's new list shows on the open Lists screen; the organisation chosen from the user's own shows on
 * My Page; an unsynced review brings the sync snackbar, whose "View" opens the pending list.
 * A photo chosen through My images' "Add images" opens as a new image, takes a title and a licence
 * and reaches the server with the next sync; one saved without a title reaches it as well.
 */
@RunWith(RobolectricTestRunner::class)
class MyPageModuleTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheSignedInUserAndOpensTheProfile() {
        startApp { activity ->
            // My Page, from the bottom bar
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            signInThroughTheSheet(myPage, "hiker", "alpine-pass")

            waitFor { Screens.visibleTexts(activity.window.decorView).takeIf { "Heidi Hiker" in it } }
            myPage.requireView().findViewById<View>(R.id.user_public_profile_link).performClick()

            val profile = waitFor { activity.topModule as? UserProfileModule }
            val texts = ScreenSteps.waitFor(activity.window.decorView) { "Wetterstein Mountains" in it }
            assertTrue(texts.toString(), texts.containsAll(listOf("Hiking guide", "https://heidi-hiker.example")))
            assertTrue(profile.requireView().findViewById<View>(R.id.image_instagram).isShown)
            assertFalse(profile.requireView().findViewById<View>(R.id.image_facebook).isShown)
        }
    }

    @Test
    fun countsTheUsersToursAndOffersContentsAndCommunity() {
        ScreenSteps.signIn("hiker", "alpine-pass")
        startApp { activity ->
            activity.push(MyPageModule.newInstance(), null)
            val myPage = waitFor { activity.topModule as? MyPageModule }
            ScreenSteps.waitFor(myPage.requireView()) { "Heidi Hiker" in it }
            // the tours come with a sync while My Page shows; the latest, an imported one, can be edited or shared
            ScreenSteps.sync(Repository.Type.TOURS)
            val texts = ScreenSteps.waitFor(myPage.requireView()) { "My downloads" in it && "My evening walk to the Kramerplateau" in it && "Edit route" in it && "Share" in it }
            assertEquals(texts.toString(), "1", texts[texts.indexOf("My routes") + 1])
            // the routes column of the quick facts: the one tour of the user, not a plan
            val routes = texts.indexOf(app.getString(R.string.tours))
            assertEquals(texts.toString(), "1", texts[routes - 1])
            assertTrue(texts.toString(), texts.containsAll(listOf("My contents", "My routes", "Community", "Contributions", "Groups")))
            // My images opens as a list under its title, not as the map
            ScreenSteps.tap(myPage.requireView(), "My images")
            val images = waitFor { (activity.topModule as? SearchResultsFragment)?.view?.takeIf { "My images" in Screens.visibleTexts(it) } }
            assertTrue(images.findViewById<View>(R.id.fragment_container_list).isShown)
        }
    }

    @Test
    fun showsTheMembershipAndSignsOutForAnotherUser() {
        startApp { activity ->
            val root = activity.window.decorView
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            val myPage = waitFor { activity.topModule as? MyPageModule }
            signInThroughTheSheet(myPage, "climber", "summit-pass")
            ScreenSteps.waitFor(root) { "Carl Climber" in it && "My payments" in it }
            ScreenSteps.tap(root, "My payments")
            // an ended Pro subscription comes before the renewed one, which is the page's subscription
            val membership = ScreenSteps.waitFor(root) { "Your subscription: Pro" in it }
            assertTrue(membership.toString(), "Cancel subscription" in membership)
            // the store's billing answers unpaid: no upgrade can be bought
            assertFalse(root.findViewById<View>(R.id.membership_module_upgrade_button).isEnabled)

            activity.onBackPressedDispatcher.onBackPressed()
            ScreenSteps.tap(root, app.getString(R.string.logout))
            ScreenSteps.tap(waitFor { (myPage.childFragmentManager.findFragmentByTag("logout_dialog") as? DialogFragment)?.dialog?.window?.decorView }, "OK")
            waitFor { myPage.view?.takeIf { it.findViewById<View>(R.id.layout_logged_out).isShown } }
            // a sync that runs after the sign-out ends on the signed-out page
            ScreenSteps.sync(Repository.Type.USER_PROFILE)
            signInThroughTheSheet(myPage, "hiker", "alpine-pass")
            val texts = ScreenSteps.waitFor(root) { "Heidi Hiker" in it && "Groups" in it }
            assertEquals(texts.toString(), 1, texts.count { it == "Community" })
        }
    }

    @Test
    fun listsShowTheClimbersNewList() {
        ScreenSteps.signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.push(MyPageModule.newInstance(), null)
            ScreenSteps.waitFor(root) { "Carl Climber" in it }
            ScreenSteps.tap(root, "Lists")
            val lists = waitFor { (activity.topModule as? MyListsModule)?.view }
            assertEquals(1, ScreenSteps.waitFor(root) { "New list" in it }.count { it == "New list" })
            ScreenSteps.tap(lists, "New list")
            val editor = waitFor { (activity.topModule as? EditBasketFragment)?.view }
            // a new list has no entries yet
            assertFalse(ScreenSteps.waitFor(root) { "Save" in it }.toString(), "Zugspitze via Reintal" in Screens.visibleTexts(root))
            editor.findViewById<EditText>(R.id.edit_title).setText("Föhn ridges for Marta")
            editor.findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditBasketFragment }
            assertTrue(ScreenSteps.syncToServer(server, Repository.Type.BASKETS).contains("Föhn ridges for Marta"))
            ScreenSteps.waitFor(waitFor { (activity.topModule as? MyListsModule)?.view }) { "Föhn ridges for Marta" in it }
        }
    }

    @Test
    fun chosenOrganisationShowsOnMyPage() {
        ScreenSteps.signIn("hiker", "alpine-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.push(MyPageModule.newInstance(), null)
            ScreenSteps.waitFor(root) { "No organisation chosen" in it }
            ScreenSteps.tap(root, "Change organisation")
            ScreenSteps.waitFor(root) { "Wetterstein Trail Wardens" in it }
            ScreenSteps.tap(root, "Garmisch Hut Keepers")
            ScreenSteps.waitFor(root) { "Heidi Hiker" in it && "Garmisch Hut Keepers" in it }
        }
    }

    @Test
    fun unsyncedReviewShowsTheSyncSnackbarAndItsPendingList() {
        ScreenSteps.signIn("hiker", "alpine-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.push(OoiDetailFragment.newInstance("tour-2", OoiType.TOUR), null)
            ScreenSteps.tapMore(activity, waitFor { activity.topModule as? OoiDetailFragment }, app.getString(R.string.ooi_menu_rate))
            val editor = waitFor { (activity.topModule as? EditCommentFragment)?.view }
            editor.findViewById<EditText>(R.id.edit_text_comment).setText("Loud and wet in the gorge")
            editor.findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditCommentFragment }
            activity.push(MyPageModule.newInstance(), null)
            ScreenSteps.waitFor(root) { "1 element waits for synchronisation" in it }
            ScreenSteps.tap(root, app.getString(R.string.view))
            val pending = waitFor { (activity.topModule as? PendingSyncElementsModule)?.view }
            waitFor { ScreenSteps.layOut(root); ScreenSteps.findList(pending)?.takeIf { it.childCount > 0 && "No results" !in Screens.visibleTexts(pending) } } // the waiting review's entry
            ScreenSteps.sync(Repository.Type.COMMENTS)
            ScreenSteps.waitFor(pending) { "No results" in it }
            activity.onBackPressedDispatcher.onBackPressed()
            ScreenSteps.waitFor(root) { "Heidi Hiker" in it && "1 element waits for synchronisation" !in it }
        }
    }

    @Test
    fun aChosenPhotoBecomesAnImageWithTitleAndLicenceOnTheServer() {
        ScreenSteps.signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            ScreenSteps.waitFor(root) { "My images" in it }
            ScreenSteps.tap(root, "My images")
            // "Add images" from the screen's menu
            fun choosePhoto(name: String): EditText {
                waitFor { root.find(Toolbar::class.java).firstOrNull { it.menu.findItem(R.id.item_create_image) != null } }.menu.performIdentifierAction(R.id.item_create_image, 0)
                val sheet = ScreenSteps.waitForScreen(activity, ImagePickerBottomSheetFragment::class.java)
                ScreenSteps.tap(waitFor { sheet.dialog?.window?.decorView }, "Choose photo")
                val png = File(app.cacheDir, name).apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
                return waitFor { (activity.topModule as? EditImageFragment)?.view?.findViewById<EditText>(R.id.edit_title)?.takeIf { it.isShown } }
            }
            // a new image saved as it is, without a title, is kept as well
            choosePhoto("bench.png")
            activity.topModule!!.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditImageFragment }

            // the new image opens in the image editor (not its "Reload" state): a title, then a licence
            val editor = choosePhoto("hut.png")
            editor.setText("Snow on the Zugspitzplatt")
            activity.topModule!!.requireView().findViewById<View>(R.id.edit_button).performClick()
            ScreenSteps.waitFor(root) { "CC BY" in it }
            ScreenSteps.tap(root, "CC BY")
            activity.topModule!!.requireView().findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule !is EditImageFragment }

            val images = ScreenSteps.syncToServer(server, Repository.Type.IMAGES)
            assertTrue(images, images.contains("\"title\":\"Snow on the Zugspitzplatt\"") && images.contains("\"cc-by\"") && images.contains("bench.png"))
        }
    }

    @Test
    fun aUserWhoMayCreateFacilitiesOpensTheFacilityEditorFromMyFacilities() {
        ScreenSteps.signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            ScreenSteps.sync(Repository.Type.FACILITIES)
            ScreenSteps.waitFor(root) { "My facilities" in it }
            ScreenSteps.tap(root, "My facilities")
            ScreenSteps.waitFor(root) { "Signpost at the Oytalhaus" in it }
            ScreenSteps.tap(root, app.getString(R.string.create_facility))
            waitFor { (activity.topModule as? FacilityEditFragment)?.view }.findViewById<EditText>(R.id.edit_text_facility_location_number).setText("GAP-200")
            // the location number's label layout counts its characters
            ScreenSteps.waitFor(root) { "GAP-200" in it && "7/200" in it }
            val editor = activity.topModule as FacilityEditFragment
            editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Signpost at the Kreuzeck")
            // the Details sub-screen covers the whole editor; system back closes it, not the changed editor
            editor.requireView().findViewById<View>(R.id.button_facility_details).performClick()
            val details = ScreenSteps.waitForScreen(activity, FacilityDetailsFragment::class.java)
            ScreenSteps.layOut(root)
            assertEquals(editor.requireView().height, details.requireView().height)
            // the Activities picker opens over the Details; the picked activity shows on its button
            ScreenSteps.tap(details.requireView(), app.getString(R.string.activities))
            ScreenSteps.waitFor(root) { "Hiking" in it }
            ScreenSteps.tap(root, "Hiking")
            ScreenSteps.tap(root, "Hiking trail")
            ScreenSteps.tap(root, app.getString(R.string.assume))
            ScreenSteps.waitFor(details.requireView()) { "Hiking trail" in it }
            activity.onBackPressed()
            waitFor { editor.takeIf { it.childFragmentManager.fragments.none { child -> child is FacilityDetailsFragment } } }
            assertTrue(ShadowDialog.getShownDialogs().none { app.getString(R.string.alert_discard_changes) in Screens.visibleTexts(it.window!!.decorView) })
            editor.requireView().findViewById<View>(R.id.static_map_button_edit).performClick()
            // beside the facility the list centred the map on
            ScreenSteps.placeOnMap(activity, 0.25f)
            waitFor { editor.view?.takeIf { activity.topModule == editor } }.findViewById<View>(R.id.button_facility_category).performClick()
            val picker = ScreenSteps.waitForScreen(activity, CategoryTreeFragment::class.java).requireView()
            ScreenSteps.waitFor(picker) { "Signpost" in it }
            ScreenSteps.tap(picker, "Signpost")
            waitFor { editor.requireView().findViewById<View>(R.id.button_facility_signpost).takeIf { it.isShown } }.performClick()
            waitFor { activity.findViewById<View>(R.id.btn_pole) }.performClick()
            val dialog = waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { "Wooden pole" in Screens.visibleTexts(it) } }
            ScreenSteps.tap(dialog, "Wooden pole")
            ScreenSteps.tap(dialog, "OK")
            val toolbar = ScreenSteps.waitForScreen(activity, SignpostEditFragment::class.java).requireView().findViewById<Toolbar>(R.id.toolbar)
            (0 until toolbar.childCount).map(toolbar::getChildAt).first { it.contentDescription == toolbar.navigationContentDescription }.performClick()
            waitFor { editor.view?.takeIf { activity.topModule == editor && "Signpost" in Screens.visibleTexts(it) } }.findViewById<View>(R.id.button_left).performClick()
            waitFor { activity.topModule?.takeIf { it !is FacilityEditFragment && it !is GeometryPickerFragment } }
            val facilities = ScreenSteps.syncToServer(server, Repository.Type.FACILITIES)
            assertTrue(facilities, "Signpost at the Kreuzeck" in facilities && "GAP-200" in facilities && "4501" in facilities && "pole-wood" in facilities && "Hiking trail" in facilities)
        }
    }

    /** Taps "Sign in" on the signed-out My Page and signs in through the login sheet's e-mail form. */
    private fun signInThroughTheSheet(myPage: MyPageModule, name: String, password: String) {
        ScreenSteps.tap(waitFor { myPage.view?.takeIf { it.findViewById<View>(R.id.layout_logged_out).isShown } }, "Sign in")
        ScreenSteps.logIn(waitFor { myPage.childFragmentManager.findFragmentByTag("OPEN_LOGIN") }, name, password)
    }

    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 20000
        shadowOf(Looper.getMainLooper()).idle()
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return checkNotNull(result) { "not seen within 20 s" }
    }
}
