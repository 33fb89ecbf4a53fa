/*
 * Runs when the TimeAlarm broadcast fires and decides whether to ask the user to rate their last
 * order. The receiver reads a stored order id from the "orderObjectId" preferences and queues a
 * Volley request for that order's status. The response callback uses the same preferences, through
 * a field that onReceive must set first. An unrated order whose last order date is at most 3 days
 * old gets a notification if it is DELIVERED and the time in Asia/Kolkata is between 07:00 and
 * 22:00. A DELIVERED order outside those hours, or a PENDING order, re-arms this receiver for one
 * hour later.
 */
package in.melvarel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeAlarm extends BroadcastReceiver {
    /**
     * Looked up again each time an alarm is set from the response callback.
     */
    AlarmManager am;
    SharedPreferences prefForOrderObjectId;
    /**
     * Holds the id read in the latest onReceive; "not_found" means no order has been stored.
     */
    String orderObjectId = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in a field because the asynchronous response listener reads "lastOrderDate" from
        // these same preferences later.
        prefForOrderObjectId = context.getApplicationContext().getSharedPreferences("orderObjectId", Context.MODE_PRIVATE);
        orderObjectId = prefForOrderObjectId.getString("objectId", "not_found");

        Log.d("received",orderObjectId);


        // Without a stored order id there is nothing to check, and no alarm is re-armed.
        if(!(orderObjectId.equalsIgnoreCase("not_found")) ){

            VolleySingleton volleyInstance = VolleySingleton.getInstance(context.getApplicationContext(),context);

            // The request runs asynchronously, so onReceive returns before the status is known and
            // all further decisions happen in the listener.
            volleyInstance.addToRequestQueue(getOrderStatus(SplashActivity.serverApiUrl+"checkOrderStatus?objectId="+orderObjectId,context,intent));
        }
    }

    /**
     * Builds the request but does not send it; the caller queues it. A JSON error or a network
     * error is only printed, so neither path re-arms the alarm.
     */
    private JsonObjectRequest getOrderStatus(String orderStatusUrl, final Context context, final Intent intent) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(orderStatusUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("RatingPush",orderStatusUrl);
                            Log.d("status",response.getString("status"));
                            Log.d("rated",String.valueOf(response.getBoolean("rated")));

                            // An order that is already rated ends the chain: no notification and
                            // no new alarm.
                            if(!response.getBoolean("rated")){
                                Days.daysBetween( new DateTime(), new DateTime());
                                Log.d("days", String.valueOf( Days.daysBetween(DateTime.parse(prefForOrderObjectId.getString("lastOrderDate", new DateTime().minusDays(4).toString())),new DateTime()).getDays()));
                                Log.d("sssssss", String.valueOf(DateTime.parse(prefForOrderObjectId.getString("lastOrderDate", new DateTime().minusDays(4).toString()))));

                                // If "lastOrderDate" was never saved, the default is now minus 4
                                // days, so the day count is 4, the test fails and nothing is
                                // scheduled. A date saved 2 days ago gives 2, which passes.
                                if (Days.daysBetween(DateTime.parse(prefForOrderObjectId.getString("lastOrderDate", new DateTime().minusDays(4).toString())), new DateTime()).getDays() <= 3) {
                                    if (response.getString("status").equalsIgnoreCase("DELIVERED")) {

                                        // Notify only between 07:00 and 22:00, otherwise retry in an hour
                                        if (getCurrentMinuteOfDay() >= 420 && getCurrentMinuteOfDay() < 22 * 60) {
                                            // The window is [420, 1320) minutes, which is 07:00 up
                                            // to but not including 22:00. For example, 21:59 gives
                                            // 1319 and notifies, while 22:00 gives 1320 and
                                            // reschedules.
                                            showNotification(context, intent);
                                        } else {

                                            //AlarmManager Here
                                            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                            Intent i1 = new Intent(context, TimeAlarm.class);
                                            // The new intent carries no extras. onReceive reads
                                            // only preferences, so the next run needs nothing from
                                            // this intent.
                                            PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, i1, PendingIntent.FLAG_ONE_SHOT);
                                            // 3600 * 1000 ms is one hour. RTC_WAKEUP fires against
                                            // wall-clock time even if the device is asleep.
                                            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600 * 1000, pi1);

                                        }


                                    } else if (response.getString("status").equalsIgnoreCase("PENDING")) {

                                        // A PENDING order is checked again in an hour at any time
                                        // of day. Other statuses end the chain.
                                        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                        Intent i1 = new Intent(context, TimeAlarm.class);
                                        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, i1, PendingIntent.FLAG_ONE_SHOT);
                                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600 * 1000, pi1);
                                    }

                                }
                            }

                       } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        return jsonObjectRequest;
    }




    /**
     * Computes hour * 60 + minute on a clock fixed to Asia/Kolkata, whatever the device's own time
     * zone; 14:35 there gives 875.
     */
    public static int getCurrentMinuteOfDay() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        int hour = calendar.get(Calendar.HOUR_OF_DAY);// something between 0-23
        int minutes = calendar.get(Calendar.MINUTE);// something between 0-59
        int minuteOfTheDay = hour * 60 + minutes;// something between 0-1439


        return minuteOfTheDay;
    }


    /**Shows the notification asking the user to rate the order
     * @param context
     * @param intent
     * **/

    private void showNotification(Context context, Intent intent) {

        // Tapping the notification opens UserLocationActivity2 with the showRatingScreen flag set
        // to true.
        Intent resultIntent = new Intent(context.getApplicationContext(), UserLocationActivity2.class);
        resultIntent.putExtra("showRatingScreen",true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap ic = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_orange_logo);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The big-text style keeps the longer sentence for the expanded view. The collapsed text
        // is replaced further down.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                context.getApplicationContext(), MelvarelApplication.NOTIFICATION_CHANNEL).setAutoCancel(true).setContentTitle("Bite Club")
                .setSmallIcon(R.drawable.ic_action_logo).setLargeIcon(ic)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Please rate and tell us about your ordering experience to help us serve you better."))
                .setContentText("Please rate and tell us about your ordering experience to help us serve you better.");


        mNotifyBuilder.setContentIntent(resultPendingIntent);

        // The light, vibrate and sound defaults are ORed into one bit mask.
        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        mNotifyBuilder.setDefaults(defaults);

        // This overrides the content text given to the builder above.
        mNotifyBuilder.setContentText("How was your order?");

        mNotifyBuilder.setAutoCancel(true);
        // A fixed id means a newer rating notification replaces one that is still showing instead
        // of stacking.
        mNotificationManager.notify(12345, mNotifyBuilder.build());
    }
}
