package com.tornevex.scrambledegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Network;
import org.stellar.sdk.Server;
import org.stellar.sdk.responses.AccountResponse;

import stellar.StandIn;

/** Each job of MainActivity, driven as a user does, against the Stellar stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A prefix, not a full balance: Friendbot pays 10000 XLM and the trustline fee comes off it,
     * so with a 100-stroop fee the balance reads 9999.9999900 and still matches.
     */
    private static final String FUNDED = "9999.99";

    @BeforeClass
    public static void startStandIns() throws IOException {
        // One stand-in per network, unless the settings already point at running ones.
        if (System.getProperty("horizon.test.url") == null) {
            // Port 0 lets the OS pick a free port, and port() reports the one bound; the server is
            // never stopped and serves every test in the class.
            String test = "http://127.0.0.1:" + new StandIn(0, Network.TESTNET).port();
            System.setProperty("horizon.test.url", test);
            System.setProperty("friendbot.url", test + "/friendbot");
        }
        if (System.getProperty("horizon.main.url") == null) {
            System.setProperty("horizon.main.url", "http://127.0.0.1:" + new StandIn(0, Network.PUBLIC).port());
        }
    }

    @Before
    public void newProcess() {
        // Every launch here stands for a new process, which starts on the test network.
        EGGToken.changeNetWork("TEST NET");
    }

    @Test
    public void firstLaunchFundsTrustsStoresAndShowsANewAccount() throws Exception {
        // With no stored seed, launching creates, funds and trusts a new account before the
        // balances read as funded.
        MainActivity activity = launchFunded();
        assertEquals("Success !!", ShadowToast.getTextOfLatestToast());
        String id = text(activity, R.id.TXT_pubkey);
        String seed = text(activity, R.id.TXT_seckey);
        assertTrue(id.startsWith("G"));
        assertEquals(id, KeyPair.fromSecretSeed(seed).getAccountId());
        assertEquals(seed, prefs().getString("SECRETSEED", null));
        assertEquals(id, prefs().getString("ACCOUNTID", null));
        assertEquals("TEST NET", prefs().getString("NETWORK", null));
    }

    @Test
    public void laterLaunchLoadsTheStoredSeedAndNetwork() throws Exception {
        KeyPair pair = KeyPair.random();
        call("GET", main() + "/friendbot?addr=" + pair.getAccountId());
        prefs().edit().putString("SECRETSEED", new String(pair.getSecretSeed())).putString("NETWORK", "MAIN NET").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.TXT_XLMValue).equals("10000.0000000"));
        assertEquals(pair.getAccountId(), text(activity, R.id.TXT_pubkey));
        assertEquals("MAIN NET", ((Spinner) activity.findViewById(R.id.SPN_NETWORK)).getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BTN_setTrustline).getVisibility());
    }

    @Test
    public void refreshReadsTheBalancesAgain() throws Exception {
        MainActivity activity = launchFunded();
        // The launched account lives on the test network, and issue pays it from there.
        issue(text(activity, R.id.TXT_pubkey), "25");
        activity.findViewById(R.id.IMG_reflesh).performClick();
        waitFor(() -> text(activity, R.id.TXT_EGGValue).equals("25.0000000"));
    }

    @Test
    public void networkSpinnerSwitchesButtonsStorageAndNetwork() throws Exception {
        MainActivity activity = launchFunded();
        // The same account is funded on main as well, so that switching networks has a balance to
        // show.
        call("GET", main() + "/friendbot?addr=" + text(activity, R.id.TXT_pubkey));
        Spinner spinner = activity.findViewById(R.id.SPN_NETWORK);
        // Position 1 is MAIN NET and position 0 is TEST NET, as the stored preference checks below
        // confirm.
        spinner.setSelection(1);
        waitFor(() -> text(activity, R.id.TXT_XLMValue).equals("10000.0000000"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BTN_setTrustline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.BTN_createAccount).getVisibility());
        assertEquals("MAIN NET", prefs().getString("NETWORK", null));

        spinner.setSelection(0);
        // Back on test, the balance again shows the Friendbot funding less the trustline fee.
        waitFor(() -> text(activity, R.id.TXT_XLMValue).startsWith(FUNDED));
        assertEquals(View.GONE, activity.findViewById(R.id.BTN_setTrustline).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BTN_createAccount).getVisibility());
        assertEquals("TEST NET", prefs().getString("NETWORK", null));
    }

    @Test
    public void createAccountReplacesTheAccountWithANewFundedOne() throws Exception {
        MainActivity activity = launchFunded();
        String old = text(activity, R.id.TXT_pubkey);
        activity.findViewById(R.id.BTN_createAccount).performClick();
        // Both parts are needed: the key must change, and the new account must show funding and a
        // trustline.
        waitFor(() -> !text(activity, R.id.TXT_pubkey).equals(old) && funded(activity));
        assertEquals(text(activity, R.id.TXT_seckey), prefs().getString("SECRETSEED", null));
    }

    @Test
    public void setTrustlineOnMainNetIsRefusedWithoutXlmAndOnceSet() throws Exception {
        KeyPair pair = KeyPair.random();
        prefs().edit().putString("SECRETSEED", new String(pair.getSecretSeed())).putString("NETWORK", "MAIN NET").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fill with no fields only opens the dialog and confirms it; the fresh key has no account
        // on main yet, so the trustline is refused.
        fill(activity, R.id.BTN_setTrustline);
        assertEquals("Failure ..", ShadowToast.getTextOfLatestToast());

        call("GET", main() + "/friendbot?addr=" + pair.getAccountId());
        activity.findViewById(R.id.IMG_reflesh).performClick();
        waitFor(() -> text(activity, R.id.TXT_XLMValue).equals("10000.0000000"));
        fill(activity, R.id.BTN_setTrustline);
        waitFor(() -> text(activity, R.id.TXT_EGGValue).equals("0.0000000"));
        fill(activity, R.id.BTN_setTrustline);
        // A second press once the trustline exists is refused before any transaction is sent.
        assertEquals("Already set ..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAccountTakesAValidSeedAndRefusesABadOne() throws Exception {
        MainActivity activity = launchFunded();
        KeyPair pair = KeyPair.random();
        call("GET", test() + "/friendbot?addr=" + pair.getAccountId());
        // The seed belongs to an account already funded on the test network, which the activity is
        // on.
        fill(activity, R.id.BTN_setAccount, R.id.EDITDialogAddr_sec, new String(pair.getSecretSeed()));
        waitFor(() -> text(activity, R.id.TXT_XLMValue).equals("10000.0000000"));
        assertEquals(pair.getAccountId(), text(activity, R.id.TXT_pubkey));
        assertEquals(new String(pair.getSecretSeed()), prefs().getString("SECRETSEED", null));

        // A string that does not decode as a seed is refused, and the account on screen and in
        // storage stays as it was.
        fill(activity, R.id.BTN_setAccount, R.id.EDITDialogAddr_sec, "SNOTASEED");
        assertEquals("Failure ..", ShadowToast.getTextOfLatestToast());
        assertEquals(pair.getAccountId(), text(activity, R.id.TXT_pubkey));
        assertEquals(new String(pair.getSecretSeed()), prefs().getString("SECRETSEED", null));
    }

    @Test
    public void copyPutsTheShownKeyOnTheClipboard() throws Exception {
        MainActivity activity = launchFunded();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.BTN_pubCopy).performClick();
        // Each copy button replaces the primary clip with the text of its key view.
        assertEquals(text(activity, R.id.TXT_pubkey), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.BTN_secCopy).performClick();
        assertEquals(text(activity, R.id.TXT_seckey), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendPaysEggCreatesMissingAccountsAndRefusesOverTheBalance() throws Exception {
        MainActivity activity = launchFunded();
        String receiver = text(activity, R.id.TXT_pubkey);
        // The first account becomes the receiver; it already has a trustline, so it can take EGG.
        activity.findViewById(R.id.BTN_createAccount).performClick();
        waitFor(() -> !text(activity, R.id.TXT_pubkey).equals(receiver) && funded(activity));
        issue(text(activity, R.id.TXT_pubkey), "30");
        activity.findViewById(R.id.IMG_reflesh).performClick();
        waitFor(() -> text(activity, R.id.TXT_EGGValue).equals("30.0000000"));

        fill(activity, R.id.BTN_sendegg, R.id.SPINDialogSendCode, "EGG", R.id.EDITDialogAddr, receiver, R.id.EDITDialogValue, "12");
        // 30 EGG less the 12 sent leaves 18.0000000.
        waitFor(() -> text(activity, R.id.TXT_EGGValue).equals("18.0000000"));
        assertEquals("12.0000000", balance(receiver, "credit_alphanum4"));

        String missing = KeyPair.random().getAccountId();
        fill(activity, R.id.BTN_sendegg, R.id.SPINDialogSendCode, "XLM", R.id.EDITDialogAddr, missing, R.id.EDITDialogValue, "5");
        // The funded prefix 9999.99 less 5 XLM gives 9994.99, with fees hidden past the prefix.
        waitFor(() -> text(activity, R.id.TXT_XLMValue).startsWith("9994.99"));
        assertEquals("5.0000000", balance(missing, "native"));

        fill(activity, R.id.BTN_sendegg, R.id.SPINDialogSendCode, "EGG", R.id.EDITDialogAddr, receiver, R.id.EDITDialogValue, "100");
        // 100 is over the 18 EGG held, so the send fails and neither balance moves.
        waitFor(() -> "Failure ..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("18.0000000", text(activity, R.id.TXT_EGGValue));
        assertEquals("12.0000000", balance(receiver, "credit_alphanum4"));

        activity.findViewById(R.id.BTN_sendegg).performClick();
        // Opening the send dialog again shows the receiver address entered before.
        assertEquals(receiver, ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EDITDialogAddr)).getText().toString());
    }

    @Test
    public void offerListsBuyAndSellRowsAndRefusesOverTheEggBalance() throws Exception {
        MainActivity activity = launchFunded();
        ListView list = activity.findViewById(R.id.LIST_Offer);
        issue(text(activity, R.id.TXT_pubkey), "20");
        // A buy offer for 100 EGG at 0.02 XLM each; nothing matches it, so the 20 EGG balance
        // stays as it was.
        fill(activity, R.id.BTN_offeregg, R.id.SPINDialogOfferCode, "BUY", R.id.EDITDialogOfferValue, "100", R.id.EDITDialogOfferRate, "0.02");
        waitFor(() -> list.getCount() == 1 && text(activity, R.id.TXT_EGGValue).equals("20.0000000"));
        // The leading digits are the offer id; ids keep counting up across tests, so the pattern
        // takes any number.
        assertTrue(((String) list.getItemAtPosition(0)).matches("\\d+ BUY 100.0 EGG for 0.02 XLM/EGG"));

        fill(activity, R.id.BTN_offeregg, R.id.SPINDialogOfferCode, "SELL", R.id.EDITDialogOfferValue, "10", R.id.EDITDialogOfferRate, "0.5");
        waitFor(() -> list.getCount() == 2);
        assertTrue(((String) list.getItemAtPosition(1)).matches("\\d+ SELL 10.0 EGG for 0.5 XLM/EGG"));

        fill(activity, R.id.BTN_offeregg, R.id.SPINDialogOfferCode, "SELL", R.id.EDITDialogOfferValue, "50", R.id.EDITDialogOfferRate, "0.5");
        // 50 is over the 20 EGG held, so the sell offer is refused and no row is added.
        waitFor(() -> "Failure ..Insufficient EGG balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getCount());
    }

    @Test
    public void tappingAnOfferRowCancelsIt() throws Exception {
        MainActivity first = launchFunded();
        fill(first, R.id.BTN_offeregg, R.id.SPINDialogOfferCode, "BUY", R.id.EDITDialogOfferValue, "100", R.id.EDITDialogOfferRate, "0.02");
        waitFor(() -> ((ListView) first.findViewById(R.id.LIST_Offer)).getCount() == 1);

        // A later launch shows the stored account's offer; a tap and "YES !!" cancel it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.LIST_Offer);
        waitFor(() -> list.getCount() == 1);
        // Only the position matters here; the view is null and the row id is 0.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 0);
    }

    private static MainActivity launchFunded() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once both the XLM and EGG rows show a funded account with a trustline.
        waitFor(() -> funded(activity));
        return activity;
    }

    /** A new account from Friendbot with the EGG trustline, less the trustline's fee. */
    private static boolean funded(MainActivity activity) {
        return text(activity, R.id.TXT_XLMValue).startsWith(FUNDED) && text(activity, R.id.TXT_EGGValue).equals("0.0000000");
    }

    /** Clicks the button, fills its dialog's fields (id, value pairs) and presses the positive button. */
    private static void fill(MainActivity activity, int button, Object... fields) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // fields alternate view id and value, so an odd count reads past the end of the array.
        for (int i = 0; i < fields.length; i += 2) {
            View view = dialog.findViewById((Integer) fields[i]);
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int p = 0; p < spinner.getCount(); p++) {
                    // Matching is by equals on the item; if no item matches, the selection stays
                    // as it was, and if several match, the last one is selected.
                    if (spinner.getItemAtPosition(p).equals(fields[i + 1])) {
                        spinner.setSelection(p);
                    }
                }
            } else {
                ((EditText) view).setText((String) fields[i + 1]);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the click, such as the toast of a refused input,
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds from the call; each pass sleeps 20 ms and then runs the main
        // looper again.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            // The latest toast goes in the failure message, so a timeout shows what the activity
            // last reported.
            assertTrue("timed out " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // Robolectric's application's default preferences, where the SECRETSEED, ACCOUNTID and
        // NETWORK keys are checked.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String test() {
        return System.getProperty("horizon.test.url");
    }

    private static String main() {
        return System.getProperty("horizon.main.url");
    }

    /** Pays EGG from the issuer through the stand-in's own call. */
    private static void issue(String id, String amount) throws IOException {
        call("POST", test() + "/issue?addr=" + id + "&amount=" + amount);
    }

    private static String balance(String id, String assetType) throws IOException {
        // Always asks the test network; returns null when the account has no row of that asset
        // type.
        for (AccountResponse.Balance balance : new Server(test()).accounts().account(id).getBalances()) {
            if (balance.getAssetType().equals(assetType)) {
                return balance.getBalance();
            }
        }
        return null;
    }

    private static void call(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The body is read to the end and then closed, finishing the exchange.
            in.readAllBytes();
        }
    }
}
