/*
 * Renders a one-row info strip for an item: an icon, an optional star rating, a category or type
 * label, the region, a member count for social groups, and an altitude or distance readout. Both
 * bind overloads call bindSnippet, which takes one of three paths: hide the row, a basket path
 * showing a follower count, or a general path that fills the icon, label, region and type-specific
 * parts. The bound flag makes bindSnippet do nothing after its first run; the detailed bind clears
 * it first, so detailed data always renders, while snippet binds are skipped once bound. The
 * stored snippet feeds updateDistance, which onOrientationChanged calls with the device azimuth to
 * refresh the distance text and the direction arrow.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.zendelix.text.TextBuilder;
import com.zendelix.text.LocaleProvider;
import com.zendelix.utils.CompassDirection;
import com.zendelix.format.AltitudeFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.geometry.AreaCalculator;
import com.zendelix.framework.LocationUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.OoiContentView;
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.animation.TransitionNames;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.geo.SocialGroupPermissions;
import com.zendelix.showcase.framework.views.RatingView;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryInfoView extends LinearLayout
        implements OoiContentView, OoiDetailedView {

    private ImageView image;
    private RatingView ratingView;
    private TextView starsText;
    private TextView primaryText;
    private TextView regionText;
    private TextView membersText;
    private View separator;
    private View distanceView;

    /**
     * Set only on the general path; updateDistance reads its point and does nothing while it is
     * null.
     */
    private OoiSnippet snippet;
    /**
     * True once bindSnippet has finished any of its paths; guards against re-rendering.
     */
    private boolean bound;

    private ActionListener listener;

    public CategoryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_category_info, this);
        setOrientation(HORIZONTAL);

        image = findViewById(R.id.category_info_image);
        ratingView = findViewById(R.id.category_info_stars);
        starsText = findViewById(R.id.category_info_stars_s);
        // The rating and its extra star text start hidden; only a lodging with a star category
        // turns them on.
        ratingView.setVisibility(GONE);
        starsText.setVisibility(GONE);

        primaryText = findViewById(R.id.category_info_text);
        regionText = findViewById(R.id.category_info_text_region);
        membersText = findViewById(R.id.category_info_text_members);

        separator = findViewById(R.id.category_info_separator);

        distanceView = findViewById(R.id.distance_info_view);

        bound = false;

        // Hidden until a bind decides to show it, except in the layout editor preview.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    @Override
    public void setListener(ActionListener actionListener) {
        this.listener = actionListener;
    }

    @Override
    public void bind(OAX oa, GlideRequests glideRequests, OoiFormatter ooiFormatter, OoiDetailed ooi) {
        // Clearing the flag makes detailed data render even if a snippet was already bound.
        bound = false;
        bindSnippet(oa, glideRequests, ooi);
    }

    @Override
    public void bind(OAX oa, GlideRequests glideRequests, OoiFormatter ooiFormatter, OoiSnippet ooi) {
        // Keeps the flag, so once any bind has completed, a later snippet cannot overwrite what is
        // shown.
        bindSnippet(oa, glideRequests, ooi);
    }

    private void bindSnippet(OAX oa, GlideRequests glideRequests, OoiSnippet ooi) {
        if (bound) {
            return;
        }

        // && binds tighter than ||. The row hides for organizations, or when there is neither
        // category nor region, except for challenges.
        // Social groups keep it for their members.
        if (ooi.getType() == OoiType.ORGANIZATION
                || ooi.getCategory() == null && ooi.getPrimaryRegion() == null && ooi.getType() != OoiType.CHALLENGE && ooi.getType() != OoiType.SOCIAL_GROUP) {
            // The hidden path still sets bound at the end, so later snippet binds will not bring
            // the row back.
            setVisibility(GONE);

        } else if (ooi.getType() == OoiType.BASKET) {
            // Basket path: a fixed icon, no separator or region, and a follower label with the
            // starred count formatted for the default locale. The count falls back to 0 when
            // community info is missing.
            image.setImageResource(R.drawable.ic_starred_12dp);
            separator.setVisibility(View.GONE);
            regionText.setVisibility(View.GONE);

            primaryText.setVisibility(View.VISIBLE);
            final int starredCount = ooi.getCommunityInfo() != null ? ooi.getCommunityInfo().getStarredCount() : 0;
            primaryText.setText(TextBuilder
                    .from(oa.getContext(), com.zendelix.showcase.R.string.count_follower)
                    .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), starredCount))
                    .build());
            setVisibility(View.VISIBLE);

        } else {
            // get snippet
            this.snippet = ooi;

            // The icon follows the group state; private and hidden share the lock icon, and any
            // other state leaves the image that was set before.
            if (ooi.getType() == OoiType.SOCIAL_GROUP) {
                final SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) ooi;
                this.snippet = socialGroupSnippet;

                // set icon based on the group state
                if (socialGroupSnippet.getGroupState() == GroupState.PUBLIC) {
                    image.setImageResource(R.drawable.ic_globe_alt_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.PRIVATE) {
                    image.setImageResource(R.drawable.ic_lock_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.HIDDEN) {
                    image.setImageResource(R.drawable.ic_lock_50);
                }

                image.setVisibility(View.VISIBLE);
            } else {
                // set icon
                Icon icon = null;
                if (ooi.getCategory() != null) {
                    icon = ooi.getCategory().getIcon();
                }

                // The category icon is loaded through Glide at low priority, and the transition
                // name is keyed to this item. Without an icon id, the image is hidden and its
                // transition name cleared. The background is tinted only when the icon carries a
                // color.
                if (icon != null && icon.getId() != null) {
                    ViewCompat.setTransitionName(image, TransitionNames.forCategoryImage(ooi));
                    image.setVisibility(View.VISIBLE);
                    glideRequests.load(OAImage.builder(icon.getId()).build())
                            .priority(Priority.LOW)
                            .into(image);

                    if (icon.getColor() != null) {
                        image.setBackgroundColor(ColorUtils.parseColor(icon.getColor()));
                    }
                } else {
                    image.setVisibility(View.GONE);
                    ViewCompat.setTransitionName(image, null);
                }
            }

            // set star rating if we have a hotel
            if (ooi.getType() == OoiType.LODGING) {
                // The cast relies on the LODGING type always coming with a LodgingSnippet.
                LodgingSnippet restaurantSnippet = (LodgingSnippet) ooi;
                StarCategory starCategory = restaurantSnippet.getStarCategory();

                if (starCategory != null) {
                    ratingView.setVisibility(View.VISIBLE);

                    // setup stars
                    ratingView.setStarResIds(R.drawable.ic_faved_star_15dp, -1, -1);

                    // Round down to have only filled stars (fixed number of entries)
                    ratingView.setRating((float) Math.floor(starCategory.stars()));

                    // Shows starsText for a half value; for example, 3.5 stars draws three filled
                    // stars plus starsText, while 4.0 draws four stars only.
                    if (starCategory.stars() % 1 == 0.5) {
                        starsText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // bind title
            String title = null;
            if (ooi.getCategory() != null) {
                title = ooi.getCategory().getTitle();
            }

            // The label is picked in this order: a fixed challenge label, then a label by social
            // group state, then the category title, otherwise hidden.
            if (ooi.getType() == OoiType.CHALLENGE) {
                // special title for challenges
                primaryText.setVisibility(VISIBLE);
                primaryText.setText(getResources().getString(com.zendelix.showcase.R.string.challenge));
            } else if (ooi.getType() == OoiType.SOCIAL_GROUP) {
                SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) ooi;

                // Title switch for social group
                switch (socialGroupSnippet.getGroupState()) {
                    case PUBLIC:
                        primaryText.setText(getResources().getString(com.zendelix.showcase.R.string.content_public));
                        break;
                    case PRIVATE:
                    case HIDDEN:
                        primaryText.setText(getResources().getString(com.zendelix.showcase.R.string.content_private));
                        break;
                }

                primaryText.setVisibility(VISIBLE);
            } else if (title != null) {
                primaryText.setVisibility(VISIBLE);
                primaryText.setText(title);
            } else {
                primaryText.setVisibility(GONE);
            }

            // bind region
            String region = null;
            // The region row shows only when the primary region exists and has a title.
            if (ooi.getPrimaryRegion() != null) {
                region = ooi.getPrimaryRegion().getTitle();
            }
            if (region != null) {
                regionText.setVisibility(VISIBLE);
                regionText.setText(region);
            } else {
                regionText.setVisibility(GONE);
            }

            // bind social group specific data
            if (ooi.getType() == OoiType.SOCIAL_GROUP) {
                membersText.setVisibility(VISIBLE);

                // bind member count
                final List<SocialGroupParticipant> filteredParticipants = new ArrayList<>();

                // filter out requested/invited participants
                final SocialGroupSnippet socialGroup = (SocialGroupSnippet) ooi;
                // Keeps accepted participants and those who are neither invited nor requesting.
                // For example, an invited member who has not accepted is excluded, while an
                // accepted requestor counts.
                for (SocialGroupParticipant socialGroupParticipant : socialGroup.getParticipants()) {
                    if (socialGroupParticipant.isAccepted() || !(socialGroupParticipant.isInvited() || socialGroupParticipant.isRequestor())) {
                        filteredParticipants.add(socialGroupParticipant);
                    }
                }

                // set text
                final Integer memberCount = filteredParticipants.size();
                // The plural resource picks the member wording that fits the count, for example
                // one member against many.
                final String memberText = TextBuilder.plural(getContext(), com.zendelix.showcase.R.plurals.member_quantity, memberCount).build();

                membersText.setText(memberText);

                // bind and set color based on permissions
                if (SocialGroupPermissions.canShowParticipants(socialGroup, getContext())) {
                    membersText.setOnClickListener(CategoryInfoView.this::onParticipantsClicked);
                    membersText.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.customer_colors__link));
                } else {
                    membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_gray_57));
                }

                // handle elevation view for webcams
            } else if (ooi.getType() == OoiType.WEBCAM) {
                WebcamSnippet webcam = (WebcamSnippet) ooi;

                // add altitude
                if (webcam.getPoint() != null && !Double.isNaN(webcam.getPoint().getAltitude())) {
                    distanceView.setVisibility(View.VISIBLE);

                    final AltitudeFormatter altitudeFormatter = OoiFormatter.create(getContext()).getAltitudeFormatter();
                    ((ImageView) distanceView.findViewById(R.id.distance_info_image)).setVisibility(GONE);
                    ((TextView) distanceView.findViewById(R.id.distance_info_text)).setText(altitudeFormatter.format(webcam.getPoint().getAltitude()));
                }
            }

            // check separator
            if (primaryText.getVisibility() == VISIBLE && (regionText.getVisibility() == VISIBLE || membersText.getVisibility() == VISIBLE)) {
                separator.setVisibility(VISIBLE);
            } else {
                separator.setVisibility(GONE);
            }

            // Distance is shown for audio guide items, and only for detailed objects; passing 0
            // draws the arrow uncorrected until onOrientationChanged supplies an azimuth.
            if (ooi instanceof OoiDetailed && AudioGuideItems.isAudioGuideSnippet(ooi)) {
                distanceView.setVisibility(View.VISIBLE);
                updateDistance(0);
            }

            // restore visibility
            setVisibility(VISIBLE);

            // Center children for the challenge and social group info card.
            if (ooi.getType() == OoiType.CHALLENGE || ooi.getType() == OoiType.SOCIAL_GROUP) {
                // Gravity is set only for these two types and is never reset for other types.
                setGravity(Gravity.CENTER);
            }
        }

        // Set on all three paths, including the hidden one.
        bound = true;
    }

    private void onParticipantsClicked(View view) {
        // pass on
        if (listener != null) {
            listener.onAction(VerboseDetailAction.OPEN_SOCIAL_GROUPS_PARTICIPANTS);
        }
    }

    private void updateDistance(int orientationOffsetDegree) {
        // check snippet
        if (snippet == null || snippet.getPoint() == null) {
            return;
        }

        // Without a last known location, nothing is updated.
        final Location location = LocationUtils.getLastKnownLocation(getContext());
        if (location == null) {
            return;
        }

        // set distance
        final double distance = AreaCalculator.distanceBetween(LocationConverter.toLocation(snippet.getPoint()), location);
        final DistanceFormatter distanceFormatter = OoiFormatter.create(getContext()).getDistanceFormatter();
        ((TextView) distanceView.findViewById(R.id.distance_info_text)).setText(distanceFormatter.format(distance));

        // set arrow
        float bearing = location.bearingTo(LocationConverter.toLocation(snippet.getPoint()));
        int degree = (int) (bearing - orientationOffsetDegree);

        // prepare icons for directions
        int icon = R.drawable.ic_arrow_up75;
        switch (CompassDirection.Companion.fromDegrees(degree)) {
            case NORTH_EAST:
                icon = R.drawable.ic_arrow_up_right75;
                break;
            case EAST:
                icon = R.drawable.ic_arrow_right75;
                break;
            case SOUTH_EAST:
                icon = R.drawable.ic_arrow_down_right75;
                break;
            case SOUTH:
                icon = R.drawable.ic_arrow_down75;
                break;
            case SOUTH_WEST:
                icon = R.drawable.ic_arrow_down_left75;
                break;
            case WEST:
                icon = R.drawable.ic_arrow_left75;
                break;
            case NORTH_WEST:
                icon = R.drawable.ic_arrow_up_left75;
                break;
        }

        // show arrow
        ((ImageView) distanceView.findViewById(R.id.distance_info_image)).setVisibility(VISIBLE);
        ((ImageView) distanceView.findViewById(R.id.distance_info_image)).setImageResource(icon);
    }

    /**
     * Only the azimuth is used, passed as the offset; roll, pitch and offsetDegrees are ignored.
     */
    public void onOrientationChanged(int azimuth, float roll, float pitch, int offsetDegrees) {
        updateDistance(azimuth);
    }
}
