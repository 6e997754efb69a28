/*
 * Builds a bottom-sheet dialog that shows a titled description with a short text, a long text, an
 * optional extra titled section and, unless suppressed, an ad. The three static factories all end
 * in the string-based one, which packs every value into the fragment's argument Bundle.
 * onCreateView later reads those same keys back, so the key strings in the factory and in
 * onCreateView must stay identical. The detailed-object factory needs a Context to resolve string
 * resources before the Bundle is built; the project-page factory does not.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.framework.AdManager;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.dialog.SheetDialogFragment;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.framework.views.ViewBinder;

public class DescriptionDialogFragment extends SheetDialogFragment {

    public static DescriptionDialogFragment newInstance(Context context, @NonNull OoiDetailed ooi, boolean hideAd) {
        // Chooses the heading from the object's type via SnippetHelper, e.g. a TOUR gets
        // R.string.theTour and any type without its own case gets R.string.description.
        @StringRes int titleRes = SnippetHelper.getDescriptionTitleRes(ooi);

        String moduleTitle;
        String shortText;
        String longText;
        @StringRes int additionalTitleRes = 0;
        String additionalTitle = null;
        String additionalText = null;

        moduleTitle = context.getString(titleRes);
        // getTexts() may be null, in which case both texts stay null and are handed on as null
        // Bundle values.
        shortText = ooi.getTexts() != null ? ooi.getTexts().getShort() : null;
        longText = ooi.getTexts() != null ? ooi.getTexts().getLong() : null;

        // The extra section is filled only when the object has a tip: any non-null tip sets the
        // tip heading and uses the tip as the body, while a null tip leaves both title and text
        // null.
        String tipText = ooi.getTexts() != null ? ooi.getTexts().getTip() : null;
        if (tipText != null) {
            additionalTitleRes = R.string.tipOfTheAuthor;
            additionalText = tipText;
        }

        // additionalTitleRes stays 0 unless a tip was found, so getString is only called with a
        // real resource id.
        if (additionalTitleRes != 0) {
            additionalTitle = context.getString(additionalTitleRes);
        }

        return newInstance(moduleTitle, shortText, longText, additionalTitle, additionalText, hideAd);
    }

    /**
     * Uses the page's menu title as the dialog title, never sets the extra section, and always
     * passes false for hideAd, so this dialog tries to load an ad. Every text is null when the
     * page has no texts object.
     */
    public static DescriptionDialogFragment newInstance(@NonNull ProjectPage projectPage) {
        return newInstance(
                projectPage.getTexts() != null ? projectPage.getTexts().getMenuTitle() : null,
                projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null,
                projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null,
                null,
                null,
                false
        );
    }

    /**
     * Any of the strings may be null. start_expanded is always stored as true here and is not read
     * anywhere in this class.
     */
    public static DescriptionDialogFragment newInstance(String moduleTitle, String shortText, String longText,
                                                        String additionalTitle, String additionalText, boolean hideAd) {
        Bundle args = new Bundle();
        args.putString("module_title", moduleTitle);
        args.putString("short_text", shortText);
        args.putString("long_text", longText);
        args.putString("additional_title", additionalTitle);
        args.putString("additional_text", additionalText);
        args.putBoolean("start_expanded", true);
        args.putBoolean("hide_advertisement", hideAd);
        DescriptionDialogFragment fragment = new DescriptionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder binder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_bottom_sheet_description_dialog, inflater, container);

        TextView moduleTitle = (TextView) binder.findView(com.zendelix.showcase.R.id.text_title);
        TextView shortText = (TextView) binder.findView(com.zendelix.showcase.R.id.text_short);
        TextView longText = (TextView) binder.findView(com.zendelix.showcase.R.id.text_long);
        TextView additionalTitle = (TextView) binder.findView(com.zendelix.showcase.R.id.text_additional_title);
        TextView additionalText = (TextView) binder.findView(com.zendelix.showcase.R.id.text_additional_text);

        // Without arguments or an attached Context, the inflated layout is returned as is: no text
        // is bound and no ad is requested.
        if (getArguments() != null && getContext() != null) {
            String moduleTitleString = getArguments().getString("module_title");
            // Falls back to a string resource id under module_title_id only when no title string
            // was stored.
            if (moduleTitleString == null && getArguments().containsKey("module_title_id")) {
                moduleTitleString = getContext().getString(getArguments().getInt("module_title_id"));
            }
            String shortTextString = getArguments().getString("short_text");
            String longTextString = getArguments().getString("long_text");
            String additionalTitleString = getArguments().getString("additional_title");
            String additionalTextString = getArguments().getString("additional_text");

            // Each of the five values goes through TextViewUtils.setTextOrHide, null ones
            // included.
            TextViewUtils.setTextOrHide(moduleTitle, moduleTitleString);
            TextViewUtils.setTextOrHide(shortText, shortTextString);
            TextViewUtils.setTextOrHide(longText, longTextString);
            TextViewUtils.setTextOrHide(additionalTitle, additionalTitleString);
            TextViewUtils.setTextOrHide(additionalText, additionalTextString);

            // A missing flag counts as false, so the ad is requested unless hide_advertisement was
            // explicitly set true.
            if (!getArguments().getBoolean("hide_advertisement", false)) {
                AdManager.loadAd(this, (AdMobView) binder.findView(com.zendelix.showcase.R.id.ad_view));
            }
        }

        return binder.getRoot();
    }
}
