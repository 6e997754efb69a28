/*
 * Fills a content card for any snippet type. It sets the title, then passes itself as an
 * OoiSnippetAction to the snippet's apply, and its handle overloads show a community rating and/or
 * a distance from the device. The field usedLines counts the card rows filled for the current
 * snippet. Rating, category/region and price rows add to it while binding, and after layout the
 * title's line count is added too. The rating/distance row is then hidden once the total passes
 * four. Subclasses override handle overloads and onLinesMeasured to add their own rows, and they
 * rely on bindSnippet having set context and the formatters first.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.text.LocaleProvider;
import com.zendelix.text.TextBuilder;
import com.zendelix.format.AltitudeFormatter;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.DurationFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.format.PercentFormatter;
import com.zendelix.geometry.AreaCalculator;
import com.zendelix.framework.LocationUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.LocationUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.showcase.content.OoiContentView;
import com.zendelix.showcase.content.snippet.ItemSelectionListener;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.views.RatingView;

import com.zendelix.showcase.R;

import java.util.Locale;

/**
 * The context and every formatter field stay null until bindSnippet runs, so the handle overloads
 * and helpers that use them only work on a bound view.
 */
public abstract class OoiSnippetView2 implements OoiSnippetAction, OoiContentView {

    protected TextView titleView;

    RatingView ratingView;

    TextView distanceView;

    protected Context context;

    DistanceFormatter measureFormatter;

    AltitudeFormatter snowFormatter;

    PercentFormatter percentFormatter;

    DurationFormatter timeFormatter;

    DateFormatter dateFormatter;

    boolean hasRating;

    /**
     * Rows taken on the card by the current snippet. It is reset to zero on every bindSnippet and
     * compared with the limit of four in setVisibilityByLines.
     */
    protected int usedLines;

    /**
     * When true, the title is prefixed with the snippet id. A change applies only at the next
     * bind.
     */
    private boolean showIds;

    /**
     * findViewById returns null when the layout has no such id. This is why bindRating and
     * bindDistance check ratingView and distanceView before using them.
     */
    OoiSnippetView2(@NonNull ConstraintLayout layout) {
        titleView = layout.findViewById(R.id.snippet_title);
        ratingView = layout.findViewById(R.id.view_community_rating);
        distanceView = layout.findViewById(R.id.text_distance);

        hasRating = false;
        usedLines = 0;
    }

    @Override
    public void bind(@NonNull OAX controller, @NonNull GlideRequests requests, @NonNull OoiFormatter formatter, @NonNull OoiSnippet snippet) {
        bindSnippet(controller, requests, formatter, snippet, true);
    }

    /**
     * Context and formatters are assigned before applySnippet because the handle overloads it
     * triggers format values with them. Passing applyContent false fills only the title and leaves
     * rows, rating and line counting alone.
     */
    void bindSnippet(@NonNull OAX controller, @NonNull GlideRequests requests, @NonNull OoiFormatter formatter, @NonNull OoiSnippet ooiSnippet, boolean applyContent) {
        usedLines = 0;

        context = controller.getContext();

        // setForceDarkAllowed exists only from API 29. With force dark turned off, the title color
        // must be set explicitly for dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable force dark mode
            titleView.setForceDarkAllowed(false);

            if (LayoutHelper.isDarkMode(context)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_f3));
            }
        }

        measureFormatter = formatter.getDistanceFormatter();
        snowFormatter = formatter.getAltitudeFormatter();
        percentFormatter = formatter.getPercentFormatter();
        timeFormatter = formatter.getDurationFormatter();
        dateFormatter = formatter.getDateFormatter();

        titleView.setText(ooiSnippet.getTitle());
        // Clears any trailing icon, such as the verified badge from an organization snippet, left
        // over from an earlier bind of this view.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (showIds) {
            // Builds the title from the text already set, e.g. id "abc" and title "Lake" give
            // "[abc] Lake".
            titleView.setText("[".concat(ooiSnippet.getId()).concat("] ").concat(titleView.getText().toString()));
        }

        if (applyContent) {
            applySnippet(ooiSnippet);
        }
    }

    /**
     * The type handlers run at once. Line counting is posted to the title's message queue so it
     * runs after the new title has been laid out, because TextView.getLineCount returns 0 while
     * there is no layout.
     */
    void applySnippet(final OoiSnippet ooiSnippet) {
        ooiSnippet.apply(this);

        // Set title view line count
        final TextView titleView = this.titleView;
        final TextView distanceView = this.distanceView;
        // The lambda uses the views captured just above, so the counting works on the views that
        // existed at bind time.
        titleView.post(() -> OoiSnippetView2.this.afterLayout(ooiSnippet, titleView, distanceView));
    }

    private void afterLayout(OoiSnippet ooiSnippet, TextView titleView, TextView distanceView) {
        updateLineCount(ooiSnippet, titleView, distanceView);
    }

    /**
     * Types with community ratings bind both rating and distance. Region, report, offer and basket
     * snippets bind only distance, and the empty overloads leave just the title.
     */
    @Override
    public void handle(@NonNull TourSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull TrackSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull PoiSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull WebcamSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull GastronomySnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull RegionSnippet ooi) {
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull CommentSnippet ooi) {

    }

    @Override
    public void handle(@NonNull ImageSnippet ooi) {

    }

    @Override
    public void handle(@NonNull ChallengeSnippet ooi) {

    }

    @Override
    public void handle(@NonNull CustomPageSnippet ooi) {

    }

    @Override
    public void handle(@NonNull DocumentSnippet ooi) {

    }

    @Override
    public void handle(@NonNull KnowledgePageSnippet ooi) {

    }

    @Override
    public void handle(@NonNull LandingPageSnippet ooi) {

    }

    @Override
    public void handle(@NonNull GuideSnippet ooi) {

    }

    @Override
    public void handle(@NonNull AccessibilityReportSnippet ooi) {
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull AvalancheReportSnippet ooi) {
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull ConditionSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull EventSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull FacilitySnippet ooi) {

    }

    @Override
    public void handle(@NonNull OfferSnippet ooi) {
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull LodgingSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull StorySnippet ooi) {
        bindDistance(ooi);
        bindRating(ooi);
    }

    @Override
    public void handle(@NonNull SkiResortSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull LiteratureSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull BasketSnippet ooi) {
        bindDistance(ooi);
    }

    @Override
    public void handle(@NonNull HutSnippet ooi) {
        bindRating(ooi);
        bindDistance(ooi);
    }

    /**
     * Only verified organizations get the trailing badge with 6dp padding. bindSnippet removes it
     * again on the next bind.
     */
    @Override
    public void handle(@NonNull OrganizationSnippet ooi) {
        if (ooi.hasLabel(Label.VERIFIED)) {
            titleView.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 6.0F));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
        }
    }

    @Override
    public void handle(@NonNull TaskSnippet ooi) {

    }

    @Override
    public void handle(@NonNull SocialGroupSnippet ooi) {

    }

    @Override
    public void handle(@NonNull UserSnippet ooi) {

    }

    /**
     * Fallback for snippets with no more specific overload: only the title is shown.
     */
    @Override
    public void handle(@NonNull OoiSnippet ooi) {

    }

    //region: Implementation

    protected void setVisibilityIfChanged(View view, int visibility) {
        // Accepts a null view and skips setVisibility when the value is already current.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * A null or UNKNOWN state hides the property row. OPENED, PARTLY_OPENED and CLOSED each show
     * their own string in their own color.
     */
    protected void showOpenState(@NonNull PropertyView propertyView, OpenState openState) {
        if (openState != null && openState != OpenState.UNKNOWN) {
            setVisibilityIfChanged(propertyView, View.VISIBLE);

            switch (openState) {
                case OPENED:
                    propertyView.setTextResourceWithColor(com.zendelix.showcase.R.string.openedState_opened, ContextCompat.getColor(context, R.color.oa_open_state_opened), true);
                    break;

                case PARTLY_OPENED:
                    propertyView.setTextResourceWithColor(com.zendelix.showcase.R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly), true);
                    break;

                case CLOSED:
                    propertyView.setTextResourceWithColor(com.zendelix.showcase.R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed), true);
                    break;
            }
        } else {
            setVisibilityIfChanged(propertyView, View.GONE);
        }
    }

    /**
     * Clears ellipsizing before TextViewUtils.setScaledText fits the text into the title between
     * minLines and maxLines. It always writes to titleView.
     */
    void setEllipsizedText(@NonNull Context context, String text, int minLines, int maxLines) {
        titleView.setEllipsize(null);
        TextViewUtils.setScaledText(context, titleView, text, minLines, maxLines, -1, 0.75f, false);
    }

    void setShowIds(boolean showIds) {
        this.showIds = showIds;
    }

    //endregion

    //region: Helpers

    private void updateLineCount(OoiSnippet ooiSnippet, TextView titleView, TextView ratingAndDistanceView) {
        // Worked example: a two-line, rated title gives 2 - 1 = 1 line to onLinesMeasured. If
        // bindRating already added 1 and bindCategory added 1, usedLines becomes 1 + 1 + 2 = 4 and
        // the rating/distance row stays visible. An extra price row makes it 5 and hides that row.
        final int currentLineCount = titleView.getLineCount();

        // Line count based on title lines and displayed ratings.
        int numberOfLinesForPart;
        if (currentLineCount > 1) {
            numberOfLinesForPart = 2;
        } else {
            numberOfLinesForPart = 3;
        }

        // Subtract 1 line if we have a rating
        final boolean isRated = isRated(ooiSnippet);
        // Uses the same isRated test as bindRating, so the line given to the rating here matches
        // the row bindRating counted.
        if (isRated) {
            numberOfLinesForPart = numberOfLinesForPart - 1;
        }

        // The subclass hook runs before the title lines are added to usedLines, so an override
        // sees the count without the title.
        onLinesMeasured(numberOfLinesForPart);

        final int visibleLinesBelowPart1 = currentLineCount;

        // Track the used lines
        usedLines += visibleLinesBelowPart1;

        // Handle visibility of last row
        setVisibilityByLines(usedLines, ratingAndDistanceView);
    }

    /**
     * Hook for subclasses, given the number of lines left for their own text view (1 to 3). The
     * default does nothing.
     */
    protected void onLinesMeasured(int linesForTextView) {

    }

    /**
     * A category title takes priority. Without one, the guide, landing page, custom page and
     * challenge types get fixed labels. Region and separator are made visible only when a category
     * is shown, and a non-null regionTextView needs a non-null separatorTextView. At most one row
     * is counted, whether category, region or both are shown.
     */
    protected void bindCategory(TextView categoryTextView, TextView separatorTextView, TextView regionTextView, OoiSnippet ooiSnippet) {
        boolean showCategory = false;
        boolean showRegion = false;
        if (categoryTextView != null && ooiSnippet.getCategory() != null) {
            categoryTextView.setText(ooiSnippet.getCategory().getTitle());
            showCategory = true;
        } else if (categoryTextView != null && ooiSnippet.getType() == OoiType.GUIDE) {
            categoryTextView.setText(com.zendelix.showcase.R.string.guide);
            showCategory = true;
        } else if (categoryTextView != null && ooiSnippet.getType() == OoiType.LANDING_PAGE) {
            categoryTextView.setText(com.zendelix.showcase.R.string.landing_page);
            showCategory = true;
        } else if (categoryTextView != null && ooiSnippet.getType() == OoiType.CUSTOM_PAGE) {
            categoryTextView.setText(com.zendelix.showcase.R.string.custom_page);
            showCategory = true;
        } else if (categoryTextView != null && ooiSnippet.getType() == OoiType.CHALLENGE) {
            categoryTextView.setText(com.zendelix.showcase.R.string.challenge);
            showCategory = true;
        }

        if (regionTextView != null) {
            RelatedRegion primaryRegion = ooiSnippet.getPrimaryRegion();
            String regionTitle = null;
            if (primaryRegion != null) {
                regionTitle = primaryRegion.getTitle();
            }

            // For stories the region slot shows the last-modified date instead of the primary
            // region. This requires getMeta() and its timestamp to be non-null for story snippets.
            if (ooiSnippet.getType() == OoiType.STORY) {
                regionTitle = dateFormatter.format(ooiSnippet.getMeta().getTimestamp().getLastModifiedAt()).format();
            }

            if (regionTitle != null) {
                regionTextView.setText(regionTitle);
                if (showCategory) {
                    regionTextView.setVisibility(View.VISIBLE);
                    separatorTextView.setVisibility(View.VISIBLE);
                }
                showRegion = true;
            } else {
                regionTextView.setVisibility(View.GONE);
                separatorTextView.setVisibility(View.GONE);
            }

        }

        // Count the category/region row as used
        if (showCategory || showRegion) {
            usedLines++;
        }
    }

    /**
     * Shows the "from" price string followed by the price text and counts one row. With no price
     * info or no price text, the view is hidden and nothing is counted.
     */
    void showPrice(TextView view, PriceInfo priceInfo) {
        if (priceInfo != null && priceInfo.getPriceText() != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(formatString(com.zendelix.showcase.R.string.snippet_from_price)
                    .append(priceInfo.getPriceText())
                    .build());
            usedLines++;
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * When text is present, this replaces the running row count with this view's line count rather
     * than adding to it.
     */
    protected void showText(TextView view, String text) {
        if (TextViewUtils.setTextIfPresent(view, text, false)) {
            view.setVisibility(View.VISIBLE);
            usedLines = view.getLineCount();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a builder from a string resource. Callers append formatted values and call build.
     */
    protected TextBuilder formatString(int resId) {
        return TextBuilder.from(context, resId);
    }


    /**
     * Formats with the default locale as it is when the method is called.
     */
    String formatLocaleNumber(int number) {
        return LocaleProvider.getInstance().formatNumber(Locale.getDefault(), number);
    }

    /**
     * A snippet counts as rated only when it has community info with at least one rating.
     */
    protected boolean isRated(OoiSnippet ooi) {
        return ooi.getCommunityInfo() != null && ooi.getCommunityInfo().getRatingCount() > 0;
    }

    /**
     * A missing ratingView, or an unrated snippet, adds no row to usedLines.
     */
    private void bindRating(@NonNull OoiSnippet ooi) {
        if (ratingView != null) {
            if (isRated(ooi)) {
                ratingView.setVisibility(View.VISIBLE);
                final double rating = ooi.getCommunityInfo() != null ? ooi.getCommunityInfo().getRating() : 0.0;
                ratingView.setRating((float) rating);

                hasRating = true;
                usedLines += 1;
            } else {
                ratingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Measures from the last known device location to the snippet's point and formats the result
     * with the distance formatter. With no known location, the "not available" abbreviation
     * follows the label instead. No row is counted, because updateLineCount manages this row's
     * visibility.
     */
    private void bindDistance(@NonNull OoiSnippet ooi) {
        if (distanceView != null) {
            final Location startLocation = LocationUtils.getLastKnownLocation(context);

            if (startLocation != null) {
                final double distance = AreaCalculator.distanceBetween(LocationConverter.toLocation(ooi.getPoint()), startLocation);

                distanceView.setText(formatString(com.zendelix.showcase.R.string.distance_from_here).append(measureFormatter.format(distance)).build());
            } else {
                distanceView.setText(formatString(com.zendelix.showcase.R.string.distance_from_here).appendRes(com.zendelix.showcase.R.string.abbreviation_not_available).build());
            }
        }
    }

    /**
     * The row is visible when at most four rows are used: 4 shows it and 5 hides it. It also skips
     * redundant visibility changes.
     */
    private void setVisibilityByLines(int maxSetVisible, TextView infoView) {
        if (infoView == null) {
            return;
        }

        final boolean shouldBeVisible = maxSetVisible <= 4;

        if (shouldBeVisible) {
            if (infoView.getVisibility() != View.VISIBLE) {
                infoView.setVisibility(View.VISIBLE);
            }
        } else {
            if (infoView.getVisibility() != View.GONE) {
                infoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Default does nothing with the selection listener.
     */
    public void onAction(ItemSelectionListener itemSelectionListener) {

    }

    //endregion
}
