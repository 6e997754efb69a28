/*
 * Bottom sheet for adding photos: taking one with the camera, choosing files through a content
 * picker, or picking from the user's own images in an embedded SnippetListFragment. Button and
 * list actions go through a Listener. When none is injected, onAttach falls back to photoActions,
 * which starts the camera or the picker or loads the picked image ids. onActivityResult attaches a
 * location to each returned URI and offers it to the ImagePickerListener host, or else opens the
 * image editor. Loaded images reach the host through onImagesLoaded. photoUri is kept in the saved
 * state, so a camera result can still be matched after the fragment is recreated.
 */
package com.zendelix.showcase.content.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.EditImageFragment
import com.zendelix.showcase.R
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

class ImagePickerBottomSheetFragment : SheetDialogFragment(),
    SnippetListFragment.ActionModeCallback, SnippetListFragment.ItemClickListener {

    /**
     * When no listener is injected, the sheet takes and chooses the photos itself.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    private var toolbar: Toolbar? = null
    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    /**
     * The host that takes the picked photos. With no [Listener] host, this sheet takes and chooses
     * the photos itself and hands them to this host; with none, a photo opens as a new image in
     * the image editor.
     */
    @BaseFragment.InjectListener
    private var imagePickerListener: ImagePickerListener? = null

    /** Where the camera writes the photo being taken. */
    private var photoUri: Uri? = null

    /**
     * Fallback Listener that carries out each action inside this sheet.
     */
    private val photoActions = object : Listener {
        override fun onTakePhoto(sheet: ImagePickerBottomSheetFragment) {
            takePhoto()
        }

        override fun onChoosePhoto(sheet: ImagePickerBottomSheetFragment) {
            // RC_CHOOSE_PHOTO routes the picker's answer to the chosen-photo branch of
            // onActivityResult.
            startActivityForResult(
                IntentFactory.createContentPickerIntent(getString(R.string.add_photo), "image/*"),
                RC_CHOOSE_PHOTO
            )
        }

        override fun onImagesAdded(sheet: ImagePickerBottomSheetFragment, ids: List<String>) {
            loadImages(ids)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only fills the gap, so an injected listener keeps precedence over the sheet's own
        // actions.
        if (listener == null) {
            listener = photoActions
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending camera target; without it, a photo taken while the fragment was
        // recreated would have no URI to hand on.
        photoUri = savedInstanceState?.getString(STATE_PHOTO_URI)?.let { Uri.parse(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoUri?.let { outState.putString(STATE_PHOTO_URI, it.toString()) }
    }

    private fun takePhoto() {
        val context = context ?: return
        // Captures go into a photos folder under the cache directory, created if missing; the name
        // photo_<milliseconds>.jpg gives each capture its own file.
        val directory = File(context.cacheDir, "photos").apply { mkdirs() }
        // The authority is the package name plus ".files", which has to match a FileProvider
        // declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".files", File(directory, "photo_${System.currentTimeMillis()}.jpg")
        )
        photoUri = uri
        // The camera app writes into the EXTRA_OUTPUT URI, and the grant flags let it write there
        // and read it back.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With no camera app to handle the intent, the stored URI is dropped again.
        try {
            startActivityForResult(intent, RC_TAKE_PHOTO)
        } catch (e: ActivityNotFoundException) {
            photoUri = null
        }
    }

    /**
     * A taken photo gets the last known location, a chosen one the location written in it, if
     * any. The sheet closes once the host has taken a photo.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val context = context ?: return
        if (resultCode != Activity.RESULT_OK) return
        // Other request codes and cancelled results end here after super has seen them.
        val uris = when (requestCode) {
            RC_TAKE_PHOTO -> listOfNotNull(photoUri)
            // A multi-item pick arrives as clipData with one URI per item; without clipData the
            // single data URI is used. Example: choosing three photos yields three URIs, each
            // handled below.
            RC_CHOOSE_PHOTO -> data?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data?.data)
            else -> return
        }
        var taken = false
        for (uri in uris) {
            // Camera shots get the device's last known location, chosen files the EXIF position
            // read from the file itself.
            val location = if (requestCode == RC_TAKE_PHOTO) LocationUtils.getLastKnownLocation(context) else readLocation(context, uri)
            // With a host, its answer says whether the photo was taken; with none, editNewImage
            // opens the editor and counts it as taken. Putting the call before || makes it run for
            // every URI, even after one was already taken.
            taken = (imagePickerListener?.onImageUriPicked(this, uri, location) ?: editNewImage(context, uri, location)) || taken
        }
        if (taken) {
            dismiss()
        }
    }

    private fun editNewImage(context: Context, uri: Uri, location: Location?): Boolean {
        // A new image item built from the URI, then given the converted location (or null) as its
        // point before the editor opens.
        val image = RepositoryManager.instance(context).images.newItem(Bundle().apply { putString("image_uri", uri.toString()) })
        val point = location?.let { LocationConverter.toApiLocation(it) }
        navigationDelegate?.navigateTo(EditImageFragment.newInstance(image.newBuilder().point(point).build()), null)
        return true
    }

    private fun readLocation(context: Context, uri: Uri): Location? {
        val latLong = try {
            // latLong is null when the file has no GPS tags; that, a null stream or an IOException
            // all end in a null Location.
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).latLong }
        } catch (e: IOException) {
            null
        } ?: return null
        // latLong holds latitude at index 0 and longitude at index 1.
        return Location("exif").apply {
            latitude = latLong[0]
            longitude = latLong[1]
        }
    }

    /** Loads the user's images of the given ids, in their order, and hands them to the host. */
    private fun loadImages(ids: List<String>) {
        val repository = RepositoryManager.instance(context).images
        // Results are stored by index, so the list keeps the order of ids however the async loads
        // complete. pending counts the loads still outstanding.
        val images = arrayOfNulls<Image>(ids.size)
        var pending = ids.size
        // With no ids no load callback would ever fire, so the empty result is delivered right
        // away.
        if (pending == 0) {
            onImagesLoaded(emptyList())
        }
        ids.forEachIndexed { index, id ->
            repository.loadItem(id).async { image ->
                images[index] = image
                pending--
                if (pending == 0) {
                    // Only the last callback delivers; slots left null are dropped, so the list
                    // can be shorter than ids.
                    onImagesLoaded(images.filterNotNull())
                }
            }
        }
    }

    private fun onImagesLoaded(images: List<Image>) {
        // A result that arrives after the sheet was removed is ignored instead of being handed to
        // the host.
        if (!isAdded) return
        imagePickerListener?.onImagesPicked(this, images)
        dismiss()
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = ViewBinder.inflate(
            R.layout.fragment_image_picker_bottom_sheet_dialog, inflater, container
        )

        toolbar = layout.findView<Toolbar>(R.id.toolbar)?.also {
            it.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            it.setNavigationContentDescription(R.string.back)
            it.setTitle(R.string.add_photo)
            it.setTitleTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.customer_colors__app_bar_text
                )
            )
            it.setNavigationOnClickListener { dismiss() }
        }

        val iconPadding = DisplayUtils.dpToPx(requireContext(), 4f)

        takePhotoButton = layout.findView<SelectionButton>(R.id.btn_take_photo)?.apply {
            setIcon(R.drawable.ic_camera_gray_24dp, iconPadding)
            setOnClickListener { listener?.onTakePhoto(this@ImagePickerBottomSheetFragment) }
        }

        // The camera button is hidden on devices that report no camera of any kind.
        context?.packageManager?.run {
            if (!this.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                takePhotoButton?.visibility = View.GONE
            }
        }

        choosePhotoButton = layout.findView<SelectionButton>(R.id.btn_choose_photo)?.apply {
            setIcon(R.drawable.ic_folder_gray_24dp, iconPadding)
            setOnClickListener { listener?.onChoosePhoto(this@ImagePickerBottomSheetFragment) }
        }

        addSelectedButton = layout.findView<StandardButton>(R.id.btn_add_selected)?.apply {
            setOnClickListener {
                val fragment =
                    childFragmentManager.findFragmentById(R.id.fragment_container_list) as? SnippetListFragment
                        ?: return@setOnClickListener

                // Only OoiSnippet entries of the selection are kept, then reduced to their ids for
                // the listener.
                val selectedItems = CollectionUtils.asIdList(fragment.selectedItems.filterIsInstance<OoiSnippet>())
                listener?.onImagesAdded(this@ImagePickerBottomSheetFragment, selectedItems)
            }
        }

        // The list is added only on first creation; after recreation the child fragment manager
        // has restored it already, and replacing it would lose its state.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_list,
                    SnippetListFragment.builder().apply {
                        setMode(4)

                        emptyView(EmptyViewConfiguration.builder()
                                      .imageRes(R.drawable.images_empty)
                                      .text(getString(R.string.notice_noImages))
                                      .build())

                        filter(intArrayOf(0))
                        showCopyrights(false)
                        query(ImagesRepositoryQuery.builder().build())
                    }.createFragment()
                )
                .commit()
        }

        // The own-images section shows unless the argument is explicitly false; a missing argument
        // counts as true.
        if (arguments?.getBoolean(IP_SHOW_OWN_IMAGES, true) == false) {
            layout.findView<View>(R.id.layout_own_images)?.apply {
                visibility = View.GONE
            }
        }

        return layout.root
    }

    /**
     * A single tap adds that one image at once, along the same path as the add-selected button.
     */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        listener?.onImagesAdded(this, listOf(snippet.id))
    }

    /**
     * The add-selected button is visible only while the list is in selection action mode.
     */
    override fun onActionModeCreated(mode: ActionMode) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    override fun onActionModeDestroyed(mode: ActionMode) {
        addSelectedButton?.visibility = View.GONE
    }

    override fun onActionItemSelected(fragment: SnippetListFragment, mode: ActionMode, item: MenuItem): Boolean {
        // Every action item is reported as handled.
        return true
    }

    interface Listener {
        fun onTakePhoto(sheet: ImagePickerBottomSheetFragment)
        fun onChoosePhoto(sheet: ImagePickerBottomSheetFragment)
        fun onImagesAdded(sheet: ImagePickerBottomSheetFragment, ids: List<String>)
    }

    /**
     * The host of the sheet that takes the picked photos.
     */
    interface ImagePickerListener {
        /**
         * A photo was taken or chosen, with the location it was taken at, if known.
         *
         * @return whether the photo was taken; the sheet then closes
         */
        fun onImageUriPicked(fragment: ImagePickerBottomSheetFragment, uri: Uri, location: Location?): Boolean

        /** Own images were picked. */
        fun onImagesPicked(fragment: ImagePickerBottomSheetFragment, images: List<Image>)
    }

    companion object {
        private const val IP_SHOW_OWN_IMAGES = "show_own_images"
        private const val STATE_PHOTO_URI = "photo_uri"
        /**
         * Request codes that tell the camera and picker results apart in onActivityResult.
         */
        private const val RC_TAKE_PHOTO = 7301
        private const val RC_CHOOSE_PHOTO = 7302

        /** The sheet with the own-images section. */
        @JvmStatic
        fun newInstance(): ImagePickerBottomSheetFragment = newInstance(true)

        /**
         * showOwnImages is stored in the arguments and read back in onCreateView to hide or show
         * the own-images section.
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean): ImagePickerBottomSheetFragment {
            return ImagePickerBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("lock_bottom_sheet", true)
                    putBoolean(IP_SHOW_OWN_IMAGES, showOwnImages)
                }
            }
        }
    }
}
