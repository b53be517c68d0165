package com.obronix.android.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.c2m.storyviewer.screen.PageViewOperator;
import com.c2m.storyviewer.screen.StoryDisplayFragment;
import com.obronix.android.R;
import com.obronix.android.model.StoryCourse;
import com.obronix.android.utils.StoryGenerator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Story viewer. One page per course with live stories, in StoryGenerator's order, so the "page"
 * extra from the home screen opens the course that was tapped.
 */
public class StoriesActivity extends AppCompatActivity implements PageViewOperator {

    private static final String TAG = StoriesActivity.class.getCanonicalName();

    /**
     * Story index reached on each page, keyed by page position. StoryDisplayFragment writes it.
     */
    public static HashMap<Integer, Integer> progressState = new HashMap<>();

    private ViewPager2 viewPager;
    private ArrayList<StoryCourse> storyCourses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);

        storyCourses = StoryGenerator.generateStories(this);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new StoriesAdapter(this));
        viewPager.setCurrentItem(getIntent().getIntExtra("page", 0), false);
    }

    @Override
    public void nextPageView() {
        // The last page closes the viewer.
        if (viewPager.getCurrentItem() < storyCourses.size() - 1)
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        else
            finish();
    }

    @Override
    public void backPageView() {
        // The first page stays where it is.
        if (viewPager.getCurrentItem() > 0)
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    private class StoriesAdapter extends FragmentStateAdapter {

        public StoriesAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return StoryDisplayFragment.Companion.newInstance(position, storyCourses.get(position));
        }

        @Override
        public int getItemCount() {
            return storyCourses.size();
        }
    }
}
