/*
 * Shows Order records as RecyclerView rows built from the order layout. setItems supplies the
 * list, and each bind fills a title from template_order with the order id, a short date from
 * created_at and a price from template_price. A tap on a row opens OrderActivity for that order.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obronix.android.R;
import com.obronix.android.activities.OrderActivity;
import com.obronix.android.model.apadana.Order;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    private static final String TAG = OrderAdapter.class.getCanonicalName();
    private final Context context;
    /**
     * Starts empty, so the list shows no rows before setItems.
     */
    private ArrayList<Order> orders = new ArrayList<>();

    public OrderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list reference without notifying the RecyclerView, so the caller
     * refreshes it afterward.
     */
    public void setItems(ArrayList<Order> orders) {
        this.orders = orders;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Order order = orders.get(position);
        // The "#ID#" and "#PRICE#" tokens must appear exactly as written here in the template_order
        // and template_price strings. Otherwise the value is not inserted and the token text stays
        // visible.
        holder.nameText.setText(context.getString(R.string.template_order).replace("#ID#", StringUtils.toPersianDigits(order.id + "")));
        holder.dateText.setText(CustomFunctions.getShortDate(order.created_at));
        // The price goes through the same order as the id, with comma grouping first and Persian
        // digits after, and the result replaces the #PRICE# token.
        holder.priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber(order.price + "", ","))));
        // The tap passes order.id as the "id" extra and starts OrderActivity from the adapter's
        // context.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("id", order.id);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Caches the name, date and price views of one order row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextViewPlus nameText;
        private final TextViewPlus dateText;
        private final TextViewPlus priceText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.nameText = itemView.findViewById(R.id.name);
            this.dateText = itemView.findViewById(R.id.date);
            this.priceText = itemView.findViewById(R.id.price);
        }
    }
}
