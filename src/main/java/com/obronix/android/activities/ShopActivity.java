/*
 * Shows a searchable, filterable product grid read from the local database in pages of twelve
 * rows. The search box, category dialog, discount switch, sort dialog, onResume and a local
 * refresh broadcast all end in refreshItems. refreshItems rebuilds one SQL string in the query
 * field and resets paging. loadMore then appends each next page, and the scroll listener calls it
 * as the user nears the end of the list. The keyword, categories, order and sort fields keep the
 * current filters between rebuilds, so each handler changes one of them and then calls
 * refreshItems.
 */
package com.obronix.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.adapters.ProductAdapter;
import com.obronix.android.model.Product;
import com.obronix.android.model.ProductsCategory;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.SpacesItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener

{

	private final static String TAG = SearchActivity.class.getCanonicalName();

	private AppCompatActivity mActivity;

	private Context mContext;

	private DatabaseOpenHelper mDB;



	/**
	 * Filter and ORDER BY part of the SQL built by refreshItems, with no LIMIT; loadMore appends
	 * the page window to it on every call.
	 */
	private String query = "";

	/**
	 * Row offset of the next page; it grows by limit on every loadMore call, even one that returns
	 * no rows.
	 */
	private int start = 0;

	private int limit = 12;



	/**
	 * These three are recomputed on every scroll event and only decide whether loadMore runs.
	 */
	private int totalItemCount = 0;

	private int firstVisibleItem = 0;

	private int visibleItemsCount = 0;



	private ButtonPlus categoriesButton;

	private SwitchCompat discountSwitch;

	private ButtonPlus sortButton;



	private View noItemView;



	/**
	 * Handed to the adapter through setItems; refreshItems swaps in a new list and loadMore
	 * appends to it before notifying the adapter.
	 */
	private ArrayList<Product> items = new ArrayList<>();

	private ProductAdapter adapter;

	/**
	 * Cleared when a page comes back empty, so later scroll events skip the query until
	 * refreshItems sets it again.
	 */
	private boolean hasMore = true;



	private AlertDialog sortDialog;



	private String keyword = "";

	/**
	 * Selected category id wrapped in commas, such as ",5,"; the bare "," means no category
	 * filter.
	 */
	private String categories = ",";

	/**
	 * Column and direction placed verbatim after ORDER BY; they come from the sort dialog's
	 * arrays, or are id ASC when a location was passed in.
	 */
	private String order = "rating";

	private String sort = "DESC";



	/**
	 * Both coordinates at zero means no location was given; a nonzero pair changes the default
	 * order and is handed to the adapter.
	 */
	private double latitude = 0.0;

	private double longitude = 0.0;



	@Override

	protected void onCreate(Bundle savedInstanceState)

	{

		super.onCreate(savedInstanceState);



		setContentView(R.layout.activity_shop);



		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);



		// Without a logged-in member the screen closes before the database and receiver are set
		// up, so mDB stays null, which onDestroy checks.
		if (!MemberUtils.isLoggedIn(this))

		{

			finish();



			return;

		}



		getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.shop), getString(R.string.font_bold)));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);



		// make the toolbar title scroll as a marquee when it is too long

		try

		{

			// Reads the toolbar's private title view by field name, because the Toolbar API does
			// not expose it.
			Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");

			titleField.setAccessible(true);



			TextView title = (TextView) titleField.get(toolbar);

			title.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			title.setFocusable(true);

			title.setFocusableInTouchMode(true);

			title.requestFocus();

			title.setSingleLine(true);

			title.setSelected(true);

			// A repeat limit of -1 scrolls the title forever.
			title.setMarqueeRepeatLimit(-1);

		}

		catch (Exception e)

		{

			// Any reflection failure, such as the field not existing in this Toolbar, is only
			// logged and the title keeps its default look.
			LogUtils.e(1, TAG, Log.getStackTraceString(e));

		}



		mActivity = this;

		mContext = getApplicationContext();

		mDB = new DatabaseOpenHelper(this);



		Intent intent = getIntent();



		// A missing keyword extra becomes "" so the string methods in refreshItems never see null.
		keyword = intent.getStringExtra("keyword") != null ? intent.getStringExtra("keyword") : "";



		latitude = intent.getDoubleExtra("latitude", 0);

		longitude = intent.getDoubleExtra("longitude", 0);





		categoriesButton = findViewById(R.id.categories);

		discountSwitch = findViewById(R.id.has_discount);

		sortButton = findViewById(R.id.sort);



		noItemView = findViewById(R.id.no_item);



		order = "rating";

		sort = "DESC";



		// A location passed in switches the default from rating DESC to id ASC.
		if (latitude != 0 && longitude != 0)

		{

			order = "id";

			sort = "ASC";



			// Without a location the button keeps its label from the layout.
			sortButton.setText(getString(R.string.popular));

		}



		categoriesButton.setOnClickListener(this);

		sortButton.setOnClickListener(this);

		discountSwitch.setOnCheckedChangeListener(this);



		adapter = new ProductAdapter(this);

		adapter.setLocation(latitude, longitude);



		RecyclerView recyclerView = findViewById(R.id.list);

		// Two columns stacked vertically; cells may differ in height.
		final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setHasFixedSize(true);

		recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.divider_medium)));

		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()

		{

			@Override

			public void onScrollStateChanged(RecyclerView recyclerView, int newState)

			{

				super.onScrollStateChanged(recyclerView, newState);

			}



			@Override

			public void onScrolled(RecyclerView recyclerView, int dx, int dy)

			{

				super.onScrolled(recyclerView, dx, dy);



				totalItemCount = layoutManager.getItemCount();

				// Staggered grids report one position per span, and only the first span's value is
				// used.
				firstVisibleItem = layoutManager.findFirstVisibleItemPositions(null)[0];

				// Example: with 24 rows loaded, first visible 16 and last visible 19 give 3
				// visible rows, and 16 + 3 + 5 = 24 reaches the total, so the next page loads.
				visibleItemsCount = layoutManager.findLastVisibleItemPositions(null)[0] - layoutManager.findFirstVisibleItemPositions(null)[0];



				// load the next page when close to the end of the list

				if (totalItemCount <= (firstVisibleItem + visibleItemsCount + 5))

					loadMore();

			}

		});



		IntentFilter filter = new IntentFilter();

		filter.addAction("obronix_data_refreshed");



		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

	}



	@Override

	public boolean onSupportNavigateUp()

	{

		finish();



		return true;

	}



	@Override

	public boolean onCreateOptionsMenu(Menu menu)

	{

		getMenuInflater().inflate(R.menu.main, menu);



		final MenuItem searchItem = menu.findItem(R.id.action_search);

		final SearchView searchView = (SearchView) searchItem.getActionView();



		// search_src_text is the SearchView's inner text field, given the app's regular font here.
		TextView searchText = searchView.findViewById(R.id.search_src_text);

		Typeface myCustomfont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

		searchText.setTypeface(myCustomfont);



		searchView.setQueryHint(getString(R.string.search_results));



		searchView.setOnCloseListener(new SearchView.OnCloseListener()

		{

			@Override

			public boolean onClose()

			{

				// Closing the search view drops the keyword and reloads the unfiltered list.
				keyword = "";



				refreshItems();



				return false;

			}

		});



		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()

		{

			@Override

			public boolean onQueryTextSubmit(String query)

			{

				// A submitted query replaces the whole keyword and reloads from the first page.
				keyword = query;



				refreshItems();



				return false;

			}



			@Override

			public boolean onQueryTextChange(String s)

			{

				// Typing alone changes nothing; the list updates only on submit or close.
				return true;

			}

		});



		return true;

	}



	/**
	 * Rebuilds the SQL from the current filters and restarts paging; the list is empty until
	 * loadMore fills it.
	 */
	public void refreshItems()

	{

		// Shown first and hidden by loadMore only if the first page has rows.
		noItemView.setVisibility(View.VISIBLE);



		// escape quotes so the keyword cannot break out of the SQL literals

		String safeKeyword = keyword.replace("'", "''");



		// The discount column is the percentage off. For example, price 200 and featured_price 150
		// give (1 - 0.75) * 100 = 25; no featured price (0) gives 0. Tags are matched between
		// commas, so ",red," matches a whole tag in ",shoes,red,".
		query = "SELECT *, CASE WHEN featured_price > 0 THEN (1 - featured_price * 1.0 / price) * 100 ELSE 0 END as discount FROM products WHERE (name LIKE '%" + safeKeyword + "%' OR tags LIKE '%," + safeKeyword + ",%')";



		// Each space-separated word adds its own name or tag match, joined with OR. Example:
		// keyword "red shoe" adds (name LIKE '%red%' OR tags LIKE '%,red,%' OR name LIKE '%shoe%'
		// OR tags LIKE '%,shoe,%').
		if (!keyword.isEmpty())

		{

			query += " AND (";



			for (String tag : safeKeyword.split(" "))

				query += "name LIKE '%" + tag + "%' OR tags LIKE '%," + tag + ",%' OR ";



			// Drops the trailing " OR " left by the loop; the check keeps the cut from removing
			// anything else.
			if (query.substring(query.length() - 4).equals(" OR "))

				query = query.substring(0, query.length() - 4);



			query += ")";

		}



		// Category ids are matched between commas in the categories column, the same way as tags.
		if (!categories.equals(","))

		{

			query += " AND (";



			for (String category : categories.trim().split(","))

				query += "categories LIKE '%," + category + ",%' OR ";



			if (query.substring(query.length() - 4).equals(" OR "))

				query = query.substring(0, query.length() - 4);



			query += ")";

		}



		// With the switch on, only rows that have a featured price remain.
		query += discountSwitch.isChecked() ? " AND featured_price > 0" : "";



		query += " ORDER BY " + order + " " + sort;



		// A new list, offset 0 and hasMore reset so paging starts over at the first row.
		items = new ArrayList<>();



		start = 0;



		hasMore = true;



		adapter.setItems(items);



		// loadMore notifies the adapter itself when it finds rows; when it finds none, this notify
		// clears rows still shown from the previous query.
		if (!loadMore())

			adapter.notifyDataSetChanged();

	}



	/**
	 * Returns true only when rows were appended.
	 */
	private boolean loadMore()

	{

		if (!hasMore)

			return false;



		// SQLite reads LIMIT as offset, count: the first call uses LIMIT 0, 12, the next LIMIT 12,
		// 12.
		List<Product> list = mDB.searchProducts(query + " LIMIT " + start + ", " + limit);



		start += limit;



		// An empty page ends paging for this query.
		if (list.size() <= 0)

		{

			hasMore = false;



			return false;

		}



		noItemView.setVisibility(View.GONE);



		items.addAll(list);



		adapter.notifyDataSetChanged();



		return true;

	}



	@Override

	protected void onDestroy()

	{

		super.onDestroy();



		// mDB is null when onCreate finished early for a logged-out member.
		if (mDB != null)

			mDB.closeDB();



		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

	}



	@Override

	public void onClick(View v)

	{

		int id = v.getId();



		if (id == R.id.back)

		{

			finish();

		}

		else if (id == R.id.categories)

		{

			selectCategories();

		}

		else if (id == R.id.sort)

		{

			selectSort();

		}

	}



	private void selectSort()

	{

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);



		final SpannableString[] sorts = {

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.popular), getString(R.string.font_regular)),

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.most_viewed), getString(R.string.font_regular)),

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.bestselling), getString(R.string.font_regular)),

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.discount), getString(R.string.font_regular)),

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.cheapest), getString(R.string.font_regular)),

			WidgetManager.textWithFont(getApplicationContext(), getString(R.string.most_expensive), getString(R.string.font_regular))

		};



		// The three arrays are parallel by index. "discount" names the column computed in
		// refreshItems, and price ASC is cheapest while price DESC is most expensive.
		final String[] sortOrders = {"rating", "views", "sale", "discount", "price", "price"};

		final String[] sortDirections = {"DESC", "DESC", "DESC", "DESC", "ASC", "DESC"};



		// Preselects the entry whose column and direction both match; if none does, such as the id
		// ASC used with a location, index 0 is shown as chosen.
		int selected = 0;



		for (int c = 0; c < sorts.length; c++)

		{

			if (order.equals(sortOrders[c]) && sort.equals(sortDirections[c]))

			{

				selected = c;



				break;

			}

		}



		builder.setSingleChoiceItems(sorts, selected, new DialogInterface.OnClickListener()

		{

			@Override

			public void onClick(DialogInterface dialog, int which)

			{

				// sortDialog is a field so this listener can reach the dialog, which is created
				// only after the listener.
				order = sortOrders[which];

				sort = sortDirections[which];



				sortButton.setText(sorts[which]);



				refreshItems();



				sortDialog.dismiss();

			}

		});



		sortDialog = builder.create();

		sortDialog.setTitle(getString(R.string.sort));

		CustomFunctions.customAlertDialog(mActivity, sortDialog);

		sortDialog.show();

		CustomFunctions.customAlertDialog(mActivity,sortDialog);

	}



	private void selectCategories()

	{

		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);



		// Categories are read from the database each time the dialog opens.
		final ArrayList<ProductsCategory> categoriesArray = mDB.getAllProductsCategories();



		View view = LayoutInflater.from(this).inflate(R.layout.products_categories, null);

		GridView gridView = view.findViewById(R.id.gridView);

		List<HashMap<String, String>> items = new ArrayList<>();



		for (ProductsCategory category : categoriesArray)

		{

			// The "name" and "image" keys are the ones CategoryAdapter.getView reads.
			HashMap<String, String> map = new HashMap<>();

			map.put("name", category.name);

			map.put("image", category.image);



			items.add(map);

		}



		Log.e(TAG, "items:" + items);



		gridView.setAdapter(new CategoryAdapter(this, items));



		builder.setView(view);



		final AlertDialog alertDialog = builder.create();

		alertDialog.setTitle(getString(R.string.categories));

		CustomFunctions.customAlertDialog(mActivity, alertDialog);

		alertDialog.show();

		CustomFunctions.customAlertDialog(mActivity,alertDialog);



		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()

		{

			@Override

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)

			{

				// Replaces any earlier choice with this one id, so only one category filters at a
				// time.
				categories = "," + categoriesArray.get(position).id + ",";



				categoriesButton.setText(categoriesArray.get(position).name);



				refreshItems();



				alertDialog.cancel();

			}

		});

	}



	@Override

	protected void onResume()

	{

		super.onResume();



		// The first load happens here rather than in onCreate, and returning to the screen reloads
		// with the current filters.
		refreshItems();

	}



	@Override

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)

	{

		// Both turning the switch on and turning it off reload, since refreshItems reads isChecked
		// itself.
		refreshItems();

	}



	/**
	 * Grid adapter for the category dialog; each item is a map with "name" and "image" keys.
	 */
	private class CategoryAdapter extends ArrayAdapter<HashMap<String, String>>

	{

		private Context context;

		private List<HashMap<String, String>> items = new ArrayList<>();



		public CategoryAdapter(Context context, List<HashMap<String, String>> items)

		{

			super(context, R.layout.item_with_icon, items);



			this.context = context;

			this.items = items;

		}





		@Override

		public View getView(int position, View view, ViewGroup viewGroup)

		{

			HashMap<String, String> item = items.get(position);



			LayoutInflater inflater = LayoutInflater.from(context);



			ViewHolder holder;



			// A new cell is inflated only when there is none to reuse; its holder is stored as the
			// tag so reused cells skip the findViewById lookups.
			if (view == null)

			{

				view = inflater.inflate(R.layout.products_category, null);



				holder = new ViewHolder();



				holder.nameText = view.findViewById(R.id.name);

				holder.iconImage = view.findViewById(R.id.icon);



				view.setTag(holder);

			}

			else

				holder = (ViewHolder) view.getTag();





			holder.nameText.setText(item.get("name"));



			// The logo shows while the image loads and when it fails, and the request times out
			// after 30 000 ms.
			Glide.with(getApplicationContext()).load(item.get("image")).apply(new RequestOptions().placeholder(R.drawable.logo).error(R.drawable.logo).dontTransform().timeout(30 * 1000)).into(holder.iconImage);



			return view;

		}



		private class ViewHolder

		{

			TextView nameText;

			AppCompatImageView iconImage;

		}

	}



	/**
	 * Any "obronix_data_refreshed" local broadcast rebuilds the list. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()

	{

		@Override

		public void onReceive(Context context, Intent intent)

		{

			refreshItems();

		}

	};

}
