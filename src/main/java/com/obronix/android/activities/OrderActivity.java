/*
 * Shows one stored order picked by the "id" extra. onCreate loads it from the local database, sets
 * the toolbar title and fills the shipping, discount, tax, total and status fields straight from
 * the order, then initCart rebuilds the item rows from the order's details JSON. The activity
 * finishes at once when the member is logged out or no order is found. The order price line is not
 * read from the order but summed from the drawn cart rows, and the database helper opened in
 * onCreate is closed in onDestroy.
 */
package com.obronix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.model.Course;
import com.obronix.android.model.apadana.Order;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener, but every cart row gets its own anonymous listener in initCart.
 */
public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = OrderActivity.class.getCanonicalName();

    private View rootLayout;
    /**
     * Created before the login and order checks, so it exists on every path and onDestroy can
     * close it.
     */
    private DatabaseOpenHelper mDB;

    private Order order;

    /**
     * Running sum of price times number over the rows drawn by initCart, shown in orderPriceText
     * when the loop completes.
     */
    private int cart_price;

    private TextViewPlus orderPriceText;
    private TextViewPlus shippingMethodText;
    private TextViewPlus addressText;
    private TextViewPlus shippingText;
    private TextViewPlus taxText;
    private TextViewPlus discountText;
    private TextViewPlus totalText;
    private TextViewPlus statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Create Toolbar and show it
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        // Get order id
        Long id = getIntent().getLongExtra("id", 0);

        // Get order from local DB
        order = mDB.getOrder(id, false);

        // A missing "id" extra reads as 0. Either a logged-out member or no order for the id ends
        // the activity before any view is filled.
        if (!MemberUtils.isLoggedIn(this) || order == null) {
            finish();
        } else {
            // Set activity title
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.template_order).replace("#ID#", StringUtils.toPersianDigits(order.id + "")), getString(R.string.font_bold)));

            // Enable back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Reaches the toolbar's private title view by reflection so a long title scrolls as a
            // marquee. The view must be focused and selected for the marquee to run, and a repeat
            // limit of -1 keeps it scrolling. If the field is not declared on the toolbar's
            // runtime class, the lookup throws, the error is logged and the title stays static.
            try {
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }

            orderPriceText = findViewById(R.id.order_price);
            shippingMethodText = findViewById(R.id.shipping_method);
            addressText = findViewById(R.id.address);
            shippingText = findViewById(R.id.shipping);
            taxText = findViewById(R.id.tax);
            discountText = findViewById(R.id.discount);
            totalText = findViewById(R.id.total);
            statusText = findViewById(R.id.status);

            addressText.setText(order.address);
            // The order's send_method text replaces #SEND_METHOD# in the template.
            shippingMethodText.setText(getString(R.string.template_send_method).replace("#SEND_METHOD#", order.send_method));
            // Each money field uses the same steps: the value is formatted with "," as separator,
            // turned into Persian digits, and put in place of #PRICE#.
            shippingText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + order.send_price, ","))));
            discountText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + order.discount, ","))));
            taxText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + order.tax, ","))));
            totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + order.price, ","))));
            statusText.setText(order.getStatus(this));

            // Called last because it writes orderPriceText, which is looked up above.
            initCart();
        }
    }

    /**
     * Draws one row per entry of the "cart" array in order.details into the cart layout and sums
     * the order price. Each entry needs id, type, image, name, price and number, plus course for
     * courses. Any parse error or missing key stops the loop: rows already added stay, and the
     * order price line is not set because the exception skips it.
     */
    private void initCart() {
        // Resetting the sum and clearing the layout keep a repeated call from stacking duplicate
        // rows or adding to an old total.
        cart_price = 0;

        try {
            LinearLayout cartLayout = findViewById(R.id.cart);
            cartLayout.removeAllViews();

            JSONObject detailsJSONObject = new JSONObject(order.details);
            JSONArray cartJSONArray = new JSONArray(detailsJSONObject.getString("cart"));
            for (int i = 0; i < cartJSONArray.length(); i++) {
                JSONObject item = cartJSONArray.getJSONObject(i);

                Long item_id = item.getLong("id");

                // Add item to linear layout
                View view = null;
                // Only "course", "product" and "example" have a layout. Any other type is skipped.
                if (item.getString("type").equals("course")) {
                    // Inflated without a parent, so the layout root's own layout params are
                    // dropped and addView below applies the cart layout's defaults.
                    view = getLayoutInflater().inflate(R.layout.cart_item_course, null);
                } else if (item.getString("type").equals("product")) {
                    view = getLayoutInflater().inflate(R.layout.cart_item_product, null);
                } else if (item.getString("type").equals("example")) {
                    view = getLayoutInflater().inflate(R.layout.cart_item_example, null);
                }
                if (view == null)
                    continue;

                // Item image
                RoundedImageView imageImageView = view.findViewById(R.id.image);
                // Shows the placeholder both while loading and on failure, skips any Glide
                // transformation, and gives up after 30 000 ms.
                Glide.with(getApplicationContext())
                        .load(item.getString("image"))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .dontTransform()
                                .timeout(30 * 1000))
                        .into(imageImageView);

                // Item title
                TextViewPlus nameTextView = view.findViewById(R.id.name);
                nameTextView.setText(item.getString("name"));

                // Item price
                TextViewPlus priceTextView = view.findViewById(R.id.price);
                priceTextView.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + item.getLong("price"), ","))));

                // Hide remove item button in order
                AppCompatImageButton cartItemRemove = view.findViewById(R.id.remove);
                // Order rows are read-only, so the shared cart layouts' remove control is hidden.
                cartItemRemove.setVisibility(View.GONE);

                if (item.getString("type").equals("course")) {
                    // Fetch course from database
                    final long course_id = item.getLong("course");
                    // Course rows link by the entry's "course" field, not its "id"; the stored
                    // course is read only for the instructor name.
                    Course tmpCourse = mDB.getCourse(course_id, false);

                    // Instructor
                    TextViewPlus instructorTextView = view.findViewById(R.id.instructor);
                    // Without the course or its instructor object the instructor line is left
                    // blank.
                    instructorTextView.setText(tmpCourse != null && tmpCourse.instructorObject != null ? MemberUtils.getProfileName(tmpCourse.instructorObject.username, tmpCourse.instructorObject.first_name, tmpCourse.instructorObject.last_name) : "");

                    // Description
                    TextViewPlus descriptionTextView = view.findViewById(R.id.description);
                    // The description is shortened by getSummary with a limit of 20 and an
                    // ellipsis suffix.
                    descriptionTextView.setText(CustomFunctions.getSummary(item.getString("description"), 20, "…"));

                    // Set course on click
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open course
                            Intent tmpIntent = new Intent(getApplicationContext(), CourseActivity.class);
                            // course_id is a local set once per iteration, so each listener keeps
                            // its own row's course.
                            tmpIntent.putExtra("id", course_id);
                            startActivity(tmpIntent);
                        }
                    });
                } else if (item.getString("type").equals("example")) {
                    // Description
                    TextViewPlus descriptionTextView = view.findViewById(R.id.description);
                    descriptionTextView.setText(CustomFunctions.getSummary(item.getString("description"), 20, "…"));

                    // Set example on click
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //open example
                            Intent tmpIntent = new Intent(getApplicationContext(), ExampleActivity.class);
                            // Example and product rows open their screens with the entry's own
                            // "id".
                            tmpIntent.putExtra("id", item_id);
                            startActivity(tmpIntent);
                        }
                    });
                } else if (item.getString("type").equals("product")) {
                    TextViewPlus countTextView = view.findViewById(R.id.count);
                    // Quantity reads as the number in Persian digits, a space, then the unit name.
                    countTextView.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + item.getInt("number"), ",")) + " " + item.getString("unit_name"));

                    // Disable quantity change
                    AppCompatImageButton increaseButton = view.findViewById(R.id.increase);
                    // Increase and decrease are hidden because an order's quantities are fixed.
                    increaseButton.setVisibility(View.GONE);

                    AppCompatImageButton decreaseButton = view.findViewById(R.id.decrease);
                    decreaseButton.setVisibility(View.GONE);

                    // Set product on click
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open product
                            Intent tmpIntent = new Intent(getApplicationContext(), ProductActivity.class);
                            tmpIntent.putExtra("id", item_id);
                            startActivity(tmpIntent);
                        }
                    });
                }

                cartLayout.addView(view);

                // Adds price times number for each drawn row. For example, a price of 15000 and a
                // number of 2 add 30000. The compound assignment narrows the long product to int,
                // and entries skipped by the continue add nothing.
                cart_price += item.getLong("price") * item.getInt("number");
            }

            // Set order price
            orderPriceText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + cart_price, ","))));
        } catch (Exception e) {
            // Errors are only logged; the screen keeps whatever rows were added before the
            // failure.
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes, returning to whatever screen is below rather than a fixed
        // parent.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate, including when onCreate finished early.
        mDB.closeDB();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
