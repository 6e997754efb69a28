/*
 * Edits a user's homepage and seven social profile links in eight text fields. Initial values go
 * into the argument bundle keyed by each ContactField constant name, either from a User through
 * buildFieldMap or from a caller-built map, and are copied into the fields when the view is
 * created. Each field gets its own watcher that sends every change, with its field, to the
 * injected listener. The fragment keeps no edited values of its own.
 */
package com.zendelix.showcase.community.userprofile.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TextChangeListener;
import com.zendelix.showcase.framework.TextViewUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Child fragment to edit web and social media entries.
 */
public class WebAndSocialFragment extends ModuleFragment {

    /**
     * Each constant name is the bundle key shared by newInstanceFromMap and onCreateView, so
     * renaming one drops its prefilled value. The resource id is the field's display title.
     */
    public enum ContactField {
        WEBSITE(R.string.poi_webAddress),
        GOOGLE(R.string.google),
        FACEBOOK(R.string.facebook),
        TWITTER(R.string.twitter),
        INSTAGRAM(R.string.instagram),
        YOUTUBE(R.string.youtube),
        XING(R.string.xing),
        LINKED_IN(R.string.linkedin);

        private final int mTitleResId;

        ContactField(int titleResId) {
            mTitleResId = titleResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    public interface FieldChangeListener {

        void onFieldChanged(ContactField contactField, String newValue);
    }

    /**
     * May be null; edits are then not reported anywhere.
     */
    @BaseFragment.Inject
    private FieldChangeListener listener;

    /**
     * Creates a new fragment using the given user to prepopulate.
     *
     * @param user The user object to retrieve properties from.
     * @return A new fragment instance.
     */
    public static WebAndSocialFragment newInstance(User user) {
        Map<ContactField, String> preselectedValues = buildFieldMap(user);
        return newInstanceFromMap(preselectedValues);
    }

    /**
     * Creates a new fragment using the given map to prepopulate.
     *
     * @param preselectedValues A map with preselected values.
     * @return A new fragment instance.
     */
    public static WebAndSocialFragment newInstanceFromMap(Map<ContactField, String> preselectedValues) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.web_and_social_media);

        // Only keys present in the map are written, so missing fields read back as null in
        // onCreateView.
        for (Map.Entry<ContactField, String> entry : preselectedValues.entrySet()) {
            args.putString(entry.getKey().name(), entry.getValue());
        }

        WebAndSocialFragment fragment = new WebAndSocialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_edit_web_and_social_module, inflater, container);
        setupToolbar((Toolbar) viewBinder.findView(com.zendelix.showcase.R.id.toolbar));

        EditText website = viewBinder.findView(com.zendelix.showcase.R.id.website);
        EditText google = viewBinder.findView(com.zendelix.showcase.R.id.google);
        EditText facebook = viewBinder.findView(com.zendelix.showcase.R.id.facebook);
        EditText twitter = viewBinder.findView(com.zendelix.showcase.R.id.twitter);
        EditText instagram = viewBinder.findView(com.zendelix.showcase.R.id.instagram);
        EditText youtube = viewBinder.findView(com.zendelix.showcase.R.id.youtube);
        EditText xing = viewBinder.findView(com.zendelix.showcase.R.id.xing);
        EditText linkedIn = viewBinder.findView(com.zendelix.showcase.R.id.linkedin);

        // Text is set before the watchers are attached, so prefilling does not send onFieldChanged
        // calls for the initial values.
        if (getArguments() != null) {
            TextViewUtils.setText(website, getArguments().getString(ContactField.WEBSITE.name()));
            TextViewUtils.setText(google, getArguments().getString(ContactField.GOOGLE.name()));
            TextViewUtils.setText(facebook, getArguments().getString(ContactField.FACEBOOK.name()));
            TextViewUtils.setText(twitter, getArguments().getString(ContactField.TWITTER.name()));
            TextViewUtils.setText(instagram, getArguments().getString(ContactField.INSTAGRAM.name()));
            TextViewUtils.setText(youtube, getArguments().getString(ContactField.YOUTUBE.name()));
            TextViewUtils.setText(xing, getArguments().getString(ContactField.XING.name()));
            TextViewUtils.setText(linkedIn, getArguments().getString(ContactField.LINKED_IN.name()));
        }

        website.addTextChangedListener(createTextWatcher(ContactField.WEBSITE));
        google.addTextChangedListener(createTextWatcher(ContactField.GOOGLE));
        facebook.addTextChangedListener(createTextWatcher(ContactField.FACEBOOK));
        twitter.addTextChangedListener(createTextWatcher(ContactField.TWITTER));
        instagram.addTextChangedListener(createTextWatcher(ContactField.INSTAGRAM));
        youtube.addTextChangedListener(createTextWatcher(ContactField.YOUTUBE));
        xing.addTextChangedListener(createTextWatcher(ContactField.XING));
        linkedIn.addTextChangedListener(createTextWatcher(ContactField.LINKED_IN));

        View view = viewBinder.getRoot();
        onViewAttached(view);
        return view;
    }

    /**
     * Each watcher captures its own field, so the listener can tell which input changed. It always
     * sends the full current text, which may be empty when a field is cleared.
     */
    private TextWatcher createTextWatcher(ContactField contactField) {
        return new TextChangeListener() {
            @Override
            public void onTextChanged(Editable s) {
                if (listener != null) {
                    listener.onFieldChanged(contactField, s.toString());
                }
            }
        };
    }

    /**
     * The website comes from the contact's homepage and the seven social entries from the web
     * profile. A null user, contact or web profile leaves those fields out. LinkedHashMap keeps
     * the enum order for the bundle.
     */
    public static Map<ContactField, String> buildFieldMap(User user) {
        Map<ContactField, String> map = new LinkedHashMap<>();

        map.put(ContactField.WEBSITE, user == null || user.getContact() == null
                ? null
                : user.getContact().getHomepage());

        WebProfile webProfile = user != null ? user.getWebProfile() : null;
        if (webProfile != null) {
            map.put(ContactField.GOOGLE, webProfile.getGoogle());
            map.put(ContactField.FACEBOOK, webProfile.getFacebook());
            map.put(ContactField.TWITTER, webProfile.getTwitter());
            map.put(ContactField.INSTAGRAM, webProfile.getInstagram());
            map.put(ContactField.YOUTUBE, webProfile.getYoutube());
            map.put(ContactField.XING, webProfile.getXing());
            map.put(ContactField.LINKED_IN, webProfile.getLinkedIn());
        }

        // Removing through the values view deletes every entry whose value is "" or null from the
        // map itself. For example, a homepage of "" and a Facebook value "fb" leave only
        // FACEBOOK=fb.
        map.values().removeAll(Arrays.asList("", null));

        return map;
    }
}
