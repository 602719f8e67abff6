/*
 * Binds the today page's activity row. The constructor inflates the row layout into this view,
 * keeps the three value TextViews and sets the icon and header fonts. updateView copies the
 * activity strings from TodayPageData into those TextViews unchanged.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Row with this week's activity: active time, distance and points.
 */
public class TodayPageActivityView extends LinearLayout {

   private final TextView activeTime;
   private final TextView totalDistance;
   private final TextView totalPoints;

   public TodayPageActivityView(Context context, AttributeSet attrs) {
      super(context, attrs);
      View.inflate(getContext(), R.layout.today_activity_row_view, this);
      activeTime = findViewById(R.id.today_activity_active_time_value);
      totalDistance = findViewById(R.id.today_activity_total_distance_value);
      totalPoints = findViewById(R.id.today_activity_total_points_value);
      // The icon TextView gets the FONTAWESOME typeface from FontManager, so its text draws as an
      // icon glyph.
      FontManager.setTypeface(findViewById(R.id.today_activity_icon), FontManager.FONTAWESOME);
      FontManager.setTypeface(findViewById(R.id.today_activity_header_title), R.font.today_page_subheader);
   }

   public void updateView(TodayPageData data) {
      // The values arrive already formatted as strings; no units or number formatting happen here.
      activeTime.setText(data.activity.activeTime);
      totalDistance.setText(data.activity.totalDistance);
      totalPoints.setText(data.activity.totalPoints);
   }
}
