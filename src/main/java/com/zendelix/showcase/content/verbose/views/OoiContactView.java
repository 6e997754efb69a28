package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendelix.format.OoiFormatter;
import com.zendelix.showcase.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.geo.ViewUtils;

/**
 * Contact module that builds its rows in code rather than from a layout. Only organizations
 * produce content; every other handle overload leaves the view unchanged, so it stays hidden.
 */
public class OoiContactView extends LinearLayout implements OoiDetailedAction, OoiDetailedView {

  // Listener
  private ActionListener listener;

  public OoiContactView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    setOrientation(VERTICAL);
    // Set in code because the view inflates no layout of its own: full width, with height taken
    // from its rows.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Hidden until addContactInfo finds a contact to show.
    setVisibility(View.GONE);
  }

  /**
   * This method adds the contact-information into the LinearLayout.
   * <p>
   * The contact details can consist of phone, cell phone, fax, e-mail, homepage and address.
   * <p>
   * A link row has 2 TextViews (the first one displays the information type e.g. "phone" and the
   * second one displays the content e.g. "12345" and triggers the action).
   *
   * @param ooiTitle the OOI title (name).
   * @param contact  the available contact data.
   */
  private void addContactInfo(String ooiTitle, Contact contact) {
    // A null contact adds nothing and leaves visibility as it is, which is GONE on first bind.
    if (contact == null) {
      return;
    }

    // Make view visible if there is a contact
    setVisibility(View.VISIBLE);

    final Address address = contact.getAddress();

    // Address lines appear only when the OOI has a title. Each line needs both of its parts:
    // street "Main St" with number "5" gives "Main St 5". A missing house number drops the whole
    // street line, and likewise for zip code and town.
    if (ooiTitle != null && address != null) {
      final String town = address.getTown();
      final String zipCode = address.getZipcode();
      final String street = address.getStreet();
      final String houseNumber = address.getHousenumber();

      if (street != null && houseNumber != null) {
        final String streetAddress = new StringBuilder(street)
            .append(" ")
            .append(houseNumber)
            .toString();

        addTextRow(streetAddress);
      }

      if (zipCode != null && town != null) {
        // The empty seed adds nothing; the result is zip code, space, town, e.g. "1234 Town".
        final String townAddress = new StringBuilder("")
            .append(zipCode)
            .append(" ")
            .append(town)
            .toString();
        addTextRow(townAddress);
      }
    }

    // Rows follow a fixed order: phone, cell phone, fax, e-mail, homepage. Only null values are
    // skipped; an empty string still yields a row with an empty value.
    final String phone = contact.getPhone();
    final String cellPhone = contact.getCellPhone();
    final String fax = contact.getFax();
    final String email = contact.getEmail();
    final String homepage = contact.getHomepage();

    if (phone != null) {
      addContactRow(R.string.poi_telefone_nr, phone, VerboseDetailAction.CALL_PHONE);
    }
    if (cellPhone != null) {
      addContactRow(R.string.cell_phone, cellPhone, VerboseDetailAction.CALL_CELL_PHONE);
    }
    if (fax != null) {
      // Fax has no action, so its row is shown but not clickable.
      addContactRow(R.string.fax_nr, fax, null);
    }
    if (email != null) {
      addContactRow(R.string.email, email, VerboseDetailAction.EMAIL);
    }
    if (homepage != null) {
      addContactRow(R.string.poi_webAddress, homepage, VerboseDetailAction.OPEN_HOMEPAGE);
    }
  }

  /**
   * Adds a link row.
   *
   * @param caption          caption of the row.
   * @param value            value of the row.
   * @param verboseOoiAction the action if the row was clicked.
   */
  private void addContactRow(int caption, String value, @Nullable VerboseDetailAction verboseOoiAction) {
    // The caption arrives as a string resource id and is resolved here with the current context.
    addLinkRow(getContext().getString(caption), value, verboseOoiAction);
  }

  /**
   * Adds a text row.
   *
   * @param value value of the row.
   */
  private void addTextRow(String value) {
    final LinearLayout textRow = new LinearLayout(getContext());
    textRow.setOrientation(LinearLayout.HORIZONTAL);
    textRow.setGravity(Gravity.CENTER_VERTICAL);
    final int margin = getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.view_vertical_margin);
    // Bottom padding provides the spacing between stacked rows.
    textRow.setPaddingRelative(0, 0, 0, margin);

    final TextView textview = new TextView(getContext());
    // All rows use 15sp text so captions and values match.
    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
    textview.setText(value);

    textRow.addView(textview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    addView(textRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * Adds a link row that indicates a click able actions.
   *
   * @param caption          caption of the row.
   * @param value            value of the row.
   * @param verboseOoiAction the action if the row was clicked.
   */
  private void addLinkRow(String caption, String value, @Nullable VerboseDetailAction verboseOoiAction) {
    final LinearLayout linkRow = new LinearLayout(getContext());
    linkRow.setOrientation(LinearLayout.HORIZONTAL);
    linkRow.setGravity(Gravity.CENTER_VERTICAL);
    final int margin = getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.view_vertical_margin);
    linkRow.setPaddingRelative(0, 0, 0, margin);

    final TextView captionView = new TextView(getContext());
    captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);

    ViewUtils.styleCaption(captionView);

    captionView.setText(caption);

    // A fixed caption width lines the values up in one column across all link rows.
    final int width = getContext().getResources().getDimensionPixelSize(com.zendelix.showcase.R.dimen.ooi_contact_table_width);
    linkRow.addView(captionView, width, LayoutParams.WRAP_CONTENT);

    final TextView urlView = new TextView(getContext());
    urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
    urlView.setTextColor(getResources().getColor(R.color.customer_colors__link));
    urlView.setText(value);

    if (verboseOoiAction != null) {
      // The action is captured per row, so each value reports its own action to the listener.
      urlView.setOnClickListener(v -> onActionClick(verboseOoiAction, v));
    }

    linkRow.addView(urlView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    addView(linkRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * Handler method for click actions
   *
   * @param action the clicked action
   */
  private void onActionClick(VerboseDetailAction action, View v) {
    // Clicks before a listener is set are dropped.
    if (listener != null) {
      listener.onAction(action);
    }
  }

  @Override
  public void setListener(ActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void bind(OAX oaxShared, GlideRequests requests, OoiFormatter formatter, OoiDetailed ooi) {
    ooi.apply(this);
  }

  @Override
  public void handle(AccessibilityReport accessibilityReport) {
    // No implementation needed
  }

  @Override
  public void handle(AvalancheReport avalancheReport) {
    // No implementation needed
  }

  @Override
  public void handle(Basket basket) {
    // No implementation needed
  }

  @Override
  public void handle(Challenge challenge) {
    // No implementation needed
  }

  @Override
  public void handle(Comment comment) {
    // No implementation needed
  }

  @Override
  public void handle(Condition condition) {
    // No implementation needed
  }

  @Override
  public void handle(CustomPage customPage) {
    // No implementation needed
  }

  @Override
  public void handle(Document document) {
    // No implementation needed
  }

  @Override
  public void handle(Event event) {
    // No implementation needed
  }

  @Override
  public void handle(Facility facility) {
    // No implementation needed
  }

  @Override
  public void handle(Gastronomy gastronomy) {
    // No implementation needed
  }

  @Override
  public void handle(Guide guide) {
    // No implementation needed
  }

  @Override
  public void handle(Hut hut) {
    // No implementation needed
  }

  @Override
  public void handle(Image image) {
    // No implementation needed
  }

  @Override
  public void handle(KnowledgePage knowledgePage) {
    // No implementation needed
  }

  @Override
  public void handle(LandingPage landingPage) {
    // No implementation needed
  }

  @Override
  public void handle(Literature literature) {
    // No implementation needed
  }

  @Override
  public void handle(Lodging lodging) {
    // No implementation needed
  }

  @Override
  public void handle(Offer offer) {
    // No implementation needed
  }

  @Override
  public void handle(Organization organization) {
    // Clearing first keeps rows from piling up when the same view is bound again.
    removeAllViews();
    addContactInfo(organization.getTitle(), organization.getContact());
  }

  @Override
  public void handle(Poi poi) {
    // No implementation needed
  }

  @Override
  public void handle(Region region) {
    // No implementation needed
  }

  @Override
  public void handle(SkiResort skiResort) {
    // No implementation needed
  }

  @Override
  public void handle(SocialGroup socialGroup) {
    // No implementation needed
  }

  @Override
  public void handle(Story story) {
    // No implementation needed
  }

  @Override
  public void handle(Task task) {
    // No implementation needed
  }

  @Override
  public void handle(Tour tour) {
    // No implementation needed
  }

  @Override
  public void handle(Track track) {
    // No implementation needed
  }

  @Override
  public void handle(User user) {
    // No implementation needed
  }

  @Override
  public void handle(Webcam webcam) {
    // No implementation needed
  }
}
