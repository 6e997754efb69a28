/*
 * Lets the user pick the exposition set of a tour in a custom exposition view and reveals the
 * detail blocks named by a list of resolvable views. Enum values cross the Bundle as int arrays of
 * ordinals. newInstance writes them, onCreateView decodes them, and it prefers saved state over
 * the arguments for the selection. Selections coming back from the view replace the held set and
 * go to the injected listener. onSaveInstanceState writes the set back out so it can be restored
 * after recreation.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView

import com.zendelix.showcase.R

/**
 * Module fragment for editing the exposition of a tour.
 */
public class EditExpositionFragment : ModuleFragment(), EditExpositionView.ExpositionListener {

    /**
     * Injected by the base fragment; when null, selections are kept locally but not forwarded.
     */
    @BaseFragment.Inject
    private var listener: ExpositionChangeListener? = null

    /**
     * Current selection, null until onCreateView decodes it; updated on every change from the view
     * and persisted as ordinals.
     */
    private var expositions: HashSet<Exposition>? = null

    private var editView: EditExpositionView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)
        setupToolbar(binder.findView<Toolbar>(R.id.toolbar))

        editView = binder.findView<EditExpositionView>(R.id.edit_details_exposition)?.apply { addListener(this@EditExpositionFragment) }

        // When a saved state exists but holds no exposition array, the result is null and the
        // arguments are not consulted. Ordinals map through the enum's declaration order, so
        // reordering Exposition changes what stored arrays mean, and an out-of-range ordinal
        // throws.
        expositions = if (savedInstanceState != null) {
            savedInstanceState.getIntArray(EXPOSITION_KEY)?.map { Exposition.values()[it] }?.toHashSet()
        } else {
            arguments?.getIntArray(EXPOSITION_KEY)?.map { Exposition.values()[it] }?.toHashSet()
        }

        // Blocks are only ever made visible here, never hidden. For example, a list holding just
        // EXPOSITION_AND_RISK_POTENTIAL_EDIT shows only the exposition block, and any other view
        // type is logged.
        arguments?.getIntArray(RESOLVABLE_VIEWS_KEY)?.map { ResolvableView.values()[it] }?.forEach { currentView ->
            when (currentView) {
                ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> binder.findView<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE
                ResolvableView.BELAY_BLOCK_EDIT -> binder.findView<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE

                // no supported view
                else -> Logger2.log(this::class.java.name, "Current Block not supported: ${currentView.mRawValue}")
            }
        }

        // show the restored or initial expositions
        expositions?.let { editView?.setExpositions(it, true) }
        editView?.addListener(this)

        val view = binder.root
        onViewAttached(view)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection writes a null array, which onCreateView then restores as null.
        outState.putIntArray(EXPOSITION_KEY, expositions?.map { it.ordinal }?.toIntArray())
    }

    /**
     * The listener is told first, then a mutable copy is stored so the set later saved to state
     * matches what was reported.
     */
    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsSelected(expositions)
        this@EditExpositionFragment.expositions = expositions.toHashSet()
    }

    public interface ExpositionChangeListener {
        public fun onExpositionsSelected(expositions: Set<Exposition>)
    }

    public companion object {

        @JvmStatic
        public fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>): EditExpositionFragment {

            val arguments = Bundle()
            arguments.putInt("module_title_id", com.zendelix.showcase.R.string.details)
            // For non-tour objects only the title and id are stored, so no selection is restored
            // and no block is revealed.
            arguments.putString("ooi_id", ooi.id)

            // type tour
            if (ooi.type == OoiType.TOUR) {
                // If the type says tour but the object is not a Tour instance, the safe cast
                // yields null and no exposition array is stored.
                arguments.putIntArray(EXPOSITION_KEY, (ooi as? Tour)?.expositions?.map { it.ordinal }?.toIntArray())
                arguments.putIntArray(RESOLVABLE_VIEWS_KEY, resolvableViews.map { it.ordinal }.toIntArray())
            }

            return EditExpositionFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Argument names.
         */
        private const val EXPOSITION_KEY = "exposition"
        /**
         * These keys are shared by the arguments and the saved state, so both sources decode the
         * same way.
         */
        private const val RESOLVABLE_VIEWS_KEY = "resolvable_views"

    }
}
