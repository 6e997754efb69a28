/*
 * Lists the upcoming dates of an event as a stack of full-width selection buttons. handle(Event)
 * adds one button per NextDate text, in the order getNextDates returns them. Each button is
 * appended to the inherited container.
 */
package com.zendelix.showcase.content.verbose.details;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import androidx.core.content.ContextCompat;

/**
 * All dates for an {@link Event}.
 */
public class EventDatesFragment extends OoiDetailFragment {

    /**
     * Only ooi of type EVENT get this module.
     */
    public static boolean isEvent(OoiDetailed ooiDetailed) {
        return ooiDetailed.getType() == OoiType.EVENT;
    }

    /**
     * The module title is stored under "module_title_id" as a string resource ID.
     */
    public static EventDatesFragment newInstance(Context context) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.allDates);

        EventDatesFragment fragment = new EventDatesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void handle(Event ooi) {
        // Each date is shown using its own text; the dates are not sorted or filtered here.
        for (NextDate nextDate : ooi.getNextDates()) {
            addDateButton(nextDate.getText());
        }
    }

    private void addDateButton(String text) {
        SelectionButton selectionButton = new SelectionButton(getContext());
        selectionButton.refresh();
        // The text size is 5 dp converted to pixels for the current display density.
        selectionButton.setTextSize(DisplayUtils.dpToPx(requireContext(), 5));
        selectionButton.setText(text);
        // Each button's divider uses the gray divider colour, and the button spans the container
        // width.
        selectionButton.setDividerColor(new ColorDrawable(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_gray_divider)));
        addToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
