/*
 * Builds the contact section of a detail screen for points of interest, gastronomy, huts, lodgings
 * and ski resorts by appending views to the inherited container. Each handle overload passes its
 * ooi's title and contact to addContactWithLandlord. That method first adds an HTML address block
 * headed by the title, then one labelled, linkified row for each phone, cell phone, fax, email and
 * homepage value that is present. Huts also pass landlord info, shown in bold above the address,
 * and then get a holder block naming the alpine club and section. Views appear in the order these
 * calls add them.
 */
package com.zendelix.showcase.content.verbose.details;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.content.verbose.DetailedOoiUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.showcase.framework.geo.ViewUtils;

/**
 * Shows a contact table for an ooi.
 */
public class ContactFragment extends OoiDetailFragment {

    /**
     * Visible when DetailedOoiUtils reports contact data and the ooi, cast to OoiSnippet, is not
     * an unclassified POI; the cast requires every detailed ooi passed here to also be an
     * OoiSnippet.
     */
    public static boolean isVisible(OoiDetailed ooi) {
        return DetailedOoiUtils.hasContact(ooi) && !SnippetExtensionsKt.isNotClassifiedPoi((OoiSnippet) ooi);
    }

    /**
     * Returns a new fragment whose only argument is the contact title resource under
     * "module_title_id".
     */
    public static ContactFragment onAddClicked() {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.contact);

        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void handle(Poi ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Gastronomy ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Hut ooi) {
        // The contact block is added before the holder block, so the holder block appears below
        // it.
        addContactWithLandlord(ooi.getTitle(), ooi.getContact(), ooi.getLandlordInfo());
        addHolderInfo(ooi.getHolderInfo());
    }

    @Override
    public void handle(Lodging ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(SkiResort ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    private void addContact(final String caption,
                            final Contact contact) {

        // A null landlord means no bold name line comes before the address.
        addContactWithLandlord(caption, contact, null);
    }

    private void addContactWithLandlord(final String caption,
                                        final Contact contact,
                                        final LandlordInfo landlordInfo) {
        // A null contact adds nothing at all, neither the address block nor any rows.
        if (contact != null) {
            final Address address = contact.getAddress();
            // The address block needs both a caption, which becomes its header, and an address; if
            // either is missing only the block is skipped, and the rows below are still added.
            if (caption != null && address != null) {
                String landlordInfoText = "";
                if (landlordInfo != null && landlordInfo.getName() != null) {
                    // For example, a landlord named X gives "<strong>X</strong><br>", so the name
                    // sits on its own bold line above the address.
                    landlordInfoText = "<strong>" + landlordInfo.getName() + "</strong>" + "<br>";
                }
                // formatAddress receives "<br>" as its separator, and its result is appended after
                // the optional landlord line to form one HTML description.
                String addressText = landlordInfoText.concat(SnippetExtensionsKt.formatAddress(address, "<br>"));
                LayoutHelper.addHeaderAndDescription(requireContext(), getContainer(), caption, addressText, false);
            }

            final String phone = contact.getPhone();
            final String cellPhone = contact.getCellPhone();
            final String fax = contact.getFax();
            final String email = contact.getEmail();
            final String homepage = contact.getHomepage();
            // Each row is added only when its value is non-null, always in the order phone, cell
            // phone, fax, email, homepage; an empty string still produces a row.
            if (phone != null) {
                addRow(R.string.poi_telefone_nr, phone);
            }
            if (cellPhone != null) {
                addRow(R.string.cell_phone, cellPhone);
            }
            if (fax != null) {
                addRow(R.string.fax_nr, fax);
            }
            if (email != null) {
                addRow(R.string.email, email);
            }
            if (homepage != null) {
                addRow(R.string.poi_webAddress, homepage);
            }
        }
    }

    /**
     * Builds HTML lines for the alpine club and then the section. Each line becomes "<a
     * href='url'>name</a><br>" when it has a URL, or just "name<br>" without one. A null
     * holderInfo adds nothing, but if holderInfo has neither club nor section the holder header is
     * still added with empty text.
     */
    private void addHolderInfo(HolderInfo holderInfo) {
        if (holderInfo != null) {
            String holderInfoText = "";
            if (holderInfo.getAlpineClub() != null) {
                String alpineClubName = holderInfo.getAlpineClub().getName();
                String alpineClubUrl = holderInfo.getAlpineClub().getUrl();
                if (alpineClubUrl != null) {
                    holderInfoText = holderInfoText.concat("<a href='").concat(holderInfo.getAlpineClub().getUrl()).concat("'>")
                            .concat(alpineClubName).concat("</a><br>");
                } else {
                    holderInfoText = holderInfoText.concat(alpineClubName).concat("<br>");
                }
            }
            if (holderInfo.getSection() != null) {
                String sectionName = holderInfo.getSection().getName();
                String sectionUrl = holderInfo.getSection().getUrl();
                if (sectionUrl != null) {
                    holderInfoText = holderInfoText.concat("<a href='").concat(holderInfo.getSection().getUrl()).concat("'>")
                            .concat(sectionName).concat("</a><br>");
                } else {
                    holderInfoText = holderInfoText.concat(sectionName).concat("<br>");
                }

            }
            LayoutHelper.addHeaderWithDescription(requireContext(), getContainer(), R.string.holder, holderInfoText, com.zendelix.showcase.R.color.oa_gray_e7);
        }
    }

    /**
     * Resolves the label resource to a string and hands it to addLinkRow.
     */
    private void addRow(int resId, String info) {
        addLinkRow(getString(resId), info);
    }

    /**
     * Each row is a horizontal layout padded with the activity margins, with a fixed-width title
     * column followed by the value.
     */
    private void addLinkRow(String title, String info) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int paddingH = getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.activity_horizontal_margin);
        int paddingV = getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.activity_vertical_margin_small);
        rowLayout.setPaddingRelative(paddingH, paddingV, paddingH, paddingV);

        final TextView titleTextView = new TextView(getContext());
        ViewUtils.applyTitleStyle(titleTextView);

        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titleTextView.setGravity(Gravity.START);
        titleTextView.setText(title);

        // Every title gets the same width from ooi_contact_table_width, so the values line up in
        // one column across all rows.
        int tableWidth = requireContext().getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.ooi_contact_table_width);
        rowLayout.addView(titleTextView, tableWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView infoTextView = new TextView(getContext());
        infoTextView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        infoTextView.setText(info);
        rowLayout.addView(infoTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Linkify only scans text that is already set, so it must run after setText; Linkify.ALL
        // turns recognised web addresses, email addresses and phone numbers into clickable links.
        Linkify.addLinks(infoTextView, Linkify.ALL);

        // Each row spans the full width and is appended below the rows added before it.
        addToContainer(rowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
