/*
 * Offers static helpers that turn snippet data into display values and sizing. One part maps an
 * integer type code read from styled attributes to an OoiType, and maps types to string resources
 * for the type label and the description heading. Another part builds a snippet title, using a
 * formatted goal text for challenge snippets and adding an id prefix when the app configuration
 * asks for ids to be shown. The rest takes an integer display mode and returns padding, margins or
 * layout params for it, with normalizeMode folding unknown modes into mode 2. None of the methods
 * keep state.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter;

public class SnippetHelper {

    /**
     * Maps the snippet type attribute (index 1) to an OoiType.
     */
    @Nullable
    public static OoiType getOoiTypeFromAttributes(@Nullable TypedArray ta) {
        if (ta == null) {
            return null;
        }

        // Reads the value at index 1 of the array with -1 as the default, so a missing attribute
        // yields null.
        int snippetType = ta.getInt(1, -1);
        OoiType type = null;
        switch (snippetType) {
            // Codes 1 to 30 each map to one type. -1, 0 and any code outside that range leave type
            // null.
            case -1:
                type = null;
                break;
            case 1:
                type = OoiType.TOUR;
                break;
            case 2:
                type = OoiType.TRACK;
                break;
            case 3:
                type = OoiType.POI;
                break;
            case 4:
                type = OoiType.GASTRONOMY;
                break;
            case 5:
                type = OoiType.WEBCAM;
                break;
            case 6:
                type = OoiType.REGION;
                break;
            case 7:
                type = OoiType.AVALANCHE_REPORT;
                break;
            case 8:
                type = OoiType.COMMENT;
                break;
            case 9:
                type = OoiType.CONDITION;
                break;
            case 10:
                type = OoiType.EVENT;
                break;
            case 11:
                type = OoiType.LODGING;
                break;
            case 12:
                type = OoiType.OFFER;
                break;
            case 13:
                type = OoiType.STORY;
                break;
            case 14:
                type = OoiType.SKIRESORT;
                break;
            case 15:
                type = OoiType.LITERATURE;
                break;
            case 16:
                type = OoiType.BASKET;
                break;
            case 17:
                type = OoiType.HUT;
                break;
            case 18:
                type = OoiType.USER;
                break;
            case 19:
                type = OoiType.ORGANIZATION;
                break;
            case 20:
                type = OoiType.GUIDE;
                break;
            case 21:
                type = OoiType.LANDING_PAGE;
                break;
            case 22:
                type = OoiType.KNOWLEDGE_PAGE;
                break;
            case 23:
                type = OoiType.CUSTOM_PAGE;
                break;
            case 24:
                type = OoiType.FACILITY;
                break;
            case 25:
                type = OoiType.TASK;
                break;
            case 26:
                type = OoiType.IMAGE;
                break;
            case 27:
                type = OoiType.DOCUMENT;
                break;
            case 28:
                type = OoiType.ACCESSIBILITY_REPORT;
                break;
            case 29:
                type = OoiType.CHALLENGE;
                break;
            case 30:
                type = OoiType.OTHER;
                break;
        }

        return type;
    }

    @Nullable
    public static String getSnippetTitle(@NonNull Context context,
                                         @NonNull OoiSnippet ooiSnippet) {
        String title;
        // A challenge snippet whose template title is present gets its title from
        // ChallengeGoalFormatter applied to that template and its goal; any other snippet uses its
        // plain title. The casts rely on every snippet of type CHALLENGE being a ChallengeSnippet,
        // otherwise they throw ClassCastException.
        if (ooiSnippet.getType() == OoiType.CHALLENGE && ((ChallengeSnippet)ooiSnippet).getTemplateTitle() != null) {
            title = new ChallengeGoalFormatter(context).format(
                    ((ChallengeSnippet)ooiSnippet).getTemplateTitle(),
                    ((ChallengeSnippet)ooiSnippet).getGoal()
            );
        } else {
            title = ooiSnippet.getTitle();
        }

        return formatTitleWithId(context, ooiSnippet.getId(), title);
    }

    @Nullable
    public static String formatTitleWithId(@NonNull Context context, @NonNull String id, @Nullable String title) {
        final String finalTitle;
        AppConfig sessionManager = OAApplication.getSessionManager(context);
        // Ids are prefixed only when a session manager exists and has show-ids enabled. For
        // example, id "a1" with title "Lake" becomes "[a1] Lake", and a null title gives "[a1] ".
        // Otherwise the title is returned unchanged and may be null.
        if (sessionManager != null && sessionManager.isShowIdsEnabled()) {
            finalTitle = "[".concat(id).concat("] ").concat(title != null ? title : "");
        } else {
            finalTitle = title;
        }

        return finalTitle;
    }

    @StringRes
    private static int getTypeTitleRes(OoiType type) {
        // type must not be null, because switching on a null enum throws NullPointerException.
        // CHALLENGE, OTHER and any constant not listed fall through to R.string.details.
        switch (type) {
            case CONDITION:
                return R.string.condition;
            case EVENT:
                return R.string.event;
            case HUT:
                return R.string.hut;
            case BASKET:
                return R.string.list;
            case LITERATURE:
                return R.string.literature;
            case LODGING:
                return R.string.lodging;
            case OFFER:
                return R.string.offer;
            case POI:
                return R.string.sight;
            case GASTRONOMY:
                return R.string.poi_EatAndDrink;
            case WEBCAM:
                return R.string.webcam;
            case REGION:
                return R.string.region;
            case AVALANCHE_REPORT:
                return R.string.avalanche_report;
            case ACCESSIBILITY_REPORT:
                return R.string.accessibility;
            case SKIRESORT:
                return R.string.skiresort;
            case STORY:
                return R.string.story;
            case TOUR:
                return R.string.tour;
            case USER:
                return R.string.user;
            case ORGANIZATION:
                return R.string.partner;
            case COMMENT:
                return R.string.comment;
            case GUIDE:
                return R.string.guide;
            case CUSTOM_PAGE:
                return R.string.custom_page;
            case LANDING_PAGE:
                return R.string.landing_page;
            case FACILITY:
                return R.string.facilityLocation;
            case TASK:
                return R.string.task;
            case KNOWLEDGE_PAGE:
                return R.string.knowledgePages;
            case IMAGE:
                return R.string.image;
            case DOCUMENT:
                return R.string.document;
            case TRACK:
                return R.string.track;
            default:
                return R.string.details;
        }
    }

    @StringRes
    public static int getTypeTitleRes(OoiSnippet snippet) {
        return getTypeTitleRes(snippet.getType());
    }

    @StringRes
    public static int getDescriptionTitleRes(OoiSnippet snippet) {
        // Only TOUR, HUT and LODGING get their own heading; every other type gets
        // R.string.description. The snippet's type must be non-null for the same reason as in
        // getTypeTitleRes.
        switch (snippet.getType()) {
            case TOUR:
                return R.string.theTour;
            case HUT:
                return R.string.theHut;
            case LODGING:
                return R.string.theLodging;
            default:
                return R.string.description;
        }
    }

    /**
     * Returns the padding (left, top, right, bottom) for the given snippet mode.
     */
    public static int[] getSnippetPadding(Context context, int mode) {
        int paddingL = 0;
        int paddingT = 0;
        int paddingR = 0;
        int paddingB = 0;

        // Modes 1 and 10 get 16dp left and right; mode 2 adds 16dp on top as well; modes 3, 5 and
        // 6 get 4dp left and right; mode 4 gets 4dp on all sides. Any other mode returns four
        // zeros.
        switch (mode) {
            case 1:
            case 10:
                paddingL = DisplayUtils.dpToPx(context, 16.0f);
                paddingR = paddingL;
                break;
            case 2:
                paddingL = DisplayUtils.dpToPx(context, 16.0f);
                paddingT = paddingL;
                paddingR = paddingL;
                break;
            case 3:
            case 5:
            case 6:
                paddingL = DisplayUtils.dpToPx(context, 4.0f);
                paddingR = paddingL;
                break;
            case 4:
                paddingL = DisplayUtils.dpToPx(context, 4.0f);
                paddingT = paddingL;
                paddingR = paddingL;
                paddingB = paddingL;
                break;
        }

        return new int[]{paddingL, paddingT, paddingR, paddingB};
    }

    /**
     * Returns the margins (left, top, right, bottom) for the given snippet mode.
     */
    public static int[] getSnippetMargins(Context context, int mode) {
        int paddingL = 0;
        int paddingT = 0;
        int paddingR = 0;
        int paddingB = 0;

        // Mode 1 gets 16dp top and bottom, and modes 3, 5 and 6 get 12dp on all sides. Every other
        // mode, mode 4 included, returns zeros.
        switch (mode) {
            case 1:
                paddingT = DisplayUtils.dpToPx(context, 16.0f);
                paddingB = paddingT;
                break;
            case 3:
            case 5:
            case 6:
                paddingL = DisplayUtils.dpToPx(context, 12.0f);
                paddingT = paddingL;
                paddingR = paddingL;
                paddingB = paddingL;
                break;
        }

        return new int[]{paddingL, paddingT, paddingR, paddingB};
    }

    /**
     * Returns the layout params for a snippet view in the given mode.
     */
    public static ViewGroup.LayoutParams getSnippetLayoutParams(Context context, int mode) {
        // Modes other than 3, 4, 5 and 6 keep full width and wrap-content height.
        int cardWith = ViewGroup.LayoutParams.MATCH_PARENT;
        int cardHight = ViewGroup.LayoutParams.WRAP_CONTENT;

        switch (mode) {
            case 3:
                cardHight = ViewGroup.LayoutParams.WRAP_CONTENT;
                cardWith = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case 4: {
                // Square cards sized to fill the screen width with as many columns as fit
                int imageWidth = context.getResources()
                        .getDimensionPixelSize(com.zendelix.showcase.R.dimen.snippet_mode_list_large_image_width);
                // getSnippetMargins has no case for mode 4, so margins is 0 here. The card width
                // then reduces to the screen width split into as many columns of imageWidth as
                // fit. For example, 1080px with a 300px image width gives floor(1080 / 300) = 3
                // columns and 360px square cards.
                int[] snippetMargins = getSnippetMargins(context, mode);
                final int margins = snippetMargins[0] + snippetMargins[2];
                int availableWidthSpace = context.getResources().getDisplayMetrics().widthPixels - margins * 2;
                // The display width must be at least imageWidth plus twice the margins; otherwise
                // maxColumns is 0 and the next line's integer division throws ArithmeticException.
                int maxColumns = (int)Math.floor(availableWidthSpace / (imageWidth + margins * 2f));
                availableWidthSpace = availableWidthSpace / maxColumns - margins * 2;

                cardWith = availableWidthSpace;
                cardHight = availableWidthSpace;
                break;
            }
            case 5:
            case 6:
                cardWith = ViewGroup.LayoutParams.WRAP_CONTENT;
                cardHight = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
        }

        return new ViewGroup.LayoutParams(cardWith, cardHight);
    }

    /**
     * Maps unsupported modes to mode 2.
     */
    public static int normalizeMode(int mode) {
        // Modes 1 and 3 to 12 are returned unchanged. Any other value, such as 0 or 13, becomes 2,
        // which is also what mode 2 itself returns.
        switch (mode) {
            case 1:
                return 1;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            default:
                return 2;
        }
    }
}
