/*
 * Draws a tour's way-type breakdown as a row of colored blocks with a legend of
 * title-and-percentage rows beneath. setData stores the tour, clears the cached total length and
 * rebuilds both parts. Margins set through setMargins are read only during that rebuild, so they
 * must be set before setData. Legend entries are sorted longest first, and each becomes one legend
 * row and one block whose width is its share of the screen width minus the margins. The cached
 * total is shared by the rebuild and the inner legend rows.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.text.LocaleProvider;
import com.zendelix.text.TextBuilder;
import com.zendelix.format.OoiFormatter;
import com.zendelix.format.PercentFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.util.ScreenMetrics;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.framework.ColorUtils;

import com.zendelix.showcase.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A view that shows a bar with different parts colored according to their
 * relative percentage value.
 */

public class ElevationProfileWayTypeView extends LinearLayout {
	private Tour tour;
	private ElevationProfileLegendView legendView;
	private LinearLayout coloredBlock;
	private PercentFormatter formatter;
	/**
	 * NaN means the sum of legend lengths is not yet computed; setData resets it to NaN.
	 */
	private double totalLength = Double.NaN;
	/**
	 * Height in pixels of every colored block, fixed at 8 dp.
	 */
	private int blockHeight;
	/**
	 * Pixel margins, written into the layout params and subtracted from the screen width when
	 * blocks are sized.
	 */
	private int leftMargin;
	private int rightMargin;

	public ElevationProfileWayTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	private void initViews(Context context) {
		// Inflates the bar and legend containers into this layout; the lookups below depend on it.
		inflate(context, R.layout.elevation_profile_extended_bottom, this);
		this.legendView = (ElevationProfileLegendView) findViewById(R.id.tagCloudView);
		this.coloredBlock = (LinearLayout) findViewById(R.id.lLColoredBlock);
		this.formatter = OoiFormatter.create(getContext()).getPercentFormatter();
		setOrientation(LinearLayout.VERTICAL);
		this.blockHeight = DisplayUtils.dpToPx(getContext(), 8.0f);
	}

	private void rebuildLegend() {
		// Nothing is drawn until setData supplies a tour.
		if (this.legendView == null || this.tour == null) {
			return;
		}

		// apply the configured margins
		ViewGroup.LayoutParams p = getLayoutParams();
		// Only margin-capable params can hold the margins; the values are written into the
		// existing params object.
		if (p instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) p).leftMargin = leftMargin;
			((ViewGroup.MarginLayoutParams) p).rightMargin = rightMargin;
		}

		List<LegendEntry> legend = this.tour.getWayTypeInfo().getLegend();
		// Sorts the list returned by the tour so that longer way types appear first in both the
		// legend and the bar.
		Collections.sort(legend, new LegendLengthComparator());

		// Clearing both containers keeps repeated setData calls from stacking old rows and blocks.
		this.legendView.removeAllViews();
		this.coloredBlock.removeAllViews();

		double totalLength = getTotalLength();
		for (LegendEntry legendEntry : legend) {
			// add a legend item
			LegendItemView legendItemView = new LegendItemView(getContext(), legendEntry);
			this.legendView.addView(legendItemView);
			// add the colored blocks
			View coloredBlock = new View(getContext());
			coloredBlock.setBackgroundColor(ColorUtils.parseColor(legendEntry.getColor()));
			// Converts length to a fraction of the total: for 3 km of 12 km, 300 / 12 = 25, then
			// 0.25; on a 1080 px screen with 40 px margins each side, (1080 - 80) * 0.25 = 250 px,
			// truncated by the int cast.
			double relativePercent = (legendEntry.getLength() * 100) / totalLength;
			relativePercent = relativePercent / 100.0;
			int devWidthPixels = ScreenMetrics.from(getContext()).width();
			double blockWidth = (devWidthPixels - this.rightMargin - this.leftMargin) * relativePercent;
			coloredBlock.setLayoutParams(new ViewGroup.LayoutParams((int) blockWidth, blockHeight));
			this.coloredBlock.addView(coloredBlock);
		}

	}

	private double getTotalLength() {
		// NaN marks "not yet computed". The sum is computed on first use and kept for the lifetime
		// until the next setData call.
		if (Double.isNaN(this.totalLength)) {
			this.totalLength = 0.0;
			// Sums every entry's length, so entries of 2, 3 and 5 give 10.
			for (LegendEntry le : this.tour.getWayTypeInfo().getLegend()) {
				this.totalLength += le.getLength();
			}
		}

		return this.totalLength;
	}

	/**
	 * sets the tours data and fills the legend rows
	 * 
	 * @param tour the tour
	 */
	public void setData(Tour tour) {
		this.tour = tour;
		this.totalLength = Double.NaN;
		rebuildLegend();
	}

	/**
	 * Takes the right margin first, then the left.
	 */
	public void setMargins(int rightMargin, int leftMargin) {
		this.rightMargin = rightMargin;
		this.leftMargin = leftMargin;
	}

	/**
	 * Inner (non-static) class, so it uses the outer view's percent formatter and cached total
	 * length.
	 */
	class LegendItemView extends LinearLayout {
		public LegendItemView(Context context, LegendEntry legendEntry) {
			super(context);
			bindEntry(context, null, legendEntry);
		}

		private void bindEntry(Context context, AttributeSet attrs, LegendEntry legendEntry) {
			inflate(context, R.layout.view_legend, this);

			TextView textView = (TextView) findViewById(R.id.legendText);
			View legendColor = findViewById(R.id.legendColor);

			if (legendEntry != null) {
				// display the title and percentage
				double rel = (legendEntry.getLength() * 100) / getTotalLength();
				String percent = formatter.format(rel);
				textView.setText(TextBuilder.from(context).append(legendEntry.getTitle()).append(percent).build());
				// display the color
				legendColor.setBackgroundColor(ColorUtils.parseColor(legendEntry.getColor()));
			}
		}
	}

	/**
	 * A raw Comparator that casts both arguments to LegendEntry.
	 */
	class LegendLengthComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByLength((LegendEntry) lhs, (LegendEntry) rhs);
		}

		public int compareByLength(final LegendEntry legendEntry0, final LegendEntry legendEntry1) {
			// Returns 1 when the left entry is shorter, which places longer entries before shorter
			// ones.
			return legendEntry0.getLength() < legendEntry1.getLength() ? 1 : -1;
		}
	}
}
