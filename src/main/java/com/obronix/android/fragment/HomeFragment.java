/*
 * Builds a home screen from three parts: a fixed six-tile menu grid, an auto-scrolling slide
 * carousel built from stored JSON, and a row of story thumbnails read from a local database.
 * onCreateView inflates the layout, opens the database helper, sizes and builds the carousel after
 * the first layout pass, builds the menu and registers a local broadcast receiver. onResume
 * rebuilds the stories. Each "obronix_data_refreshed" broadcast rebuilds both the stories and the
 * carousel. The builders all read child views from the shared root view and query the shared
 * helper, so they depend on onCreateView having run; onDestroyView unregisters the receiver and
 * closes the helper.
 */
package com.obronix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.obronix.android.R;
import com.obronix.android.activities.AboutActivity;
import com.obronix.android.activities.ContactActivity;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.CoursesActivity;
import com.obronix.android.activities.CoursesCategoryActivity;
import com.obronix.android.activities.ExamplesActivity;
import com.obronix.android.activities.ForumsActivity;
import com.obronix.android.activities.InstructorActivity;
import com.obronix.android.activities.ShopActivity;
import com.obronix.android.activities.StoriesActivity;
import com.obronix.android.info.Config;
import com.obronix.android.model.Course;
import com.obronix.android.model.Story;
import com.obronix.android.model.StoryCourse;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.view.AutoFitTextViewPlus;
import com.obronix.android.utils.view.AutoScrollViewPager;
import com.obronix.android.utils.view.SpacesItemDecoration;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getCanonicalName();

    /**
     * Set in onCreateView; initMenu, initSlider and initStories all look up their child views
     * through it.
     */
    private View rootView;
    private AutoScrollViewPager mSliderViewPager;
    private ViewPager mFeaturedCoursesViewPager, mRecentCoursesViewPager;
    /**
     * Opened in onCreateView and closed in onDestroyView; initStories queries it on every resume
     * and every refresh broadcast.
     */
    private DatabaseOpenHelper mDB;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only runs while the
     * fragment has a view for initStories and initSlider to work on.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so every delivered intent passes the check;
            // any other action would be ignored.
            if (intent.getAction().equals("obronix_data_refreshed"))
            {
                initStories();
                initSlider();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mDB = new DatabaseOpenHelper(getContext());

        mSliderViewPager = rootView.findViewById(R.id.slider);
        // The parent is captured because its height, not the pager's, is resized here, and its
        // visibility is what initSlider toggles.
        final View sliderParentView = (View) mSliderViewPager.getParent();
        // The pager's width is zero until it is laid out, so the sizing waits for the first global
        // layout pass.
        mSliderViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the resize and the slider build run only once.
                // Otherwise every later layout pass would set the height and rebuild the adapter
                // again. The height is half the width with integer division, so a 1080-pixel-wide
                // pager gives a 540-pixel-tall parent, and 1081 also gives 540.
                mSliderViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // set correct size for the slider
                sliderParentView.getLayoutParams().height = mSliderViewPager.getWidth() * 1 / 2;

                // The first slider build happens here, after its box has a size, rather than
                // directly in onCreateView.
                initSlider();
            }
        });

        initMenu();

        // Register the local broadcast receiver to refresh stories and slider whenever the data is refreshed
        IntentFilter filter = new IntentFilter();
        // This string must match the one checked in onReceive.
        filter.addAction("obronix_data_refreshed");
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        return rootView;
    }

    private void initMenu() {
        RecyclerView menuView = rootView.findViewById(R.id.menu);
        // icons and texts are parallel arrays: index i of each makes one tile, and the same index
        // picks the activity in the switch below. Reordering one array means reordering the other
        // and the switch cases.
        int[] icons = new int[]{
                R.drawable.ic_presentation_play,
                R.drawable.ic_newspaper,
                R.drawable.ic_shopping_cart,
                R.drawable.ic_comment_message,
                R.drawable.ic_info_circle,
                R.drawable.ic_phone
        };
        String[] texts = new String[]{
                getString(R.string.courses),
                getString(R.string.examples),
                getString(R.string.shop),
                getString(R.string.forum),
                getString(R.string.about),
                getString(R.string.contact)
        };

        MenuAdapter adapter = new MenuAdapter(getContext());
        adapter.setItems(icons, texts);
        adapter.setListener(new MenuAdapter.Listener() {
            @Override
            public void onClickListener(int position) {
                // Positions 0 to 5 open courses, examples, shop, forum, about and contact; any
                // other position does nothing.
                switch (position) {
                    case 0:
                        Intent courses_activity = new Intent(getActivity(), CoursesActivity.class);
                        startActivity(courses_activity);
                        break;
                    case 1:
                        Intent examples_activity = new Intent(getActivity(), ExamplesActivity.class);
                        startActivity(examples_activity);
                        break;
                    case 2:
                        Intent shop_activity = new Intent(getActivity(), ShopActivity.class);
                        startActivity(shop_activity);
                        break;
                    case 3:
                        Intent forums_activity = new Intent(getActivity(), ForumsActivity.class);
                        startActivity(forums_activity);
                        break;
                    case 4:
                        Intent about_activity = new Intent(getActivity(), AboutActivity.class);
                        startActivity(about_activity);
                        break;
                    case 5:
                        Intent contact_activity = new Intent(getActivity(), ContactActivity.class);
                        startActivity(contact_activity);
                        break;
                }
            }
        });

        // Three columns, so the six tiles form two rows.
        menuView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        menuView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.divider_thick)));
        menuView.setAdapter(adapter);
        // Turns off nested scrolling for the grid.
        menuView.setNestedScrollingEnabled(false);
    }

    /**
     * Called after the first layout and again on each refresh broadcast; every call parses the
     * stored JSON anew and sets a new adapter.
     */
    private void initSlider() {
        try {
            // Falls back to Config.OBRONIX_DEFAULT_SLIDES when no slides have been stored.
            JSONArray slides = new JSONArray(PreferencesManager.getString(getContext(), "obronix_slides", Config.OBRONIX_DEFAULT_SLIDES));
            ArrayList<Slide> sliderList = new ArrayList<>();
            for (int i=0; i<slides.length(); i++){
                JSONObject slide = slides.getJSONObject(i);
                // The place string is matched with commas on both sides. For example, ",all," or
                // ",ios,package_android," is kept, but "all" without the surrounding commas is
                // not. getString throws when a key is missing, which jumps to the catch and hides
                // the whole slider, not just that slide.
                if(slide.getString("place").contains(",all,") || slide.getString("place").contains(",package_android,")) {
                    Slide s = new Slide();
                    s.image = slide.getString("image");
                    s.title = slide.getString("title");
                    s.subtitle = slide.getString("subtitle");
                    s.btn_text = slide.getString("btn_text");
                    s.type = slide.getString("type");
                    s.content = slide.getString("content");
                    sliderList.add(s);
                }
            }
            // A size can't be negative, so this is the empty case: the parent is hidden and the
            // method returns without setting an adapter.
            if(sliderList.size() <= 0){
                ((View)mSliderViewPager.getParent()).setVisibility(View.GONE);
                return;
            }
            ((View)mSliderViewPager.getParent()).setVisibility(View.VISIBLE);

            SliderAdapter adapter = new SliderAdapter();
            adapter.setItems(sliderList);

            mSliderViewPager.setAdapter(adapter);
            TabLayout dots = rootView.findViewById(R.id.slider_tabs);
            // The dot tabs take one tab per adapter page, so they must be set up after setAdapter.
            dots.setupWithViewPager(mSliderViewPager);
            // After auto-scroll starts, pages advance every 4000 units set by setInterval, and
            // cycling is turned on.
            mSliderViewPager.startAutoScroll();
            mSliderViewPager.setInterval(4000);
            mSliderViewPager.setCycle(true);
        } catch (Exception e) {
            // Any JSON or lookup failure is logged and hides the slider instead of leaving a
            // half-built carousel.
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
            ((View)mSliderViewPager.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops broadcasts from calling initStories on a closed database or on
        // a view that no longer exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Pairs with the open in onCreateView; a recreated view opens a new helper.
        mDB.closeDB();
    }

    /**
     * One parsed slide: type chooses what a tap opens, and content holds the id or address for it.
     */
    private class Slide {
        private String image;
        private String title;
        private String subtitle;
        private String btn_text;
        private String type;
        private String content;

    }
    /**
     * Each page is inflated fresh in instantiateItem and removed in destroyItem. The page view
     * itself is the key object, so isViewFromObject compares identity.
     */
    private class SliderAdapter extends PagerAdapter {

        private ArrayList<Slide> slides = new ArrayList<>();

        /**
         * Stores the given list itself, with no copy made; the fragment calls it before
         * setAdapter.
         */
        public void setItems(ArrayList<Slide> items) {
            slides = items;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with no root because the view is added to the pager by hand before it is
            // returned.
            View slideView = getLayoutInflater().inflate(R.layout.slide, null);
            AppCompatImageView sliderImage = slideView.findViewById(R.id.image);
            Slide slide = slides.get(position);
            // While the image loads, and if it fails, the placeholder drawable is shown; the
            // request times out after 30000 ms.
            Glide
                    .with(getContext())
                    .load(slide.image)
                    .apply(new RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder).dontTransform().timeout(30000))
                    .into(sliderImage);

            slideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A slide with empty content does nothing when tapped.
                    if (!slide.content.isEmpty()) {
                        if (slide.type.equals("course")) {
                            Intent i = new Intent(getActivity(), CourseActivity.class);
                            // The content is prefixed with "0" before parsing, so "123" becomes
                            // "0123", which is 123. Content that isn't all digits, such as "12a"
                            // or "-5" (read as "0-5"), throws NumberFormatException.
                            i.putExtra("id", Long.parseLong("0" + slide.content));
                            startActivity(i);
                        } else if (slide.type.equals("course_category")) {
                            Intent i = new Intent(getActivity(), CoursesCategoryActivity.class);
                            i.putExtra("id", Long.parseLong("0" + slide.content));
                            startActivity(i);
                        } else if (slide.type.equals("instructor")) {
                            Intent i = new Intent(getActivity(), InstructorActivity.class);
                            i.putExtra("id", Long.parseLong("0" + slide.content));
                            startActivity(i);
                        } else {
                            // Any other type, including unknown ones, treats the content as a web
                            // address to open.
                            Intents.browseWebViaIntent(getContext(), "", slide.content);
                        }
                    }
                }
            });

            ((ViewPager) container).addView(slideView, 0);
            // The returned view is the object the pager later passes to isViewFromObject and
            // destroyItem.
            return slideView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * A static nested class, so it holds no reference to the fragment; it gets its context and
     * click listener from outside.
     */
    public static class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
        private final String TAG = MenuAdapter.class.getCanonicalName();
        /**
         * The arrays start empty, so getItemCount returns 0 until setItems is called.
         */
        private int[] icons = new int[]{};
        private String[] texts = new String[]{};
        private Context context;
        private Listener listener = null;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public void setItems(int[] icons, String[] texts) {
            this.icons = icons;
            this.texts = texts;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.menu_item, parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // icons holds drawable resource ids, which Glide loads like any other source.
            Glide
                    .with(context)
                    .load(icons[position])
                    .apply(new RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder).dontTransform().timeout(30000))
                    .into(holder.iconImage);
            holder.textView.setText(texts[position]);

            // The listener is read at bind time, so one set after binding reaches only views bound
            // later.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClickListener(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from icons alone, so texts must have at least as many entries, or
            // onBindViewHolder throws ArrayIndexOutOfBoundsException.
            return icons.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final AppCompatImageView iconImage;
            private final AutoFitTextViewPlus textView;

            public ViewHolder(View itemView) {
                super(itemView);
                iconImage = itemView.findViewById(R.id.icon);
                textView = itemView.findViewById(R.id.text);
            }
        }

        public interface Listener {
            void onClickListener(int position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume makes the border colors follow isSeen values stored since the
        // last build.
        initStories();
    }

    private void initStories() {
        LinearLayout storiesView = rootView.findViewById(R.id.stories);
        // Current Unix time in seconds, compared with created_at and expires_at.
        int now = (int) (System.currentTimeMillis() / 1000L);
        // This first query returns one row per course that has a story live now (created after now
        // and expiring after now). It only supplies the list of courses and their order.
        ArrayList<Story> stories = mDB.searchStories("SELECT * FROM stories WHERE created_at < " + now + " AND expires_at > " + now + " GROUP BY course ORDER BY created_at DESC");
        ArrayList<Story> courseStories = new ArrayList<>();
        for (Story courseRow : stories) {
            // For each course, all of its live stories are fetched newest first and appended, so
            // each course's stories sit together in the combined list.
            courseStories.addAll(mDB.searchStories("SELECT * FROM stories WHERE created_at < " + now + " AND expires_at > " + now + " AND course = " + courseRow.course + " ORDER BY created_at DESC"));
        }

        stories = courseStories;
        // Old thumbnails are cleared first, so repeat calls don't add duplicates.
        storiesView.removeAllViews();
        if (stories.size() <= 0) {
            storiesView.setVisibility(View.GONE);
            return;
        }
        storiesView.setVisibility(View.VISIBLE);

        // group consecutive stories by course, remembering the first unseen story of each group
        long currentCourse = stories.get(0).course;
        // counter tells when the last story is reached so the final group is saved. Example:
        // stories A(seen), A(unseen), B(unseen) give group A with newStoryIndex 1 and group B with
        // newStoryIndex 0.
        int counter = 0;
        int newStoriesPosition = -1;
        int storiesPosition = -1;
        ArrayList<StoryCourse> storyCourses = new ArrayList<>();
        courseStories = new ArrayList<>();
        for (Story story : stories) {
            counter++;
            // A change of course closes the current group and resets the per-group positions
            // before the story is added to the new group.
            if (story.course != currentCourse && courseStories.size() > 0) {
                StoryCourse storyCourse = new StoryCourse();
                storyCourse.course = currentCourse;
                storyCourse.stories = courseStories;
                storyCourse.newStoryIndex = newStoriesPosition;
                storyCourses.add(storyCourse);

                courseStories = new ArrayList<>();
                currentCourse = story.course;
                newStoriesPosition = -1;
                storiesPosition = -1;
            }
            courseStories.add(story);
            storiesPosition++;
            if (newStoriesPosition < 0 && !story.isSeen) {
                newStoriesPosition = storiesPosition;
            }
            if (counter == stories.size()) {
                StoryCourse storyCourse = new StoryCourse();
                storyCourse.course = currentCourse;
                storyCourse.stories = courseStories;
                storyCourse.newStoryIndex = newStoriesPosition;
                storyCourses.add(storyCourse);
            }
        }

        int page = -1;
        for (StoryCourse storyCourse : storyCourses) {
            page++;
            View view = getLayoutInflater().inflate(R.layout.story_item, null);
            // newStoryIndex stays -1 only when every story in the group is seen; that gives a gray
            // border, and any unseen story gives a red one.
            boolean isSeen = storyCourse.newStoryIndex < 0;
            // If the course isn't found, Glide is never called and the thumbnail gets no image.
            Course course = mDB.getCourse(storyCourse.course, false);
            RoundedImageView image = view.findViewById(R.id.thumb);
            if (course != null) {
                Glide
                        .with(this)
                        .load(course.image)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder).dontTransform().timeout(30000))
                        .into(image);
            }
            RoundedImageView border = view.findViewById(R.id.border);
            border.setBorderColor(getResources().getColor((isSeen ? R.color.gray : R.color.custom_red)));

            // Copied into a final local so each click listener keeps its own group index, which is
            // sent to StoriesActivity as "page".
            final int position = page;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getContext(), StoriesActivity.class);
                    i.putExtra("page", position);
                    startActivity(i);
                }
            });

            storiesView.addView(view);
        }
    }
}
