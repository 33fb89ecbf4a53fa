/*
 * Fills each order_list_item row with an order's identifier, reformatted date, amount and status.
 * It also wires the row's two buttons. The details button copies the order's fields into string
 * extras for OrderDetailsActivity and stores the order in the static selectedOrder. The rate
 * button opens ReviewActivity only for delivered orders. The status chooses the circle icon and
 * the colour of the rate button. Because rows are recycled, each status branch sets its own icon,
 * colour and listener.
 */
package in.melvarel;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds a list of orders to rows. The context must be a MyOrdersActivity. Click handlers and
 * colour lookups cast it, so any other context throws ClassCastException.
 */
public class OrderRecyclerAdapter extends RecyclerView.Adapter<OrderRecyclerAdapter.OrderViewHolder> {

    Context context;
    List<Order> orderList;
    /**
     * Holds the last order whose details were opened. Being static, it is shared by every adapter
     * instance and outlives this adapter.
     */
    public static Order selectedOrder;
    int layoutResourceId;

    public OrderRecyclerAdapter(List<Order> orderList, Context context) {
        this.context = context;
        this.orderList = orderList;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view is inflated with attachToRoot false because RecyclerView attaches rows itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_item, viewGroup, false);
        OrderViewHolder ohv = new OrderViewHolder(v);
        return ohv;
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {

        final Order order = orderList.get(position);

        // "#0.00" always gives two decimals and at least one integer digit: 5 becomes "5.00", 0.5
        // becomes "0.50" and 1234.5 becomes "1234.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        holder.orderIdentifier.setText(order.getIdentifier());
        holder.orderDate.setText(convertDate(order.getOrderDate()));
        holder.orderAmount.setText(context.getResources().getString(R.string.Rs) + df.format(order.getAmount()));
        holder.orderStatus.setText(order.getStatus());

        holder.orderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mIntent = new Intent((MyOrdersActivity)context, OrderDetailsActivity.class);

                mIntent.putExtra("orderNumber", String.valueOf(order.getIdentifier()));
                mIntent.putExtra("orderAmount", String.valueOf(order.getAmount()));
                mIntent.putExtra("orderSubtotal", String.valueOf(order.getSubTotal()));
                // Credit and promo discounts are added before conversion, so the details screen
                // receives one total discount value and cannot tell them apart.
                mIntent.putExtra("orderDiscount", String.valueOf(order.getCreditDiscount() + order.getPromoDiscount()));
                mIntent.putExtra("orderPlacingTime", String.valueOf(order.getDatePlaced()));
                mIntent.putExtra("orderStatus", String.valueOf(order.getStatus()));
                mIntent.putExtra("orderAddress", String.valueOf(order.getOrderAddress()));
                mIntent.putExtra("orderPaymentType", String.valueOf(order.getPaymentType()));
                mIntent.putExtra("orderDeliveryTime", String.valueOf(order.getDeliveryTime()));
                mIntent.putExtra("orderDeliveryCharge", String.valueOf(order.getDeliveryCharges()));

                // The static field is set just before the activity starts, so the opened screen
                // can reach the full Order object besides the string extras.
                selectedOrder = order;
                context.startActivity(mIntent);
            }
        });
        // PENDING, CANCELLED and FAILED are matched case-sensitively on the order. DELIVERED is
        // matched case-insensitively on the status text already set above. Each no-op listener
        // replaces any review listener left by a delivered order that previously used this
        // recycled holder.
        if (order.getStatus().equals("PENDING")) {
            holder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow_circle, 0, 0, 0);
            holder.rateOrder.setTextColor(((MyOrdersActivity)context).getResources().getColor(R.color.textColor));
        } else if (holder.orderStatus.getText().toString().equalsIgnoreCase("DELIVERED")) {
            holder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_circle, 0, 0, 0);
            // Only delivered rows get colorPrimaryDark on the rate button; every other branch uses
            // textColor.
            holder.rateOrder.setTextColor(((MyOrdersActivity)context).getResources().getColor(R.color.colorPrimaryDark));

            holder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is checked again at click time, so the review screen opens only
                    // if the order still reads as delivered.
                    if (order.getStatus().equalsIgnoreCase("DELIVERED")) {
                         Intent mIntent1 = new Intent((MyOrdersActivity)context, ReviewActivity.class);
                        // The review screen receives the order's objectId, not the identifier
                        // shown in the row.
                        mIntent1.putExtra("orderObjectId", order.getObjectId());
                        context.startActivity(mIntent1);
                    }
                }
            });
        } else if (order.getStatus().equals("CANCELLED")) {
            holder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle, 0, 0, 0);
            holder.rateOrder.setTextColor(((MyOrdersActivity)context).getResources().getColor(R.color.textColor));
            holder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (order.getStatus().equals("FAILED")) {
            holder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle, 0, 0, 0);
            holder.rateOrder.setTextColor(((MyOrdersActivity)context).getResources().getColor(R.color.textColor));
            holder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        else {
            // For an unrecognised status the icon is cleared, so a recycled row does not keep the
            // circle from its previous order.
            holder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.rateOrder.setTextColor(((MyOrdersActivity)context).getResources().getColor(R.color.textColor));
            holder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView orderIdentifier;
        TextView orderDate;
        TextView orderAmount;
        TextView orderStatus;
        TextView orderDetails;
        TextView rateOrder;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderIdentifier = (TextView) itemView.findViewById(R.id.order_identifier);
            orderDate = (TextView) itemView.findViewById(R.id.order_date);
            orderAmount = (TextView) itemView.findViewById(R.id.order_amount);
            orderStatus = (TextView) itemView.findViewById(R.id.order_status_button);
            orderDetails = (TextView) itemView.findViewById(R.id.order_details_button);
            rateOrder = (TextView) itemView.findViewById(R.id.order_rate_button);
        }
    }

    /**
     * Keeps the leading "dd/MM/yyyy" part, which drops any time that follows, and parses it. It
     * then prints the date as the full weekday name, day and short month, using the default
     * locale. If parsing fails, the date stays null and formatting throws. Both exceptions are
     * caught and printed, and the method then returns null.
     */
    public String convertDate(String menuDate){
        // keep the whole "dd/MM/yyyy" part (10 characters)
        String menuDateFormatted = menuDate.length() >= 10 ? menuDate.substring(0, 10) : menuDate.substring(0, 9);
        Date menuDateFormat = null;
        SimpleDateFormat menuDateformatter = new SimpleDateFormat("dd/MM/yyyy");

        try {
            menuDateFormat = menuDateformatter.parse(menuDateFormatted);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The output pattern has no year, so orders from different years on the same day and month
        // print alike.
        SimpleDateFormat outFormat = new SimpleDateFormat("EEEE, dd MMM");

        String menuDateParsedDay = null;

        try {

            menuDateParsedDay = outFormat.format(menuDateFormat);

        } catch(Exception e) {
            e.printStackTrace();
        }

        return menuDateParsedDay;
    }
}
