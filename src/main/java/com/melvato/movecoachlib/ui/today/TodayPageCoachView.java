/*
 * Coach row of the today screen: a header and a tappable card showing the coach's photo and a
 * contact line. Tapping the card records the action, pushes the user's full profile to the
 * Intercom messenger and opens it. updateView fills the card from the stored user's coach name and
 * image, not from its Coach argument.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.repository.UserFullProfileRepository;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.IntercomProfile;

public class TodayPageCoachView extends LinearLayout {
   private static final String TAG = "TodayPageCoachView";
   /**
    * Supplies the profile object handed to the messenger on each tap.
    */
   private UserFullProfileRepository userFullProfileRepository = new UserFullProfileRepository();

   private TextView headerIcon;
   private TextView headerTitle;

   private View headerContainer;

   private ImageView coachImage;
   private View coachContainer;
   private TextView coachTitle;
   private TextView coachSubtitle;

   public TodayPageCoachView(Context context) {
      this(context, null);
   }

   public TodayPageCoachView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public TodayPageCoachView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      View.inflate(getContext(), R.layout.today_coach_row_view, this);

      headerIcon = (TextView) findViewById(R.id.today_coach_icon);
      headerTitle = (TextView) findViewById(R.id.today_coach_header_title);
      headerContainer = findViewById(R.id.today_coach_header_container);

      coachImage = (ImageView) findViewById(R.id.today_coach_image);
      coachContainer = findViewById(R.id.today_coach_container);
      coachTitle = (TextView) findViewById(R.id.today_coach_title);
      coachSubtitle = (TextView) findViewById(R.id.today_coach_subtitle);

      FontManager.setTypeface(headerTitle, R.font.today_page_subheader);
      FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
      FontManager.setTypeface(coachTitle, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(coachSubtitle, FontManager.OPENSANS_BOLD);

      coachContainer.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            TrackActionTaken.execute("contactCoach");
            // The profile is set before the messenger opens and is read again on every tap, so the
            // messenger gets the profile as it stands at that moment.
            IntercomProfile.setUserData(userFullProfileRepository.getAsObject());
            IntercomProfile.displayMessenger();
         }
      });
   }

   public void updateView(final Coach coachData) {
      // The contact string is a format resource whose argument is the coach's name.
      coachSubtitle.setText(getResources().getString(R.string.settings_contact, SharedPrefs.getUser().coachName));
      // Skipping the memory cache makes each update load the image again from disk cache or
      // network instead of reusing a bitmap held in memory.
      Glide.with(getContext())
            .load(SharedPrefs.getUser().coachImage)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(coachImage);
   }
}
