/*
 * Lists the user's saved cards on the profile screen, each row with a delete icon. Tapping the
 * icon sends a Volley POST to the gateway URL with a delete_user_card command, the key:email
 * credentials, the card token, and a SHA-512 hash of key, command, credentials and salt. When the
 * JSON reply's status contains 1, the card is removed from the shared list and the rows redraw.
 * Any other reply, a parse failure or a network error only shows a retry toast and leaves the list
 * unchanged.
 */
package in.melvarel;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedCardProfileAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * This is the same list object the caller passed in, so a deletion below also removes the card
     * from the caller's list.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    StoreCard tempValues = null;
    int i = 0;
    private String savedcard_url = SplashActivity.gatewayUrl + "merchant/postservice.php?form=2";
    private String key = "YOUR_PAYU_MERCHANT_KEY";
    private String salt = "YOUR_PAYU_SALT";

    public SavedCardProfileAdapter(Activity a, ArrayList d, Resources resLocal){

        activity = a;
        data = d;
        res = resLocal;

        //Layout inflator to call xml layout
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if(data.size()<=0)
            return 0;
        return data.size();
    }

    /**
     * Returns the index itself, not the StoreCard; the delete handler reads the card straight from
     * the list instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps a row's child views in its tag so that recycled rows skip the lookups.
     */
    public static class ViewHolder{

        public TextView s_cardN;
        public TextView s_cardT;
        public TextView s_cardbrand;
        public TextView s_cardtype;
        public ImageView s_cardDeleteButton;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // Inflates and caches the views only when no recycled row is supplied; otherwise it reuses
        // the holder from the tag.
        if(convertView==null){

            //Inflate the xml data to view object
            vi = inflater.inflate(R.layout.saved_card_profile_item, parent,false);

            //View lookup cache
            holder = new ViewHolder();
            holder.s_cardN = (TextView) vi.findViewById(R.id.saved_card_number);
            holder.s_cardT = (TextView) vi.findViewById(R.id.saved_card_token);
            holder.s_cardbrand = (TextView) vi.findViewById(R.id.s_cardbrand);
            holder.s_cardtype = (TextView) vi.findViewById(R.id.s_card_type);
            holder.s_cardDeleteButton = (ImageView) vi.findViewById(R.id.deleteCardButton);

            vi.setTag(holder);
        }else{
            holder = (ViewHolder) vi.getTag();
        }
        // When the list is empty, the row only shows a toast and keeps whatever it already
        // displays.
        if(data.size()<=0){
            Toast.makeText(activity, "NO DATA", Toast.LENGTH_LONG).show();
        }else{
            //We have to swap the data (arraylist of single row) at each position to get the StoreCard info, then it check the position and set the data for entire list
            tempValues=null;
            tempValues = (StoreCard) data.get(position);

            //Set card number to saved_card
            holder.s_cardN.setText(tempValues.getCardNum().replaceAll("(.{4})(?!$)", "$1-"));

            //Set card brand
            if(tempValues.getCardBrand().equalsIgnoreCase("mastercard")){
                // Here the brand icon goes at the start (left) of the number text, whereas the
                // checkout list puts it at the end.
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mast_ic_mini,0,0,0);
            }else if(tempValues.getCardBrand().equalsIgnoreCase("visa")){
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.visa_ic_mini,0,0,0);
            }else{
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cc_ic_mini,0,0,0);
            }
            // The token is shown here, but deletion uses the StoreCard taken from the list, not
            // this text.
            holder.s_cardT.setText(tempValues.getCardToken());
            holder.s_cardtype.setText(tempValues.getCardType());
            holder.s_cardbrand.setText(tempValues.getCardBrand());

            //Delete selected card in payu
            holder.s_cardDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is looked up by the captured position when the icon is clicked, so
                    // it is whichever card holds that index at that moment.
                    showConfirmDeleteDialogPayuCard((StoreCard) data.get(position));
                }
            });

        }
        return vi;
    }

    /**
     * Calls the network delete directly; no dialog is shown here.
     */
    private void showConfirmDeleteDialogPayuCard(final StoreCard card) {
        deleteCardFromPayU(card);

    }

    /**
     * Adds the delete request to the shared Volley queue, so it runs asynchronously; the listeners
     * below handle the reply on the main thread.
     */
    private void deleteCardFromPayU(final StoreCard card) {
        RequestQueue queue = VolleySingleton.getInstance(activity.getApplicationContext(), activity).getRequestQueue();

        StringRequest postRequest = new StringRequest(Request.Method.POST, savedcard_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        //Check for status
                        String status = null;
                        // status stays null if the reply is not JSON or has no status key, because
                        // the constructor or get throws JSONException in either case and the catch
                        // only prints it.
                        try {
                            final JSONObject jsonObject_delete_card = new JSONObject(response);
                            Log.d("Response", response);
                            status = jsonObject_delete_card.get("status").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Any status whose text contains 1 counts as success; null, 0 or other
                        // text leads to the retry toast and leaves the list as it is.
                        if(status != null && status.contains("1")){
                            // Removes the card, copies the rest out, clears the list and refills
                            // it from the copy, which keeps the same contents in the same order;
                            // notifyDataSetChanged then rebinds the rows.
                            List <StoreCard> newlist = new ArrayList<>();
                            data.remove(card);
                            newlist.addAll(data);
                            data.clear();
                            data.addAll(newlist);
                            notifyDataSetChanged();
                            Toast.makeText(activity, "Card deleted Successfully !", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(activity, "Try again later !", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network and HTTP errors are only logged and toasted, and the card stays
                        // in the list.
                        Log.d("Error.Response", error.toString());
                        Toast.makeText(activity, "Try again later !", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when it builds the form body, so the email is read from the
                // local database each time the body is built.
                DBHelper db = new DBHelper(activity.getApplicationContext());
                User current_user = db.getCurrentLoggedInUser();
                String user_email = current_user.getEmail();
                Map<String, String>  params = new HashMap<>();
                params.put("key", key);
                params.put("command" ,  "delete_user_card");
                // The hash message is key|delete_user_card|key:email|salt, and var1 carries the
                // same key:email text, so the two must match; var2 names the card by its token.
                params.put("hash", getHash(key+"|delete_user_card|" + key + ":" + user_email +"|" + salt));
                params.put("var1" , key + ":" + user_email);
                params.put("var2" , card.getCardToken());
                return params;
            }
        };
        queue.add(postRequest);
    }

    //getting the hash
    public String getHash(String message) {
        // Produces the same hex SHA-512 as SavedCardAdapter.getHash, but as an instance method: a
        // byte of 10 prints as 0a, the result has 128 characters, and the result is null if the
        // algorithm is missing.
        String s = null;
        try {
            byte[] buffer = message.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA512");
            md.update(buffer);

            byte[] digest = md.digest();

            s = "";
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i] & 0xff;
                if (Integer.toHexString(b).length() == 1) {
                    s += "0";
                }
                s += Integer.toHexString(b);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

}
