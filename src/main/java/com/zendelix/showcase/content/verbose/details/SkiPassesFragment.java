/*
 * Renders the ski pass section of a ski resort. For each pass it adds a large title, a price
 * table, and a divider. The table has a bold gray header row plus one row per ticket price.
 * Optional rows for free-for-children information, included slope length and lift count follow,
 * with a second divider only when at least one of them was added. addPriceRow builds each
 * three-column table row, and addValueRow builds each label and value row.
 */
package com.zendelix.showcase.content.verbose.details;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.TicketPriceInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.geo.ViewUtils;

import androidx.core.content.ContextCompat;

/**
 * Contains all important information which prices are possible for a ski-lift.
 */
public class SkiPassesFragment extends OoiDetailFragment {

    /**
     * Only ooi of type SKIRESORT get this module.
     */
    public static boolean isSkiResort(OoiDetailed ooi) {
        return ooi.getType() == OoiType.SKIRESORT;
    }

    /**
     * Stores the ski passes title resource under "module_title_id"; no other argument is passed.
     */
    public static SkiPassesFragment newInstance(Context context) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.skipasses);

        SkiPassesFragment fragment = new SkiPassesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void handle(SkiResort ooi) {
        // A null ski pass list adds nothing.
        if (ooi.getSkiPasses() != null) {
            // The 16 dp padding is computed once and reused for every pass title.
            int defaultPadding = DisplayUtils.dpToPx(requireContext(), 16);
            for (SkiPass skiPass : ooi.getSkiPasses()) {

                TextView titleView = new TextView(getContext());
                titleView.setText(skiPass.getTitle());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                titleView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
                ViewUtils.applyTextStyle(titleView);
                addToContainer(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TableLayout tableLayout = new TableLayout(getContext());
                // Stretching all columns distributes the table width across the three columns,
                // whose cells are created with width 0 in addPriceRow.
                tableLayout.setStretchAllColumns(true);
                tableLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The header row uses localized labels for pass, adults and kids, with the gray
                // background and bold text; data rows pass 0 for no background.
                addPriceRow(tableLayout, getString(R.string.skipasses), getString(R.string.adults), getString(R.string.kids), com.zendelix.showcase.R.color.oa_gray_e7, true);
                for (TicketPriceInfo priceInfo : skiPass.getTicketPriceInfo()) {
                    addPriceRow(tableLayout, priceInfo.getTitle(), priceInfo.getAdultPriceText(), priceInfo.getChildPriceText(), 0, false);
                }
                addToContainer(tableLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LayoutHelper.addDivider(requireContext(), getContainer());

                if (skiPass.getChildFreeUntil() != null) {
                    // The free-for-children value is shown unformatted, as the row's value text.
                    addValueRow(getString(R.string.kids_free_of_charge), skiPass.getChildFreeUntil());
                }
                // A slope length or lift count of zero or less skips its row.
                if (skiPass.getSlopeLength() > 0) {
                    // A distance formatter is built from the host fragment's context for each pass
                    // that has a positive slope length.
                    DistanceFormatter formatter = OoiFormatter.create(getHostFragment().getContext()).getDistanceFormatter();
                    addValueRow(getString(R.string.skiruns_inclusive), formatter.format(skiPass.getSlopeLength()));
                }
                if (skiPass.getLiftCount() > 0) {
                    addValueRow(getString(R.string.lifts_inclusive), Integer.toString(skiPass.getLiftCount()));
                }
                // Repeats the three conditions above, so the closing divider appears only when at
                // least one optional row was added.
                if (skiPass.getChildFreeUntil() != null || skiPass.getSlopeLength() > 0 || skiPass.getLiftCount() > 0) {
                    LayoutHelper.addDivider(requireContext(), getContainer());
                }
            }
        }
    }

    /**
     * Adds a full-width row that shows the title as the button text and the value as its value
     * text. The transparent divider keeps these rows visually unseparated.
     */
    protected void addValueRow(String title, String price) {
        SelectionButton selectionButton = new SelectionButton(getContext(), null, true);
        selectionButton.setText(title);
        selectionButton.setTextSize(16);
        selectionButton.setValueText(price);
        selectionButton.setDividerColor(new ColorDrawable(ContextCompat.getColor(requireContext(), R.color.oa_transparent)));
        selectionButton.refresh();
        addToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * backgroundColor is a colour resource ID, and 0 leaves the row's default background. Each
     * row's height comes from skipass_cell_height.
     */
    private void addPriceRow(TableLayout tableLayout, String dateText, String adultPriceText, String childPriceText, int backgroundColor, boolean isBold) {
        TableRow row = new TableRow(getContext());
        final int padding = DisplayUtils.dpToPx(requireContext(), 7);
        if (backgroundColor != 0) {
            row.setBackgroundResource(backgroundColor);
        }
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.skipass_cell_height)));

        // One LayoutParams with width 0 is shared by all three cells, leaving column widths to the
        // table's column stretching.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(getContext());
        textView.setText(dateText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(padding, 0, padding, 0);
        // Each cell is at least 46 dp tall.
        textView.setMinHeight(DisplayUtils.dpToPx(requireContext(), 46));
        row.addView(textView);

        TextView adultPriceTextView = new TextView(getContext());
        adultPriceTextView.setText(adultPriceText);
        adultPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        adultPriceTextView.setGravity(Gravity.CENTER);
        adultPriceTextView.setLayoutParams(layoutParams);
        adultPriceTextView.setPadding(padding, 0, padding, 0);
        adultPriceTextView.setMinHeight(DisplayUtils.dpToPx(requireContext(), 46));
        row.addView(adultPriceTextView);

        TextView childPriceTextView = new TextView(getContext());
        childPriceTextView.setText(childPriceText);
        childPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        childPriceTextView.setGravity(Gravity.CENTER);
        childPriceTextView.setLayoutParams(layoutParams);
        childPriceTextView.setPadding(padding, 0, padding, 0);
        childPriceTextView.setMinHeight(DisplayUtils.dpToPx(requireContext(), 46));
        row.addView(childPriceTextView);

        // Only the header call passes isBold, which styles all three of its cells with
        // ViewUtils.applyTextStyle.
        if (isBold) {
            ViewUtils.applyTextStyle(textView);
            ViewUtils.applyTextStyle(adultPriceTextView);
            ViewUtils.applyTextStyle(childPriceTextView);
        }

        // Rows are appended in call order, so the header always comes first.
        tableLayout.addView(row);
    }

}
