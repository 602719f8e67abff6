/*
 * Draws a small bar chart from the today page's activity graph data. updateView first finds the
 * largest value, then adds one equal-width column for each point, holding a bar scaled against
 * that maximum with the point's label under it. Every call clears and rebuilds the chart.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;

/**
 * Row with a bar for each recent day's distance, the longest bar filling the chart's height.
 */
public class TodayPageActivityGraphView extends LinearLayout {

   private static final int CHART_HEIGHT_DP = 80;

   private final TextView title;
   private final LinearLayout chart;

   public TodayPageActivityGraphView(Context context, AttributeSet attrs) {
      super(context, attrs);
      View.inflate(getContext(), R.layout.today_activity_graph_row_view, this);
      title = findViewById(R.id.today_activity_graph_title);
      chart = findViewById(R.id.today_activity_bar_chart);
   }

   public void updateView(TodayPageData data) {
      title.setText(data.activityGraphData.title);
      chart.removeAllViews();
      // The maximum starts at 0, so negative values never raise it. Empty or all-zero data keeps
      // it at 0.
      double max = 0;
      for (TodayPageData.GraphPoint point : data.activityGraphData.data) {
         max = Math.max(max, point.value);
      }
      float density = getResources().getDisplayMetrics().density;
      for (TodayPageData.GraphPoint point : data.activityGraphData.data) {
         LinearLayout column = new LinearLayout(getContext());
         column.setOrientation(VERTICAL);
         column.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
         View bar = new View(getContext());
         bar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
         // Height in px is 80 dp times value/max. For example, with density 2, value 3 and max 6:
         // 80 * 2 * 3 / 6 = 80 px. With max 0, every bar gets 0 here.
         int height = max > 0 ? (int) (CHART_HEIGHT_DP * density * point.value / max) : 0;
         // A bar is at least 1 px tall, so zero days still show a sliver. Every bar is 16 dp wide.
         column.addView(bar, new LayoutParams((int) (16 * density), Math.max(1, height)));
         TextView label = new TextView(getContext());
         label.setText(point.label);
         label.setGravity(Gravity.CENTER);
         column.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         // Width 0 with weight 1 makes the columns share the row's width equally.
         chart.addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
      }
   }
}
