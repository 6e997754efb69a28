/*
 * Describes the empty-state view a paged list shows when it has no results, and builds that view.
 * A Builder collects the image, text, hint, button and ad flag. The finished object is Parcelable,
 * so it can travel in fragment arguments. createView inflates the empty layout and applies each
 * value, hiding any part whose value is absent; a button click pops the back stack and then
 * navigates to the stored target tag.
 */
package com.zendelix.showcase.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.showcase.framework.AdManager;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;

import com.zendelix.showcase.R;

public class EmptyViewConfiguration implements Parcelable {

    private final int imageRes;
    private final String text;
    private final String hint;
    private final String buttonText;
    private final String buttonTarget;
    private final boolean showAd;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly;
        // swapping two writes would make fields come back in the wrong slots.
        out.writeInt(this.imageRes);
        out.writeString(this.text);
        out.writeString(this.hint);
        out.writeString(this.buttonText);
        out.writeString(this.buttonTarget);
        // The flag goes out as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        out.writeByte((byte) (showAd ? 1 : 0));
    }

    public static final Parcelable.Creator<EmptyViewConfiguration> CREATOR = new Parcelable.Creator<EmptyViewConfiguration>() {
        @Override
        public EmptyViewConfiguration createFromParcel(Parcel in) {
            return new EmptyViewConfiguration(in);
        }

        @Override
        public EmptyViewConfiguration[] newArray(int size) {
            return new EmptyViewConfiguration[size];
        }
    };

    /**
     * Used only by CREATOR; it reads the fields in the same order writeToParcel wrote them.
     */
    private EmptyViewConfiguration(Parcel in) {
        imageRes = in.readInt();
        text = in.readString();
        hint = in.readString();
        buttonText = in.readString();
        buttonTarget = in.readString();
        showAd = in.readByte() != 0;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonTarget() {
        return buttonTarget;
    }

    public boolean isShowAd() {
        return showAd;
    }

    /**
     * Copies the builder's current values, so later setter calls on that builder do not change an
     * instance already built.
     */
    private EmptyViewConfiguration(Builder b) {
        this.imageRes = b.imageRes;
        this.text = b.text;
        this.hint = b.hint;
        this.buttonText = b.buttonText;
        this.buttonTarget = b.buttonTarget;
        this.showAd = b.showAd;

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The layout is inflated with attachToRoot false, so parent only supplies layout params and
     * the caller must add the returned view itself. Parts with missing values are hidden: the text
     * becomes INVISIBLE and keeps its space, while the image, hint and button become GONE.
     */
    public static View createView(BaseFragment fragment, EmptyViewConfiguration configuration, ViewGroup parent) {

        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.view_ooi_snippets_fragment_empty, parent, false);

        TextView emptyViewText = view.findViewById(R.id.empty_view_text);
        ImageView emptyViewImage = view.findViewById(R.id.empty_view_image);
        TextView emptyViewHintText = view.findViewById(R.id.empty_view_text_hint);
        Button emptyViewButton = view.findViewById(R.id.empty_view_button);

        // The ad container is filled only when the flag is set, and the builder default is true.
        if (configuration.isShowAd()) {
            AdManager.loadAd(fragment, view.findViewById(R.id.ad_view));
        }

        if (configuration.getText() != null) {
            emptyViewText.setText(configuration.getText());
        } else {
            emptyViewText.setVisibility(View.INVISIBLE);
        }

        // A resource id of 0, the builder default, means no image.
        if (configuration.getImageRes() != 0) {
            emptyViewImage.setImageResource(configuration.getImageRes());
        } else {
            emptyViewImage.setVisibility(View.GONE);
        }

        if (configuration.getHint() != null) {
            // Even a non-null hint is hidden when setTextIfPresent reports false.
            if (!TextViewUtils.setTextIfPresent(emptyViewHintText, configuration.getHint())) {
                emptyViewHintText.setVisibility(View.GONE);
            }
        } else {
            emptyViewHintText.setVisibility(View.GONE);
        }

        // The button appears only when both text and target are set; either one being null hides
        // it.
        if (configuration.getButtonText() != null && configuration.getButtonTarget() != null) {
            String target = configuration.getButtonTarget();
            emptyViewButton.setText(configuration.getButtonText());
            emptyViewButton.setOnClickListener(v -> onButtonClick(fragment, target, v));
        } else {
            emptyViewButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Pops the current back-stack entry before navigating, so the target tag is opened from the
     * previous entry instead of above the screen showing this empty view.
     */
    private static void onButtonClick(BaseFragment fragment, String target, View view) {
        fragment.getNavigationDelegate().popBackStack();
        fragment.getNavigationDelegate().navigateToTag(target);
    }

    /**
     * Starts with no image, text, hint or button, and with ads enabled, so callers that want no ad
     * must call setShowAd(false).
     */
    public static final class Builder {
        private int imageRes = 0;
        private String text;
        private String hint;
        private String buttonText;
        private String buttonTarget;
        private boolean showAd = true;

        /**
         * imageRes, text and hint are short aliases that delegate to the matching setters.
         */
        public Builder imageRes(int imageRes) {
            return setImageRes(imageRes);
        }

        public Builder text(String text) {
            return setText(text);
        }

        public Builder hint(String hint) {
            return setHint(hint);
        }

        public Builder setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setButtonTarget(String buttonTarget) {
            this.buttonTarget = buttonTarget;
            return this;
        }

        public Builder setShowAd(boolean showAd) {
            this.showAd = showAd;
            return this;
        }

        public EmptyViewConfiguration build() {
            return new EmptyViewConfiguration(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
