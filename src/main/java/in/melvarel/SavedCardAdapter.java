/*
 * Binds a list of StoreCard objects to rows that show the formatted card number, a brand icon, the
 * token, the type and the brand, each row with a radio button. Tapping a radio button opens a
 * dialog asking for the CVV. Pressing Continue reads the logged-in user, the Cart totals and
 * CheckoutActivity's transaction id, signs them with getHash, and passes a form-encoded string to
 * TransactionActivity through startActivityForResult. The dialog views and tempValues are instance
 * fields, so each getView or dialog call overwrites them and they only hold the latest row or
 * dialog.
 */
package in.melvarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SavedCardAdapter extends BaseAdapter{
    private Activity activity;
    /**
     * Holds the caller's list by reference, and getView casts each entry to StoreCard; changes the
     * caller makes show once notifyDataSetChanged rebinds the rows.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    String payment_verify_url = SplashActivity.gatewayUrl + "merchant/postservice.php?form=2";
    /**
     * The key and salt go into the hash message and the posted fields, and the key also prefixes
     * the email in user_credentials as key:email.
     */
    private String key = "YOUR_PAYU_MERCHANT_KEY";
    private String salt = "YOUR_PAYU_SALT";
    /**
     * Points at the card bound by the latest getView call and is replaced on every call; the click
     * handler does not read it, it reads the row's text views.
     */
    StoreCard tempValues = null;
    int i = 0;
    EditText cvv_input;
    ImageView card_img;
    TextView card_type, card_number;

    public SavedCardAdapter(Activity a, ArrayList d, Resources resLocal){

        activity = a;
        data = d;
        res = resLocal;

        //Layout inflator to call xml layout
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the list size, so an empty list yields zero rows.
     */
    public int getCount() {
        if(data.size()<=0)
            return 0;
        return data.size();
    }

    /**
     * Returns the index itself rather than the StoreCard, so callers get an Integer equal to the
     * position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder{

        public TextView s_cardN;
        public TextView s_cardT;
        public TextView s_cardbrand;
        public TextView s_cardtype;
        public RadioButton s_radio_button;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are cached in a new holder; otherwise the holder stored in the tag is reused.
        if(convertView==null){

            //Inflate the xml data to view object
            vi = inflater.inflate(R.layout.saved_card_list_item, parent,false);

            //View lookup cache
            holder = new ViewHolder();
            holder.s_cardN = (TextView) vi.findViewById(R.id.saved_card_number);
            holder.s_cardT = (TextView) vi.findViewById(R.id.saved_card_token);
            holder.s_cardbrand = (TextView) vi.findViewById(R.id.s_cardbrand);
            holder.s_cardtype = (TextView) vi.findViewById(R.id.s_card_type);
            holder.s_radio_button = (RadioButton) vi.findViewById(R.id.s_radio_card);
            vi.setTag(holder);
        }else{
            holder = (ViewHolder) vi.getTag();
        }
        // When the list is empty, the row only shows a toast and is returned with whatever it
        // already displays.
        if(data.size()<=0){
            Toast.makeText(activity, "NO DATA", Toast.LENGTH_LONG).show();
        }else{
            //We have to swap the data (arraylist of single row) at each position to get the StoreCard info, then it check the position and set the data for entire list
            tempValues=null;
            tempValues = (StoreCard) data.get(position);

            // The click handler reads the holder's text views when it is clicked, so it passes
            // whatever card this row shows at that moment, even after the row is recycled for
            // another position.
            ViewHolder holder1 = holder;
            holder.s_radio_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Ask for the card's CVV
                    showGetCVVAlertBox(holder1.s_cardbrand.getText().toString(),  holder1.s_cardN.getText().toString(), holder1.s_cardtype.getText().toString(), holder1.s_cardT.getText().toString());

                }
            });

            //Set card number to saved_card
            holder.s_cardN.setText(tempValues.getCardNum().replaceAll("(.{4})(?!$)", "$1-"));

            //Set card brand
            if(tempValues.getCardBrand().equalsIgnoreCase("mastercard")){
                // The brand match ignores case and puts the small icon at the end (right) of the
                // number text; any brand other than mastercard or visa gets the generic card icon.
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mast_ic_mini, 0);
            }else if(tempValues.getCardBrand().equalsIgnoreCase("visa")){
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.visa_ic_mini, 0);
            }else{
                holder.s_cardN.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_ic_mini, 0);
            }
            // These text views are what the radio handler reads back, so the token set here is the
            // one later sent with the payment.
            holder.s_cardT.setText(tempValues.getCardToken());
            holder.s_cardtype.setText(tempValues.getCardType());
            holder.s_cardbrand.setText(tempValues.getCardBrand());
            // The checked state is set from the card's own flag on every bind, so a recycled row
            // does not keep the previous card's selection.
            holder.s_radio_button.setChecked(tempValues.getRadioSelect());
        }
        return vi;
    }

    /**
     * Builds and shows the CVV dialog for one card, using details read as strings from the row's
     * views; the current user is read once here and captured for the Continue handler.
     */
    private void showGetCVVAlertBox(String cardBrand, final String cardNumber, String cardType, final String cardToken) {
        //Call SQLITE DB
        final DBHelper dbHelper = new DBHelper(activity.getApplicationContext());
        final User currentUser = dbHelper.getCurrentLoggedInUser();
        // The database is closed right after the read; the returned User is still used afterwards,
        // including inside the Continue handler.
        dbHelper.closeDB();
        final String current_user = currentUser.getEmail();

        //Inflate the custom alert box layout
        View custom_view = LayoutInflater.from(activity).inflate(R.layout.cvv_alertbox_layout, null);

        //Building the alert box
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // cvv_input and the other dialog views are stored in fields, and the Continue handler
        // reads cvv_input when it is clicked, not when the dialog is built.
        alertDialogBuilder.setView(custom_view);

        //Save the input user
        cvv_input = (EditText) custom_view.findViewById(R.id.alert_card_cvv);

        //Set the card info & image to the Alert Box
        card_img = (ImageView) custom_view.findViewById(R.id.alert_card_img);
        card_type = (TextView) custom_view.findViewById(R.id.alert_card_type);
        card_number = (TextView) custom_view.findViewById(R.id.alert_card_number);

        // Type DC gives a debit label and CC a credit label, ignoring case; for example, brand
        // VISA with type cc shows VISA CREDIT CARD, and any other type shows VISA CARD.
        if(cardType.equalsIgnoreCase("DC")){
            card_type.setText(cardBrand + " DEBIT CARD");
        }else if(cardType.equalsIgnoreCase("CC")){
            card_type.setText(cardBrand + " CREDIT CARD");
        }else{
            card_type.setText(cardBrand + " CARD");
        }

        // Uses the same brand test as the list rows, but with the full-size images.
        if(cardBrand.equalsIgnoreCase("mastercard")){
            card_img.setImageResource(R.drawable.mast_ic);
        }else if(cardBrand.equalsIgnoreCase("visa")){
            card_img.setImageResource(R.drawable.visa_ic);
        }else{
            card_img.setImageResource(R.drawable.cc_ic);
        }
        // The regex puts a dash after every group of four characters that is not at the end:
        // 1234567890123456 becomes 1234-5678-9012-3456, and a 15-character number ends with a
        // group of three, 1234-5678-9012-345.
        card_number.setText(cardNumber.replaceAll("(.{4})(?!$)", "$1-"));

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                    // Runs when Continue is pressed and gathers every field at that moment,
                    // including the CVV as typed.
                    public void onClick(DialogInterface dialog,int id) {

                        //Payment details required fields
                        final String cvv_alert = cvv_input.getText().toString();
                        // The amount is the Cart's final amount printed by String.valueOf on a
                        // double, for example 250.0; the same string goes into both the hash and
                        // the amount field.
                        final String final_amount = String.valueOf(Cart.getInstance().getFinalAmount());
                        final boolean credit_used ;
                        final double credit_amt_used ;
                        // The product info records store-credit use as flag_amount: a credit
                        // discount of 50.0 gives true_50.0, and zero or less gives false_0.0.
                        if(Cart.getInstance().getCreditDiscount()>0){
                            credit_used = true;
                            credit_amt_used = Cart.getInstance().getCreditDiscount();
                        }else{
                            credit_used = false;
                            credit_amt_used = 0.0;
                        }
                        final String product_info = String.valueOf(credit_used) + "_" + String.valueOf(credit_amt_used);
                        final String user_name = currentUser.getFirstName();
                        final String user_email = currentUser.getEmail();
                        final String user_phone = currentUser.getPhoneNumber();

                        /*Hash calculation*/
                        final String message = key + "|" + CheckoutActivity.payu_txn_id + "|" + final_amount + "|" + product_info + "|" + user_name + "|" + user_email + "|||||||||||" +salt;
                        // The message joins key, txnid, amount, product info, first name and email
                        // with pipes, then a run of empty fields, then the salt; changing any
                        // value or its position changes the SHA-512 digest.
                        final String hash = getHash(message);
                        Log.d("Hash", hash);

                        // Builds the key=value body, joined with &, that TransactionActivity
                        // receives; productinfo is rebuilt with the same pattern used in the hash,
                        // so both carry the same text.
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("key="+key);
                        buffer.append("&txnid="+CheckoutActivity.payu_txn_id);
                        buffer.append("&amount="+final_amount);
                        buffer.append("&productinfo="+String.valueOf(credit_used)+"_"+String.valueOf(credit_amt_used));
                        buffer.append("&firstname="+user_name);
                        buffer.append("&email="+user_email);
                        buffer.append("&phone="+user_phone);
                        buffer.append("&hash="+hash);
                        buffer.append("&surl=http://backend.example/api/paymentSuccess");
                        buffer.append("&furl=http://backend.example/api/paymentFailure");
                        // user_credentials pairs the key with the logged-in email as key:email,
                        // and store_card_token names the saved card, so the card number itself is
                        // not in the body.
                        buffer.append("&user_credentials=" + key + ":" + current_user);
                        buffer.append("&store_card_token=" + cardToken);
                        buffer.append("&ccvv=" + cvv_alert);

                        // Sets the shared CheckoutActivity flag to 1 before launching; the result
                        // comes back to this activity under TRANSACTION_REQUEST.
                        CheckoutActivity.detect_payment_type = 1;
                        Intent intent = new Intent(activity, TransactionActivity.class);
                        intent.putExtra("postData", buffer.toString());
                        intent.putExtra("walletType", "payu");
                        activity.startActivityForResult(intent, CheckoutActivity.TRANSACTION_REQUEST);
                   }
                });

        // create alert dialog
        AlertDialog alertD = alertDialogBuilder.create();

        // show it
        alertD.show();
    }

    //getting the hash
    public static String getHash(String message) {
        // Returns the lowercase hex SHA-512 digest of the message's bytes in the platform default
        // charset, so 64 digest bytes become 128 characters. If the algorithm is unavailable, the
        // exception is printed and null is returned.
        String s = null;
        try {
            byte[] buffer = message.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA512");
            md.update(buffer);

            byte[] digest = md.digest();

            s = "";
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns a signed byte into 0 to 255, so -1 becomes 255 (ff);
                // values below 16 print as one hex digit, so a 0 is prefixed and 10 prints as 0a.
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
