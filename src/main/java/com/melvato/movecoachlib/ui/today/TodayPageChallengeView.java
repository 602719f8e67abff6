/*
 * Binds the today page's challenge row. The constructor inflates the layout and sets the icon and
 * header fonts. updateView writes five challenge strings from TodayPageData into TextViews, each
 * looked up by id on every call.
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
 * Row with the user's standing in the current challenge: own place, team and place, distance
 * added.
 */
public class TodayPageChallengeView extends LinearLayout {

   public TodayPageChallengeView(Context context, AttributeSet attrs) {
      super(context, attrs);
      View.inflate(getContext(), R.layout.today_challenge_row_view, this);
      FontManager.setTypeface(findViewById(R.id.today_challenge_icon), FontManager.FONTAWESOME);
      FontManager.setTypeface(findViewById(R.id.today_challenge_header_title), R.font.today_page_subheader);
   }

   /**
    * Looks the view up on every call instead of caching it. The id must refer to a TextView in the
    * inflated layout, or the cast throws.
    */
   private void setText(int id, String text) {
      ((TextView) findViewById(id)).setText(text);
   }

   public void updateView(TodayPageData data) {
      // The header, whose font the constructor set, shows the challenge's name.
      setText(R.id.today_challenge_header_title, data.challenge.name);
      setText(R.id.today_challenge_self_position_value, data.challenge.selfPosition);
      setText(R.id.today_challenge_team_name_label, data.challenge.teamName);
      setText(R.id.today_challenge_team_position_value, data.challenge.teamPosition);
      setText(R.id.today_challenge_distance_added_value, data.challenge.distanceAdded);
   }
}
