/*
 * Pages through milestone cards in a ViewPager. The adapter reads the milestones field on each
 * call and builds a fresh TodayPageMilestoneView for each page it instantiates. updateView swaps
 * in the new list, hides the whole row when the list is empty and tells the adapter to rebuild.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Row that pages through the user's milestones, one TodayPageMilestoneView a page.
 */
public class TodayPageMilestoneCarousel extends LinearLayout {

   private final ViewPager pager;
   /**
    * Starts empty, so the pager has zero pages before the first updateView.
    */
   private List<TodayPageData.MilestoneData> milestones = new ArrayList<>();

   public TodayPageMilestoneCarousel(Context context, AttributeSet attrs) {
      super(context, attrs);
      View.inflate(getContext(), R.layout.today_milestone_carousel, this);
      FontManager.setTypeface(findViewById(R.id.today_milestone_icon), FontManager.FONTAWESOME);
      FontManager.setTypeface(findViewById(R.id.today_milestone_header_title), R.font.today_page_subheader);
      pager = findViewById(R.id.milestone_viewpager);
      pager.setAdapter(new PagerAdapter() {
         @Override
         public int getCount() {
            return milestones.size();
         }

         @NonNull
         @Override
         public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new page view is built for each position and filled from the milestone at that
            // index.
            TodayPageMilestoneView page = new TodayPageMilestoneView(getContext());
            page.updateView(milestones.get(position));
            container.addView(page);
            return page;
         }

         @Override
         public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object page) {
            // Removes the view that instantiateItem added; the page object is the view itself,
            // which is why isViewFromObject compares them directly.
            container.removeView((View) page);
         }

         @Override
         public boolean isViewFromObject(@NonNull View view, @NonNull Object page) {
            return view == page;
         }

         @Override
         public int getItemPosition(@NonNull Object page) {
            // POSITION_NONE makes the pager drop and recreate every page after
            // notifyDataSetChanged, so new milestone data replaces the old cards.
            return POSITION_NONE;
         }
      });
   }

   public void updateView(TodayPageData data) {
      // Keeps a reference to data.milestones. It must be non-null, since isEmpty is called on it
      // next.
      milestones = data.milestones;
      setVisibility(milestones.isEmpty() ? GONE : VISIBLE);
      pager.getAdapter().notifyDataSetChanged();
   }
}
