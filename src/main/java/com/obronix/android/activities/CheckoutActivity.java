/*
 * Shows the user's cart as a checkout screen. From it the user can apply a discount code, choose
 * or manage a saved delivery address, and start payment through either a browser redirect or their
 * balance. initCart builds one row per cart item from CartUtils and adds up the subtotal in
 * cart_price. calculateOrder asks the server for shipping and tax, and applyDiscount asks it for a
 * discount, so every total on screen is cart_price + shipping + tax - discount. The three network
 * calls share one isProcessing flag: while any of them is pending, another call returns at once
 * without sending. Saved addresses are kept as a JSON array in preferences, and after each change
 * the whole array is posted to the profile endpoint.
 */
package com.obronix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.CartItem;
import com.obronix.android.model.Course;
import com.obronix.android.model.Example;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CartUtils;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the apply, pay, pay-from-balance and address buttons. Cart rows
 * get their own anonymous listeners in initCart instead.
 */
public class CheckoutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tag passed to LogUtils.e for every exception and failure logged on this screen.
     */
    private static final String TAG = CheckoutActivity.class.getCanonicalName();

    /**
     * Created in onCreate and closed in onDestroy. initCart reads a course from it for the
     * instructor name, and a balance payment marks bought courses and examples as subscribed in
     * it.
     */
    private DatabaseOpenHelper mDB;

    /**
     * Snackbar anchor for every success and error message shown by the network callbacks.
     */
    private View rootLayout;
    private ProgressBar progressBar;
    private TextViewPlus orderPriceText;
    private TextViewPlus shippingMethodText;
    private TextViewPlus shippingText;
    private TextViewPlus taxText;
    private TextViewPlus discountText;
    private TextViewPlus totalText;
    private EditTextPlus discountCodeText;
    private CircularProgressButtonPlus applyButton;
    private CircularProgressButtonPlus payButton;
    private CircularProgressButtonPlus payBalanceButton;

    private View emptyCartView;
    private View summaryView;
    private AlertDialog addressDialog;

    /**
     * Cart subtotal: the sum of price times number over all items. initCart recomputes it from
     * zero, and the increase and decrease handlers change it by one unit price in place.
     * applyDiscount sends it as the amount.
     */
    private int cart_price = 0;
    /**
     * Holds a code only after the server has accepted it in applyDiscount, so a code that was
     * typed but never applied is not sent to payment. An empty string means no code.
     */
    private String discount_code = "";
    /**
     * Address text of the saved entry chosen in selectAddress. It stays empty until the user picks
     * one, and startPay sends it exactly as it is.
     */
    private String address = "";
    /**
     * shipping and tax come from calculateOrder, and discount from applyDiscount. All start at 0,
     * so a total drawn before any reply is just cart_price.
     */
    private int shipping = 0;
    private int tax = 0;
    private int discount = 0;
    private ButtonPlus selectAddressButton;

    /**
     * Accessing APIs
     */
    private EndPoints mEndPoints;
    private APIManager mAPIManager;

    /**
     * Set while the discount check, the payment call or the order calculation is in flight. Each
     * of those methods returns immediately if it is true, so at most one of them runs at a time.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The database is created before the login check, so onDestroy has a helper to close even
        // when the screen finishes straight away for a logged-out user.
        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // A user who is not logged in never sees the checkout screen. finish() is followed by
        // return, so none of the views or requests below are set up.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.checkout), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reaches the toolbar's private title field by reflection and turns the title into a
        // single-line marquee that scrolls. If the field cannot be read, the exception is only
        // logged and the title keeps its normal look.
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView actionBarTitle = (TextView) f.get(toolbar);
            actionBarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            actionBarTitle.setFocusable(true);
            actionBarTitle.setFocusableInTouchMode(true);
            actionBarTitle.requestFocus();
            actionBarTitle.setSingleLine(true);
            actionBarTitle.setSelected(true);
            // A repeat limit of -1 makes the marquee scroll without end.
            actionBarTitle.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        progressBar = findViewById(R.id.progressBar);
        orderPriceText = findViewById(R.id.order_price);
        shippingMethodText = findViewById(R.id.shipping_method);
        shippingText = findViewById(R.id.shipping);
        taxText = findViewById(R.id.tax);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);
        discountCodeText = findViewById(R.id.discount_code);
        applyButton = findViewById(R.id.apply);
        applyButton.saveInitialState();
        payButton = findViewById(R.id.pay);
        payButton.saveInitialState();
        payBalanceButton = findViewById(R.id.pay_balance);
        payBalanceButton.saveInitialState();
        // All three action buttons send their clicks to this activity's onClick, which tells them
        // apart by view id.
        applyButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        payBalanceButton.setOnClickListener(this);

        emptyCartView = findViewById(R.id.empty_cart);
        summaryView = findViewById(R.id.summary);

        // isProcessing is still false here, so the shipping and tax request is always sent.
        // initCart then fills cart_price at once, before the reply arrives, and the reply's total
        // uses the value cart_price has at that moment.
        calculateOrder();
        initCart();

        selectAddressButton = findViewById(R.id.select_address);
        selectAddressButton.setOnClickListener(this);

    }

    /**
     * Rebuilds the cart list from scratch. It removes all existing rows, resets cart_price to 0,
     * inflates one row per cart entry by its type, and then redraws the subtotal and total labels.
     * Any JSON or lookup exception stops the loop and is only logged, so the rows added so far
     * stay and the labels below the loop are not updated.
     */
    private void initCart() {
        cart_price = 0;
        try {
            LinearLayout cartLayout = findViewById(R.id.cart);
            cartLayout.removeAllViews();
            JSONArray cart = CartUtils.getCart();
            // An empty cart shows the empty-cart view and hides the summary. Any item reverses
            // this.
            emptyCartView.setVisibility(cart.length() > 0 ? View.GONE : View.VISIBLE);
            summaryView.setVisibility(cart.length() > 0 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < cart.length(); i++) {
                final JSONObject object = cart.getJSONObject(i);
                final Long item_id = object.getLong("id");
                final String item_type = object.getString("type");
                // The row layout is picked by the entry's "type": course, product or example.
                View view = null;
                if (object.getString("type").equals("course")) {
                    view = getLayoutInflater().inflate(R.layout.cart_item_course, null);
                } else if (object.getString("type").equals("product")) {
                    view = getLayoutInflater().inflate(R.layout.cart_item_product, null);
                } else if (object.getString("type").equals("example")) {
                    view = getLayoutInflater().inflate(R.layout.cart_item_example, null);
                }

                RoundedImageView image = view.findViewById(R.id.image);
                // Loads the item image through Glide. The placeholder is shown while loading and
                // on error, the image is not transformed, and the request times out after 30000
                // ms.
                Glide.with(getApplicationContext())
                        .load(object.getString("image"))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .dontTransform()
                                .timeout(30000))
                        .into(image);

                TextViewPlus nameText = view.findViewById(R.id.name);
                nameText.setText(object.getString("name"));

                TextViewPlus priceText = view.findViewById(R.id.price);
                // Shows the unit price only, not price times count, grouped with "," and converted
                // to Persian digits inside the price template.
                priceText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + object.getLong("price"), ","))));

                AppCompatImageButton removeButton = view.findViewById(R.id.remove);
                // The loop index is copied into a final local so the click handlers can use it.
                // Handlers look the item up by position at click time, and each removal rebuilds
                // the list through initCart, so the positions stay in line with the cart.
                final int itemIndex = i;
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CartItem item = CartUtils.getCartItem(itemIndex);
                        cart_price -= item.price * item.count;
                        // Removes the item's full count from the cart. initCart then redraws the
                        // list and subtotal from the new cart, and calculateOrder asks again for
                        // shipping and tax.
                        CartUtils.removeItemFromCart(item_id, item_type, item.count);
                        initCart();
                        calculateOrder();
                    }
                });

                if (object.getString("type").equals("course")) {
                    // The local course record is looked up by the entry's "course" field. The
                    // instructor label stays empty when that record has no instructor object.
                    Course course = mDB.getCourse(object.getLong("course"), false);
                    TextViewPlus instructorText = view.findViewById(R.id.instructor);
                    instructorText.setText(course.instructorObject != null ? MemberUtils.getProfileName(course.instructorObject.username, course.instructorObject.first_name, course.instructorObject.last_name) : "");
                    TextViewPlus descriptionText = view.findViewById(R.id.description);
                    // The description is cut by CustomFunctions.getSummary with a limit of 20 and
                    // an ellipsis.
                    descriptionText.setText(CustomFunctions.getSummary(object.getString("description"), 20, "…"));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping a course row opens CourseActivity and passes the cart
                            // entry's id as "id". The example and product rows below do the same
                            // with their own screens.
                            Intent intent = new Intent(getApplicationContext(), CourseActivity.class);
                            intent.putExtra("id", item_id);
                            startActivity(intent);
                        }
                    });
                } else if (object.getString("type").equals("example")) {
                    TextViewPlus descriptionText = view.findViewById(R.id.description);
                    descriptionText.setText(CustomFunctions.getSummary(object.getString("description"), 20, "…"));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getApplicationContext(), ExampleActivity.class);
                            intent.putExtra("id", item_id);
                            startActivity(intent);
                        }
                    });
                } else if (object.getString("type").equals("product")) {
                    TextViewPlus countText = view.findViewById(R.id.count);
                    // The count label reads CartUtils' item at this position, not the JSON
                    // "number" field.
                    countText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + CartUtils.getCartItem(i).count, ",")));

                    AppCompatImageButton increaseButton = view.findViewById(R.id.increase);
                    increaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CartItem item = CartUtils.getCartItem(itemIndex);
                            // Adds one unit and raises cart_price by one unit price without
                            // rebuilding the list. For example, a subtotal of 200000 plus an item
                            // priced 50000 becomes 250000, and the total becomes 250000 + shipping
                            // + tax - discount.
                            CartUtils.addItemToCart(item, false, 1);
                            cart_price += item.price;
                            countText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + item.count, ",")));
                            orderPriceText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + cart_price, ","))));
                            totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + (cart_price + shipping + tax - discount), ","))));
                            // If another request is pending, calculateOrder returns at once, and
                            // shipping and tax keep their last values.
                            calculateOrder();
                        }
                    });
                    AppCompatImageButton decreaseButton = view.findViewById(R.id.decrease);
                    decreaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CartItem item = CartUtils.getCartItem(itemIndex);
                            // Taking away the last unit removes the whole item, and the row
                            // disappears through a full rebuild; shipping and tax are asked for
                            // again, as after the remove button.
                            if (item.count <= 1) {
                                CartUtils.removeItemFromCart(item_id, item_type, item.count);
                                initCart();
                                calculateOrder();
                            } else {
                                // With more than one unit, only one unit is removed, and the
                                // subtotal drops by one unit price in place. For example, a count
                                // of 3 at 40000 each takes 40000 off cart_price, and the row
                                // stays.
                                CartUtils.removeItemFromCart(item_id, item_type, 1);
                                cart_price -= item.price;
                                countText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + item.count, ",")));
                                orderPriceText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + cart_price, ","))));
                                totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + (cart_price + shipping + tax - discount), ","))));
                                calculateOrder();
                            }
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
                            intent.putExtra("id", item_id);
                            startActivity(intent);
                        }
                    });
                }
                cartLayout.addView(view);
                // Adds price times number for each entry. Two units at 50000 add 100000 to the
                // subtotal.
                cart_price += object.getLong("price") * object.getInt("number");
            }

            orderPriceText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + cart_price, ","))));
            // This total uses whatever shipping, tax and discount were last received. It changes
            // again only when calculateOrder or applyDiscount replies.
            totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + (cart_price + shipping + tax - discount), ","))));
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate. Any database call made after this point would
        // use a closed helper.
        mDB.closeDB();
    }

    @Override
    public void onClick(View view) {
        // "pay" starts payment with an empty gateway string, which takes the redirect path in
        // startPay. "pay_balance" passes "balance".
        switch (view.getId()) {
            case R.id.apply:
                applyDiscount();
                break;
            case R.id.pay:
                startPay("", payButton);
                break;
            case R.id.pay_balance:
                startPay("balance", payBalanceButton);
                break;
            case R.id.select_address:
                selectAddress();
                break;
        }
    }

    /**
     * Checks a discount code against the server. The keyboard is hidden before the busy check, so
     * it closes even when the click is ignored. A success stores the accepted code and amount and
     * redraws the total.
     */
    private void applyDiscount() {
        DeviceManager.hideKeyboard(this);
        if (isProcessing)
            return;

        // An empty code field shows an error and sends nothing, and the button does not animate.
        if (discountCodeText.getText().toString().isEmpty()) {
            CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.enter_requested_fields)).show();
            return;
        }

        applyButton.startAnimation();

        isProcessing = true;
        mAPIManager.postRequest(
                mEndPoints.checkDiscount(),
                new HashMap<String, String>() {
                    {
                        put("id", "" + MemberUtils.getId(getApplicationContext()));
                        put("code", discountCodeText.getText().toString());
                        // The amount sent is the bare subtotal, without shipping or tax, and the
                        // full cart goes with it as JSON text.
                        put("amount", "" + cart_price);
                        put("action", "pay_order");
                        put("cart", "" + CartUtils.getCart());
                    }
                },
                new APIManager.OnResponseListener() {
                    @Override
                    public void onComplete(int resultCode,
                                           String resultDescription,
                                           JSONObject data,
                                           JSONObject errors) {
                        isProcessing = false;
                        applyButton.revertAnimation();
                    }

                    @Override
                    public void onSuccess(int resultCode,
                                          String resultDescription,
                                          JSONObject data,
                                          JSONObject errors) {
                        try {
                            CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                            // The code is copied from the field only on success, so editing the
                            // field afterwards does not change the code sent to payment unless it
                            // is applied again.
                            discount_code = discountCodeText.getText().toString();
                            discount = data.getInt("discount");
                            discountText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + discount, ","))));
                            // For example, a subtotal of 300000, shipping of 15000, tax of 0 and a
                            // discount of 20000 show a total of 295000.
                            totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + (cart_price + shipping + tax - discount), ","))));
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onError(int resultCode,
                                        String resultDescription,
                                        JSONObject data,
                                        JSONObject errors) {
                        try {
                            // On an "Invalid Session" error, while the app-wide counter
                            // MyApplication.INVALID_SESSION_ERRORS is under 3, the counter is
                            // raised, the login is refreshed, and on success applyDiscount runs
                            // again. The counter is not reset here, so these retries are limited
                            // across the whole app, not per click.
                            if (errors.has("message") && errors.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                                MyApplication.INVALID_SESSION_ERRORS++;
                                MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                                    @Override
                                    public void onSuccess(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        applyDiscount();
                                    }

                                    @Override
                                    public void onError(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                                    }

                                    @Override
                                    public void onFail(String result) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                        LogUtils.e(1, TAG, result);
                                    }

                                    @Override
                                    public void onComplete(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {

                                    }
                                });
                            } else {
                                // Any other error shows the server's description.
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                            }
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        // onFail resets the busy flag and the button itself before showing the
                        // generic error.
                        isProcessing = false;
                        applyButton.revertAnimation();
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                        LogUtils.e(1, TAG, result);
                    }
                }
        );
    }

    /**
     * Starts payment for the current cart. gateway is "" for the redirect path or "balance", and
     * button is the one that was clicked, so only that button animates and reverts.
     */
    private void startPay(final String gateway, final CircularProgressButtonPlus button) {
        DeviceManager.hideKeyboard(this);
        if (isProcessing)
            return;

        // The cart is read once, and this same array is sent and then used to mark purchases as
        // subscribed, so both steps see the same items.
        final JSONArray cartArray = CartUtils.getCart();
        // An empty cart shows an error and sends nothing.
        if (cartArray.length() <= 0) {
            CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.your_cart_is_empty)).show();
            return;
        }

        button.startAnimation();

        isProcessing = true;
        mAPIManager.postRequest(
                mEndPoints.startObroNixPay(),
                new HashMap<String, String>() {
                    {
                        put("id", "" + MemberUtils.getId(getApplicationContext()));
                        put("cart", "" + cartArray);
                        put("gateway", gateway);
                        put("address", address);
                        put("notes", "");
                        // The request sends empty notes, a fixed send method of "post", and extras
                        // with an "app" utm value.
                        put("send_method", "post");
                        put("discount_code", discount_code);
                        put("extras", "{\"utm\":\"app\"}");
                    }
                },
                new APIManager.OnResponseListener() {
                    @Override
                    public void onComplete(int resultCode,
                                           String resultDescription,
                                           JSONObject data,
                                           JSONObject errors) {
                        isProcessing = false;
                        button.revertAnimation();
                    }

                    @Override
                    public void onSuccess(int resultCode,
                                          String resultDescription,
                                          JSONObject data,
                                          JSONObject errors) {
                        try {
                            if (gateway.equals("balance")) {
                                CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, resultDescription).show();

                                // The returned value is not kept, but getJSONObject throws if the
                                // reply has no "order" object. In that case the catch below logs
                                // it, no items are marked subscribed, and the screen stays open.
                                data.getJSONObject("order");
                                // Marks every course and example from the paid cart as subscribed
                                // in the local database. Products are not touched.
                                for (int i = 0; i < cartArray.length(); i++) {
                                    JSONObject object = cartArray.getJSONObject(i);
                                    if (object.getString("type").equals("course")) {
                                        Course course = mDB.getCourse(object.getLong("id"), false);
                                        course.isSubscribed = true;
                                        mDB.updateCourse(course);
                                    } else if (object.getString("type").equals("example")) {
                                        Example example = mDB.getExample(object.getLong("id"), false);
                                        example.isSubscribed = true;
                                        mDB.updateExample(example);
                                    }
                                }
                                // The busy flag is raised again so that apply, pay and calculate
                                // calls return early during the 2000 ms delay before the screen
                                // closes.
                                isProcessing = true;
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 2000);
                            } else {
                                // On the other gateway, the server's "redirect" URL is opened
                                // outside the app and the checkout closes. Nothing is marked
                                // subscribed locally on this path.
                                Intents.browseWebViaIntent(getApplicationContext(), "", data.getString("redirect"));
                                finish();
                            }
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }


                    @Override
                    public void onError(int resultCode,
                                        String resultDescription,
                                        JSONObject data,
                                        JSONObject errors) {
                        try {
                            // Same session retry rule as in applyDiscount. The retry calls
                            // startPay again with the same gateway and button, and that call reads
                            // the cart afresh.
                            if (errors.has("message") && errors.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                                MyApplication.INVALID_SESSION_ERRORS++;
                                MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                                    @Override
                                    public void onSuccess(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        startPay(gateway, button);
                                    }

                                    @Override
                                    public void onError(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                                    }

                                    @Override
                                    public void onFail(String result) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                        LogUtils.e(1, TAG, result);
                                    }

                                    @Override
                                    public void onComplete(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {

                                    }
                                });
                            } else {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                            }
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        isProcessing = false;
                        button.revertAnimation();
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                        LogUtils.e(1, TAG, result);
                    }
                }
        );
    }

    /**
     * Asks the server for shipping and tax on the current cart, always with the "post" send
     * method. It then redraws the shipping method, shipping, tax and total labels. It is skipped
     * entirely while another request holds the busy flag, and the progress bar is shown only while
     * its own request is pending.
     */
    private void calculateOrder() {
        if (isProcessing)
            return;

        progressBar.setVisibility(View.VISIBLE);

        isProcessing = true;
        mAPIManager.postRequest(
                mEndPoints.calculateOrder(),
                new HashMap<String, String>() {
                    {
                        put("id", "" + MemberUtils.getId(getApplicationContext()));
                        put("send_method", "post");
                        put("cart", "" + CartUtils.getCart());
                    }
                },
                new APIManager.OnResponseListener() {
                    @Override
                    public void onComplete(int resultCode,
                                           String resultDescription,
                                           JSONObject data,
                                           JSONObject errors) {
                        isProcessing = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int resultCode,
                                          String resultDescription,
                                          JSONObject data,
                                          JSONObject errors) {
                        try {
                            // For example, a send_price of 15000 and a tax of 9000, with a
                            // subtotal of 200000 and no discount, give a total of 224000.
                            shipping = data.getInt("send_price");
                            tax = data.getInt("tax");
                            shippingMethodText.setText(getString(R.string.template_send_method).replace("#SEND_METHOD#", data.getString("send_method_name")));
                            shippingText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + shipping, ","))));
                            taxText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + tax, ","))));
                            totalText.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + (cart_price + shipping + tax - discount), ","))));
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onError(int resultCode,
                                        String resultDescription,
                                        JSONObject data,
                                        JSONObject errors) {
                        try {
                            // The session retry works as in the other two requests. A successful
                            // login check runs calculateOrder again.
                            if (errors.has("message") && errors.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                                MyApplication.INVALID_SESSION_ERRORS++;
                                MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                                    @Override
                                    public void onSuccess(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        calculateOrder();
                                    }

                                    @Override
                                    public void onError(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                                    }

                                    @Override
                                    public void onFail(String result) {
                                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                        LogUtils.e(1, TAG, result);
                                    }

                                    @Override
                                    public void onComplete(int resultCode, String resultDescription, JSONObject data, JSONObject errors) {

                                    }
                                });
                            } else {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, resultDescription).show();
                            }
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        isProcessing = false;
                        progressBar.setVisibility(View.GONE);
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                        LogUtils.e(1, TAG, result);
                    }
                }
        );
    }


    /**
     * Shows the saved addresses stored under "addresses" as a JSON array of name and address
     * pairs, which defaults to "[]" and so an empty list. A tap selects an address, the positive
     * button adds one, and a long press offers edit or delete. After each change the array is
     * saved to preferences, posted to the profile endpoint with no listener, and the list is
     * reopened by calling this method again.
     */
    private void selectAddress() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        try {
            final JSONArray addresses = new JSONArray(PreferencesManager.getString(getApplicationContext(), "addresses", "[]"));
            String[] address_array = new String[addresses.length()];
            for (int i = 0; i < addresses.length(); i++) {
                // Only names are listed, in array order, so the position of a tapped row is also
                // the index of its entry in addresses.
                address_array[i] = addresses.getJSONObject(i).getString("name");
            }
            dialogBuilder.setAdapter(CustomFunctions.alertDialogAdapterWithIcons(this, address_array, new int[]{R.drawable.ic_location_point}), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The chosen entry's address text is stored for payment, and the button
                        // shows its name.
                        address = addresses.getJSONObject(i).getString("address");
                        selectAddressButton.setText(addresses.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    }
                }
            });
            // A null listener means Close only dismisses the list.
            dialogBuilder.setNegativeButton(getString(R.string.close), null);
            dialogBuilder.setPositiveButton(getString(R.string.add_new_address), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CheckoutActivity.this);
                    View view = getLayoutInflater().inflate(R.layout.new_address, null);
                    dialogBuilder.setView(view);
                    final EditTextPlus nameText = view.findViewById(R.id.name);
                    final EditTextPlus addressText = view.findViewById(R.id.address);
                    // The list dialog was dismissed when the add button was pressed, so Close
                    // reopens it.
                    dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            selectAddress();
                        }
                    });
                    dialogBuilder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String name = nameText.getText().toString().trim();
                            String address = addressText.getText().toString().trim();
                            // A blank name or address shows a toast and saves nothing.
                            if (name.isEmpty() || address.isEmpty()) {
                                CustomFunctions.customToast(getApplicationContext(), getString(R.string.enter_requested_fields), Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONArray array = null;
                            try {
                                // The array is read again from preferences, and the new entry is
                                // appended, so it appears last in the list.
                                array = new JSONArray(PreferencesManager.getString(getApplicationContext(), "addresses", "[]"));
                                JSONObject object = new JSONObject();
                                object.put("name", name);
                                object.put("address", address);
                                array.put(object);
                            } catch (JSONException e) {
                                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                            }
                            PreferencesManager.putString(getApplicationContext(), "addresses", array.toString());

                            final JSONArray finalAddresses = array;
                            // The profile update is sent without a listener, so its result is
                            // never read. The local copy is already saved either way.
                            mAPIManager.postRequest(
                                    mEndPoints.updateProfile(
                                            "" + MemberUtils.getId(getApplicationContext())
                                    ),
                                    new HashMap<String, String>() {
                                        {
                                            put("addresses", finalAddresses.toString());
                                        }
                                    },
                                    null
                            );
                            // Reopens the list so the new entry is shown.
                            selectAddress();
                        }
                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setTitle(getString(R.string.add_new_address));
                    CustomFunctions.customAlertDialog(CheckoutActivity.this, dialog);
                    dialog.show();
                    CustomFunctions.customAlertDialog(CheckoutActivity.this, dialog);
                }
            });
            addressDialog = dialogBuilder.create();
            // The long-press handler is attached from the show listener, against the list view of
            // the dialog being shown.
            addressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    addressDialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                            // The list is closed, and the addresses are read again from
                            // preferences. If parsing fails, an empty array is used.
                            addressDialog.dismiss();
                            JSONArray array = new JSONArray();
                            try {
                                array = new JSONArray(PreferencesManager.getString(getApplicationContext(), "addresses", "[]"));
                            } catch (JSONException e) {
                                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                            }

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CheckoutActivity.this);

                            final JSONArray finalAddresses = array;
                            dialogBuilder.setAdapter(CustomFunctions.alertDialogAdapterWithIcons(CheckoutActivity.this, new String[]{getString(R.string.edit), getString(R.string.delete)}, new int[]{R.drawable.ic_baseline_edit_24, R.drawable.ic_baseline_close_24}), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Index 0 of the menu is edit and index 1 is delete, matching
                                    // the order of the labels and icons.
                                    if (i == 0) {
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CheckoutActivity.this);
                                        View view = getLayoutInflater().inflate(R.layout.new_address, null);
                                        dialogBuilder.setView(view);
                                        final EditTextPlus nameText = view.findViewById(R.id.name);
                                        final EditTextPlus addressText = view.findViewById(R.id.address);
                                        try {
                                            // The edit form is filled with the long-pressed
                                            // entry's current name and address.
                                            nameText.setText(finalAddresses.getJSONObject(position).getString("name"));
                                            addressText.setText(finalAddresses.getJSONObject(position).getString("address"));
                                        } catch (JSONException e) {
                                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                        }
                                        dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                selectAddress();
                                            }
                                        });
                                        dialogBuilder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                String name = nameText.getText().toString().trim();
                                                String address = addressText.getText().toString().trim();
                                                if (name.isEmpty() || address.isEmpty()) {
                                                    CustomFunctions.customToast(getApplicationContext(), getString(R.string.enter_requested_fields), Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                try {
                                                    JSONObject object = new JSONObject();
                                                    object.put("name", name);
                                                    object.put("address", address);
                                                    // put with the position replaces the entry in place,
                                                    // so the order of the list is kept.
                                                    finalAddresses.put(position, object);
                                                } catch (JSONException e) {
                                                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                                }
                                                PreferencesManager.putString(getApplicationContext(), "addresses", finalAddresses.toString());

                                                mAPIManager.postRequest(
                                                        mEndPoints.updateProfile(
                                                                "" + MemberUtils.getId(getApplicationContext())
                                                        ),
                                                        new HashMap<String, String>() {
                                                            {
                                                                put("addresses", finalAddresses.toString());
                                                            }
                                                        },
                                                        null
                                                );
                                                // At this point addressDialog points to the
                                                // edit/delete menu, because it was reassigned below
                                                // when the menu was built.
                                                addressDialog.dismiss();
                                                selectAddress();
                                            }
                                        });
                                        AlertDialog dialog = dialogBuilder.create();
                                        dialog.setTitle(getString(R.string.add_new_address));
                                        CustomFunctions.customAlertDialog(CheckoutActivity.this, dialog);
                                        dialog.show();
                                        CustomFunctions.customAlertDialog(CheckoutActivity.this, dialog);
                                    } else if (i == 1) {
                                        // Removing an entry moves the later entries down by one
                                        // place. The array is then saved and posted in the same
                                        // way as an edit.
                                        finalAddresses.remove(position);
                                        PreferencesManager.putString(getApplicationContext(), "addresses", finalAddresses.toString());
                                        mAPIManager.postRequest(
                                                mEndPoints.updateProfile(
                                                        "" + MemberUtils.getId(getApplicationContext())
                                                ),
                                                new HashMap<String, String>() {
                                                    {
                                                        put("addresses", finalAddresses.toString());
                                                    }
                                                },
                                                null
                                        );
                                        selectAddress();
                                    }
                                }
                            });
                            // addressDialog is reassigned to the menu here, so the field no longer
                            // refers to the saved-address list.
                            addressDialog = dialogBuilder.create();
                            try {
                                // The menu is titled with the long-pressed entry's name.
                                addressDialog.setTitle(array.getJSONObject(position).getString("name"));
                            } catch (JSONException e) {
                                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                            }
                            CustomFunctions.customAlertDialog(CheckoutActivity.this, addressDialog);
                            addressDialog.show();
                            CustomFunctions.customAlertDialog(CheckoutActivity.this, addressDialog);
                            // Returning true consumes the long press, so the ordinary tap that
                            // would select the address does not also fire.
                            return true;
                        }
                    });
                }
            });
            // The title is set after the listeners are attached and before the dialog is shown.
            addressDialog.setTitle(getString(R.string.saved_addresses));
            CustomFunctions.customAlertDialog(this, addressDialog);
            addressDialog.show();
            CustomFunctions.customAlertDialog(this, addressDialog);
        } catch (JSONException e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
    }
}
