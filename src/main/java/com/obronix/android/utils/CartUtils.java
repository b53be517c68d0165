package com.obronix.android.utils;

import android.util.Log;

import com.obronix.android.model.CartItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the in-memory cart
 */
public class CartUtils {
	
	private static final String TAG = CartUtils.class.getCanonicalName();

	public static ArrayList<CartItem> cart = new ArrayList<CartItem>();
	
	/**
	 * adds a new item to the cart
	 * if the item is already in the cart, its count is incremented only if 'isOriginal' is false.
	 */
	public static void addItemToCart(CartItem cartItem, boolean isOriginal, int count) {

		int i = -1;

		// to avoid duplicating items in the cart
		for (CartItem ci : cart) {
			i++;
			// An entry is identified by type and id together, so equal ids of different types stay
			// separate.
			if (ci.type.equals(cartItem.type) && ci.id == cartItem.id) {
				// With isOriginal true an existing entry keeps its count.
				if (!isOriginal) {
					ci.count = ci.count+count;
					cart.set(i,ci);
				}
				return;
			}
		}
		
		// A new entry takes the given count, replacing any count the item carried.
		cartItem.count = count;
		
		cart.add(cartItem);
	}
	
	/**
	 * decrements the count of an item in the cart and removes it once the count drops to zero
	 */
	public static void removeItemFromCart(long id, String type, int count) {
		
		int i = -1;

		for (CartItem ci : cart) {
			i++;
			if (ci.type.equals(type) && ci.id == id){
					ci.count = ci.count-count;
					if(ci.count<=0)
						cart.remove(i);
					// Leaving the loop right after the removal keeps the for-each iterator from
					// advancing over a modified list.
					break;
			}
		}
		
	}
	
	public static CartItem getCartItem(int index){
		return cart.get(index);		
	}
	
	

	/**
	 * loops on local 'cart' array to get a formated cart on JSONArray
	 * @return JSONArray: cart ready to be synced
	 */
	public static JSONArray getCart() {

		JSONArray json = new JSONArray();

		try {
			for (CartItem cartItem : cart) {

				// Entries at zero or below are left out of the synced array.
				if(cartItem.count<=0)
					continue;

				JSONObject item = new JSONObject();

				item.put("id", cartItem.id);
				item.put("type", cartItem.type);
				item.put("name", cartItem.name);
				item.put("image", cartItem.image);
				item.put("description", cartItem.description);
				item.put("number", cartItem.count);
				item.put("price", cartItem.price);
				item.put("unit_name", cartItem.unit_name);
				item.put("specie", cartItem.specie);
				item.put("link", "");

				// At most one reference key is added, chosen by type, and none when the matching
				// object is null.
				if (cartItem.type.equals("course") && cartItem.course != null) {
					item.put("course", cartItem.course.id);
				} else if (cartItem.type.equals("product") && cartItem.product != null) {
					item.put("product", cartItem.product.id);
				} else if (cartItem.type.equals("example") && cartItem.example != null) {
					item.put("example", cartItem.example.id);
				}

				json.put(item);
			}
		} catch (Exception e) {
			LogUtils.e(1,TAG, Log.getStackTraceString(e));
		}

		return json;
	}
}
