/*
 * Fills one list row per order with its identifier, date, amount and status, and sends the row's
 * two action texts to other screens. getView inflates a row only when the list has none to
 * recycle. It keeps the row's six text views in an OrderViewHolder stored as the row's tag, then
 * rebinds every field from the order at that position. The details action packs the order's fields
 * as string extras and also stores the order in the static selectedOrder before starting the
 * details screen. The rate action opens a review screen only for delivered orders, and convertDate
 * turns the order date text into a weekday, day and short month label.
 */
package in.melvarel;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends ArrayAdapter<Order> {

    /**
     * Must be a MyOrdersActivity: getView and the click handlers cast it to that class, so any
     * other context throws ClassCastException when a row is drawn or clicked.
     */
    Context context;
    int layoutResourceId;
    List<Order> orderList = null;
    /**
     * Static, so it is shared by every adapter instance and outlives this one; each click on a
     * details action overwrites it with that row's order.
     */
    public static Order selectedOrder;

    public OrderAdapter(Context context, int layoutResourceId, List<Order> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.orderList = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        OrderViewHolder orderViewHolder;
        // A recycled row already carries its holder as its tag, so findViewById runs only when a
        // row is first inflated.
        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // attachToRoot is false because the list view adds the returned row itself.
            row = inflater.inflate(R.layout.order_list_item, parent, false);
            orderViewHolder = new OrderViewHolder();
            orderViewHolder.orderIdentifier = (TextView) row.findViewById(R.id.order_identifier);
            orderViewHolder.orderDate = (TextView) row.findViewById(R.id.order_date);
            orderViewHolder.orderAmount = (TextView) row.findViewById(R.id.order_amount);
            orderViewHolder.orderStatus = (TextView) row.findViewById(R.id.order_status_button);
            orderViewHolder.orderDetails = (TextView) row.findViewById(R.id.order_details_button);
            orderViewHolder.rateOrder = (TextView) row.findViewById(R.id.order_rate_button);
            row.setTag(orderViewHolder);
        } else {
            orderViewHolder = (OrderViewHolder) row.getTag();
        }

        final Order order = orderList.get(position);
        // No grouping and always two decimals, e.g. 1234.5 becomes "1234.50" and 7 becomes "7.00",
        // shown right after the currency string resource.
        DecimalFormat df = new DecimalFormat("#0.00");
        orderViewHolder.orderIdentifier.setText(order.getIdentifier());
        orderViewHolder.orderDate.setText(convertDate(order.getOrderDate()));
        orderViewHolder.orderAmount.setText(context.getResources().getString(R.string.Rs) + df.format(order.getAmount()));
        orderViewHolder.orderStatus.setText(order.getStatus());


        // The listener is replaced on every bind, so a recycled row always opens the order now at
        // this position, which the handler captures as the final local order.
        orderViewHolder.orderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(((MyOrdersActivity) context),
                        OrderDetailsActivity.class);
                i.putExtra("orderNumber", String.valueOf(order.getIdentifier()));
                i.putExtra("orderAmount", String.valueOf(order.getAmount()));
                i.putExtra("orderSubtotal", String.valueOf(order.getSubTotal()));
                // Carries the credit and promo discounts as one combined value; the details screen
                // shows it behind a minus sign.
                i.putExtra("orderDiscount", String.valueOf(order.getCreditDiscount()+(order.getPromoDiscount())));
                i.putExtra("orderPlacingTime", String.valueOf(order.getDatePlaced()));
                i.putExtra("orderStatus", String.valueOf(order.getStatus()));
                i.putExtra("orderAddress", String.valueOf(order.getOrderAddress()));
                i.putExtra("orderPaymentType", String.valueOf(order.getPaymentType()));
                i.putExtra("orderDeliveryTime", String.valueOf(order.getDeliveryTime()));
                i.putExtra("orderDeliveryCharge", String.valueOf(order.getDeliveryCharges()));
                // Set before startActivity so the order object, including data the string extras
                // don't carry, is in place when the next screen starts.
                selectedOrder = order;
                context.startActivity(i);
            }
        });

        // The status must be non-null here. Every branch sets the status icon, the rate text color
        // and the rate listener, so a recycled row never keeps the look or click action of the
        // order it showed before. PENDING, CANCELLED and FAILED match case-sensitively, while
        // DELIVERED is tested case-insensitively against the status text set just above.
        if(order.getStatus().equals("PENDING")){
            orderViewHolder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            orderViewHolder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow_circle, 0, 0, 0);
            orderViewHolder.rateOrder.setTextColor(((MyOrdersActivity) context).getResources().getColor(R.color.textColor));
        }else if(orderViewHolder.orderStatus.getText().toString().equalsIgnoreCase("DELIVERED")){
            orderViewHolder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_circle, 0, 0, 0);
            orderViewHolder.rateOrder.setTextColor(((MyOrdersActivity) context).getResources().getColor(R.color.colorPrimaryDark));
            orderViewHolder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecked at click time against the captured order, not against the row's
                    // current text.
                    if(order.getStatus().equalsIgnoreCase("DELIVERED")){
                        Intent intent = new Intent(((MyOrdersActivity) context), ReviewActivity.class);
                        intent.putExtra("orderObjectId",order.getObjectId());
                        context.startActivity(intent);
                    }
                }
            });
        }else if (order.getStatus().equals("CANCELLED")) {
            orderViewHolder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle, 0, 0, 0);
            orderViewHolder.rateOrder.setTextColor(((MyOrdersActivity) context).getResources().getColor(R.color.textColor));
            orderViewHolder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //no action
                }
            });
        } else if (order.getStatus().equals("FAILED")) {
            orderViewHolder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle, 0, 0, 0);
            orderViewHolder.rateOrder.setTextColor(((MyOrdersActivity) context).getResources().getColor(R.color.textColor));
            orderViewHolder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //no action
                }
            });
        } else {
            // Any other status gets no icon, the plain text color and a listener that does
            // nothing, clearing whatever a recycled row had.
            orderViewHolder.orderStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            orderViewHolder.rateOrder.setTextColor(((MyOrdersActivity) context).getResources().getColor(R.color.textColor));
            orderViewHolder.rateOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        return row;
    }

    /**
     * The input must be non-null. Keeps at most the first ten characters, so a 16-character
     * "dd/MM/yyyy HH:mm" value is cut to its date part, then parses it as dd/MM/yyyy. If parsing
     * fails, date stays null, format throws, the exception is caught and null is returned, which
     * leaves the row's date text empty. Both formatters use the device's default locale, so
     * weekday and month names follow it.
     */
    public String convertDate(String menuDate) {
        menuDate = menuDate.substring(0, Math.min(10, menuDate.length()));

        SimpleDateFormat informatter =
                new SimpleDateFormat("dd/MM/yyyy");

        Date date = null;
        try {
            date = informatter.parse(menuDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat outFormatter = new SimpleDateFormat("EEEE, dd MMM");
        String outputText = null;
        try {
            outputText = outFormatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputText;
    }

    /**
     * Cache of one row's text views, created once per inflated row and reused through the row's
     * tag.
     */
    static class OrderViewHolder {
        TextView orderIdentifier;
        TextView orderDate;
        TextView orderAmount;
        TextView orderStatus;
        TextView orderDetails;
        TextView rateOrder;

    }

}
