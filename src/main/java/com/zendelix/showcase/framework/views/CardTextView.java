/*
 * Shows a single line of text with an optional leading drawable inside a card, and lets callers
 * show or hide the card at once, with a scale or with a slide. The shown flag tracks whether the
 * card is logically visible and also gates clickability through the setClickable override. The
 * showing and hiding flags stop a repeated call from restarting an animation that is already
 * running in the same direction. Every public text or image setter clears textRestorable, so saved
 * text and image are put back on restore only when nothing has set them since construction.
 */
package com.zendelix.showcase.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.zendelix.showcase.AppResources;

import com.zendelix.showcase.R;

public class CardTextView extends CardView {

    private TextView textView;

    /**
     * True while a show animation started here has neither ended nor been cancelled; hiding is the
     * same flag for hide animations.
     */
    private boolean showing;
    private boolean hiding;
    /**
     * Whether the card is logically shown. It starts from the initial visibility and only
     * setVisibleAnimated changes it, so it can be false while a hide animation is still running
     * and the card is still VISIBLE.
     */
    private boolean shown;

    /**
     * Last id passed to setImageResource, zero included, kept so it can be written into the saved
     * state.
     */
    private int imageResource;

    /**
     * True only between the end of init and the first call to a text or image setter;
     * onRestoreInstanceState applies saved values only while it holds.
     */
    private boolean textRestorable;

    public CardTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_card_text_view, this);

        textView = (TextView) findViewById(R.id.card_text_view_text);
        textView.setSingleLine();

        // Read after inflation so that a view declared invisible or gone starts hidden, which
        // makes the setClickable call below yield false for it.
        shown = getVisibility() == VISIBLE;
        setClickable(shown);

        // Below API 23 no pressed-state foreground is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(com.zendelix.showcase.R.attr.selectableItemBackground, value, true);
            setForeground(ResourcesCompat.getDrawable(getContext().getResources(), value.resourceId, getContext().getTheme()));
        }

        if (attrs != null) {
            // Attributes are read by index into the styleable array: 0 image, 1 drawable padding,
            // 2 text, 3 text color, 4 max width. Each is applied only when it is non-null or
            // non-zero, so an XML value of 0, such as a fully transparent color, has no effect.
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.CardTextView);

            CharSequence text = a.getText(2);
            if (text != null) {
                textView.setText(text);
            }

            int maxWidth = a.getDimensionPixelSize(4, 0);
            if (maxWidth != 0) {
                textView.setMaxWidth(maxWidth);
            }

            int textColor = a.getColor(3, 0);
            if (textColor != 0) {
                textView.setTextColor(textColor);
            }

            int src = a.getResourceId(0, 0);
            // Called even when src is 0. The call clears textRestorable, which is why the flag is
            // set to true only after all attributes have been applied.
            setImageResource(src);

            int padding = a.getDimensionPixelSize(1, 0);
            if (padding != 0) {
                textView.setCompoundDrawablePadding(padding);
            }

            a.recycle();
        }

        // Set last so that the setter calls above do not disable restoring the saved state.
        textRestorable = true;
    }

    public void setTextMaxWidth(int maxWidthPx) {
        textView.setMaxWidth(maxWidthPx);
    }

    /**
     * This will be placed on the left side of the text (in LTR).
     *
     * @param resId the resource id
     */
    public void setImageResource(@DrawableRes int resId) {
        textRestorable = false;

        // Stored even when resId is 0, so the saved state reflects the last call.
        this.imageResource = resId;

        if (resId != 0) {
            // Uses the layout direction of the resources' configuration rather than the view's own
            // direction, putting the drawable on the right edge under RTL and on the left edge
            // otherwise.
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            }
        }
    }

    public void setText(@StringRes int stringId) {
        textRestorable = false;

        textView.setText(stringId);
    }

    public void setText(CharSequence text) {
        textRestorable = false;

        textView.setText(text);
        // Unlike setText(int), this overload also marks the text view as selected.
        textView.setSelected(true);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface is ignored and the current one is kept.
        if (typeface == null) return;

        textView.setTypeface(typeface);
    }

    public Typeface getTypeface() {
        return textView.getTypeface();
    }

    public TextView getTextView() {
        return textView;
    }

    /** The padding around the text inside the card, in pixels. */
    public void setTextPadding(int left, int top, int right, int bottom) {
        textView.setPadding(left, top, right, bottom);
    }

    /**
     * Set text color
     *
     * @param color color int
     */
    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
    }

    /**
     * Shows or hides the card. Style 0 switches at once, 1 scales and 2 slides vertically, while
     * any other value starts an animator that has no property targets. A call that matches the
     * current shown state only updates clickability.
     */
    public void setVisibleAnimated(int animationStyle, boolean visible) {
        // Runs with the old shown value, so the card is non-clickable during either transition
        // until the final setClickable call re-enables it after a show.
        setClickable(visible);

        if (shown != visible) {
            shown = visible;

            switch (animationStyle) {
                // 0: no animation
                case 0:
                    // Used here only to cancel any running animation; prepareAnimator sets no
                    // properties for style 0.
                    prepareAnimator(animationStyle);
                    // Cleared directly because the cancelled animation may have been the one
                    // holding either flag.
                    showing = hiding = false;
                    setScaleX(1);
                    setScaleY(1);
                    setTranslationY(0);
                    if (shown) {
                        setScaleX(1);
                        setScaleY(1);
                        setTranslationY(0);
                        setVisibility(VISIBLE);
                    } else {
                        setScaleX(0);
                        setScaleY(0);
                        // Puts the card straight into the end pose of both animated hides: scaled
                        // to zero and moved down by its height plus vertical padding.
                        setTranslationY(getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
                        setVisibility(INVISIBLE);
                    }
                    break;
                default:
                    if (visible) {
                        // Skips starting a second show animation while one is still running.
                        if (!showing) {
                            showing = true;

                            // prepareAnimator cancels whatever was running, including a pending
                            // hide, before this listener replaces the previous one.
                            ViewPropertyAnimator animator = prepareAnimator(animationStyle);
                            animator.setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    showing = false;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    showing = false;
                                }
                            });
                            animator.start();
                        }
                        // Set on every show call, after the animator is prepared, so the card is
                        // visible while the animation runs.
                        setVisibility(VISIBLE);
                    } else {
                        if (!hiding) {
                            hiding = true;

                            ViewPropertyAnimator animator = prepareAnimator(animationStyle);
                            animator.setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    hiding = false;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    hiding = false;
                                    // The card becomes INVISIBLE only when the hide animation
                                    // finishes; until then shown is already false but the card is
                                    // still drawn.
                                    setVisibility(INVISIBLE);
                                }
                            });
                            animator.start();
                        }
                    }
                    break;
            }

            setClickable(shown);
        }
    }

    /**
     * Cancels the view's current animation. For styles 1 and 2 it also jumps to the start pose for
     * the new direction and sets the target, reading the already-updated shown flag. For example,
     * with style 2, a measured height of 48 px and 8 px top and bottom padding, the distance is
     * 64: a show starts at translation 64 and moves to 0, and a hide moves from 0 to 64.
     */
    private ViewPropertyAnimator prepareAnimator(int animationStyle) {
        ViewPropertyAnimator animator = animate();
        animator.cancel();

        switch (animationStyle) {
            // 1: scale
            case 1:
                setTranslationY(0);
                setScaleX(shown ? 0 : 1);
                setScaleY(shown ? 0 : 1);

                animator.scaleX(shown ? 1 : 0).scaleY(shown ? 1 : 0);
                break;
            // 2: slide
            case 2:
                setScaleX(1);
                setScaleY(1);

                int translationDistance = getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                setTranslationY(shown ? translationDistance : 0);
                animator.translationY(shown ? 0 : translationDistance);
                break;
        }

        return animator;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clickability is granted only while the card is shown, so setClickable(true) on a hidden
        // card still leaves it non-clickable.
        super.setClickable(shown && clickable);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // The text is stored as a plain String, so any spans in the displayed text are not kept.
        final SavedState state = new SavedState(superState);

        // Save uncommitted text
        state.text = textView.getText().toString();
        state.imageResource = imageResource;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;

            // Applies only when no setter has run since init. setImageResource then clears
            // textRestorable, so a later restore on the same instance leaves text and image alone.
            if (textRestorable) {
                // Restore uncommitted text
                textView.setText(savedState.text);
                setImageResource(savedState.imageResource);
            }

            super.onRestoreInstanceState(savedState.getSuperState());
        }
    }

    /**
     * Parcelable holder for the displayed text and image id; both are written and read in the same
     * order, text then image id, so both methods must change together.
     */
    private static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        String text;
        int imageResource;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);

            text = parcel.readString();
            imageResource = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeString(text);
            parcel.writeInt(imageResource);
        }

    }

}
