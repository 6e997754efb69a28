/*
 * Lets the user create or edit a Task in one of two modes, a plain task or an inspection, chosen
 * by a boolean argument. The companion factories build the arguments, including a nested
 * initial_args bundle, and both bundles carry the related objects. onCreate rejects the fragment
 * unless each bundle yields a valid first related object. onCreateView shows only the widgets for
 * the current mode, and each user change (text, done switch, picked date, picked assignees) is
 * pushed into the view model through update. bindOoi writes a Task back into whichever widgets
 * exist, while date and assignee pickers report back through onDateSelected and
 * onSelectionChanged.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.iso8601Timestamp
import com.zendelix.showcase.content.treepicker.TreePickerFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerDialog
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.hasInspectionDate
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.viewmodel.TaskViewModel
import com.zendelix.showcase.R
import java.util.concurrent.TimeUnit

/**
 * Edit/add [Task].
 *
 * InitialArgs _must_ have `relatedOois` set as [BundleUtils.putRelatedOois] to what the OOI [Task] belongs to!
 */
class TaskEditFragment : BaseGastronomyFragment<Task, Task.Builder>(), TreePickerFragment.SelectionListener,
    DatePickerDialog.DatePickerListener {

    /**
     * Set in onCreate from the first related object in the arguments, which must be valid or
     * onCreate throws.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Set in onCreate, so bindOoi and onDateSelected must not run before onCreate.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * These stay null until onCreateView, and only one mode's widgets are ever assigned, so every
     * use goes through a safe call.
     */
    private var taskTextField: EditText? = null
    private var inspectionDateButton: SelectionButton? = null
    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null
    private var doneSwitch: SwitchCompat? = null

    /**
     * Missing arguments count as false, so the fragment then acts as a plain task editor.
     */
    private val isInspection: Boolean
        get() = arguments?.getBoolean(EXTRA_IS_INSPECTION) == true

    /**
     * Returns true for a plain task and false for an inspection.
     */
    override fun onSearchClosed(): Boolean =
        !isInspection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The formatter depends on the context, so it cannot be built before the fragment is
        // attached.
        dateFormatter = OoiFormatter.create(requireContext()).dateFormatter

        // These must always be passed!
        relatedOoi =
            arguments?.let { BundleUtils.getRelatedOois(it, EXTRA_RELATED_OOI) }?.firstOrNull()?.takeIf { it.isValid }
                ?: throw IllegalArgumentException("Must not be started without relatedOois argument")

        // The outer arguments and the nested initial_args are checked separately, and both need
        // the related objects under the same key.
        validateInitialArgs()
    }

    @LayoutRes
    override fun getLayoutResId(): Int {
        return R.layout.layout_edit_task
    }

    override fun isRecentlyViewedTracked(): Boolean {
        return false
    }

    override fun onAddClicked(): Boolean {
        return false
    }

    override fun isDeleteAllowed(): Boolean {
        return false
    }

    override fun openGeometryEditor() {
        // Not available
    }

    override fun createViewModel(): OoiEditViewModel<Task, Task.Builder> {
        return ViewModelProvider(this).get(TaskViewModel::class.java)
    }

    private fun validateInitialArgs() {
        val initialArgs = arguments?.getBundle("initial_args")

        // These must always be passed!
        val relatedOoi = initialArgs?.let { BundleUtils.getRelatedOois(it, EXTRA_RELATED_OOI)?.firstOrNull() }
        // require throws IllegalArgumentException when the nested bundle is absent, holds no
        // related object, or its first one is invalid.
        require(relatedOoi != null && relatedOoi.isValid) { "Invalid InitialArgs provided" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))
        // This screen never offers the right-hand button.
        rightButton?.visibility = View.GONE

        taskTextField = binder.findView(R.id.edit_text_task)
        registerTextWatcher(taskTextField, object : TextChangeListener() {
            override fun onTextChanged(s: Editable) {
                // Each keystroke replaces the task's texts with a new Texts holding only the long
                // text.
                viewModel.update { texts(Texts.builder().longText(s.toString()).build()) }
            }
        })

        // Inspection mode shows only the inspection date. Task mode shows the done switch,
        // assignees and due date, and the buttons of the other mode stay null.
        if (isInspection) {
            binder.findView<View>(R.id.layout_inspection_details)?.visibility = View.VISIBLE
            binder.findView<View>(R.id.layout_task_details)?.visibility = View.GONE

            inspectionDateButton = binder.findView(R.id.btn_date_of_inspection)
            inspectionDateButton?.setStartImage(R.drawable.ic_date_range_24dp)
            inspectionDateButton?.setOnClickListener { openInspectionDatePicker(it) }
        } else {
            binder.findView<View>(R.id.layout_task_details)?.visibility = View.VISIBLE
            binder.findView<View>(R.id.layout_inspection_details)?.visibility = View.GONE

            doneSwitch = binder.findView(R.id.switch_task_done)
            registerCheckedListener(doneSwitch, object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    onTaskDoneChanged(buttonView, isChecked)
                }
            })

            assigneesButton = binder.findView(R.id.btn_assignees)
            assigneesButton?.setStartImage(R.drawable.ic_user_24dp)
            assigneesButton?.setOnClickListener { openAssigneesPicker(it) }

            dueDateButton = binder.findView(R.id.btn_due_date)
            dueDateButton?.setStartImage(R.drawable.ic_date_range_24dp)
            dueDateButton?.setOnClickListener { openDueDatePicker(it) }
        }

        return binder.root
    }

    private fun openInspectionDatePicker(v: View) {
        // The dialog gets now as its first value and a span from 365 days before now
        // (31,536,000,000 ms earlier) up to now. An inspection date can therefore only lie in the
        // past year.
        val fragment = DatePickerDialog.newInstance(
            System.currentTimeMillis(),
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
            System.currentTimeMillis())
        // The tag is what onDateSelected later uses to route the picked date to dateOfInspection.
        showDialog(fragment, TAG_INSPECTION_DATE_FRAGMENT)
    }

    private fun onTaskDoneChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The switch shows "done", so checking it stores isOpen as false and unchecking stores
        // true.
        viewModel.update { isOpen(!isChecked) }
    }

    private fun openAssigneesPicker(v: View) {
        // This returns early while FragmentUtils.isAttached is false, so no transaction is started
        // then.
        if (!FragmentUtils.isAttached(this)) return

        // The keyboard is hidden first so it does not stay open over the picker.
        hideKeyboard()

        val title = resources.getString(R.string.assigned_persons)

        // Preselects the ids of the current assignees and drops any null id. With no loaded task
        // the set is null. The picked users come back through onSelectionChanged.
        val fragment = TreePickerFragment.builder()
            .setTitle(title)
            .setShowAssumeButton(true)
            .setSingleSelect(false)
            .setPreselectedItems(viewModel.detailed.value?.assignees?.mapNotNull { it.id }?.toSet())
            .build()

        // Adding the picker to the back stack lets the back key close it and return to this
        // editor.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun openDueDatePicker(v: View) {
        // Mirrors the inspection picker but looks forward: from now to 365 days after now, so due
        // dates can only be set within the coming year.
        val fragment = DatePickerDialog.newInstance(
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365))

        showDialog(fragment, TAG_DUE_DATE_FRAGMENT)
    }

    /**
     * A null task leaves the widgets unchanged. Widgets of the other mode are null, and their
     * lines do nothing.
     */
    override fun bindOoi(task: Task?) {
        if (task == null) return

        inspectionDateButton?.setSubText(task.dateOfInspection?.let { dateFormatter.format(it).format(FORMAT_DATE_TIME_SHORT) })
        // Assignee titles are joined with the default ", " separator, and null assignees clear the
        // subtext.
        assigneesButton?.setSubText(task.assignees?.joinToString(transform = { it.title }))
        dueDateButton?.setSubText(task.dueAt?.let { dateFormatter.format(it).format(FORMAT_DATE_TIME_SHORT) })
        // Inverts isOpen to match the switch, which shows the task as done.
        doneSwitch?.isChecked = !task.isOpen
        TextViewUtils.setText(taskTextField, task.texts?.long)
    }

    override fun onDateSelected(fragment: DatePickerDialog, dateMillis: Long) {
        val tag = fragment.tag
        // The dialog's tag picks the field to update. A tag matching neither constant is ignored.
        when (tag) {
            TAG_DUE_DATE_FRAGMENT -> {
                viewModel.update {
                    // The picked milliseconds are converted to an ISO 8601 string before being
                    // stored on the builder.
                    dueAt(dateFormatter.format(dateMillis).toIso8601())
                }
            }
            TAG_INSPECTION_DATE_FRAGMENT -> {
                viewModel.update {
                    dateOfInspection(dateFormatter.format(dateMillis).toIso8601())
                }
            }
        }
    }

    override fun onSelectionChanged(responsibles: List<UserSnippet>) {
        // Replaces the whole assignee list with the picker's selection and does not merge it.
        viewModel.update { assignees(responsibles) }
    }

    companion object {
        private const val TAG_DUE_DATE_FRAGMENT = "date_picker_due_date"
        private const val TAG_INSPECTION_DATE_FRAGMENT = "date_picker_date_of_inspection"

        private const val EXTRA_IS_INSPECTION = "is_inspection"
        private const val EXTRA_RELATED_OOI = "relatedOois"

        /**
         * The flags combine to show the date with its year and an abbreviated month. No
         * time-of-day flag is included.
         */
        private const val FORMAT_DATE_TIME_SHORT =
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH

        @JvmStatic
        fun newInstance(objectId: String?, isInspection: Boolean, relatedOoi: RelatedOoi): TaskEditFragment {
            return createWithOois(objectId, isInspection, listOf(relatedOoi))
        }

        /** Edits the task of [snippet]; one with an inspection date is an inspection. */
        @JvmStatic
        fun fromSnippet(snippet: TaskSnippet): TaskEditFragment {
            // A snippet with an inspection date opens in inspection mode. A null content list
            // becomes empty, and onCreate then throws because no related object is found.
            return createWithOois(snippet.id, snippet.dateOfInspection != null, snippet.forContentList.orEmpty())
        }

        @JvmStatic
        fun createWithOois(objectId: String?, isInspection: Boolean, relatedOois: List<RelatedOoi>): TaskEditFragment {
            // Both bundles built here are required by onCreate and validateInitialArgs, so
            // fragments made without this path are rejected.
            val fragment = TaskEditFragment()

            val args = Bundle()
            // A non-null id means an existing object is edited and selects an "edit" title. A null
            // id selects a "new" title and stores no id.
            if (objectId != null) {
                args.putString("ooi_id", objectId)
                args.putInt(
                    "module_title_id",
                    when {
                        isInspection -> R.string.edit_inspection
                        else -> R.string.edit_task
                    }
                )
            } else {
                args.putInt(
                    "module_title_id",
                    when {
                        isInspection -> R.string.new_inspection
                        else -> R.string.new_task
                    }
                )
            }
            BundleUtils.putRelatedOois(args, EXTRA_RELATED_OOI, relatedOois)
            args.putBoolean(EXTRA_IS_INSPECTION, isInspection)

            val initialArgs = Bundle()
            // A new inspection is prefilled with the current time as its inspection date.
            if (isInspection) {
                initialArgs.putString("dateOfInspection", iso8601Timestamp())
            }
            BundleUtils.putRelatedOois(initialArgs, EXTRA_RELATED_OOI, relatedOois)
            // Plain tasks start open and inspections start closed (isOpen false).
            initialArgs.putBoolean("is_open", !isInspection)
            args.putBundle("initial_args", initialArgs)

            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun createFromSnippet(task: TaskSnippet): TaskEditFragment {
            // Like fromSnippet, but the inspection mode comes from hasInspectionDate, and the
            // content list is passed without replacing null.
            return createWithOois(task.id, task.hasInspectionDate(), task.forContentList)
        }
    }

}
