/*
 * Shows one product that is read from the local database and selected by the "id" intent extra,
 * and lets a logged-in member like it, add it to the cart, read reviews and post one. onCreate
 * fills the static views, sizes the gallery slider after the first layout pass, builds the
 * description and comments tabs, and reports a view to the server. Reviews load in pages through
 * loadComments, which shares the offset and loading flags with the tab listener and the "more
 * reviews" button. Each server call retries itself once the session is renewed, using a counter
 * kept in MyApplication and shared by every request in the app.
 */
package com.obronix.android.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.CartItem;
import com.obronix.android.model.Product;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CartUtils;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.NetworkUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.AutoScrollViewPager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that acts as its own click listener. onClick routes by view id to purchase, like,
 * more-reviews and submit-comment.
 */
public class ProductActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ProductActivity.class.getCanonicalName();

    /**
     * Gallery slider. Its adapter is set only in initGallery, after the first global layout.
     */
    private AutoScrollViewPager mSliderViewPager;
    /**
     * Local product store. It is opened in onCreate before the login and product check, so
     * onDestroy can always close it, even when the activity finishes at once.
     */
    private DatabaseOpenHelper mDB;
    /**
     * Loaded once in onCreate. doLike mutates it and writes it back through mDB.
     */
    private Product product = null;
    private AppCompatImageView likeButton;
    private View rootLayout;
    private APIManager mAPIManager;
    private EndPoints mEndPoints;
    private CircularProgressButton submitCommentButton;
    private LinearLayout commentsLayout;
    private CircularProgressButtonPlus moreReviewsButton;
    private View noReviewsView;
    /**
     * Paging state for reviews. It turns false when the server reports no further page, or on a
     * non-session error, and that stops every later loadComments call.
     */
    private boolean hasMoreComments = true;
    /**
     * Number of reviews received so far, sent as "offset" on the next request. While it is 0 the
     * comments tab still counts as not loaded.
     */
    private int commentsOffset = 0;
    /**
     * Guard against overlapping page requests from repeated button taps or tab selections.
     */
    private boolean isLoadingMoreComments = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);
        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // A missing extra gives id 0. If no product matches, product stays null and the activity
        // finishes just below.
        product = mDB.getProduct(getIntent().getLongExtra("id", 0), false);

        // finish() does not return early, so all view setup stays inside the else branch to avoid
        // touching a null product.
        if (!MemberUtils.isLoggedIn(this) || product == null)
            finish();
        else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(),
                    product.name, getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Make the toolbar title scroll as a marquee when it is too long
            try {
                // Reads the toolbar's private title view by reflection. If the field is absent or
                // inaccessible, the exception is logged and the title keeps its default
                // single-line behaviour.
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                // A marquee only scrolls while its view is focused and selected, so focus and
                // selection are both requested. A repeat limit of -1 scrolls forever.
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }

            ((TextViewPlus) findViewById(R.id.name)).setText(product.name);
            ((TextViewPlus) findViewById(R.id.rating)).setText(StringUtils.toPersianDigits(product.rating + ""));
            ((TextViewPlus) findViewById(R.id.reviews_count)).setText(StringUtils.toPersianDigits("(" + product.reviewers + " رأی)"));
            // Example: price 1000 with featured_price 800 shows the struck-through base price 1000
            // here and 800 in the price field. With featured_price 0 this view is hidden and the
            // price field shows 1000.
            TextViewPlus oldPrice = findViewById(R.id.old_price);
            oldPrice.setVisibility(product.featured_price > 0 ? View.VISIBLE : View.GONE);
            oldPrice.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber(product.price + "", ","))));
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextViewPlus) findViewById(R.id.price)).setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((product.featured_price > 0 ? product.featured_price : product.price) + "", ","))));
            ((TextViewPlus) findViewById(R.id.views_count)).setText(StringUtils.toPersianDigits(StringUtils.formatNumber(product.views + "", ",")));
            ((TextViewPlus) findViewById(R.id.likes)).setText(StringUtils.toPersianDigits(StringUtils.formatNumber(product.likes + "", ",")));
            // The icon reflects the liked state stored locally. doLike flips it before the server
            // answers.
            likeButton = findViewById(R.id.like);
            likeButton.setImageResource(product.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
            likeButton.setOnClickListener(this);

            // Purchase adds the product to the cart and then opens checkout (see onClick).
            final ButtonPlus purchase = findViewById(R.id.purchase);
            purchase.setText(getString(R.string.add_to_cart));
            purchase.setOnClickListener(this);

            mSliderViewPager = findViewById(R.id.slider);
            // The slider's parent, not the pager itself, gets its height set. initGallery hides
            // this same parent when the gallery cannot be built.
            final View sliderParentView = (View) mSliderViewPager.getParent();
            mSliderViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so that the height change, which triggers another layout, does
                    // not run this callback again and rebuild the gallery.
                    mSliderViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Square slider: height follows the measured width
                    sliderParentView.getLayoutParams().height = mSliderViewPager.getWidth();
                    // Built only here, so the adapter is attached once the slider has its final
                    // square size.
                    initGallery();
                }
            });

            submitCommentButton = findViewById(R.id.submit_comment);
            // Both progress buttons save their initial state so that revertAnimation can restore
            // them after each request.
            submitCommentButton.saveInitialState();
            submitCommentButton.setOnClickListener(this);

            commentsLayout = findViewById(R.id.comments);

            moreReviewsButton = findViewById(R.id.more_reviews);
            moreReviewsButton.saveInitialState();
            moreReviewsButton.setOnClickListener(this);
            noReviewsView = findViewById(R.id.no_reviews);

            // Tabs are built before the description text is set. The comments tab triggers the
            // first review page only when it is selected.
            initTabs();
            ((TextViewPlus) findViewById(R.id.description)).setText(Html.fromHtml(product.content));

            // Reports the view to the server on every creation of this activity, including
            // recreation after a configuration change.
            doView();
        }
    }

    /**
     * Pager adapter over a list of Slides. Each page is inflated fresh in instantiateItem and
     * removed in destroyItem, and the page view itself serves as the key object.
     */
    private class SliderAdapter extends PagerAdapter {
        private ArrayList<Slide> slides;

        SliderAdapter() {
            slides = new ArrayList<>();
        }

        /**
         * Replaces the list reference. Callers set it before attaching the adapter, because
         * notifyDataSetChanged is not called here.
         */
        public void setItems(final ArrayList<Slide> items) {
            this.slides = items;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Images are loaded with the application context, so a request is not tied to this
            // activity's lifecycle. A failed or slow load shows the placeholder, with a 30 second
            // timeout.
            View layout = getLayoutInflater().inflate(R.layout.product_slide, null);

            AppCompatImageView imageView = layout.findViewById(R.id.image);

            final Slide slide = slides.get(position);

            Glide.with(getApplicationContext()).load(slide.thumb).apply(new RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .dontTransform()
                    .timeout(30000))
                    .into(imageView);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only slides of type "video" react to taps, opening VideoActivity with the
                    // slide link. Image slides ignore taps.
                    if (slide.type.equals("video")) {
                        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                        intent.putExtra("url", slide.link);
                        startActivity(intent);
                    }
                }
            });

            ((ViewPager) container).addView(layout, 0);

            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity match is valid because instantiateItem returns the very view it added to
            // the container.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Parsed gallery entry. initGallery fills only type, link and thumb.
     */
    private class Slide {
        private String caption;
        private String type;
        private String link;
        private String description;
        private String thumb;
    }

    /**
     * Parses product.gallery as a JSON array of objects, each with "type", "link" and "thumb". Any
     * parse error, or an entry missing one of those keys, hides the whole slider area instead of
     * showing a partial gallery.
     */
    private void initGallery() {
        try {
            JSONArray galleryArray = new JSONArray(product.gallery);
            ArrayList<Slide> gallery = new ArrayList<>();

            // Fall back to the main product image when there is no gallery
            if (galleryArray.length() <= 0) {
                JSONObject imageEntry = new JSONObject();
                imageEntry.put("type", "image");
                imageEntry.put("link", product.image);
                imageEntry.put("thumb", product.image);

                galleryArray.put(imageEntry);
            }

            for (int i = 0; i < galleryArray.length(); i++) {
                JSONObject entry = galleryArray.getJSONObject(i);

                Slide slide = new Slide();
                slide.type = entry.getString("type");
                slide.link = entry.getString("link");
                slide.thumb = entry.getString("thumb");

                gallery.add(slide);
            }

            SliderAdapter mSliderAdapter = new SliderAdapter();
            mSliderAdapter.setItems(gallery);
            // The adapter must be attached before setupWithViewPager, which builds one indicator
            // tab per page from it.
            mSliderViewPager.setAdapter(mSliderAdapter);

            TabLayout sliderIndicator = findViewById(R.id.slider_tabs);
            sliderIndicator.setupWithViewPager(mSliderViewPager);
            // Auto-scroll advances every 4 seconds and wraps from the last page back to the first.
            mSliderViewPager.startAutoScroll();
            mSliderViewPager.setInterval(4000);
            mSliderViewPager.setCycle(true);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
            ((View) mSliderViewPager.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Requests the next page of reviews from commentsOffset and appends them below those already
     * shown. It does nothing while a page is in flight or after the server reports no more pages.
     * The button animation and loading flag are reset in onComplete or onFail.
     */
    private void loadComments() {
        if (hasMoreComments && !isLoadingMoreComments) {
            isLoadingMoreComments = true;
            moreReviewsButton.startAnimation();

            mAPIManager.postRequest(mEndPoints.getProductReviews(product.id), new HashMap<String, String>() {{
                put("id", MemberUtils.getId(getApplicationContext()) + "");
                put("offset", commentsOffset + "");
            }}, new APIManager.OnResponseListener() {
                @Override
                public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    try {
                        JSONArray reviewsArray = response.getJSONArray("reviews");
                        // "is_more" false hides the more-reviews button, and the guard above
                        // blocks any further calls.
                        hasMoreComments = response.getBoolean("is_more");
                        if (!hasMoreComments)
                            moreReviewsButton.setVisibility(View.GONE);

                        // The empty-state view appears only when the very first page is empty. An
                        // empty later page leaves the reviews already shown in place.
                        if (commentsOffset == 0 && reviewsArray.length() == 0)
                            noReviewsView.setVisibility(View.VISIBLE);

                        // The offset advances before the views are built. Example: a first page of
                        // 10 reviews moves the offset from 0 to 10, and the next request sends
                        // offset 10 even if building one of the views throws.
                        commentsOffset += reviewsArray.length();

                        for (int j = 0; j < reviewsArray.length(); j++) {
                            JSONObject review = reviewsArray.getJSONObject(j);

                            LinearLayout reviewView = (LinearLayout) getLayoutInflater().inflate(R.layout.course_review, null);

                            RoundedImageView authorImageView = reviewView.findViewById(R.id.image);
                            Glide.with(getApplicationContext()).load(review.getString("author_image")).apply(new RequestOptions()
                                    .placeholder(R.drawable.profile_image)
                                    .error(R.drawable.profile_image)
                                    .dontTransform()
                                    .timeout(30000))
                                    .into(authorImageView);
                            ((TextViewPlus) reviewView.findViewById(R.id.author)).setText(review.getString("author_name"));

                            // Server time plus the stored "time_difference" preference (0 when
                            // unset) gives the time shown as elapsed.
                            long timestamp = review.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
                            ((TextViewPlus) reviewView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), timestamp)));

                            AppCompatRatingBar ratingBar = reviewView.findViewById(R.id.rating);
                            // A rating of 0 or less means the review has no score, so the bar is
                            // hidden instead of showing zero stars.
                            if (review.getInt("rating") > 0)
                                ratingBar.setRating(review.getInt("rating"));
                            else
                                ratingBar.setVisibility(View.GONE);

                            ((TextViewPlus) reviewView.findViewById(R.id.comment)).setText(review.getString("comment"));

                            // Replies are added inside their parent review's layout, after the
                            // review's own content, in server order.
                            JSONArray repliesArray = review.getJSONArray("replies");
                            for (int k = 0; k < repliesArray.length(); k++) {
                                JSONObject reply = repliesArray.getJSONObject(k);

                                View replyView = getLayoutInflater().inflate(R.layout.course_review_reply, null);

                                RoundedImageView replyAuthorImageView = replyView.findViewById(R.id.image);
                                Glide.with(getApplicationContext()).load(reply.getString("author_image")).apply(new RequestOptions()
                                        .placeholder(R.drawable.profile_image)
                                        .error(R.drawable.profile_image)
                                        .dontTransform()
                                        .timeout(30000))
                                        .into(replyAuthorImageView);

                                ((TextViewPlus) replyView.findViewById(R.id.author)).setText(reply.getString("author_name"));

                                long replyTimestamp = reply.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
                                ((TextViewPlus) replyView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), replyTimestamp)));

                                ((TextViewPlus) replyView.findViewById(R.id.comment)).setText(reply.getString("comment"));

                                reviewView.addView(replyView);
                            }

                            // An exception on any review stops the loop there. Reviews appended
                            // earlier stay on screen and the rest of the page is dropped.
                            commentsLayout.addView(reviewView);
                        }
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    moreReviewsButton.revertAnimation();
                    isLoadingMoreComments = false;
                }

                @Override
                public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    try {
                        // Error handling shared by every request in this activity. An "Invalid
                        // Session" message triggers a re-login followed by a retry, but only while
                        // the app-wide counter is below 3, so at most three such retries happen
                        // per app run across all requests.
                        if (errorResponse.has("message") && errorResponse.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                            MyApplication.INVALID_SESSION_ERRORS++;

                            MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                                @Override
                                public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                    loadComments();
                                }

                                @Override
                                public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                                }

                                @Override
                                public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                                }

                                @Override
                                public void onFail(String message) {
                                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                    LogUtils.e(1, TAG, message);
                                }
                            });
                        } else {
                            // Any other error stops paging for this screen and resets the button
                            // so it can be tapped again.
                            hasMoreComments = false;
                            isLoadingMoreComments = false;
                            moreReviewsButton.revertAnimation();

                            CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                        }
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onFail(String message) {
                    moreReviewsButton.revertAnimation();
                    isLoadingMoreComments = false;

                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                    LogUtils.e(1, TAG, message);
                }
            });
        }
    }

    /**
     * Builds two tabs whose positions match, by index, the children of tabs_content: 0 is the
     * description and 1 is the comments. Reordering either side breaks that mapping.
     */
    private void initTabs() {
        final TabLayout tabLayout = findViewById(R.id.tabs);
        final RelativeLayout tabsContentView = findViewById(R.id.tabs_content);

        String[] tabsArray = new String[]{getString(R.string.description), getString(R.string.comments)};

        for (final String title : tabsArray) {
            TabLayout.Tab tab = tabLayout.newTab();
            View tabLayoutView = getLayoutInflater().inflate(R.layout.tab, null);
            ((TextViewPlus) tabLayoutView.findViewById(R.id.text)).setText(title);
            tab.setCustomView(tabLayoutView);
            tabLayout.addTab(tab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // All content children are hidden, then the one at the selected index is shown, so
                // exactly one is visible after each selection.
                for (int i = 0; i < tabsContentView.getChildCount(); i++) {
                    tabsContentView.getChildAt(i).setVisibility(View.GONE);
                }
                tabsContentView.getChildAt(tabLayout.getSelectedTabPosition()).setVisibility(View.VISIBLE);

                // Load the first page of comments the first time the comments tab is shown
                if (tabLayout.getSelectedTabPosition() == 1 && NetworkUtils.isOnline(getApplicationContext()) && commentsOffset == 0 && hasMoreComments)
                    loadComments();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();

        return true;
    }

    /**
     * Closes the helper opened in onCreate. Callbacks that arrive later and call mDB.updateProduct
     * run against the closed helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.closeDB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase:
                // The cart entry copies the product and uses the featured price whenever it is
                // positive, the same rule as the displayed price.
                CartItem cartItem = new CartItem();
                cartItem.id = product.id;
                cartItem.type = "product";
                cartItem.name = product.name;
                cartItem.image = product.image;
                cartItem.description = "";
                cartItem.price = product.featured_price > 0 ? product.featured_price : product.price;
                cartItem.product = product;

                try {
                    // The first species entry's id is taken as the default choice. An empty array
                    // leaves specie unset, and so does unparsable JSON, which is also logged.
                    JSONArray speciesArray = new JSONArray(product.species);

                    if (speciesArray.length() > 0)
                        cartItem.specie = speciesArray.getJSONObject(0).getInt("id") + "";
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }

                cartItem.unit_name = product.unit_name;

                CartUtils.addItemToCart(cartItem, false, 1);

                // Checkout opens after a 500 ms delay on this thread's looper. The cart add above
                // has already been issued by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), CheckoutActivity.class);
                        startActivity(intent);
                    }
                }, 500);
                break;

            case R.id.like:
                doLike();
                break;

            case R.id.more_reviews:
                loadComments();
                break;

            case R.id.submit_comment:
                submitComment();
                break;
        }
    }

    /**
     * Posts the typed comment and star rating for this product. On success the server message is
     * shown, but the input fields are left as they are. The rating is sent as the float's text
     * form, for example "4.0" or "3.5".
     */
    private void submitComment() {
        final RatingBar yourRatingBar = findViewById(R.id.your_rating);
        final EditTextPlus yourCommentText = findViewById(R.id.your_comment);
        // The keyboard is hidden first so the snackbar that reports the result is not covered.
        DeviceManager.hideKeyboard(this);

        submitCommentButton.startAnimation();

        mAPIManager.postRequest(mEndPoints.postProductReview(product.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
            put("comment", yourCommentText.getText().toString());
            put("rating", yourRatingBar.getRating() + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                submitCommentButton.revertAnimation();
            }

            @Override
            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                try {
                    // A successful re-login calls submitComment again, which reads the comment and
                    // rating fields afresh at that moment.
                    if (errorResponse.has("message") && errorResponse.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                submitComment();
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }
                        });
                    } else
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                submitCommentButton.revertAnimation();

                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }
        });
    }

    /**
     * Flips the liked state before the request so the icon changes at once. Each failure path
     * flips it back, and only the success path saves the state to the local database.
     */
    private void doLike() {
        // Toggle optimistically; reverted if the request fails
        product.isLiked = !product.isLiked;
        likeButton.setImageResource(product.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

        mAPIManager.postRequest(mEndPoints.likeProduct(product.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                // The final state is set from the status code rather than kept from the toggle:
                // 200 means liked and any other success status means not liked. That value is what
                // gets saved.
                product.isLiked = statusCode == 200;
                mDB.updateProduct(product);

                CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

            }

            @Override
            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                try {
                    if (errorResponse.has("message") && errorResponse.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        // Undoes the optimistic toggle, so the retry after re-login toggles from
                        // the state before this tap, and a failed re-login leaves that state.
                        product.isLiked = !product.isLiked;
                        likeButton.setImageResource(product.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                doLike();
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }
                        });
                    } else {
                        // A plain error undoes the optimistic toggle, so the icon and product
                        // return to the state before the tap.
                        product.isLiked = !product.isLiked;
                        likeButton.setImageResource(product.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                // A transport failure also reverts the toggle. Nothing is written to the database
                // in either revert path.
                product.isLiked = !product.isLiked;
                likeButton.setImageResource(product.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }
        });
    }

    /**
     * Records one view of this product on the server. Every outcome except an invalid session is
     * ignored apart from logging, and the retry after re-login is silent.
     */
    private void doView() {
        mAPIManager.postRequest(mEndPoints.viewProduct(product.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

            }

            @Override
            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                try {
                    // The counter is shared, so view reports consume the same limit of three
                    // session retries as likes, reviews and comments.
                    if (errorResponse.has("message") && errorResponse.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                doView();
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                            }

                            @Override
                            public void onFail(String message) {

                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                LogUtils.e(1, TAG, message);
            }
        });
    }
}
