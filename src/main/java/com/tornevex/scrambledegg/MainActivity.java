/*
 * Runs a one-screen Android wallet for a single Stellar key pair holding native XLM and the asset
 * in EGGToken.asset. It lets the user create or import an account, add the trustline, send
 * payments, place and cancel offers, and copy the keys. MainActivity wires the views and dialogs,
 * keeps the seed, account ID, network name and last destination in default shared preferences, and
 * hands account actions to the inner EGGAccount. EGGAccount holds the key pair and cached balance
 * strings, runs each server call on a new thread against EGGToken.server, and posts results back
 * to the UI thread. A white foreground over the main layout marks work in progress, and every
 * successful transaction ends by rerunning getAllValue and getOffer.
 */
package com.tornevex.scrambledegg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.ChangeTrustAsset;
import org.stellar.sdk.ChangeTrustOperation;
import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.ManageBuyOfferOperation;
import org.stellar.sdk.ManageSellOfferOperation;
import org.stellar.sdk.Memo;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.responses.OfferResponse;

public class MainActivity extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
    private Button sBTN_sendegg;
    private Button sBTN_offeregg;
    private Button sBTN_createAccount;
    private Button sBTN_setTrustline;
    private Button sBTN_setAccount;
    private Button sBTN_pubCopy;
    private Button sBTN_secCopy;
    private ImageView sIMG_reflesh;
    private ConstraintLayout sCLAYOUT_main;
    private ListView sLIST_Offer;
    private TextView sTXT_pubkey;
    private TextView sTXT_seckey;
    private TextView sTXT_EGGValue;
    private TextView sTXT_XLMValue;
    /**
     * Its selected item text is the network name passed to EGGToken.changeNetWork and stored under
     * NETWORK, so the entries of spinner_network and the stored value must be the same strings.
     */
    private Spinner sSPN_NETWORK;

    /**
     * Created once in onCreate; listeners, dialogs and EGGAccount's own methods all reach the
     * account through this one field.
     */
    private EGGAccount sEGGAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sLIST_Offer = findViewById(R.id.LIST_Offer);
        sTXT_pubkey = findViewById(R.id.TXT_pubkey);
        sTXT_seckey = findViewById(R.id.TXT_seckey);
        sTXT_EGGValue = findViewById(R.id.TXT_EGGValue);
        sTXT_XLMValue = findViewById(R.id.TXT_XLMValue);
        sBTN_sendegg = findViewById(R.id.BTN_sendegg);
        sBTN_offeregg = findViewById(R.id.BTN_offeregg);
        sBTN_createAccount =  findViewById(R.id.BTN_createAccount);
        sBTN_setTrustline =  findViewById(R.id.BTN_setTrustline);
        sBTN_setAccount = findViewById(R.id.BTN_setAccount);
        sBTN_pubCopy = findViewById(R.id.BTN_pubCopy);
        sBTN_secCopy = findViewById(R.id.BTN_secCopy);
        sIMG_reflesh = findViewById(R.id.IMG_reflesh);
        sSPN_NETWORK = findViewById(R.id.SPN_NETWORK);
        // Used as a one-shot flag: onItemSelected treats the first selection callback, which the
        // framework fires after layout, as the initial one and only flips this to true instead of
        // starting a second round of queries.
        sSPN_NETWORK.setFocusable(false);
        sCLAYOUT_main = findViewById(R.id.CLAYOUT_main);

        sBTN_sendegg.setOnClickListener(this);
        sBTN_offeregg.setOnClickListener(this);
        sBTN_createAccount.setOnClickListener(this);
        sBTN_setTrustline.setOnClickListener(this);
        sBTN_setAccount.setOnClickListener(this);
        sBTN_pubCopy.setOnClickListener(this);
        sBTN_secCopy.setOnClickListener(this);
        sIMG_reflesh.setOnClickListener(this);
        sSPN_NETWORK.setOnItemSelectedListener(this);
        sLIST_Offer.setOnItemClickListener(this);

        // EGGアカウントをセットする※
        sEGGAccount = new EGGAccount();
        // A stored seed means an account was set up before. The stored network is applied to
        // EGGToken before setEGGAccount so that its balance and offer queries go to that network.
        // Without a stored seed a new key pair is made and saved at once.
        if(getPreferences("SECRETSEED") != "") {
            EGGToken.changeNetWork(getPreferences("NETWORK"));
            // indexOf returns -1 if the stored name is not in spinner_network, so the stored value
            // must match one of those entries exactly. The animate form leaves onItemSelected to
            // the first layout under Robolectric too, as on a device, after the account is loaded.
            sSPN_NETWORK.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_network)).indexOf(getPreferences("NETWORK")), false);
            sEGGAccount.setEGGAccount(getPreferences("SECRETSEED"));
        } else {
            sEGGAccount.createEGGAccount();
            // createEGGAccount fills sAccountId and sSecretSeed before it starts its worker, so
            // this saves the new keys even if funding or the trustline later fails.
            setPreferences();
            sTXT_pubkey.setText(sEGGAccount.sAccountId);
            sTXT_seckey.setText(sEGGAccount.sSecretSeed);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case either opens a dialog whose positive button calls EGGAccount, or acts
        // directly; the copy buttons share one case.
        switch(v.getId()){
            case R.id.IMG_reflesh:
                // Both queries run in parallel on their own threads, and each one clears the
                // overlay when it ends.
                sEGGAccount.getAllValue();
                sEGGAccount.getOffer();
                break;
            case R.id.BTN_createAccount:
                sEGGAccount.createEGGAccount();
                // Saved at once for the same reason as in onCreate: the new keys exist as soon as
                // createEGGAccount returns, before its worker finishes.
                setPreferences();
                break;
            case R.id.BTN_setTrustline:
                // setEGGTrustline runs only on the positive button, and its own checks on the
                // cached balances decide whether a transaction is sent at all.
                new AlertDialog.Builder(this)
                        .setTitle("Trustline Content")
                        .setMessage("Name = EGG\nLimit = 1000000\nIssuer = GCEYHMMJV4GKFG7CFLGO3DGNRSXN6LP6UXN7PSIL3JBPNKGPUVYE75LJ\n\nTo set up a trustline, your XLM balance must be at least 1.6.")
                        .setPositiveButton("YES !!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sEGGAccount.setEGGTrustline();
                            }
                        })
                        .setNegativeButton("No ..", null)
                        .show();
                break;
            case R.id.BTN_setAccount:
                LayoutInflater inflater3 = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout3 = inflater3.inflate(R.layout.input_dialog_setaccount, null);
                final EditText EDITDialogAddr_sec = layout3.findViewById(R.id.EDITDialogAddr_sec);
                // Prefilled with the current seed so the user edits or replaces it rather than
                // typing it from scratch.
                EDITDialogAddr_sec.setText(sEGGAccount.sSecretSeed);
                new AlertDialog.Builder(this)
                        .setView(layout3)
                        .setPositiveButton("Set !!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sEGGAccount.setEGGAccount(EDITDialogAddr_sec.getText().toString());
                                // Runs after setEGGAccount returns. If the typed seed does not
                                // parse, setEGGAccount keeps the old seed and ID, so the previous
                                // keys are written back unchanged.
                                setPreferences();
                            }
                        })
                        .setNegativeButton("No ..", null)
                        .show();
                break;
            case R.id.BTN_pubCopy:
            case R.id.BTN_secCopy:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if(clipboardManager != null){
                    // The text is copied from the views rather than from EGGAccount, so the copy
                    // matches what is shown on screen.
                    if(v.getId() == R.id.BTN_pubCopy){
                       clipboardManager.setPrimaryClip(ClipData.newPlainText("", sTXT_pubkey.getText()));
                    } else if (v.getId() == R.id.BTN_secCopy){
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", sTXT_seckey.getText()));
                    }
                    Toast.makeText(getApplicationContext(), "Copy", Toast.LENGTH_LONG).show();
                } else {
                    // Without a clipboard service nothing is copied and no toast is shown.
                    return;
                }
                break;
            case R.id.BTN_sendegg:
                LayoutInflater inflater1 = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout1 = inflater1.inflate(R.layout.input_dialog, null);
                final EditText EDITDialogAddr = layout1.findViewById(R.id.EDITDialogAddr);
                final EditText EDITDialogValue = layout1.findViewById(R.id.EDITDialogValue);
                final Spinner sSPINDialogSendCode = layout1.findViewById(R.id.SPINDialogSendCode);
                // Prefilled with the last destination stored under SENDKEY, or empty on first use.
                EDITDialogAddr.setText(getPreferences("SENDKEY"));
                new AlertDialog.Builder(this)
                        .setView(layout1)
                        .setPositiveButton("Send !!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner text is the asset code. On the payment path send
                                // treats "EGG" as the token and any other code as XLM, while
                                // creating a missing destination is done only for "XLM".
                                sEGGAccount.send(
                                        (String) sSPINDialogSendCode.getSelectedItem(),
                                        EDITDialogAddr.getText().toString(),
                                        EDITDialogValue.getText().toString()
                                );
                                // send returns as soon as its worker starts, so the address is
                                // remembered whether or not the payment later succeeds.
                                setPreferences("SENDKEY", EDITDialogAddr.getText().toString());
                            }
                        })
                        .setNegativeButton("No ..", null)
                        .show();
                break;
            case R.id.BTN_offeregg:
                LayoutInflater inflater2 = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout2 = inflater2.inflate(R.layout.input_dialog_offer, null);
                final EditText EDITDialogOfferValue = layout2.findViewById(R.id.EDITDialogOfferValue);
                final EditText EDITDialogOfferRate = layout2.findViewById(R.id.EDITDialogOfferRate);
                final Spinner SPINDialogOfferCode = layout2.findViewById(R.id.SPINDialogOfferCode);
                new AlertDialog.Builder(this)
                        .setView(layout2)
                        .setPositiveButton("Offer !!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For both BUY and SELL the amount is counted in EGG and the rate
                                // in XLM per EGG; offer maps them onto the matching operation.
                                sEGGAccount.offer(
                                        (String) SPINDialogOfferCode.getSelectedItem(),
                                        EDITDialogOfferValue.getText().toString(),
                                        EDITDialogOfferRate.getText().toString()
                                );
                            }
                        })
                        .setNegativeButton("No ..", null)
                        .show();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){
        // The trustline button shows only on MAIN NET and the create-account button only on other
        // networks, so exactly one of the two is visible.
        if("MAIN NET".equals(sSPN_NETWORK.getSelectedItem())){
            sBTN_setTrustline.setVisibility(View.VISIBLE);
            sBTN_createAccount.setVisibility(View.GONE);
        } else {
            sBTN_setTrustline.setVisibility(View.GONE);
            sBTN_createAccount.setVisibility(View.VISIBLE);
        }
        // The network is switched and saved before any refresh, so the queries below go to the
        // newly chosen network.
        EGGToken.changeNetWork((String) sSPN_NETWORK.getSelectedItem());
        setPreferences();
        // The first callback only arms the flag: at startup setEGGAccount or createEGGAccount has
        // already started the queries. Every later selection refreshes balances and offers.
        if(!sSPN_NETWORK.isFocusable()) {
            sSPN_NETWORK.setFocusable(true);
        } else {
            sEGGAccount.getAllValue();
            sEGGAccount.getOffer();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // アイテムを取得
        ListView listView = (ListView) parent;
        // Rows are the strings built in getOffer, so the item is always a String.
        final String item = (String) listView.getItemAtPosition(position);
        new AlertDialog.Builder(this)
                .setTitle("Offer Cancel")
                .setMessage(item)
                .setPositiveButton("YES !!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each row starts with the offer ID and a space, as built in getOffer,
                        // e.g. "12345 SELL 10.0 EGG for 0.5 XLM/EGG" splits to arr[0] = "12345",
                        // the ID passed to cancelOffer.
                        String arr[] = item.split(" ", 0);
                        sEGGAccount.cancelOffer(Long.valueOf(arr[0]));
                    }
                })
                .setNegativeButton("No ..", null)
                .show();
    }

    /**
     * Saves the account keys together with the network currently shown in the spinner; commit
     * writes synchronously, so the values are stored before the caller continues.
     */
    private void setPreferences(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("ACCOUNTID", sEGGAccount.sAccountId);
        editor.putString("SECRETSEED", sEGGAccount.sSecretSeed);
        editor.putString("NETWORK", (String) sSPN_NETWORK.getSelectedItem());
        editor.commit();
    }

    /**
     * Single-key write used for the remembered send destination; it leaves the account keys and
     * network untouched.
     */
    private void setPreferences(String key,String val){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Returns "" for a key that was never stored, which is what onCreate tests to tell a first
     * start from a later one.
     */
    private String getPreferences(String key){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return pref.getString(key,"");
    }

    /**
     * Holds the active key pair and the last balances read. Its methods start worker threads that
     * read these fields and also write them back, while UI code reads them.
     */
    class EGGAccount{
        public String sAccountId;
        public String sSecretSeed;
        private KeyPair sKeyPair;
        /**
         * Balances are kept as the strings read from the server. "0" is the reset value written
         * before each read, and the checks in setEGGTrustline, offer and send parse them with
         * Double.valueOf.
         */
        private String sEGGBalance;
        private String sXLMBalance;
        /**
         * send stores its destination and amount here, but its worker reads the final parameters
         * of the same names instead.
         */
        private String sDestID;
        private String sAmount;

        /**
         * The seed is checked by building a key pair from it. If fromSecretSeed throws, the seed
         * and ID fields are never reached and keep their old values. On success the overlay stays
         * up until getAllValue and getOffer clear it.
         */
        private void setEGGAccount(String SecretSeed){
            // 0x90FFFFFF is partly opaque white laid over the layout while work runs; 0x00FFFFFF
            // is fully transparent and removes it.
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            try {
                sKeyPair = KeyPair.fromSecretSeed(SecretSeed);
                sSecretSeed = SecretSeed;
                sAccountId = sKeyPair.getAccountId();
                sEGGAccount.getAllValue();
                sEGGAccount.getOffer();
                sTXT_pubkey.setText(sEGGAccount.sAccountId);
                sTXT_seckey.setText(sEGGAccount.sSecretSeed);
                Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
            } catch (Exception e){
                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
            }
        }

        private void createEGGAccount(){
            // Created on the calling UI thread, so runnables posted from the worker below run on
            // that thread.
            final Handler handler = new Handler();
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            // The seed and ID are set synchronously, before the worker starts, so callers can save
            // them right after this method returns.
            KeyPair pair = KeyPair.random();
            sSecretSeed = new String(pair.getSecretSeed());
            sAccountId = pair.getAccountId();
            // The key pair is rebuilt from the seed string, and this sKeyPair is the one that
            // signs the trustline transaction below.
            sKeyPair = KeyPair.fromSecretSeed(sSecretSeed);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Requests the URL in EGGToken.friendbotUrl with the new ID. The body is
                        // read whole through the \A delimiter and dropped; a failed request or an
                        // empty body throws and ends in the failure branch.
                        String friendbotUrl = String.format(EGGToken.friendbotUrl + "?addr=%s", sAccountId);
                        try (InputStream response = new URL(friendbotUrl).openStream()) {
                            new Scanner(response, "UTF-8").useDelimiter("\\A").next();
                        }
                        // The account is fetched only after the funding request, because the
                        // transaction builder takes its sequence number from this response.
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        // The trustline limit "1000000" matches the dialog text. The 180-second
                        // timeout, 100-stroop base fee and "scrambled eggs" memo are used by every
                        // transaction in this class.
                        Transaction transaction = new Transaction.Builder(account, EGGToken.network)
                                .addOperation(new ChangeTrustOperation.Builder(ChangeTrustAsset.create(EGGToken.asset),"1000000").build()) // trustline
                                .addMemo(Memo.text("scrambled eggs"))
                                .setTimeout(180)
                                .setBaseFee(100)
                                .build();
                        transaction.sign(sKeyPair);
                        EGGToken.server.submitTransaction(transaction);
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                // On success the overlay is left for these two queries to clear,
                                // and the new keys are shown.
                                sEGGAccount.getAllValue();
                                sEGGAccount.getOffer();
                                sTXT_pubkey.setText(sEGGAccount.sAccountId);
                                sTXT_seckey.setText(sEGGAccount.sSecretSeed);
                            }
                        });
                    } catch (Exception e){
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                // On failure the keys stay set and stay saved by the caller, and
                                // only the overlay is cleared.
                                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                            }
                        });
                    }
                }
            }).start();
        }

        private void setEGGTrustline(){
            final Handler handler = new Handler();
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            // The EGG balance stays exactly "0", as getAllValue resets it, only when no non-native
            // balance line was read; any value read from the server replaces it and stops the
            // request here.
            if(!sEGGAccount.sEGGBalance.equals("0")){
                Toast.makeText(getApplicationContext(), "Already set ..", Toast.LENGTH_LONG).show();
                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                return;
            }
            // The cached XLM string is parsed, so "1.5" stops here while "1.6" goes on to the
            // transaction.
            if((Double.valueOf(sEGGAccount.sXLMBalance) < 1.6)){
                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                return;
            }
            new Thread(new Runnable(){
                public void run(){
                    try {
                        // The account is fetched fresh so the transaction uses its current
                        // sequence number.
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        Transaction transaction = new Transaction.Builder(account, EGGToken.network)
                                .addOperation(new ChangeTrustOperation.Builder(ChangeTrustAsset.create(EGGToken.asset), "1000000").build()) // trustline
                                .addMemo(Memo.text("scrambled eggs"))
                                .setTimeout(180)
                                .setBaseFee(100)
                                .build();
                        transaction.sign(sKeyPair);
                        EGGToken.server.submitTransaction(transaction);
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                sEGGAccount.getAllValue();
                                sEGGAccount.getOffer();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Lists the account's open offers as text rows that onItemClick later parses, and replaces
         * whatever list was shown before.
         */
        private void getOffer(){
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Only the records of the first page returned by execute() are listed.
                        ArrayList<OfferResponse> arr = EGGToken.server.offers().forSeller(sAccountId).execute().getRecords();
                        // Filled on the worker thread and given to the ListView only on the UI
                        // thread.
                        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1);
                        for(OfferResponse res : arr){
                            Double AMOUNT = Double.valueOf(res.getAmount());
                            Double PRICE = Double.valueOf(res.getPrice());
                            String str = "" + res.getId().toString() + " ";
                            // A SELL row sells EGG for XLM: the amount is in EGG and the price is
                            // XLM per EGG, shown as is. Otherwise the offer sells XLM for EGG, so
                            // the amount is in XLM and the price is EGG per XLM, and both are
                            // converted. E.g. amount 10 and price 2 show as 20.0 EGG for 0.5
                            // XLM/EGG.
                            if(res.getBuying().getType().equals("native")){
                                str += "SELL ";
                                str += "" + AMOUNT + " EGG ";
                                str += "for " + PRICE + " XLM/EGG";
                            } else {
                                str += "BUY ";
                                str += "" + AMOUNT * PRICE + " EGG ";
                                str += "for " + 1 / PRICE + " XLM/EGG";
                            }
                            listAdapter.add(str);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                sLIST_Offer.setAdapter(listAdapter);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed query clears the list, so no offer of a previous account or
                        // network stays on screen to be cancelled.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                sLIST_Offer.setAdapter(null);
                            }
                        });
                    }
                    // Runs after either branch, so the overlay is cleared whether or not the query
                    // succeeded.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                        }
                    });
                }
            }).start();
        }

        /**
         * Reads both balances of the current account. The values are reset on the calling thread
         * first and then replaced on the UI thread as each balance line arrives.
         */
        private void getAllValue(){
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            // The reset happens before the worker starts, so checks made while the query runs, or
            // after it fails, see "0" rather than an older account's balance.
            sEGGBalance = "0";
            sTXT_EGGValue.setText("0");
            sXLMBalance = "0";
            sTXT_XLMValue.setText("0");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        // The native line goes to XLM and every other line goes to EGG, so if
                        // several non-native lines are returned the last one listed wins.
                        for(AccountResponse.Balance balance: account.getBalances()){
                            if(balance.getAssetType().equals("native")){
                                sXLMBalance = balance.getBalance();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        sTXT_XLMValue.setText(sXLMBalance);
                                    }
                                });
                            } else {
                                sEGGBalance = balance.getBalance();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        sTXT_EGGValue.setText(sEGGBalance);
                                    }});
                            }
                        }
                    } catch (Exception e) {
                    }
                    // A failed query is swallowed and leaves both values at "0"; the overlay is
                    // cleared in either case.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                        }
                    });
                }
            }).start();
        }

        /**
         * Refreshes one balance: "EGG" means the credit_alphanum4 line with that code, "" means
         * native XLM. Only the matching value is reset before the query, and this method never
         * raises or clears the overlay.
         */
        private void getValue(String sAsset){
            if(sAsset.equals("EGG")){
                sEGGBalance = "0";
                sTXT_EGGValue.setText("0");
            } else if (sAsset.equals("")){
                sXLMBalance = "0";
                sTXT_XLMValue.setText("0");
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        for(AccountResponse.Balance balance: account.getBalances()){
                            // The type test runs first, so getAssetCode is read only on
                            // credit_alphanum4 lines. A match stores into the EGG fields whatever
                            // code was asked for.
                            if(balance.getAssetType().equals("credit_alphanum4") && balance.getAssetCode().equals(sAsset)){
                                sEGGBalance = balance.getBalance();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        sTXT_EGGValue.setText(sEGGBalance);
                                    }});
                                // Returning from run ends the worker at the first match, so later
                                // balance lines are not scanned.
                                return;
                            } else if(balance.getAssetType().equals("native") && sAsset.equals("")){
                                sXLMBalance = balance.getBalance();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        sTXT_XLMValue.setText(sXLMBalance);
                                    }});
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure resets only the EGG value, whichever asset was asked for.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                sEGGBalance = "0";
                                sTXT_EGGValue.setText("0");
                            }});
                    }
                }
            }).start();
        }

        /**
         * Removes one of the account's offers by ID and refreshes the screen on success.
         */
        private void cancelOffer(final Long offerID){
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            new Thread(new Runnable() {
                // This field initializer runs while the Runnable is constructed on the calling UI
                // thread, so the handler posts back to that thread, not to the worker.
                final Handler handler = new Handler();
                public void run() {
                    try {
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        Transaction transaction = new Transaction.Builder(account, EGGToken.network)
                                .addOperation(
                                        new ManageBuyOfferOperation.Builder(new AssetTypeNative(), EGGToken.asset, "0", "1")
                                                .setOfferId(offerID).build())
                                .addMemo(Memo.text("scrambled eggs"))
                                .setTimeout(180)
                                .setBaseFee(100)
                                .build();
                        transaction.sign(sKeyPair);
                        EGGToken.server.submitTransaction(transaction);
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                sEGGAccount.getAllValue();
                                sEGGAccount.getOffer();
                            }
                        });
                    } catch (Exception e) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Places a new offer. The checks use the cached balance strings from the last getAllValue,
         * not a fresh read, and they run before the account is fetched.
         */
        private void offer(final String offer, final String amount, final String rate) {
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            new Thread(new Runnable() {
                // Initialized on the calling UI thread for the same reason as in cancelOffer.
                final Handler handler = new Handler();
                public void run() {
                    try {
                        // Any offer needs at least 3.5 XLM cached, whether BUY or SELL. A
                        // non-numeric amount or rate typed in the dialog makes Double.valueOf
                        // throw, which lands in the failure branch.
                        if(Double.valueOf(sEGGAccount.sXLMBalance) < 3.5){
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Failure ..Insufficient XLM balance", Toast.LENGTH_LONG).show();
                                    sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                }
                            });
                            return;
                        } else if(offer.equals("BUY")){
                            // A BUY costs amount times rate in XLM: 100 EGG at 0.02 XLM/EGG needs
                            // 2 XLM, so with 1.5 XLM cached the offer is refused here.
                            if(
                                (Double.valueOf(amount) * Double.valueOf(rate))
                                    >
                                (Double.valueOf(sEGGAccount.sXLMBalance))
                            ){
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failure ..Insufficient XLM balance", Toast.LENGTH_LONG).show();
                                        sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                    }
                                });
                                return;
                            }
                        } else {
                            // A SELL is refused when the EGG amount is above the cached EGG
                            // balance; e.g. selling 50 with "40.0000000" cached stops here.
                            if(Double.valueOf(amount) > Double.valueOf(sEGGAccount.sEGGBalance)){
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failure ..Insufficient EGG balance", Toast.LENGTH_LONG).show();
                                        sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                    }
                                });
                                return;
                            }
                        }
                        AccountResponse account = EGGToken.server.accounts().account(sAccountId);
                        Transaction transaction;
                        if(offer.equals("BUY")){
                            transaction = new Transaction.Builder(account, EGGToken.network)
                                    .addOperation(new ManageBuyOfferOperation.Builder(new AssetTypeNative(), EGGToken.asset, amount, rate).build())
                                    .addMemo(Memo.text("scrambled eggs"))
                                    .setTimeout(180)
                                    .setBaseFee(100)
                                    .build();
                        } else {
                            transaction = new Transaction.Builder(account, EGGToken.network)
                                    .addOperation(new ManageSellOfferOperation.Builder(EGGToken.asset, new AssetTypeNative(), amount, rate).build())
                                    .addMemo(Memo.text("scrambled eggs"))
                                    .setTimeout(180)
                                    .setBaseFee(100)
                                    .build();
                        }
                        transaction.sign(sKeyPair);
                        EGGToken.server.submitTransaction(transaction);
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                sEGGAccount.getAllValue();
                                sEGGAccount.getOffer();
                            }
                        });
                    } catch (Exception e) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Pays sAmount of EGG or XLM to sDestID. If the destination cannot be loaded and the asset
         * is XLM, it creates that account instead.
         */
        private void send(final String sAsset, final String sDestID, final String sAmount){
            final Handler handler = new Handler();
            this.sDestID = sDestID;
            this.sAmount = sAmount;
            sCLAYOUT_main.setForeground(new ColorDrawable(0x90FFFFFF));
            new Thread(new Runnable() {
                public void run() {
                    try{
                        // Loading the destination decides the path: if it loads, a payment
                        // follows; if it throws for any reason, the outer catch treats the
                        // destination as an account to create.
                        AccountResponse account = EGGToken.server.accounts().account(sDestID);
                        try{
                            if(sAsset.equals("EGG")){
                                // Compared with the cached EGG balance: sending "5" with
                                // "3.0000000" cached fails here before any transaction is built.
                                if(Double.valueOf(sAmount) > Double.valueOf(sEGGAccount.sEGGBalance)){
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                            sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                        }
                                    });
                                    return;
                                }
                            } else {
                                // Any code other than "EGG" is checked against the cached XLM
                                // balance and paid as native XLM.
                                if(Double.valueOf(sAmount) > Double.valueOf(sEGGAccount.sXLMBalance)){
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                            sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                        }
                                    });
                                    return;
                                }
                            }
                            Asset XPayAsset = sAsset.equals("EGG") ? EGGToken.asset : new AssetTypeNative();
                            // The source account is fetched separately because its own sequence
                            // number is what the transaction needs.
                            AccountResponse account2 = EGGToken.server.accounts().account(sAccountId);
                            Transaction transaction = new Transaction.Builder(account2, EGGToken.network)
                                    .addOperation(new PaymentOperation.Builder(sDestID, XPayAsset, sAmount).build())
                                    .addMemo(Memo.text("scrambled eggs"))
                                    .setTimeout(180)
                                    .setBaseFee(100)
                                    .build();
                            transaction.sign(sKeyPair);
                            EGGToken.server.submitTransaction(transaction);
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                    sEGGAccount.getAllValue();
                                    sEGGAccount.getOffer();
                                }
                            });
                        } catch(Exception e){
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                    sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                }
                            });
                        }
                    } catch (Exception e) {
                        try{
                            // Only "XLM" can create a missing destination; CreateAccountOperation
                            // uses sAmount as the new account's starting balance.
                            if(sAsset.equals("XLM")){
                                try{
                                    if((Double.valueOf(sAmount) > Double.valueOf(sEGGAccount.sXLMBalance)) && (Double.valueOf(sAmount) > 1)){
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                                sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                            }
                                        });
                                        return;
                                    }
                                    // As on the payment path, the source account is fetched for
                                    // its sequence number before the create transaction is built
                                    // and signed.
                                    AccountResponse account2 = EGGToken.server.accounts().account(sAccountId);
                                    Transaction transaction = new Transaction.Builder(account2, EGGToken.network)
                                            .addOperation(new CreateAccountOperation.Builder(sDestID, sAmount).build())
                                            .addMemo(Memo.text("scrambled eggs"))
                                            .setTimeout(180)
                                            .setBaseFee(100)
                                            .build();
                                    transaction.sign(sKeyPair);
                                    EGGToken.server.submitTransaction(transaction);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Success !!", Toast.LENGTH_LONG).show();
                                            sEGGAccount.getAllValue();
                                            sEGGAccount.getOffer();
                                        }
                                    });
                                } catch (Exception e2) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                            sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                        }
                                    });
                                }
                            } else {
                                // Other assets cannot reach a destination that failed to load, so
                                // the request ends as a failure without any transaction.
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                        sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                    }
                                });
                            }
                        } catch(Exception e2){
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Failure ..", Toast.LENGTH_LONG).show();
                                    sCLAYOUT_main.setForeground(new ColorDrawable(0x00FFFFFF));
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }
}
