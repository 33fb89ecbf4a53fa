/*
 * Fills ListView rows with notifications: each row shows the offer message and the notification
 * date, reformatted from a compact year-month-day string into a weekday, day and month label. New
 * rows are inflated only when there is no recycled view, and a view holder kept in the row tag
 * saves repeated view lookups.
 */
package in.melvarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter<NotificationAndOffer> {
    Context context;
    int layoutResourceId;
    List<NotificationAndOffer> notificationList;

    /**
     * The list is kept here as well, and getView reads items from this reference.
     */
    public NotificationAdapter(Context context, int layoutResourceID, List<NotificationAndOffer> notifications) {
        super(context, layoutResourceID, notifications);
        this.context = context;
        this.layoutResourceId = layoutResourceID;
        this.notificationList = notifications;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        NotificationViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates notification_list_item, whatever layout id was passed to the
            // constructor.
            row = inflater.inflate(R.layout.notification_list_item, parent, false);

            holder = new NotificationViewHolder();
            holder.offerText = (TextView) row.findViewById(R.id.offerText);
            holder.offerDate = (TextView) row.findViewById(R.id.offerTimeStamp);

            row.setTag(holder);
        }
        else
        {
            // A recycled row already carries its holder in the tag.
            holder = (NotificationViewHolder) row.getTag();
        }
        NotificationAndOffer notification = notificationList.get(position);
        holder.offerText.setText(notification.getOfferMessage());
        holder.offerDate.setText(convertDate(notification.getNotificationDate()));
        return row;
    }

    static class NotificationViewHolder
    {
        TextView offerText;
        TextView offerDate;
    }
    /**
     * Parses eight digits as year, month, day and formats them as full weekday name, two-digit day
     * and short month name. If parsing fails, parsed stays null, format throws, the catch swallows
     * it, and null is returned, which leaves the date text empty.
     */
    public String convertDate(String offerDate)
    {
        Date parsed = null;
        String outputDate = null;
        SimpleDateFormat df_input = new SimpleDateFormat("yyyyMMdd");
        try {
            parsed = df_input.parse(offerDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat df_output = new SimpleDateFormat("EEEE, dd MMM");
        try {
            outputDate = df_output.format(parsed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputDate;
    }
}
