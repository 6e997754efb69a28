/*
 * Compound button that inflates its layout through ViewBinder and routes text, image and click
 * handling to an inner button view, a title and an icon.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.framework.views.ViewBinder;

import com.zendelix.showcase.R;

public class IconButton extends LinearLayout {

    private View button;
    private TextView title;
    private ImageView icon;

    /**
     * Only constructor, used for inflation from XML; the child fields stay null until init runs.
     */
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Forwards the listener to the inner button view instead of this layout, so only taps that
     * reach that view trigger it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        button.setOnClickListener(l);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setImage(Drawable image) {
        icon.setImageDrawable(image);
    }

    private void init(Context context) {
        final ViewBinder binder = ViewBinder.inflate(R.layout.view_icon_button, context, this);

        button = binder.findView(R.id.icon_button);
        title = (TextView) binder.findView(R.id.icon_button_title);
        icon = (ImageView) binder.findView(R.id.icon_button_icon);
    }

}
