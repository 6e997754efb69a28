/*
 * A fragment that edits three getting-there texts and a public-transport-friendly switch. The
 * factory turns an OoiDetailed into an arguments bundle: one boolean, plus one string per non-null
 * text, keyed by the TextField name. onCreateView fills the views from those arguments first and
 * only then attaches listeners. Because of that order, the restored values are not reported, and
 * every later edit or toggle goes to the injected Listener. TextField.applyTo writes an edited
 * value back into an OoiDetailedBuilder.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SimpleTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.R

class EditGettingThereFragment : ModuleFragment() {

    interface Listener {
        fun onFriendlyChanged(friendly: Boolean)
        fun onTextChanged(textField: TextField, text: String)
    }

    enum class TextField {
        PUBLIC_TRANSIT, GETTING_THERE, PARKING
        ;

        /** Writes [text] as this text of the object that [builder] builds, keeping its other texts. */
        fun applyTo(builder: OoiDetailedBuilder<*, *>, text: String) {
            // The existing texts are copied into a new builder, or a fresh builder is used when
            // there are none. This way only the chosen field changes and the other texts stay as
            // they were.
            val texts = builder.getTexts()?.newBuilder() ?: Texts.builder()
            when (this) {
                PUBLIC_TRANSIT -> texts.publicTransit(text)
                GETTING_THERE -> texts.gettingThere(text)
                PARKING -> texts.parking(text)
            }
            builder.texts(texts.build())
        }
    }

    /**
     * This is filled by injection. While it is null, edits and toggles are dropped.
     */
    @field:BaseFragment.Inject
    private var listener: Listener? = null

    /**
     * Each field gets its own watcher, which reports the whole current text after every change.
     * Clearing a field reports an empty string.
     */
    private fun createTextWatcher(textField: TextField): TextWatcher {
        return object : SimpleTextWatcher() {
            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(textField, editable.toString())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)

        setupToolbar(binder.findView(R.id.toolbar))

        val editPublicTransport = binder.findView<android.widget.EditText>(R.id.edit_text_public_transport)

        val switchFriendly = binder.findView<Switch>(R.id.switch_public_transport_friendly)

        val editGettingThere = binder.findView<android.widget.EditText>(R.id.edit_text_getting_there)
        val editParking = binder.findView<android.widget.EditText>(R.id.edit_text_parking)

        // If the fragment has no arguments, the views keep their layout defaults. A text whose key
        // was never put gives null from getString.
        arguments?.let {
            switchFriendly.isChecked = it.getBoolean(PUBLIC_TRANSPORT_FRIENDLY, false)

            TextViewUtils.setText(editPublicTransport, it.getString(TextField.PUBLIC_TRANSIT.name))
            TextViewUtils.setText(editGettingThere, it.getString(TextField.GETTING_THERE.name))
            TextViewUtils.setText(editParking, it.getString(TextField.PARKING.name))
        }

        // This is attached after isChecked was set from the arguments, so the initial state does
        // not reach the listener.
        switchFriendly.setOnCheckedChangeListener { buttonView, isChecked -> listener?.onFriendlyChanged(isChecked) }

        // Watchers are added after the texts were set, so filling the fields does not trigger
        // onTextChanged.
        editPublicTransport.addTextChangedListener(createTextWatcher(TextField.PUBLIC_TRANSIT))
        editGettingThere.addTextChangedListener(createTextWatcher(TextField.GETTING_THERE))
        editParking.addTextChangedListener(createTextWatcher(TextField.PARKING))

        onViewAttached(binder.getRoot())

        return binder.getRoot()
    }

    companion object Factory {
        /**
         * Key for the friendly flag. The texts use TextField.name as their keys.
         */
        const val PUBLIC_TRANSPORT_FRIENDLY = "public_transport_friendly"

        // TextField.name as keys

        private fun extractTexts(texts: Texts?): Map<TextField, String> {
            // Collects the three texts and then drops the nulls. For example, publicTransit "Bus
            // 7" with null gettingThere and parking gives {PUBLIC_TRANSIT: "Bus 7"}. A null texts
            // object gives an empty map.
            val map = mutableMapOf<TextField, String?>()

            if (texts != null) {
                map[TextField.PUBLIC_TRANSIT] = texts.publicTransit
                map[TextField.GETTING_THERE] = texts.gettingThere
                map[TextField.PARKING] = texts.parking
            }

            // Only clean values
            return map.filterValues { it != null }.mapValues { it.value!! }
        }

        @JvmStatic
        fun newInstance(textValues: Map<TextField, String>, publicTransportFriendly: Boolean): EditGettingThereFragment {
            val args = Bundle()
            // Stored as a string resource id, not as resolved text.
            args.putInt("module_title_id", com.zendelix.showcase.R.string.gettingThereAndApproaches)

            args.putBoolean(PUBLIC_TRANSPORT_FRIENDLY, publicTransportFriendly)

            // Fields missing from the map get no key, so onCreateView reads null for them.
            textValues.forEach { (textField, text) -> args.putString(textField.name, text) }

            val fragment = EditGettingThereFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun fromOoi(ooi: OoiDetailed): EditGettingThereFragment {
            val texts = extractTexts(ooi.texts)
            // Only a Tour can carry the flag here. Any other OoiDetailed, or a Tour without the
            // label, gives false.
            val publicTransportFriendly = (ooi as? Tour)?.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) ?: false
            return newInstance(texts, publicTransportFriendly)
        }
    }
}
