/*
 * A fragment that shows a horizontal strip of image thumbnails. The first slot is always an add
 * button that opens an image picker. Tapping a real image opens a dialog with four actions. Picks,
 * actions and "see all" are only reported to the injected ImageListener; the list changes only
 * when the owner calls setImages. The images are saved across recreation, and the visible
 * thumbnails are offered as shared elements for transitions.
 */
package com.zendelix.showcase.content.edit

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment as ImagePickerFragment
import com.zendelix.showcase.R

class EditImagesFragment : BaseFragment(), ImagePickerFragment.ImagePickerListener, TransitionNames.SharedElementProvider,
        AlertDialogFragment.ButtonClickListener {

    /**
     * Created in onCreate. onCreateView, onSaveInstanceState and setImages all rely on it existing
     * by then.
     */
    private lateinit var adapter: ImagesAdapter

    private var imageUri: Uri? = null

    /**
     * Filled by injection. While it is null, every event from this fragment is dropped.
     */
    @field:BaseFragment.Inject
    private var callback: ImageListener? = null

    /**
     * The order of these values matches the dialog item indices 0 to 3 that onButtonClick maps and
     * that onImageClicked builds.
     */
    enum class ImageAction {
        VIEW, SET_PRIMARY, EDIT, REMOVE
    }

    private var recyclerView: RecyclerView? = null
    private var emptyHintView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment must be created with arguments, for example through newInstance, or this
        // throws.
        val arguments = arguments ?: throw IllegalArgumentException("Can not be started without images parameter")

        // A new adapter holds only the add slot until setImages is called.
        adapter = ImagesAdapter()

        // On recreation, the saved images are restored through setImages, which puts the add slot
        // back in front.
        savedInstanceState?.let {
            setImages(BundleUtils.getImages(it, STATE_IMAGES))

            imageUri = it.getString(STATE_IMAGE_URI)?.let { uriString -> Uri.parse(uriString) }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_images, inflater, container)

        TextViewUtils.setTextOrHide(binder.findView(R.id.text_title), arguments?.getString(ARG_HEADER_TITLE))

        recyclerView = binder.findView(com.zendelix.showcase.R.id.recycler_view)

        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = adapter
        adapter.notifyDataSetChanged()

        emptyHintView = binder.findView(R.id.text_empty_hint)

        // What "see all" does is left entirely to the owner.
        binder.findView<Button>(R.id.button_see_all)?.setOnClickListener { callback?.onSeeAll(this) }

        refreshEmptyHint()

        return binder.getRoot()
    }

    /**
     * itemCount includes the add slot, so only a count above 1 means at least one real image. A
     * count of 1 shows the hint. Before the view exists, emptyHintView is null and this does
     * nothing.
     */
    private fun refreshEmptyHint() {
        emptyHintView?.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the real images are saved. setImages re-adds the null slot when they are restored.
        BundleUtils.put(outState, STATE_IMAGES, adapter.nonEmptyImages)

        imageUri?.let {
            outState.putString(STATE_IMAGE_URI, it.toString())
        }
    }

    /*
     * AlertDialogFragment.ButtonClickListener
     */

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed before its choice is dispatched.
        fragment.dismiss()

        when (fragment.tag) {
            TAG_UPDATE_IMAGE_DIALOG -> {
                // onImageClicked stored the image id as the dialog's first tag, so imagePath holds
                // that id. With no tag, nothing happens.
                val imagePath = fragment.getTags()?.getOrNull(0) ?: return

                // which is the index of the chosen item in the list built by onImageClicked. Any
                // other value does nothing.
                when (which) {
                    0 ->
                        callback?.onImageAction(this, imagePath, ImageAction.VIEW)
                    1 ->
                        callback?.onImageAction(this, imagePath, ImageAction.SET_PRIMARY)
                    2 ->
                        callback?.onImageAction(this, imagePath, ImageAction.EDIT)
                    3 ->
                        callback?.onImageAction(this, imagePath, ImageAction.REMOVE)
                }
            }
        }
    }

    /*
     * SharedElementProvider
     */

    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val list = mutableListOf<Pair<View, String>>()

        // Before the view is created, no shared elements are offered.
        val layoutManager = (recyclerView?.layoutManager as? LinearLayoutManager) ?: return emptyList()

        // Only the currently visible positions are checked. Views that are not found, or that have
        // no transition name, are skipped.
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        for (position in firstPosition..lastPosition) {
            val view = layoutManager.findViewByPosition(position)
            if (view != null) {
                val transitionName = ViewCompat.getTransitionName(view)
                if (transitionName != null) {
                    list.add(Pair.create(view, transitionName))
                }
            }
        }

        return list
    }

    /*
     * ImagePickerFragment.ImagePickerListener
     */

    override fun onImageUriPicked(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean {
        // Only the picked uri and its optional location are forwarded. The fragment does not add
        // an image itself.
        callback?.onImageLocation(this, uri, location)

        return true
    }

    override fun onImagesPicked(fragment: ImagePickerFragment, images: List<Image>) {
        // Picked images are passed on rather than shown. They appear only once the owner calls
        // setImages.
        callback?.onImagesSelected(this, images)
    }

    /**
     * Replaces the whole list, animating the differences when there are any images.
     */
    fun setImages(images: List<Image>) {
        adapter.setImages(images)
    }

    /**
     * The holder's root view is the ImageView itself, with no wrapping layout.
     */
    private class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    private inner class ImagesAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        /**
         * Index 0 is always null and is drawn as the add button. Real images start at index 1.
         */
        private val items: MutableList<Image?> = mutableListOf(null)

        private val glide = OAGlide.with(this@EditImagesFragment)
        /**
         * The theme's selectable background, resolved on the first bind of a real image and reused
         * for every later bind.
         */
        private var selectedBackgroundResId: Int? = null

        // Without added empty item.
        val nonEmptyImages: List<Image>
            get() = items.filterNotNull()

        fun setImages(images: List<Image>) {
            // A copy taken before items is changed, so the diff can compare the old and new lists.
            val previousItems = items.toList()

            items.clear()
            items.add(null)
            items.addAll(images)

            // A size of 1 means only the add slot is left, so the whole list is refreshed.
            // Otherwise DiffUtil works out the moves. For example, [null,A,B] becoming [null,B,C]
            // gives A removed, B moved from 2 to 1, and C inserted.
            if (items.size == 1) {
                notifyDataSetChanged()
            } else {
                val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = previousItems.size

                    override fun getNewListSize(): Int = items.size

                    // Items match by id. The null add slot compares null to null, so it always
                    // matches itself at index 0.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                            previousItems[oldItemPosition]?.id == items[newItemPosition]?.id

                    // Contents are compared with Image equality, so a changed image with the same
                    // id is rebound.
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                            previousItems[oldItemPosition] == items[newItemPosition]
                })
                diff.dispatchUpdatesTo(this@ImagesAdapter)
            }

            refreshEmptyHint()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val context = parent.context

            // Each cell is a 75dp square with an 8dp start margin, converted to pixels for the
            // current display.
            val size = DisplayUtils.dpToPx(context, 75F)
            val marginStart = DisplayUtils.dpToPx(context, 8F)

            val imageView = ImageView(parent.context)
            val params = RecyclerView.LayoutParams(size, size)
            params.marginStart = marginStart

            imageView.layoutParams = params

            return ImageViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val image = items[position]
            if (image == null) {
                // The add slot is drawn as a centred camera icon on a gray bordered background.
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                holder.imageView.setBackgroundResource(R.drawable.background_selectable_item_gray_border)

                holder.imageView.setImageResource(R.drawable.ic_camera)
                holder.imageView.setOnClickListener { onAddButtonClicked(it) }
            } else {

                if (selectedBackgroundResId == null) {
                    val outValue = TypedValue()
                    val theme = holder.imageView.context.theme

                    theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

                    selectedBackgroundResId = outValue.resourceId
                }

                holder.imageView.foreground = ContextCompat.getDrawable(holder.imageView.context,
                        selectedBackgroundResId ?: 0)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // The transition name comes from the image id, and getSharedElements reads the
                // same name back.
                ViewCompat.setTransitionName(holder.imageView, TransitionNames.transitionName(null, image.id))

                // The placeholder icon is shown until the thumbnail has loaded.
                ImageRequests.loadImage(context, glide, null, null, image)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .into(holder.imageView)

                holder.imageView.setOnClickListener { onImageClicked(image, it) }
            }
        }

        private fun onAddButtonClicked(view: View) {
            showDialog(ImagePickerFragment.newInstance(), "add_image_dialog")
        }

        private fun onImageClicked(image: Image, view: View) {
            // The order of these labels decides the which index that onButtonClick maps to each
            // ImageAction.
            val items = ArrayList<String>()

            items.add(getString(com.zendelix.showcase.R.string.view))
            items.add(getString(com.zendelix.showcase.R.string.titleImage))
            items.add(getString(com.zendelix.showcase.R.string.edit_image))
            items.add(getString(com.zendelix.showcase.R.string.image_remove))

            // The image id travels as the dialog's tag, because the click arrives later through
            // onButtonClick.
            val dialog = AlertDialogFragment.builder()
                    .setTitle(getString(com.zendelix.showcase.R.string.image))
                    .setNegativeButton(getString(com.zendelix.showcase.R.string.cancel))
                    .setItems(items)
                    .setTags(CollectionUtils.wrap(image.id))
                    .setCancelableOnTouchOutside(true)
                    .setCancelable2(true)
                    .build()

            // onButtonClick uses this tag to route the click back to the image actions.
            showDialog(dialog, TAG_UPDATE_IMAGE_DIALOG)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    companion object Factory {
        private val STATE_IMAGES = "images"
        private val STATE_IMAGE_URI = "image_uri"

        private val ARG_HEADER_TITLE = "header_title"

        private val TAG_UPDATE_IMAGE_DIALOG = "update_image_dialog"

        @JvmStatic
        fun newInstance(headerTitle: String?): EditImagesFragment {
            val arguments = Bundle()
            arguments.putString(ARG_HEADER_TITLE, headerTitle)
            val editImagesFragment = EditImagesFragment()
            editImagesFragment.arguments = arguments
            return editImagesFragment
        }
    }

    /**
     * Implemented by the owner. The fragment reports each user intent here and leaves changing the
     * images to the owner.
     */
    interface ImageListener {
        fun onSeeAll(fragment: EditImagesFragment)
        fun onImageLocation(fragment: EditImagesFragment, imageUri: Uri, location: Location?)
        fun onImageAction(fragment: EditImagesFragment, imagePath: String, action: ImageAction)
        fun onImagesSelected(fragment: EditImagesFragment, images: List<Image>)
    }
}
