/*
 * Shows one transaction and the actions the user can take on it. The transaction JSON comes either
 * from the intent's "data" extra or from the server by id, and loadTransactionData parses it into
 * account, testimonial, product choices, payments and the Transaction. setupTransactionView then
 * builds the screen and adds items to the toolbar menu, so rendering waits until
 * onCreateOptionsMenu has stored the menu; loaded and pendingData coordinate that wait. From here
 * the user can pay (captcha, 30-second cooldown), cancel, edit the selling price, complain,
 * review, print over Bluetooth, share or download a receipt image. While the server reports the
 * transaction in process, a Timer polls it every 5 seconds until it finishes or three minutes
 * pass.
 */
package com.w38s;

import models.Account;
import models.PaymentMethod;
import model.ProductModel;
import models.ReviewModel;
import models.Transaction;
import models.TransactionItem;

import app.net.ApiClient;
import app.net.BluetoothPrinter;
import app.net.PrinterImageEncoder;
import app.net.ToastHelper;
import app.net.WebAppBridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.TransactionItemsAdapter;

import app.favorites.ui.AlertDialogBuilder;
import app.favorites.ui.LinkOpener;
import app.favorites.ui.MessageHelper;
import app.favorites.ui.ProductChoices;
import app.favorites.ui.PurchaseDialog;

import widgets.LoadingDialog;

/**
 * The two shared result launchers, the poll Timer and the printer connection are held in fields,
 * so the lifecycle callbacks and the many dialog helpers below work on the same state; every
 * network answer is parsed as JSON with a top-level "success" flag and a per-request object that
 * has its own "success".
 */
public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Set only when the server returns a review object. While it is null, the review button opens
     * the input dialog instead of the read-only view.
     */
    ReviewModel testimonial;
    /**
     * Created on first use by initPrinter; onBackPressed and onDestroy disconnect, release and
     * null it.
     */
    BluetoothPrinter printer;
    /**
     * Set by the printer listener once connected and cleared to null when a new connection starts;
     * printAsync does nothing while it is null.
     */
    BluetoothSocket printSocket;
    /**
     * Device field of the open printer picker. onClosePrinterPicker nulls it so later connection
     * callbacks skip views of a closed dialog.
     */
    TextInputLayout printDeviceLayout;
    ProgressBar printProgress;
    Button printButton;
    /**
     * Used both for the Bluetooth-enable request and for the ShareActivity preview; pendingAction
     * records which of the two is waiting for a result.
     */
    ActivityResultLauncher<Intent> enableBluetoothLauncher;
    /**
     * Used for the Bluetooth runtime permissions and the storage permission of sharing;
     * permissionAction says which flow the answer belongs to.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    ProductChoices productChoices;
    Handler handler;
    /**
     * The status poll timer, or null when no poll runs. onResume checks for null so it never
     * starts a second timer beside a running one.
     */
    Timer timer;
    /**
     * Set once the three-minute limit has passed, so onResume does not restart polling after that.
     */
    boolean pollingStopped;
    /**
     * Guards against overlapping status requests when one answer takes longer than the 5-second
     * poll period.
     */
    boolean isRequesting;
    TransactionItemsAdapter adapter;
    String downloadUrl;
    File downloadedFile;
    ApiClient httpClient;
    SwipeRefreshLayout refreshLayout;
    Account account;
    Transaction transaction;
    LinearLayout detailsContainer;
    MaterialButton countdownButton;
    /**
     * Cleared on every load; requestCaptchaIfNeeded asks for a captcha only while it is null or
     * empty.
     */
    String captchaToken;
    CountDownTimer countdownTimer;
    ImageView imageView;
    /**
     * The options menu stored by onCreateOptionsMenu; setupTransactionView adds its action items
     * to it.
     */
    Menu menu;
    /**
     * Whether the receipt image may carry a logo; read from the server's "print_logo" result and
     * passed to ShareActivity.
     */
    boolean printLogo = true;
    /**
     * 1 while a Bluetooth-enable request is out, 2 while the share preview is open;
     * onActivityResultReceived branches on it.
     */
    int pendingAction = 0;
    /**
     * 1 for the Bluetooth permission request, 2 for the share storage request; read in
     * onPermissionsResult.
     */
    int permissionAction = 0;
    /**
     * Makes sure the intent's transaction data is parsed only once, even if the options menu is
     * created again.
     */
    boolean loaded = false;
    /**
     * A server answer that arrived before the menu existed; onCreateOptionsMenu takes it and
     * renders it.
     */
    String pendingData;
    /**
     * Newest modification time among earlier downloads found so far; reset to 0 before each
     * download search.
     */
    long lastModifiedTime = 0L;

    /**
     * Builds the selling-price dialog: a price field with thousand-separator formatting, optional
     * price details, and for one domain a choice between the "kasbon" and "lunas" status. Saving
     * goes through onSavePayment once the dialog is shown.
     */
    private void showPaymentDialog() {
        View view = View.inflate(context, 2131493180, null);
        TextView messageTextView = (TextView) view.findViewById(2131296796);
        View detailsView = messageTextView;
        TextInputEditText nominalInput = (TextInputEditText) view.findViewById(2131296947);
        MaterialButton cancelButton = (MaterialButton) view.findViewById(2131296463);
        MaterialButton okButton = (MaterialButton) view.findViewById(2131297003);
        ((TextInputLayout) nominalInput.getParent().getParent()).setHint(transaction.getPriceHint());
        RadioGroup types = (RadioGroup) view.findViewById(2131297109);
        types.setVisibility(View.VISIBLE);
        // Only this domain offers the status choice; it preselects the button that matches the
        // current selling status, so a null status selects the other button.
        if (session.getDomain().equals("client-one.example")) {
            types.check(transaction.getSellingStatus() != null && transaction.getSellingStatus().equals("kasbon")
                    ? 2131296717 : 2131296758);
        } else {
            types.setVisibility(View.GONE);
        }
        // The text view is hidden up front; each branch below shows its own view only when it has
        // something to show.
        detailsView.setVisibility(View.GONE);
        if (transaction.getPriceDetails() != null) {
            // An empty string leaves the details hidden; a list of rows switches to the preview
            // layout instead.
            if (transaction.getPriceDetails() instanceof String && !((String) transaction.getPriceDetails()).isEmpty()) {
                messageTextView.setText((String) transaction.getPriceDetails());
                detailsView.setVisibility(View.VISIBLE);
            } else if (transaction.getPriceDetails() instanceof ArrayList) {
                LinearLayout previewLayout = (LinearLayout) view.findViewById(2131296736);
                detailsView = previewLayout;
                boolean hasItems = false;
                // Each TransactionItem becomes one label and value row; the value is left-aligned
                // inside its row.
                for (TransactionItem transactionItem : (ArrayList<TransactionItem>) transaction.getPriceDetails()) {
                    View previewView = View.inflate(context, 2131493226, null);
                    ((TextView) previewView.findViewById(2131297145)).setText(transactionItem.getLabel());
                    TextView previewPrice = (TextView) previewView.findViewById(2131297146);
                    previewPrice.setText(transactionItem.getValue());
                    previewPrice.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    previewLayout.addView(previewView);
                    hasItems = true;
                }
                // An empty list leaves the preview layout hidden.
                if (hasItems) {
                    detailsView.setVisibility(View.VISIBLE);
                }
            }
        }
        // The formatter is attached before setText, so the starting price is already shown with
        // separators, for example 15000 as "15.000".
        setupCurrencyInput(nominalInput);
        nominalInput.setText(String.valueOf(transaction.getSellingPrice()));
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(context);
        dialogBuilder.setView(view);
        Dialog dialog = dialogBuilder.create();
        // The buttons are bound once the dialog is shown, so their handlers get the
        // DialogInterface they dismiss.
        dialog.setOnShowListener(dialogInterface ->
                bindPaymentDialog(cancelButton, okButton, nominalInput, types, dialogInterface));
        dialog.show();
    }

    /**
     * Sends a fixed complaint text through sendComplaint. No two-minute cooldown check runs on
     * this path.
     */
    private void dismissAndComplain(AlertDialog dialog, View view) {
        dialog.dismiss();
        sendComplaint(getResources().getString(2131886741));
    }

    /**
     * New-review dialog. It cannot be cancelled from outside, so only its two buttons close it;
     * submit needs at least 2 characters.
     */
    private void showTestimonialDialog() {
        View view = View.inflate(context, 2131492984, null);
        TextInputEditText commentInput = (TextInputEditText) view.findViewById(2131296796);
        MaterialButton btnCancel = (MaterialButton) view.findViewById(2131296463);
        MaterialButton btnSubmit = (MaterialButton) view.findViewById(2131297043);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        Dialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface ->
                bindTestimonialInputButtons(btnCancel, btnSubmit, commentInput, dialogInterface));
        dialog.show();
    }

    /**
     * Same layout as the new-review dialog, but with another title and button text and prefilled
     * with the current review, the cursor placed at its end.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(context, 2131492984, null);
        ((TextView) view.findViewById(2131297164)).setText(2131886271);
        TextInputEditText commentInput = (TextInputEditText) view.findViewById(2131296796);
        commentInput.setText(testimonial.getMessage());
        commentInput.setSelection(testimonial.getMessage().length());
        MaterialButton btnCancel = (MaterialButton) view.findViewById(2131296463);
        MaterialButton btnSubmit = (MaterialButton) view.findViewById(2131297043);
        btnSubmit.setText(2131886653);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        Dialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface ->
                bindTestimonialEditButtons(btnCancel, btnSubmit, commentInput, dialogInterface));
        dialog.show();
    }

    /**
     * Opens the contact screen with the Transaction as an extra, which needs Transaction to be
     * Parcelable or Serializable for putExtra.
     */
    private void dismissAndOpenContactUs(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("transaction", transaction);
        startActivity(intent);
    }

    /**
     * Wraps a view in a bottom sheet. The peek height is set on show, when the view has been
     * measured, so the sheet opens at full content height.
     */
    private BottomSheetDialog createBottomSheet(View view) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setOnShowListener(dialogInterface -> setupBottomSheet(view, dialogInterface));
        return bottomSheetDialog;
    }

    private static void dismissHelpDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Makes a purchase dialog prefilled from this transaction. An empty customer id is passed as
     * null, so the dialog gets no id at all. When a purchase is created, a new details screen
     * opens for it and this one finishes.
     */
    public final PurchaseDialog createPurchaseDialog(ProductModel product) {
        PurchaseDialog purchaseDialog = new PurchaseDialog(this);
        purchaseDialog.setProduct(product);
        purchaseDialog.setPhone(transaction.getPhone());
        purchaseDialog.setCustomerId(!transaction.getCustomerId().isEmpty() ? transaction.getCustomerId() : null);
        purchaseDialog.setListener(new PurchaseDialog.PurchaseDialogListener() {
            // Both fill helpers put only the picked name into the field; the phone and product
            // values are ignored.
            private void fillPhone(TextInputEditText text, String name, String phone, String product) {
                TransactionDetailsActivity.this.fillInput(text, name);
            }

            private void fillCustomerId(TextInputEditText text, String name, String phone, String product) {
                TransactionDetailsActivity.this.fillInput(text, name);
            }

            // Passing the answer data lets the new screen render at once, without fetching the
            // transaction again.
            @Override
            public void onTransactionCreated(int transactionId, String data) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", transactionId);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onSubmit(PurchaseDialog dialog, Map map) {
                dialog.submit(map);
            }

            @Override
            public void onCustomerIdInput(TextInputEditText text) {
                openInputPicker(text, (name, phone, product) -> fillCustomerId(text, name, phone, product));
            }

            @Override
            public void onPhoneInput(TextInputEditText text) {
                openInputPicker(text, (name, phone, product) -> fillPhone(text, name, phone, product));
            }

            @Override
            public void onError(String message) {
                MessageHelper.show(context, message, false);
            }
        });
        return purchaseDialog;
    }

    /**
     * Binds the help dialog's close button; needs the dialog already shown, so it runs from the
     * show listener.
     */
    private static void bindCloseButton(View view, AlertDialog dialog, DialogInterface dialogInterface) {
        view.findViewById(2131296463).setOnClickListener(v -> dismissHelpDialog(dialog, v));
    }

    /**
     * Fetches the transaction by id behind a loading dialog that cannot be cancelled. Detaching
     * the old transaction's listener first keeps a stale object from calling back. On error it
     * shows a toast and leaves the screen.
     */
    private void requestTransactionDetails(int transactionId) {
        if (transaction != null) {
            transaction.setListener(null);
        }
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886598))
                .setCancelable(false)
                .build();
        dialog.show();
        session.loadTransaction(httpClient, transactionId, new ApiClient.ApiCallback() {
            @Override
            public void onError(String err) {
                dialog.dismiss();
                ToastHelper.make(context, err, 1, ToastHelper.ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String body) {
                dialog.dismiss();
                // An answer that comes before the first frame waits for the menu it adds items to.
                if (menu != null) loadTransactionData(body); else pendingData = body;
            }
        });
    }

    /**
     * Clears focus when the picker closes, so the next tap on the date field gains focus again and
     * reopens the picker.
     */
    private static void clearDateFocus(TextInputEditText dateInput, DialogInterface dialogInterface) {
        dateInput.clearFocus();
    }

    /**
     * Called from the Timer thread every 5 seconds. It asks only whether the transaction is still
     * in process; once it is not, the screen reopens by id to show the final state.
     */
    private void pollTransactionStatus(int transactionId) {
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        // The request keys follow the bracketed form requests[name][field]; the answer carries the
        // same name, here "transaction_details".
        Map map = session.createParams();
        map.put("requests[transaction_details][id]", String.valueOf(transactionId));
        httpClient.post(session.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                isRequesting = false;
            }

            @Override
            public void onSuccess(String response) {
                isRequesting = false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject details = jsonObject.getJSONObject("transaction_details");
                        if (details.getBoolean("success")) {
                            transaction.setInProcess(details.getJSONObject("results").getBoolean("is_in_process"));
                            if (!transaction.isInProcess()) {
                                Timer pollTimer = timer;
                                // The reopen happens only while the timer is still set, so an
                                // answer that arrives after polling was stopped only updates the
                                // in-process flag.
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    timer = null;
                                    // Processing finished, reopen to show the final state
                                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                    intent.putExtra("id", transaction.getId());
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * CalendarView gives a month from 0, so 1 is added, and single digits are padded: day 5 with
     * month index 2 gives "05-03-" followed by the year.
     */
    private static void onDatePicked(TextInputEditText dateInput, DialogInterface dialog, CalendarView calendarView, int year, int month, int day) {
        String dayStr = String.valueOf(day);
        String monthStr = String.valueOf(month + 1);
        String yearStr = String.valueOf(year);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        dateInput.setText(dayStr + "-" + monthStr + "-" + yearStr);
        dialog.dismiss();
    }

    /**
     * Parses the combined server answer in a fixed order: account, then transaction details, then
     * testimonial and payments. Most failures show a toast and leave the screen, and
     * setupTransactionView runs only after every part was read.
     */
    private void loadTransactionData(String response) {
        try {
            JSONObject data = new JSONObject(response);
            if (data.getBoolean("success")) {
                // Each load starts without a captcha token, so the next payment attempt asks for a
                // captcha again.
                captchaToken = "";
                JSONObject accountData = data.getJSONObject("account").getJSONObject("results");
                account = new Account();
                account.setId(accountData.getInt("id"));
                account.setUsername(accountData.getString("username"));
                account.setName(accountData.getString("name"));
                account.setEmail(accountData.getString("email"));
                account.setPhone(accountData.getString("phone"));
                // The balance is read as an int and its display text separately, from
                // "balance_str".
                account.setBalance(accountData.getInt("balance"));
                account.setBalanceText(accountData.getString("balance_str"));

                JSONObject transactionDetailsResponse = data.getJSONObject("transaction_details");
                // The top-level "success" covers the whole request; each part such as
                // "transaction_details" has its own "success", checked here.
                if (transactionDetailsResponse.getBoolean("success")) {
                    if (data.has("print_logo")) {
                        printLogo = data.getJSONObject("print_logo").getBoolean("result");
                    }

                    JSONObject transactionDetails = transactionDetailsResponse.getJSONObject("results");
                    // A non-empty redirect URL ends the screen at once and opens the URL instead;
                    // nothing else is parsed.
                    if (transactionDetails.has("redirect_url") && !transactionDetails.getString("redirect_url").isEmpty()) {
                        session.openUrl(transactionDetails.getString("redirect_url"));
                        finish();
                        return;
                    }

                    if (transactionDetails.has("bottom_message")) {
                        TextView bottomMessage = (TextView) findViewById(2131296796);
                        // Android N and later take the flag argument; older versions use the
                        // one-argument form. The movement method makes links in the HTML
                        // clickable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            bottomMessage.setText(Html.fromHtml(transactionDetails.getString("bottom_message"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            bottomMessage.setText(Html.fromHtml(transactionDetails.getString("bottom_message")));
                        }
                        bottomMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        bottomMessage.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(2131296796).setVisibility(View.GONE);
                    }

                    // Get item choices from product if available
                    if (transactionDetails.has("product_choices")
                            && transactionDetails.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                        productChoices = new ProductChoices(this, transactionDetails.getInt("id"),
                                transactionDetails.getJSONObject("product_choices"));
                    }

                    // The result may be other than an object when there is no review; then
                    // testimonial stays as it was.
                    if (data.getJSONObject("testimonial").getBoolean("success")
                            && data.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                        JSONObject testimonialData = data.getJSONObject("testimonial").getJSONObject("results");
                        testimonial = new ReviewModel();
                        testimonial.setId(testimonialData.getInt("id"));
                        testimonial.setName(testimonialData.getString("name"));
                        testimonial.setPhone(testimonialData.getString("phone"));
                        testimonial.setPublished(testimonialData.getBoolean("is_published"));
                        testimonial.setMessage(testimonialData.getString("message"));
                        testimonial.setTimestamp(testimonialData.getInt("timestamp"));
                        testimonial.setDate(testimonialData.getString("date"));
                    }

                    // If the product is not available, show an error message.
                    if (session.getProductType(transactionDetails.getJSONObject("product").getString("id")) == null) {
                        ToastHelper.make(context, getString(2131886287), 1, ToastHelper.ERROR).show();
                        onBackPressed();
                        return;
                    }

                    // Built only after the product check passed, so a transaction with an unknown
                    // product type is never rendered.
                    transaction = Transaction.fromJson(context, transactionDetails);

                    // Stored in the session so isCheckablePayment can look up whether this payment
                    // method supports checking.
                    session.setPayments(data.getJSONObject("payments").getJSONArray("results"));

                    if (data.has("payment_group")) {
                        session.setPaymentGroups(data.getJSONObject("payment_group").getJSONObject("results"));
                    }

                    // May finish the activity itself, for waiting payments with unsupported
                    // methods, before any polling starts.
                    setupTransactionView();

                    // Polling starts only for in-process transactions: first run after 5 seconds,
                    // then every 5 seconds on the Timer's own thread.
                    if (transaction.isInProcess()) {
                        (timer = new Timer()).scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                pollTransactionStatus(transaction.getId());
                            }
                        }, 5000L, 5000L);
                        pollingStopped = false;

                        // Timer for stop TRX polling after 3 Minutes
                        new Handler().postDelayed(() -> stopPolling(), 180000L);
                    }
                    // Success returns here; the failure branches fall through to onBackPressed
                    // below.
                    return;
                }
                // Reached when "transaction_details" reports failure while the outer request
                // succeeded.
                ToastHelper.make(context, getString(2131886746), 1, ToastHelper.ERROR).show();
            } else {
                ToastHelper.make(context, data.getString("message"), 1, ToastHelper.ERROR).show();
            }
            onBackPressed();
        } catch (JSONException error) {
            ToastHelper.make(context, error.getMessage(), 1, ToastHelper.ERROR).show();
            onBackPressed();
        }
    }

    /**
     * Binds the date listener once the dialog is shown, because onDatePicked dismisses that
     * dialog.
     */
    private static void bindDatePicker(CalendarView view, TextInputEditText dateInput, DialogInterface dialogInterface) {
        view.setOnDateChangeListener((calendarView, year, month, dayOfMonth) ->
                onDatePicked(dateInput, dialogInterface, calendarView, year, month, dayOfMonth));
    }

    /**
     * For one domain, help is the contact screen directly. Otherwise, when the config lists
     * "help_trx_messages", each message becomes a button that sends it as a complaint; with no
     * messages the fixed layout's four options are wired instead.
     */
    private void showHelpDialog() {
        if (session.getDomain().equals("client-two.example")) {
            Intent intent = new Intent(context, ContactUsActivity.class);
            intent.putExtra("transaction", transaction);
            startActivity(intent);
            return;
        }

        View view = View.inflate(context, 2131493229, null);
        LinearLayout buttonContainer = (LinearLayout) view.findViewById(2131296478);
        // The default empty array makes a missing config entry take the fixed-options branch.
        JSONArray messagesArray = (JSONArray) session.getConfigValue("help_trx_messages", new JSONArray());
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // removeAllViews drops the fixed options, so only the configured messages appear.
        if (messagesArray.length() > 0) {
            buttonContainer.removeAllViews();
            for (int i = 0; i < messagesArray.length(); i++) {
                View buttonView = View.inflate(context, 2131493230, null);
                try {
                    String message = messagesArray.getString(i);
                    ((TextView) buttonView.findViewById(2131297145)).setText(message);
                    buttonView.findViewById(2131296736).setOnClickListener(v -> sendWhatsAppComplaint(message, dialog, v));
                    buttonContainer.addView(buttonView);
                } catch (JSONException e) {
                    // Ignore
                }
            }
        } else {
            view.findViewById(2131296649).setOnClickListener(v -> showTransferDialog(dialog, v));
            view.findViewById(2131296650).setOnClickListener(v -> showAlternateTransferDialog(dialog, v));
            LinearLayout issueButton = (LinearLayout) view.findViewById(2131296651);
            // The complaint option works only for successful transactions; otherwise it is
            // disabled.
            if (transaction.isSuccess()) {
                issueButton.setOnClickListener(v -> dismissAndComplain(dialog, v));
            } else {
                issueButton.setEnabled(false);
            }
            view.findViewById(2131296652).setOnClickListener(v -> dismissAndOpenContactUs(dialog, v));
        }

        dialog.setOnShowListener(dialogInterface -> bindCloseButton(view, dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Opens a calendar dialog when the date field gains focus; dates after now cannot be picked.
     * Picking a day fills the field and closes the dialog.
     */
    private void onDateFieldFocus(TextInputEditText dateInput, View v, boolean hasFocus) {
        if (hasFocus) {
            CalendarView datePicker = new CalendarView(context);
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
            Dialog alertDialog = new AlertDialogBuilder(context)
                    .setTitle(2131886751)
                    .setView(datePicker)
                    .setOnDismissListener(dialogInterface -> clearDateFocus(dateInput, dialogInterface))
                    .create();
            alertDialog.setOnShowListener(dialogInterface -> bindDatePicker(datePicker, dateInput, dialogInterface));
            alertDialog.show();
        }
    }

    /**
     * Bank-transfer complaint form. A complaint sent in the last 120 seconds blocks it: with now
     * at 1000, the limit is 880, so a last complaint at 900 is refused and one at 870 is allowed.
     */
    private void showBankTransferDialog(String message) {
        long lastComplaint = session.getLastComplaintTime();
        long limit = System.currentTimeMillis() / 1000L - 120L;
        if (lastComplaint > limit) {
            ToastHelper.make(context, getString(2131886679), 1, ToastHelper.WARNING).show();
            return;
        }

        View dialogView = View.inflate(context, 2131493128, null);
        ((TextView) dialogView.findViewById(2131296796)).setText(message);
        AutoCompleteTextView bankInput = (AutoCompleteTextView) dialogView.findViewById(2131296380);
        TextInputEditText nameInput = (TextInputEditText) dialogView.findViewById(2131296310);
        TextInputEditText accountInput = (TextInputEditText) dialogView.findViewById(2131296312);
        TextInputEditText amountInput = (TextInputEditText) dialogView.findViewById(2131296352);
        TextInputEditText dateInput = (TextInputEditText) dialogView.findViewById(2131296512);
        MaterialButton sendButton = (MaterialButton) dialogView.findViewById(2131296405);

        String[] banks = new String[]{
                "BANK BRI",
                "BANK MANDIRI",
                "BANK BCA",
                "BANK BNI",
                "BANK BTN",
                "BANK CIMB NIAGA",
                "BANK OCBC NISP",
                "BANK MAYBANK",
                "BANK DANAMON",
                "BANK PERMATA",
                "BANK BJB",
                "BANK HSBC",
                "BANK DBS",
                "BANK BUKOPIN",
                "BANK MAYAPADA",
                "BANK MEGA"
        };

        // The bank list only offers suggestions; the field still accepts any typed text.
        bankInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks));

        // With TYPE_NULL no keyboard opens, so the date can only be set through the picker.
        dateInput.setInputType(InputType.TYPE_NULL);
        dateInput.setOnFocusChangeListener((v, hasFocus) -> onDateFieldFocus(dateInput, v, hasFocus));
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(dialogInterface ->
                setupBankDialog(dialogView, sendButton, message, bankInput, nameInput, accountInput, amountInput, dateInput, dialogInterface));
        dialog.show();
    }

    private static void dismissBottomSheet(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Compares devices by hardware address, so the same printer found again is not listed twice.
     */
    final boolean containsDeviceAddress(ArrayList devices, String address) {
        for (BluetoothDevice device : (ArrayList<BluetoothDevice>) devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the form fields into one complaint text after the transaction id and sends it to
     * "send-feedback". No field is checked for content; requireNonNull throws if a field's text is
     * null. The form closes only when the server reports success.
     */
    private void submitBankComplaint(String message, AutoCompleteTextView bankInput, TextInputEditText nameInput,
            TextInputEditText accountInput, TextInputEditText amountInput, TextInputEditText dateInput,
            DialogInterface dialog, View v) {
        int id = transaction.getId();
        String bank = bankInput.getText().toString();
        Editable nameEditable = nameInput.getText();
        Objects.requireNonNull(nameEditable);
        String name = String.valueOf(nameEditable);
        Editable accountEditable = accountInput.getText();
        Objects.requireNonNull(accountEditable);
        String accountNumber = String.valueOf(accountEditable);
        Editable amountEditable = amountInput.getText();
        Objects.requireNonNull(amountEditable);
        String amount = String.valueOf(amountEditable);
        Editable dateEditable = dateInput.getText();
        Objects.requireNonNull(dateEditable);
        String complaintMessage = "Komplain Transaksi ID: " + id + " > " + message
                + "\nBANK: " + bank
                + "\nNAMA: " + name
                + "\nNO. REK: " + accountNumber
                + "\nJUMLAH: " + amount
                + "\nTANGGAL: " + dateEditable;

        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886609))
                .setCancelable(false)
                .build();
        loading.show();
        Map params = session.createParams();
        params.put("message", complaintMessage);
        // "0" is sent as the invoice id on every complaint, here and in sendComplaint.
        params.put("invoice_id", "0");
        httpClient.post(session.getApiUrl("send-feedback"), params, new BankComplaintCallback(loading, dialog));
    }

    /**
     * Looks up the payment list stored by loadTransactionData; an unknown id gives false.
     */
    private boolean isCheckablePayment(String paymentId) {
        ArrayList<PaymentMethod> payments = session.getPayments();
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getId().equals(paymentId) && payments.get(i).isCheckable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sizes the sheet to the form on show and binds close and send; send reads every field at
     * click time.
     */
    private void setupBankDialog(View view, MaterialButton btn, String message, AutoCompleteTextView bankInput,
            TextInputEditText nameInput, TextInputEditText accountInput, TextInputEditText amountInput,
            TextInputEditText dateInput, DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(2131296525);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        view.findViewById(2131296463).setOnClickListener(v -> dismissBottomSheet(bottomSheetDialog, v));
        btn.setOnClickListener(v -> submitBankComplaint(message, bankInput, nameInput, accountInput, amountInput, dateInput, dialog, v));
    }

    private void onTrackingClick(View v) {
        showTrackingPage();
    }

    /**
     * Restarts with the current intent. After onCreateOptionsMenu swapped the "data" extra for the
     * id, a reload fetches fresh state from the server.
     */
    private void reloadActivity() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Shows the saved review if there is one, otherwise the form for a new one.
     */
    private void onTestimonialClick(View v) {
        if (testimonial != null) {
            showTestimonialView();
        } else {
            showTestimonialDialog();
        }
    }

    /**
     * pendingAction tells apart the two uses of the shared launcher: 1 is the Bluetooth-enable
     * request and 2 is the ShareActivity preview. After Bluetooth is enabled the printer is
     * started again, which leads to onReady and the printer picker.
     */
    private void onActivityResultReceived(ActivityResult result) {
        // A Bluetooth refusal ends with an error toast; a share result is used only when it is OK
        // and carries an "image_uri".
        int action = pendingAction;
        if (action == 1) {
            if (result.getResultCode() == RESULT_OK) {
                printer.start(context);
            } else {
                ToastHelper.make(context, getString(2131886150), 0, ToastHelper.ERROR).show();
            }
        } else if (action == 2 && result.getResultCode() == RESULT_OK && result.getData() != null
                && result.getData().getStringExtra("image_uri") != null) {
            shareImage(Uri.parse(result.getData().getStringExtra("image_uri")));
        }
    }

    private void onHelpClick(View v) {
        showHelpDialog();
    }

    /**
     * Action 1 re-enters requestBluetoothPermissions only when every permission was granted, so a
     * denial ends the print request. Action 2 opens the share settings whatever the answer.
     */
    private void onPermissionsResult(Map result) {
        int action = permissionAction;
        if (action == 1) {
            if (!result.containsValue(false)) requestBluetoothPermissions();
        } else if (action == 2) {
            showShareSettingsDialog();
        }
    }

    private void onHelpButtonClick(View v) {
        showHelpDialog();
    }

    /**
     * Clears the task and starts Home as a new task, so Back cannot return to this screen. The
     * refresh spinner shows while it switches.
     */
    private boolean onHomeMenuClick(MenuItem item) {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
        Intent intent = new Intent(this.context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(intent);
        return true;
    }

    /**
     * Opens a purchase dialog to pay for the product again. setTarget is called twice and the
     * second call decides: the alternative target when present, else the target.
     */
    private void onPayNowClick(View v) {
        PurchaseDialog purchaseDialog = new PurchaseDialog(this);
        purchaseDialog.setProduct(transaction.getProduct());
        purchaseDialog.setTarget(transaction.getTarget());
        purchaseDialog.setPhone(transaction.getPhone());
        purchaseDialog.setCustomerId(transaction.getCustomerId());
        purchaseDialog.setTarget(transaction.getAltTarget() != null ? transaction.getAltTarget() : transaction.getTarget());
        purchaseDialog.setListener(new PurchaseListener());
        purchaseDialog.show();
    }

    /**
     * Removes the stored logo and its flag, so later prints go without a logo; the receipt text is
     * still written.
     */
    private void onLogoPrintFailed() {
        session.getPreferences().edit().remove("logo").remove("print_use_logo").apply();
        ToastHelper.make(context, "Logo tidak dapat dicetak!", 0, ToastHelper.ERROR).show();
    }

    private void onSupportClick(View v) {
        showHelpDialog();
    }

    /**
     * Resets the connection by disconnecting, releasing and starting the printer again; the start
     * runs the listener flow that ends at the printer picker.
     */
    private void onPrintFailed(IOException error) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.make(context, error.getMessage(), 0, ToastHelper.ERROR).show();
    }

    private boolean onCancelMenuClick(MenuItem item) {
        showCancelConfirm();
        return true;
    }

    private void onLogoPrintFailedWide() {
        session.getPreferences().edit().remove("logo").remove("print_use_logo").apply();
        ToastHelper.make(context, "Logo tidak dapat dicetak!", 0, ToastHelper.ERROR).show();
    }

    private void onAccountNumberClick(View v) {
        // Copies the bank account number; the clipboard label and the confirmation toast come from
        // string resources.
        ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(2131886116),
                    transaction.getBankAccount().get("account")));
            ToastHelper.make(context, getString(2131886117), 0, ToastHelper.SUCCESS).show();
        }
    }

    private void onPrintFailedWide(IOException error) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.make(context, error.getMessage(), 0, ToastHelper.ERROR).show();
    }

    /**
     * Copies only the digits of the amount, so "Rp 150.123" goes to the clipboard as "150123".
     */
    private void onAmountClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(2131886749),
                    transaction.getTransferAmount().replaceAll("\\D", "")));
            ToastHelper.make(context, getString(2131886750), 0, ToastHelper.SUCCESS).show();
        }
    }

    /**
     * Resets the device list to all names, because typing in the field filters the adapter.
     * Position indexes devices because names was built in the same order. Discovery is cancelled
     * first, because an ongoing scan slows a Bluetooth connection.
     */
    private void onPrinterSelected(AutoCompleteTextView deviceInput, ArrayList names, ArrayList devices,
            AdapterView adapterView, View view, int position, long id) {
        printProgress.setVisibility(View.VISIBLE);
        deviceInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
        printer.connect((BluetoothDevice) devices.get(position));
    }

    private void startImageAnimation() {
        animateImageTo(imageView.getHeight());
    }

    /**
     * Only the picker's references are dropped; the printer connection stays open for later
     * prints.
     */
    private void onClosePrinterPicker(DialogInterface dialogInterface, int which) {
        printDeviceLayout = null;
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
    }

    /**
     * The listed bank methods are checked without a captcha; every other method goes through
     * requestCaptchaIfNeeded. This list is shorter than the one in setupTransactionView.
     */
    private void onPayClick(View v) {
        String paymentType = transaction.getPaymentMethod();
        switch (paymentType) {
            case "bank_bca":
            case "bank_bni":
            case "bank_bri":
            case "bank_mandiri":
            case "bank_jatim":
            case "bank_danamon":
            case "bank_muamalat":
                submitPayment(null, null, null);
                break;
            default:
                requestCaptchaIfNeeded();
                break;
        }
    }

    private static void onShareSettingsCancel(DialogInterface dialogInterface, int which) {
    }

    /**
     * Asks for storage write permission; onPermissionsResult opens the share settings whatever the
     * answer.
     */
    private boolean onShareMenuClick(MenuItem item) {
        permissionAction = 2;
        permissionLauncher.launch(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        return true;
    }

    /**
     * Applies the share form. A price with digits updates the screen at once and, when the box is
     * checked, on the server too. Header and footer are capped at 32 and 160 characters and
     * stored. An empty field keeps the stored value, but this preview gets an empty text, which
     * showPrintPreview turns into the account name for the header.
     */
    private void onShareSettingsSave(TextInputEditText priceInput, MaterialCheckBox saveCheckBox,
            TextInputEditText headerInput, TextInputEditText footerInput, DialogInterface dialogInterface, int which) {
        Editable priceEditable = priceInput.getText();
        Objects.requireNonNull(priceEditable);
        String digits = priceEditable.toString().replaceAll("\\D", "");
        if (!digits.isEmpty()) {
            long price = Long.parseLong(digits);
            if (saveCheckBox.isChecked()) {
                updateSellingPrice(price, transaction.getSellingPrice(), "lunas", "share");
            }
            transaction.setSellingPrice(price);
            if (adapter != null) {
                adapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));
            }
        }
        String header;
        if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
            // A 40-character header keeps its first 32 characters.
            if (headerInput.getText().length() > 32) {
                header = headerInput.getText().toString().substring(0, 32);
            } else {
                header = headerInput.getText().toString();
            }
            (!header.isEmpty()
                    ? session.getPreferences().edit().putString("print_header", header)
                    : session.getPreferences().edit().remove("print_header")).apply();
        } else {
            header = "";
        }
        String footer;
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            if (footerInput.getText().length() > 160) {
                footer = footerInput.getText().toString().substring(0, 160);
            } else {
                footer = footerInput.getText().toString();
            }
            (!footer.isEmpty()
                    ? session.getPreferences().edit().putString("print_footer", footer)
                    : session.getPreferences().edit().remove("print_footer")).apply();
        } else {
            footer = "";
        }
        showPrintPreview(header, footer, transaction.getSellingPrice());
    }

    private boolean onPrintMenuClick(MenuItem item) {
        initPrinter();
        return true;
    }

    /**
     * At least 3 characters are needed to submit; shorter input only shows a toast, and the dialog
     * closes either way.
     */
    private void onCaptchaSubmit(TextInputEditText captchaInput, String tokenName, String tokenValue,
            DialogInterface dialogInterface, int which) {
        if (captchaInput.getText() != null && captchaInput.getText().length() >= 3) {
            submitPayment(captchaInput.getText().toString(), tokenName, tokenValue);
        } else {
            ToastHelper.make(context, getString(2131886395), 0, ToastHelper.ERROR).show();
        }
    }

    /**
     * A JSONException from the choices data only keeps the list closed.
     */
    private void onProductChoiceClick(View v) {
        try {
            productChoices.show();
        } catch (JSONException e) {
            // Do nothing
        }
    }

    private static void onCaptchaCancel(DialogInterface dialogInterface, int which) {
    }

    /**
     * An empty URL does nothing.
     */
    private void onRedirectClick(View v) {
        if (!transaction.getRedirectAction().url.isEmpty()) {
            session.openUrl(transaction.getRedirectAction().url);
        }
    }

    private static void dismissTestimonialView(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * The id parameter is appended with "&" when the URL already has a query, otherwise with "?",
     * and the result is signed before opening.
     */
    private void onShareLinkClick(View v) {
        if (!transaction.getLinkAction().url.isEmpty()) {
            String url = transaction.getLinkAction().url;
            if (transaction.getLinkAction().url.contains("?")) {
                url += "&id=" + transaction.getId();
            } else {
                url += "?id=" + transaction.getId();
            }

            new LinkOpener(this, webAppBridge).open(session.signUrl(url));
        }
    }

    private void onEditReviewClick(DialogInterface dialog, View v) {
        dialog.dismiss();
        showEditTestimonialDialog();
    }

    private void onImageClick(View v) {
        showImageViewer(transaction.getImageAction());
    }

    private void bindTestimonialViewButtons(MaterialButton cancelButton, MaterialButton editReviewButton,
            DialogInterface dialogInterface) {
        cancelButton.setOnClickListener(v -> dismissTestimonialView(dialogInterface, v));
        editReviewButton.setOnClickListener(v -> onEditReviewClick(dialogInterface, v));
    }

    /**
     * Fetches the vouchers of this transaction's voucher id and shows the raw result as selectable
     * text, so the user can copy codes.
     */
    private boolean onVouchersMenuClick(MenuItem item) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886598))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map map = session.createParams();
        map.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        httpClient.post(session.getApiUrl("get"), map, new VoucherCallback(loadingDialog));

        return true;
    }

    private static void dismissTestimonialInput(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    private boolean onSellingPriceMenuClick(MenuItem item) {
        showPaymentDialog();
        return true;
    }

    /**
     * Needs at least 2 characters. Shorter text keeps the dialog open and shows an error on the
     * field's TextInputLayout.
     */
    private void submitTestimonialInput(TextInputEditText commentInput, DialogInterface dialogInterface, View v) {
        if (commentInput.getText() != null && commentInput.getText().length() >= 2) {
            dialogInterface.dismiss();
            submitTestimonialRequest(commentInput.getText().toString());
        } else {
            TextInputLayout parent = (TextInputLayout) commentInput.getParent().getParent();
            parent.setError(getString(2131886314));
            parent.setErrorEnabled(true);
        }
    }

    private boolean onOpenPageClick(MenuItem item) {
        session.openUrl(transaction.getPageUrl());
        return true;
    }

    private void bindTestimonialInputButtons(MaterialButton btnCancel, MaterialButton btnSubmit,
            TextInputEditText commentInput, DialogInterface dialogInterface) {
        btnCancel.setOnClickListener(v -> dismissTestimonialInput(dialogInterface, v));
        btnSubmit.setOnClickListener(v -> submitTestimonialInput(commentInput, dialogInterface, v));
    }

    /**
     * Posts the transaction id to "cancel_transaction"; CancelCallback reloads the screen on
     * success.
     */
    private void cancelTransaction(DialogInterface dialogInterface, int which) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886609))
                .setCancelable(false)
                .build();
        loading.show();
        Map map = session.createParams();
        map.put("id", String.valueOf(transaction.getId()));
        httpClient.post(session.getApiUrl("cancel_transaction"), map, new CancelCallback(loading));
    }

    /**
     * Android 12 and later need the CONNECT and SCAN runtime permissions before Bluetooth use; if
     * either is missing, both are asked for. Otherwise the flow goes straight on to the enable
     * request.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)) {
            permissionAction = 1;
            permissionLauncher.launch(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"});
        } else {
            requestBluetoothEnable();
        }
    }

    private static void onCancelDismissed(DialogInterface dialogInterface, int which) {
    }

    /**
     * Creates the printer once with a listener that drives the picker's views, then starts it on
     * every call. Start leads to onReady, which opens the picker, or to the permission and enable
     * requests.
     */
    private void initPrinter() {
        if (printer == null) {
            (printer = new BluetoothPrinter()).setListener(new BluetoothPrinter.Listener() {
                // Saves the device address, so the next picker reconnects to this printer on its
                // own.
                private void showConnected(BluetoothSocket socket) {
                    session.getPreferences().edit()
                            .putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                    printSocket = socket;
                    if (printProgress != null) {
                        printProgress.setVisibility(View.GONE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(true);
                    }
                    if (printDeviceLayout != null) {
                        printDeviceLayout.setErrorEnabled(false);
                        printDeviceLayout.setEnabled(true);
                    }
                }

                private void showConnectFailed() {
                    if (printProgress != null) {
                        printProgress.setVisibility(View.GONE);
                    }
                    if (printDeviceLayout != null) {
                        printDeviceLayout.setError(getString(2131886214));
                        printDeviceLayout.setErrorEnabled(true);
                        printDeviceLayout.setEnabled(true);
                    }
                }

                @Override
                public void onConnectFailed(BluetoothDevice device, IOException error) {
                    // Connect results arrive off the UI thread, so view changes are posted to it.
                    runOnUiThread(() -> showConnectFailed());
                }

                @Override
                public void onBluetoothOff() {
                    requestBluetoothPermissions();
                }

                @Override
                public void onPermissionRequired() {
                    requestBluetoothPermissions();
                }

                @Override
                public void onUnsupported() {
                    ToastHelper.make(context, getString(2131886151), 0, ToastHelper.ERROR).show();
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(() -> showConnected(socket));
                }

                @Override
                public void onReady(BluetoothAdapter adapter) {
                    // Each ready state opens a new picker with the paired devices.
                    showPrinterPicker(printer.getPairedDevices());
                }

                @Override
                public void onEnableRequired() {
                    requestBluetoothPermissions();
                }

                @Override
                public void onConnecting() {
                    // The old socket is dropped, so printing stays off until onConnected sets the
                    // new one.
                    printSocket = null;
                    if (printProgress != null) {
                        printProgress.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (printDeviceLayout != null) {
                        printDeviceLayout.setErrorEnabled(false);
                        printDeviceLayout.setEnabled(false);
                    }
                }
            });
        }
        printer.start(context);
    }

    private void onRedownloadClick(DialogInterface dialogInterface, int which) {
        downloadTransactionImage(true);
    }

    /**
     * Runs on printAsync's worker thread. An optional logo goes first: it is scaled and padded for
     * the narrow paper, then encoded as printer image bytes. A logo failure drops the stored logo,
     * but the text still prints; an I/O failure on the text resets the connection.
     */
    private void printReceipt58mm(String header, String footer) {
        try {
            OutputStream outputStream = printSocket.getOutputStream();
            if (session.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = session.getLogo(1);
                if (logo != null) {
                    Bitmap bitmap = PrinterImageEncoder.pad(PrinterImageEncoder.scale(logo, 66), 20);
                    try {
                        outputStream.write(PrinterImageEncoder.toBytes(bitmap));
                    } catch (Exception e) {
                        runOnUiThread(() -> onLogoPrintFailed());
                    }
                }
            }
            outputStream.write(buildReceipt58mm(header, footer).getBytes());
            // Blank lines feed the paper past the tear bar; the closing left-align resets
            // alignment for the next job.
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.ALIGN_LEFT);
        } catch (IOException e) {
            runOnUiThread(() -> onPrintFailed(e));
        }
    }

    /**
     * Opens the earlier download found by downloadTransactionImage through FileProvider. The grant
     * flag lets the viewer app read the content URI.
     */
    private void openDownloadedFile(DialogInterface dialogInterface, int which) {
        Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".provider", downloadedFile);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        // The read grant lets the viewer read the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Same sequence as the 58mm version, with a wider logo and the 80mm text layout.
     */
    private void printReceipt80mm(String header, String footer) {
        try {
            OutputStream outputStream = printSocket.getOutputStream();
            if (session.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = session.getLogo(1);
                if (logo != null) {
                    Bitmap bitmap = PrinterImageEncoder.pad(PrinterImageEncoder.scale(logo, 163), 20);
                    try {
                        outputStream.write(PrinterImageEncoder.toBytes(bitmap));
                    } catch (Exception e) {
                        runOnUiThread(() -> onLogoPrintFailedWide());
                    }
                }
            }
            outputStream.write(buildReceipt80mm(header, footer).getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.ALIGN_LEFT);
        } catch (IOException e) {
            runOnUiThread(() -> onPrintFailedWide(e));
        }
    }

    /**
     * DownloadManager gives a file URI; its path is turned into a FileProvider URI before it is
     * handed to a viewer.
     */
    private void openFile(AlertDialog dialog, String localUri) {
        dialog.dismiss();
        Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".provider", new File(Uri.parse(localUri).getPath()));
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Printer picker. It prefills price, size, header and footer from the preferences, lists
     * paired devices by name or address, and either marks the connected printer or reconnects to
     * the saved one. Print and refresh are wired in PrintDialogShowListener.
     */
    private void showPrinterPicker(ArrayList devices) {
        View view = View.inflate(context, 2131493149, null);
        TextInputEditText priceInput = (TextInputEditText) view.findViewById(2131296947);
        AutoCompleteTextView sizeInput = (AutoCompleteTextView) view.findViewById(2131296909);
        TextInputEditText headerInput = (TextInputEditText) view.findViewById(2131296643);
        TextInputEditText footerInput = (TextInputEditText) view.findViewById(2131296618);
        MaterialCheckBox saveCheckBox = (MaterialCheckBox) view.findViewById(2131296447);
        saveCheckBox.setText(getString(2131886780).replace("{CODE}", transaction.getProductCode()));
        saveCheckBox.setChecked(true);
        saveCheckBox.setVisibility(View.VISIBLE);
        // The size, header and footer fields are shown unless "print_show_form" is set to false.
        if (session.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) sizeInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(2131296862).setScrollbarFadingEnabled(false);
        }
        setupCurrencyInput(priceInput);
        priceInput.setText(String.valueOf(transaction.getSellingPrice()));
        AutoCompleteTextView deviceInput = (AutoCompleteTextView) view.findViewById(2131296531);
        (printDeviceLayout = (TextInputLayout) deviceInput.getParent().getParent()).setVisibility(View.VISIBLE);
        printProgress = (ProgressBar) view.findViewById(2131296952);
        String savedDevice = session.getPreferences().getString("print_device", "");
        String printSize = session.getPreferences().getString("print_size", "58mm");
        String header = session.getPreferences().getString("print_header", "");
        String footer = session.getPreferences().getString("print_footer", "");
        sizeInput.setText(printSize);
        sizeInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, session.getPrintSizes()));
        headerInput.setText(header);
        footerInput.setText(footer);
        ArrayList<String> names = new ArrayList<>();
        // names is built in the same order as devices, so a list position indexes both.
        for (int i = 0; i < devices.size(); i++) {
            names.add(((BluetoothDevice) devices.get(i)).getName() != null ? ((BluetoothDevice) devices.get(i)).getName()
                    : ((BluetoothDevice) devices.get(i)).getAddress());
            BluetoothSocket socket = printSocket;
            // A device that is already connected is only preselected; the saved device gets a new
            // connection, and any other open socket is closed first.
            if (socket != null && socket.isConnected()
                    && printSocket.getRemoteDevice().getAddress().equals(((BluetoothDevice) devices.get(i)).getAddress())) {
                deviceInput.setText(names.get(i));
            } else if (((BluetoothDevice) devices.get(i)).getAddress().equals(savedDevice)) {
                // Reconnect to the last used printer
                deviceInput.setText(names.get(i));
                BluetoothSocket currentSocket = printSocket;
                if (currentSocket != null && currentSocket.isConnected()) {
                    printer.disconnect();
                }
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect((BluetoothDevice) devices.get(i));
            }
        }
        // With no paired printers the device field is disabled; the refresh button can enable it
        // later.
        if (names.isEmpty()) {
            printDeviceLayout.setEnabled(false);
        }
        deviceInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        deviceInput.setOnItemClickListener((adapterView, itemView, position, id) ->
                onPrinterSelected(deviceInput, names, devices, adapterView, itemView, position, id));
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setView(view);
        // Null listeners here are replaced in onShow, so clicking print or refresh does not close
        // the dialog.
        builder.setNeutralButton(2131886656, null);
        builder.setNegativeButton(2131886168, (dialogInterface, which) -> onClosePrinterPicker(dialogInterface, which));
        builder.setPositiveButton(2131886603, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrintDialogShowListener(names, deviceInput, view, dialog, devices, priceInput,
                saveCheckBox, sizeInput, headerInput, footerInput));
        dialog.show();
    }

    /**
     * Opens the file one second later, posted on the UI thread, once the download dialog is done.
     */
    private void openFileDelayed(AlertDialog dialog, String localUri) {
        new Handler().postDelayed(() -> openFile(dialog, localUri), 1000L);
    }

    /**
     * Socket writes block, so they run on a new thread. Size, header and footer come from the
     * preferences, which the print button writes just before this call.
     */
    final void printAsync() {
        if (printSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    // Send print commands based on the set size,
                    // using the default 58mm unless otherwise indicated in the settings
                    if (session.getPreferences().getString("print_size", "58mm").equals("58mm")) {
                        printReceipt58mm(session.getPreferences().getString("print_header", ""),
                                session.getPreferences().getString("print_footer", ""));
                    } else {
                        printReceipt80mm(session.getPreferences().getString("print_header", ""),
                                session.getPreferences().getString("print_footer", ""));
                    }
                }
            }.start();
        }
    }

    /**
     * Skips updates once the dialog is closed, because the poll thread may still post one.
     */
    private static void updateProgress(AlertDialog dialog, ProgressBar progressBar, int progress, TextView progressText) {
        if (dialog.isShowing()) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    /**
     * Lays out the 58mm receipt as text with printer command bytes in it: header or account name,
     * date, title and subtitle, rows, optional code, note and footer. Command bytes go in through
     * new String and come out again through getBytes in printReceipt58mm.
     */
    private String buildReceipt58mm(String header, String footer) {
        StringBuilder builder = new StringBuilder();
        byte[] center;
        builder.append(new String(center = BluetoothPrinter.Commands.ALIGN_CENTER));
        builder.append("\n");
        byte[] left;
        builder.append(new String(left = BluetoothPrinter.Commands.ALIGN_LEFT));
        builder.append(BluetoothPrinter.formatLine(header.isEmpty() ? account.getName().toUpperCase() : header));
        builder.append("\n");
        builder.append(transaction.getReceipt().getDate());
        builder.append("\n\n");
        builder.append(new String(center));
        builder.append(new String(BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT));
        builder.append(transaction.getReceipt().getTitle());
        builder.append(new String(BluetoothPrinter.Commands.TEXT_NORMAL));
        if (!transaction.getReceipt().getSubtitle().isEmpty()) {
            builder.append("\n");
            builder.append(BluetoothPrinter.formatLine(transaction.getReceipt().getSubtitle()));
        }
        builder.append("\n\n");
        builder.append(new String(left));
        for (int i = 0; i < transaction.getReceipt().getRows().size(); i++) {
            // Two-element rows print as label and value columns; "{HARGA}" in a value becomes the
            // formatted selling price.
            if (transaction.getReceipt().getRows().get(i).length == 2) {
                builder.append(BluetoothPrinter.formatColumns(transaction.getReceipt().getRows().get(i)[0],
                        transaction.getReceipt().getRows().get(i)[1]
                                .replace("{HARGA}", session.formatCurrency(transaction.getSellingPrice()))));
            } else {
                // Other rows print their first cell on one line, cut to 32 characters: 40
                // characters keep 32, 20 keep all 20.
                long length = transaction.getReceipt().getRows().get(i)[0].length();
                builder.append(BluetoothPrinter.formatLine(transaction.getReceipt().getRows().get(i)[0]
                        .substring(0, length > 32L ? 32 : (int) length)));
                builder.append("\n");
            }
        }
        if (!transaction.getReceipt().getCode().isEmpty()) {
            builder.append("\n");
            builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER));
            builder.append(transaction.getReceipt().getCodeLabel());
            builder.append("\n");
            // "2h" prints the code in double height, "2wh" in double size, and any other value in
            // normal text.
            builder.append(transaction.getReceipt().getCodeSize().equals("2h")
                    ? new String(BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT)
                    : transaction.getReceipt().getCodeSize().equals("2wh")
                            ? new String(BluetoothPrinter.Commands.TEXT_DOUBLE_SIZE)
                            : new String(BluetoothPrinter.Commands.TEXT_NORMAL));
            builder.append(BluetoothPrinter.formatLine(transaction.getReceipt().getCode()));
            builder.append(new String(BluetoothPrinter.Commands.TEXT_NORMAL));
            builder.append("\n");
        }
        builder.append("\n");
        byte[] footerAlign;
        builder.append(new String(footerAlign = BluetoothPrinter.Commands.ALIGN_CENTER));
        builder.append(BluetoothPrinter.formatLine(transaction.getReceipt().getNote()));
        builder.append("\n\n");
        builder.append(new String(footerAlign));
        if (!footer.isEmpty()) {
            builder.append(BluetoothPrinter.formatLine(footer));
            builder.append("\n\n");
        }
        return builder.append(new String(footerAlign)).append("-----").toString();
    }

    /**
     * Runs on its own thread and queries the download every 200 ms. It posts each progress value
     * to the UI, opens the file on success if the dialog still shows, and stops at success or when
     * the user closes the dialog.
     */
    private void pollDownload(long downloadId, DownloadManager downloadManager, AlertDialog dialog,
            ProgressBar progressBar, TextView progressText) {
        boolean downloading = true;
        while (downloading) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // The query filters by this download id, so the first row is the download itself.
            cursor.moveToFirst();
            int downloaded = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
            int total = cursor.getInt(cursor.getColumnIndex("total_size"));
            if (cursor.getInt(cursor.getColumnIndex("status")) == DownloadManager.STATUS_SUCCESSFUL) {
                if (dialog.isShowing()) {
                    String localUri = cursor.getString(cursor.getColumnIndex("local_uri"));
                    runOnUiThread(() -> openFileDelayed(dialog, localUri));
                }
                downloading = false;
            }
            // Multiplying by 100L makes the product a long, so large byte counts do not overflow
            // int before the division. For example, 512 of 2048 bytes gives 25; an unknown total gives 0.
            int progress = total > 0 ? (int) (downloaded * 100L / total) : 0;
            runOnUiThread(() -> updateProgress(dialog, progressBar, progress, progressText));
            cursor.close();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
            if (!dialog.isShowing()) {
                downloading = false;
            }
        }
    }

    /**
     * Same layout as the 58mm receipt, but through the wide formatters; single-cell rows are cut
     * at 44 characters instead of 32.
     */
    private String buildReceipt80mm(String header, String footer) {
        StringBuilder builder = new StringBuilder();
        byte[] center;
        builder.append(new String(center = BluetoothPrinter.Commands.ALIGN_CENTER));
        builder.append("\n");
        byte[] left;
        builder.append(new String(left = BluetoothPrinter.Commands.ALIGN_LEFT));
        builder.append(BluetoothPrinter.formatLineWide(header.isEmpty() ? account.getName().toUpperCase() : header, false));
        builder.append("\n");
        builder.append(BluetoothPrinter.formatTextWide(transaction.getReceipt().getDate()));
        builder.append("\n\n");
        builder.append(new String(center));
        builder.append(new String(BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT));
        builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getTitle(), true));
        builder.append(new String(BluetoothPrinter.Commands.TEXT_NORMAL));
        if (!transaction.getReceipt().getSubtitle().isEmpty()) {
            builder.append("\n");
            builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getSubtitle(), true));
        }
        builder.append("\n\n");
        builder.append(new String(left));
        for (int i = 0; i < transaction.getReceipt().getRows().size(); i++) {
            if (transaction.getReceipt().getRows().get(i).length == 2) {
                builder.append(BluetoothPrinter.formatColumnsWide(transaction.getReceipt().getRows().get(i)[0],
                        transaction.getReceipt().getRows().get(i)[1]
                                .replace("{HARGA}", session.formatCurrency(transaction.getSellingPrice()))));
            } else {
                long length = transaction.getReceipt().getRows().get(i)[0].length();
                builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getRows().get(i)[0]
                        .substring(0, length > 44L ? 44 : (int) length), true));
                builder.append("\n");
            }
        }
        if (!transaction.getReceipt().getCode().isEmpty()) {
            builder.append("\n");
            builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER));
            builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getCodeLabel(), true));
            builder.append("\n");
            builder.append(transaction.getReceipt().getCodeSize().equals("2h")
                    ? new String(BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT)
                    : transaction.getReceipt().getCodeSize().equals("2wh")
                            ? new String(BluetoothPrinter.Commands.TEXT_DOUBLE_SIZE)
                            : new String(BluetoothPrinter.Commands.TEXT_NORMAL));
            builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getCode(), true));
            builder.append(new String(BluetoothPrinter.Commands.TEXT_NORMAL));
            builder.append("\n");
        }
        builder.append("\n");
        byte[] footerAlign;
        builder.append(new String(footerAlign = BluetoothPrinter.Commands.ALIGN_CENTER));
        builder.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getNote(), true));
        builder.append("\n\n");
        builder.append(new String(footerAlign));
        if (!footer.isEmpty()) {
            builder.append(BluetoothPrinter.formatLineWide(footer, true));
            builder.append("\n\n");
        }
        return builder.append(new String(footerAlign)).append("-----").toString();
    }

    /**
     * Starts the progress thread once the dialog is showing, because pollDownload stops as soon as
     * the dialog is no longer shown.
     */
    private void startDownloadPolling(long downloadId, DownloadManager downloadManager, AlertDialog dialog,
            ProgressBar progressBar, TextView progressText, DialogInterface dialogInterface) {
        new Thread(() -> pollDownload(downloadId, downloadManager, dialog, progressBar, progressText)).start();
    }

    /**
     * Asks the server for a captcha for this payment method. The answer's token is Base64 text of
     * the form name:value; both parts go to showCaptchaDialog and are sent back with the payment
     * as one extra form field.
     */
    private void requestPaymentCaptcha(String data) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886598))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map map = session.createParams();
        map.put("requests[payment_captcha][payment]", transaction.getPaymentMethod());
        map.put("requests[payment_captcha][token]", data);
        httpClient.post(session.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                MessageHelper.show(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String responseData) {
                loadingDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject paymentCaptcha = jsonObject.getJSONObject("payment_captcha");
                        if (paymentCaptcha.getBoolean("success")) {
                            byte[] token = Base64.decode(paymentCaptcha.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            String[] tokenParts = new String(token).split(":");
                            showCaptchaDialog(paymentCaptcha.getJSONObject("results").getString("captcha"),
                                    tokenParts[0], tokenParts[1]);
                        } else {
                            MessageHelper.show(context, paymentCaptcha.getString("message"), false);
                        }
                    } else {
                        MessageHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    String errorMsg = e.getMessage();
                    Objects.requireNonNull(errorMsg);
                    MessageHelper.show(context, errorMsg, false);
                }
            }
        });
    }

    private static void dismissPaymentDialog(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Marks the shared launcher's result as the Bluetooth one before starting the system enable
     * prompt.
     */
    private void requestBluetoothEnable() {
        pendingAction = 1;
        enableBluetoothLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
    }

    /**
     * With animateImageBack it forms an endless loop: each 600 ms leg ends by starting the other,
     * moving the image down by its height and back.
     */
    private void animateImageTo(int value) {
        this.imageView
                .animate()
                .translationY(value)
                .alpha(1.0F)
                .setDuration(600L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        animateImageBack(value);
                    }
                });
    }

    /**
     * The dialog closes before the input is read, so a null or empty price just drops the edit.
     */
    private void onSavePayment(DialogInterface dialog, TextInputEditText nominalInput, RadioGroup types, View v) {
        dialog.dismiss();
        if (nominalInput.getText() == null || nominalInput.getText().toString().replaceAll("\\D", "").isEmpty()) return;

        // Keep the previous price until the server confirms the new one
        long previousPrice = transaction.getSellingPrice();
        // Only digits are kept, so "25.000" becomes 25000; the screen shows the new price until
        // updateSellingPrice sets it back.
        long price = Long.parseLong(nominalInput.getText().toString().replaceAll("\\D", ""));
        transaction.setSellingPrice(price);
        if (adapter != null) adapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));

        String status = types.getCheckedRadioButtonId() == 2131296717 ? "kasbon" : "lunas";
        updateSellingPrice(price, previousPrice, status, "set");
    }

    /**
     * Sends the message prefixed with the transaction id. A success stores the time, which starts
     * the 120-second cooldown checked by showBankTransferDialog.
     */
    private void sendComplaint(String message) {
        String complaintMessage = "Komplain Transaksi ID: " + transaction.getId() + " > " + message;
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886609))
                .setCancelable(false)
                .build();
        dialog.show();

        Map map = session.createParams();
        map.put("message", complaintMessage);
        map.put("invoice_id", "0");

        this.httpClient.post(session.getApiUrl("send-feedback"), map, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                dialog.dismiss();
                MessageHelper.show(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        session.setLastComplaintTime(System.currentTimeMillis() / 1000L);
                        ToastHelper.make(context, jsonObject.getString("message"), 1, ToastHelper.SUCCESS).show();
                    } else {
                        MessageHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    String errorMsg = e.getMessage();
                    Objects.requireNonNull(errorMsg);
                    MessageHelper.show(context, errorMsg, false);
                }
            }
        });
    }

    private void animateImageBack(int value) {
        this.imageView
                .animate()
                .translationY(0.0F)
                .alpha(1.0F)
                .setDuration(600L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        animateImageTo(value);
                    }
                });
    }

    private void bindPaymentDialog(MaterialButton cancelButton, MaterialButton okButton,
            TextInputEditText nominalInput, RadioGroup radioGroup, DialogInterface dialog) {
        cancelButton.setOnClickListener(view -> dismissPaymentDialog(dialog, view));
        okButton.setOnClickListener(view -> onSavePayment(dialog, nominalInput, radioGroup, view));
    }

    /**
     * Unchanged text is not sent again. A success restarts the screen, so the reloaded testimonial
     * shows the new text.
     */
    private void submitTestimonialRequest(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) return;

        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886609))
                .setCancelable(false)
                .build();
        loading.show();
        Map map = session.createParams();
        map.put("message", message);
        map.put("transaction_id", String.valueOf(transaction.getId()));
        new ApiClient(this).post(session.getApiUrl("send-testimonial"), map, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loading.dismiss();
                MessageHelper.show(context, error, false);
            }

            @Override
            public void onSuccess(String json) {
                loading.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getBoolean("success")) {
                        ToastHelper.make(context, jsonObject.getString("message"), 1, ToastHelper.SUCCESS).show();
                        finish();
                        startActivity(getIntent());
                    } else {
                        MessageHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException error) {
                    String errorMsg = error.getMessage();
                    Objects.requireNonNull(errorMsg);
                    MessageHelper.show(context, errorMsg, false);
                }
            }
        });
    }

    /**
     * Returning true stops the WebView from following links, so the tracking page stays in place.
     * The URL is built from the transaction id and tracking number.
     */
    private void showTrackingPage() {
        View view = View.inflate(context, 2131492936, null);
        WebView webView = (WebView) view.findViewById(2131297271);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        session.setupWebView(this, webView, webAppBridge);
        webView.loadUrl(session.getUrl("status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getTrackingNumber()));

        // show as bottom dialog
        createBottomSheet(view).show();
    }

    private static void dismissEditTestimonial(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Sends the receipt data to ShareActivity with an empty header already replaced by the account
     * name. pendingAction 2 makes the result start the share sheet.
     */
    private void showPrintPreview(String header, String footer, long price) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", getString(2131886736) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", session.formatCurrency(price));
        intent.putExtra("data", transaction.getReceipt());
        intent.putExtra("print_logo", printLogo);
        pendingAction = 2;
        enableBluetoothLauncher.launch(intent);
    }

    /**
     * Adds the shipping card: origin, courier and estimate, tracking number, service and
     * destination. Underscores in the service become spaces, so "reg_express" shows as "REG
     * EXPRESS".
     */
    private void showShippingDetails() {
        View view = View.inflate(context, 2131493228, null);
        String origin = transaction.getOrigin().getCity() + " - " + transaction.getOrigin().getProvince();
        ((TextView) view.findViewById(2131297059)).setText(origin);
        ((TextView) view.findViewById(2131296492)).setText(transaction.getCourier().getName());
        ((TextView) view.findViewById(2131297057)).setText(transaction.getCourier().getService());
        String estimate = getString(2131886322).replace("{EST}", transaction.getCourier().getEstimate());
        ((TextView) view.findViewById(2131296584)).setText(estimate);
        ((TextView) view.findViewById(2131296371)).setText(transaction.getTrackingNumber());
        String service = transaction.getShippingService().replace("_", " ").toUpperCase();
        ((TextView) view.findViewById(2131297109)).setText(service);
        view.findViewById(2131297253).setOnClickListener(v -> onTrackingClick(v));
        ((TextView) view.findViewById(2131297065)).setText(transaction.getDestinationAddress().getName());
        ((TextView) view.findViewById(2131297063)).setText(transaction.getDestinationAddress().getPhone());
        String address = transaction.getDestinationAddress().getStreet() + " " + transaction.getDestinationAddress().getCity()
                + " - " + transaction.getDestinationAddress().getProvince() + " "
                + transaction.getDestinationAddress().getPostalCode();
        ((TextView) view.findViewById(2131297055)).setText(address);
        detailsContainer.addView(view);
    }

    private void submitTestimonial(TextInputEditText commentInput, DialogInterface dialog, View v) {
        if (commentInput.getText() != null && commentInput.getText().length() >= 2) {
            dialog.dismiss();
            submitTestimonialRequest(commentInput.getText().toString());
        } else {
            TextInputLayout parent = (TextInputLayout) commentInput.getParent().getParent();
            parent.setError(getString(2131886314));
            parent.setErrorEnabled(true);
        }
    }

    /**
     * The read grant is added on Android N and later, where the receiving app needs it to open the
     * content URI.
     */
    private void shareImage(Uri uri) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra("android.intent.extra.STREAM", uri);
        startActivity(Intent.createChooser(intent, getString(2131886690)));
    }

    /**
     * Turns a field into a whole-rupiah input with an "Rp" prefix. The watcher keeps only digits
     * and formats them with Indonesian grouping, so "1500000" shows as "1.500.000", and puts the
     * cursor at the end.
     */
    private void setupCurrencyInput(TextInputEditText input) {
        TextInputLayout parent = (TextInputLayout) input.getParent().getParent();
        parent.setHint(transaction.getPriceHint());
        parent.setHelperTextEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        parent.setPrefixText("Rp");
        // Formats the typed number with thousand separators
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher unregisters while it calls setText, which would otherwise call
                // afterTextChanged again and recurse.
                input.removeTextChangedListener(this);
                if (editable.length() > 0) {
                    try {
                        String digits = editable.toString().replaceAll("\\D", "");
                        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                        // Text with no digits, or a number beyond the long range, throws
                        // NumberFormatException, and the text is left as typed.
                        long value = Long.parseLong(digits);
                        format.applyPattern("#,##0.###");
                        String formatted = format.format(value);
                        input.setText(formatted);
                        if (input.getText() != null) {
                            input.setSelection(input.getText().length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                input.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
    }

    private void bindTestimonialEditButtons(MaterialButton btnCancel, MaterialButton btnSubmit,
            TextInputEditText commentInput, DialogInterface dialogInterface) {
        btnCancel.setOnClickListener(v -> dismissEditTestimonial(dialogInterface, v));
        btnSubmit.setOnClickListener(v -> submitTestimonial(commentInput, dialogInterface, v));
    }

    /**
     * Reuses the printer form without the size and device fields. Save goes to
     * onShareSettingsSave, which opens the image preview.
     */
    private void showShareSettingsDialog() {
        View view = View.inflate(context, 2131493149, null);
        ((TextView) view.findViewById(2131297164)).setText(2131886690);
        ((ImageView) view.findViewById(2131296669)).setImageDrawable(ContextCompat.getDrawable(context, 2131231064));
        TextInputEditText priceInput = (TextInputEditText) view.findViewById(2131296947);
        TextInputEditText headerInput = (TextInputEditText) view.findViewById(2131296643);
        TextInputEditText footerInput = (TextInputEditText) view.findViewById(2131296618);
        MaterialCheckBox saveCheckBox = (MaterialCheckBox) view.findViewById(2131296447);
        saveCheckBox.setText(getString(2131886780).replace("{CODE}", transaction.getProductCode()));
        saveCheckBox.setChecked(true);
        saveCheckBox.setVisibility(View.VISIBLE);

        // Show input payment receipt
        if (session.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(2131296862).setScrollbarFadingEnabled(false);
        }

        setupCurrencyInput(priceInput);
        priceInput.setText(String.valueOf(transaction.getSellingPrice()));
        headerInput.setText(session.getPreferences().getString("print_header", ""));
        footerInput.setText(session.getPreferences().getString("print_footer", ""));

        new AlertDialogBuilder(context)
                .setView(view)
                .setNegativeButton(2131886168, (dialogInterface, i) -> onShareSettingsCancel(dialogInterface, i))
                .setPositiveButton(2131886531, (dialogInterface, i) ->
                        onShareSettingsSave(priceInput, saveCheckBox, headerInput, footerInput, dialogInterface, i))
                .show();
    }

    /**
     * Builds the screen from the parsed transaction and adds menu items. Successful transactions
     * get price, review and help actions; waiting payments get cancel, bank details and a check
     * button; then product choices, redirect and link actions take the main button in that order.
     * this.menu is used without a null check in the success branch, which relies on
     * loadTransactionData running only after the menu exists.
     */
    private void setupTransactionView() {
        String[] banks = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm",
                "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // Unsupported payment methods are shown on the website instead
        if (transaction.isWaitingPayment() && !Arrays.asList(banks).contains(transaction.getPaymentMethod())) {
            session.openUrl(session.getUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        MaterialButton actionButton = (MaterialButton) findViewById(2131296950);
        MaterialButton helpButton = (MaterialButton) findViewById(2131296654);
        RelativeLayout testimonialLayout = (RelativeLayout) findViewById(2131296619);
        findViewById(2131296478).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) findViewById(2131296972);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is kept in a field, so price edits can update the price it shows.
        recyclerView.setAdapter(adapter = new TransactionItemsAdapter(transaction.getItems(),
                session.formatCurrency(transaction.getSellingPrice())));
        if (transaction.getOrigin() != null) {
            showShippingDetails();
        } else {
            findViewById(2131296530).setVisibility(View.GONE);
        }
        Menu currentMenu = this.menu;
        // MenuBuilder hides icons of overflow items by default; this call shows them.
        if (currentMenu != null && currentMenu instanceof MenuBuilder) {
            ((MenuBuilder) currentMenu).setOptionalIconsVisible(true);
        }
        if (transaction.getImageAction() != null) {
            MaterialButton imageButton = (MaterialButton) findViewById(2131296967);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setText(transaction.getImageAction().label);
            imageButton.setOnClickListener(v -> onImageClick(v));
        }
        if (transaction.isSuccess()) {
            if (transaction.hasVouchers()) {
                // The vouchers item is added only when the transaction has vouchers.
                MenuItem item = this.menu.add(getString(2131886624));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(2131231071);
                item.setOnMenuItemClickListener(menuItem -> onVouchersMenuClick(menuItem));
            }
            MenuItem item = this.menu.add(getString(2131886270));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(2131230966);
            item.setOnMenuItemClickListener(menuItem -> onSellingPriceMenuClick(menuItem));
            if (transaction.getPageUrl() != null && !transaction.getPageUrl().isEmpty()) {
                MenuItem pageItem = this.menu.add(getString(2131886264));
                pageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                pageItem.setIcon(2131230956);
                pageItem.setOnMenuItemClickListener(menuItem -> onOpenPageClick(menuItem));
            }
            if (testimonial != null) {
                ((ImageView) findViewById(2131297144)).setImageDrawable(ContextCompat.getDrawable(this.context, 2131230995));
            }
            findViewById(2131297143).setOnClickListener(v -> onTestimonialClick(v));
            // The "hide_testimonial" config replaces the review area with a help button.
            boolean hideTestimonial = (Boolean) session.getConfigValue("hide_testimonial", Boolean.FALSE);
            View testimonialButton = findViewById(2131297143);
            if (hideTestimonial) {
                testimonialButton.setVisibility(View.GONE);
                testimonialLayout.setVisibility(View.GONE);
                helpButton.setText(2131886743);
                helpButton.setOnClickListener(v -> onHelpClick(v));
                helpButton.setVisibility(View.VISIBLE);
            } else {
                testimonialButton.setVisibility(View.VISIBLE);
                testimonialLayout.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.GONE);
                findViewById(2131296650).setOnClickListener(v -> onHelpButtonClick(v));
            }
            // A transaction with a product opens the pay-again dialog right away through
            // performClick, and hides help and review.
            if (transaction.getProduct() != null) {
                actionButton.setText(getString(2131886573).replace("{AMOUNT}", transaction.getProduct().getPriceText()));
                actionButton.setOnClickListener(v -> onPayNowClick(v));
                helpButton.setVisibility(View.GONE);
                testimonialLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.performClick();
            }
        } else {
            helpButton.setOnClickListener(v -> onSupportClick(v));
        }
        if (transaction.isWaitingPayment()) {
            if (this.menu != null) {
                // Cancel is offered only while payment is pending, in the overflow menu.
                MenuItem item = this.menu.add(getString(2131886171));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(menuItem -> onCancelMenuClick(menuItem));
            }
            if (transaction.getBankAccount() != null) {
                TextView bankName = (TextView) findViewById(2131296928);
                bankName.setText(transaction.getBankName());
                if (!transaction.getBankLogo().isEmpty()) {
                    ImageView bankLogo = (ImageView) findViewById(2131296927);
                    // The logo replaces the bank name only once it has loaded; on error the name
                    // stays.
                    Picasso.get().load(session.getImageUrl(transaction.getBankLogo())).into(bankLogo, new Callback() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess() {
                            bankLogo.setVisibility(View.VISIBLE);
                            bankName.setVisibility(View.GONE);
                        }
                    });
                }
                TextView accountNumberView = (TextView) findViewById(2131296307);
                accountNumberView.setText(transaction.getBankAccount().get("account"));
                accountNumberView.setOnClickListener(v -> onAccountNumberClick(v));
                ((TextView) findViewById(2131296310)).setText(transaction.getBankAccount().get("name"));
                TextView amountView = (TextView) findViewById(2131296925);
                amountView.setText(transaction.getTransferAmount());
                amountView.setOnClickListener(v -> onAmountClick(v));
                ((TextView) findViewById(2131297228))
                        .setText(getResources().getString(2131886753).replace("{DATE}", transaction.getExpiredDate()));
                findViewById(2131296379).setVisibility(View.VISIBLE);
            }
            // Only payment methods marked checkable get the animated hint and the check button.
            if (isCheckablePayment(transaction.getPaymentMethod())) {
                (imageView = (ImageView) findViewById(2131296364)).post(() -> startImageAnimation());
                (countdownButton = (MaterialButton) findViewById(2131296473)).setOnClickListener(v -> onPayClick(v));
                long now = System.currentTimeMillis() / 1000L;
                long lastCheck = session.getLastPaymentCheckTime();
                long limit = now - 30L;
                // Resume the remaining wait time of a recent check
                if (lastCheck > limit) {
                    // Resumes the rest of the 30-second wait: with now 1000 the limit is 970, and
                    // a check at 990 leaves 990 - 970 = 20 seconds.
                    startCountdown((int) (session.getLastPaymentCheckTime() - limit));
                }
                findViewById(2131296474).setVisibility(View.VISIBLE);
            }
        } else if (transaction.isSuccess() && transaction.getProduct() == null
                && !transaction.getProductName().toLowerCase().startsWith("cek")) {
            if (this.menu != null) {
                MenuItem item = this.menu.add(getString(2131886690));
                item.setIcon(2131231064);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(menuItem -> onShareMenuClick(menuItem));
                MenuItem printItem = this.menu.add(getString(2131886603));
                printItem.setIcon(2131231052);
                printItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                printItem.setOnMenuItemClickListener(menuItem -> onPrintMenuClick(menuItem));
            }
        }
        // Choices take the main button and open at once; help and review are hidden.
        if (productChoices != null && transaction.isSuccess() && transaction.getProduct() == null) {
            actionButton.setText(productChoices.getButtonText());
            actionButton.setOnClickListener(v -> onProductChoiceClick(v));
            actionButton.performClick();
            helpButton.setVisibility(View.GONE);
            testimonialLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
        // The redirect action only fills the main button when nothing else did.
        if (actionButton.getVisibility() == View.GONE && transaction.getRedirectAction() != null) {
            helpButton.setVisibility(View.GONE);
            testimonialLayout.setVisibility(View.GONE);
            actionButton.setText(transaction.getRedirectAction().label);
            actionButton.setOnClickListener(v -> onRedirectClick(v));
            actionButton.setVisibility(View.VISIBLE);
        }
        // The link action goes on the help button, again only when the main button stayed hidden.
        if (actionButton.getVisibility() == View.GONE && transaction.getLinkAction() != null) {
            testimonialLayout.setVisibility(View.GONE);
            helpButton.setText(transaction.getLinkAction().label);
            helpButton.setOnClickListener(v -> onShareLinkClick(v));
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    private static void dismissBottomSheetDialog(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Accepts only a data URI image, stripping the PNG or JPEG prefix before Base64 decoding. The
     * dialog cannot be cancelled, so only submit or cancel close it.
     */
    private void showCaptchaDialog(String captcha, String tokenName, String tokenValue) {
        if (!captcha.startsWith("data:image/")) {
            ToastHelper.make(context, getString(2131886287), 0, ToastHelper.ERROR).show();
            return;
        }
        View view = View.inflate(context, 2131492916, null);
        ImageView captchaImage = (ImageView) view.findViewById(2131296691);
        TextInputEditText captchaInput = (TextInputEditText) view.findViewById(2131296467);
        byte[] bytes = Base64.decode(captcha.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        new AlertDialogBuilder(context)
                .setTitle(2131886668)
                .setMessage(getString(2131886669))
                .setView(view)
                .setPositiveButton(2131886676, (dialogInterface, i) -> onCaptchaSubmit(captchaInput, tokenName, tokenValue, dialogInterface, i))
                .setNegativeButton(2131886168, (dialogInterface, i) -> onCaptchaCancel(dialogInterface, i))
                .setCancelable(false)
                .show();
    }

    /**
     * Cancellation runs only after this confirmation.
     */
    private void showCancelConfirm() {
        new AlertDialogBuilder(context)
                .setTitle(getString(2131886171))
                .setMessage(getString(2131886172))
                .setPositiveButton(2131886781, (dialogInterface, i) -> cancelTransaction(dialogInterface, i))
                .setNegativeButton(2131886532, (dialogInterface, i) -> onCancelDismissed(dialogInterface, i))
                .show();
    }

    /**
     * Static twin of createBottomSheet's show handler: it sizes the sheet to the view and binds
     * the close button.
     */
    private static void setupBottomSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(2131296525);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        view.findViewById(2131296463).setOnClickListener(v -> dismissBottomSheetDialog(dialogInterface, v));
    }

    /**
     * Picasso loads the image into an ImageView that is never shown, only to get a bitmap for the
     * zoomable view, which then opens in a dialog with download and close buttons. A load error
     * only closes the loading dialog.
     */
    private void showImageViewer(Transaction.Action data) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886598))
                .setCancelable(false)
                .build();
        dialog.show();
        SubsamplingScaleImageView view = new SubsamplingScaleImageView(context);
        view.setZoomEnabled(true);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView imageLoader = new ImageView(context);
        Picasso.get().load(data.url).into(imageLoader, new Callback() {
            // Saves the URL for setupDownloadPermission, which checks permissions and then
            // downloads.
            private void onDownloadClick(Transaction.Action action, DialogInterface dialogInterface, int which) {
                downloadUrl = action.url;
                setupDownloadPermission();
            }

            private void onCloseClick(DialogInterface dialogInterface, int which) {
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();
                view.setImage(ImageSource.bitmap(((BitmapDrawable) imageLoader.getDrawable()).getBitmap()));

                new AlertDialogBuilder(context)
                        .setView(view)
                        .setCancelable(true)
                        .setNegativeButton(2131886263, (dialogInterface, which) -> onDownloadClick(data, dialogInterface, which))
                        .setPositiveButton(2131886187, (dialogInterface, which) -> onCloseClick(dialogInterface, which))
                        .show();
            }
        });
    }

    /**
     * Posts to the payment page's JSON endpoint, with the captcha and token field when given. A
     * success restarts the screen; an error or a non-success answer records the time and starts
     * the 30-second countdown.
     */
    private void submitPayment(String captcha, String tokenName, String tokenValue) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886598))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map map = session.createParams();

        if (captcha != null) map.put("captcha", captcha);

        if (tokenName != null && tokenValue != null) {
            map.put(tokenName, tokenValue);
        }

        httpClient.post(session.getUrl("/payment/" + transaction.getPaymentMethod() + "/trx/" + transaction.getId() + "?format=json"),
                map, new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String message) {
                        loadingDialog.dismiss();
                        session.setLastPaymentCheckTime(System.currentTimeMillis() / 1000L);
                        startCountdown(30);
                        ToastHelper.make(context, getString(2131886212), 1, ToastHelper.INFO).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            // Unparseable JSON falls through to the cooldown path below, like a
                            // failed check.
                            if (new JSONObject(response).getBoolean("success")) {
                                startActivity(getIntent());
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                        }

                        session.setLastPaymentCheckTime(System.currentTimeMillis() / 1000L);
                        startCountdown(30);
                        ToastHelper.make(context, getString(2131886212), 1, ToastHelper.INFO).show();
                    }
                });
    }

    /**
     * Stops polling the transaction status.
     */
    private void stopPolling() {
        // The flag is set first, so onResume will not start polling again after the three-minute
        // limit.
        pollingStopped = true;
        Timer pollTimer = timer;
        if (pollTimer != null) {
            pollTimer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Read-only view of the saved review; the edit button hides once 172800 seconds (2 × 24 ×
     * 3600) have passed since it was written.
     */
    private void showTestimonialView() {
        View view = View.inflate(context, 2131493231, null);
        TextView accountName = (TextView) view.findViewById(2131297246);
        TextView phoneNumber = (TextView) view.findViewById(2131296932);
        TextView dateView = (TextView) view.findViewById(2131296512);
        TextView message = (TextView) view.findViewById(2131296796);

        accountName.setText(testimonial.getName());
        phoneNumber.setText(testimonial.getPhone());
        dateView.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());

        MaterialButton cancelButton = (MaterialButton) view.findViewById(2131296463);
        MaterialButton editReviewButton = (MaterialButton) view.findViewById(2131296563);
        long timestamp = System.currentTimeMillis() / 1000L;
        // Reviews can only be edited within two days
        if (testimonial.getTimestamp() + 172800 < timestamp) {
            editReviewButton.setVisibility(View.GONE);
        }

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder.setView(view);
        Dialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface ->
                bindTestimonialViewButtons(cancelButton, editReviewButton, dialogInterface));
        dialog.show();
    }

    /**
     * Requests a payment captcha when no captcha token is stored.
     */
    private void requestCaptchaIfNeeded() {
        if (captchaToken == null || captchaToken.isEmpty()) {
            requestPaymentCaptcha("");
        }
    }

    /**
     * With a "wa_cs" number configured, opens a wa.me link with the URL-encoded complaint text.
     * Otherwise it sends the message through the server feedback endpoint. The dialog closes on
     * both paths.
     */
    private void sendWhatsAppComplaint(String message, AlertDialog dialog, View v) {
        String whatsAppNumber = (String) session.getConfigValue("wa_cs", "");
        if (!whatsAppNumber.isEmpty()) {
            try {
                String complaintMessage =
                        "Komplain Transaksi\n" +
                                "\nID TRX: " + transaction.getId() +
                                "\nNominal Voucher: " + transaction.getProductName() +
                                "\nNominal/ID Plgn: " + transaction.getCustomerId() +
                                "\nNomor HP: " + transaction.getPhone() +
                                "\nStatus: " + transaction.getStatus() +
                                "\nTanggal: " + transaction.getDate() +
                                "\n\n" + message;
                String waUrl = "https://wa.me/" + whatsAppNumber + "?text="
                        + URLEncoder.encode(complaintMessage, StandardCharsets.UTF_8.name());

                session.openUrl(waUrl);
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }
        } else {
            dialog.dismiss();
            sendComplaint(message);
        }
        dialog.dismiss();
    }

    /**
     * Disables the check button and shows the whole seconds left in its label each second; at the
     * end the plain label returns and the button is enabled again.
     */
    private void startCountdown(int seconds) {
        countdownButton.setEnabled(false);
        (countdownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onFinish() {
                countdownButton.setText(2131886576);
                countdownButton.setEnabled(true);
                countdownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long remaining = millisUntilFinished / 1000L;
                String text = getString(2131886576) + " (" + remaining + ")";
                countdownButton.setText(text);
            }
        }).start();
    }

    /**
     * Downloads the transaction image to a folder under Pictures, or straight into Pictures when
     * that folder cannot be made. Unless skipCheck is set, it first looks for an earlier
     * successful download of the same file, keeps the newest, and asks whether to download again
     * or open it.
     */
    private void downloadTransactionImage(boolean skipCheck) {
        String fileName = "Image-Trx-" + transaction.getId();
        String separator;
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + (separator = File.separator) + getString(2131886142));
        File downloadFile;
        if (!folder.exists() && !folder.mkdir()) {
            downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + separator
                    + fileName + ".png");
        } else {
            downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + separator
                    + getString(2131886142) + separator + fileName + ".png");
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        if (!skipCheck) {
            // Look for an earlier finished download of the same image
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cursor = downloadManager.query(query);
            int rowCount = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < rowCount; i++) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                File file = new File(Uri.parse(localUri).getPath());
                // "%20" is decoded so a folder name with spaces matches the parent of the target
                // file.
                if (file.getParent() != null && file.getParent().replace("%20", " ").equals(downloadFile.getParent())
                        && file.getName().startsWith(fileName) && lastModifiedTime < file.lastModified()) {
                    lastModifiedTime = file.lastModified();
                    downloadedFile = file;
                }
                cursor.moveToNext();
            }

            cursor.close();

            if (downloadedFile != null) {
                new AlertDialogBuilder(context)
                        .setTitle(2131886263)
                        .setMessage("File sebelumnya sudah diunduh, apakah kamu ingin mengunduh ulang?")
                        .setPositiveButton("Unduh Ulang", (dialog, which) -> onRedownloadClick(dialog, which))
                        .setNegativeButton("Lihat File", (dialog, which) -> openDownloadedFile(dialog, which))
                        .show();
                return;
            }
        }

        // Shows a notification when the download completes; the progress dialog below follows it
        // as well.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(downloadFile));
        long id = downloadManager.enqueue(request);
        View dialogView = View.inflate(context, 2131493167, null);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(2131296952);
        TextView progressText = (TextView) dialogView.findViewById(2131296930);
        progressText.setText("0%");
        progressBar.setProgress(0);

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface ->
                startDownloadPolling(id, downloadManager, dialog, progressBar, progressText, dialogInterface));
        dialog.show();
    }

    private void showTransferDialog(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
        showBankTransferDialog(getString(2131886739));
    }

    /**
     * Stops the timer without setting pollingStopped, so onResume can start polling again.
     */
    private void stopPollingTimer() {
        Timer pollTimer = timer;
        if (pollTimer != null) {
            pollTimer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Clears the earlier-download search before each attempt. Android 13 and later need
     * READ_MEDIA_IMAGES, and Android 6 to 12 need WRITE_EXTERNAL_STORAGE; a missing permission is
     * requested with code 2, and onRequestPermissionsResult continues the download.
     */
    private void setupDownloadPermission() {
        downloadedFile = null;
        lastModifiedTime = 0L;
        String url = downloadUrl;
        if (url != null && !url.isEmpty()) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                if (sdk >= 33) {
                    if (checkSelfPermission("android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES"}, 2);
                        return;
                    }
                } else if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                    return;
                }
            }
            downloadTransactionImage(false);
        }
    }

    private void showAlternateTransferDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
        showBankTransferDialog(getString(2131886740));
    }

    /**
     * Saves a selling price on the server. The local price is first set back to previousPrice and
     * changes to the new one only after the server confirms it. "set" shows a loading dialog and
     * reports errors in a dialog; other actions, such as "share", use toasts.
     */
    final void updateSellingPrice(long price, long previousPrice, String status, String action) {
        transaction.setSellingPrice(previousPrice);
        if (adapter != null) adapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));

        LoadingDialog dialog;
        if (action.equals("set")) {
            dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(2131886609))
                    .setCancelable(false)
                    .build();
            dialog.show();
        } else {
            dialog = null;
        }

        Map map = session.createParams();

        // Keys are indexed by voucher id; a null status is sent as "lunas".
        map.put("requests[selling_price][data][" + transaction.getVoucherId() + "][price]", String.valueOf(price));
        map.put("requests[selling_price][data][" + transaction.getVoucherId() + "][status]", status != null ? status : "lunas");
        map.put("requests[selling_price][data][" + transaction.getVoucherId() + "][transaction_id]", String.valueOf(transaction.getId()));
        map.put("requests[selling_price][action]", action);

        new ApiClient(this).post(session.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (dialog != null) dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("selling_price")) {
                            JSONObject sellingPrice = jsonObject.getJSONObject("selling_price");
                            if (sellingPrice.getBoolean("success")) {
                                transaction.setSellingStatus(status);
                                transaction.setSellingPrice(price);
                                if (adapter != null) adapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));

                                if (sellingPrice.has("message")) {
                                    ToastHelper.make(context, sellingPrice.getString("message"), 1, ToastHelper.SUCCESS).show();
                                }
                            } else {
                                if (action.equals("set"))
                                    MessageHelper.show(context, sellingPrice.getString("message"), false);
                                else
                                    ToastHelper.make(context, sellingPrice.getString("message"), 1, ToastHelper.ERROR).show();
                            }
                        } else {
                            if (action.equals("set"))
                                MessageHelper.show(context, "Get_selling_price doesn't exists!", false);
                            else
                                ToastHelper.make(context, "Get_selling_price doesn't exists!", 1, ToastHelper.ERROR).show();
                        }
                    } else {
                        MessageHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (e.getMessage() != null) {
                        if (action.equals("set"))
                            MessageHelper.show(context, e.getMessage(), false);
                        else
                            ToastHelper.make(context, e.getMessage(), 1, ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (dialog != null) dialog.dismiss();
                if (action.equals("set")) {
                    MessageHelper.show(context, errorMessage, false);
                } else {
                    ToastHelper.make(context, errorMessage, 1, ToastHelper.ERROR).show();
                }
            }
        });
    }

    /**
     * super.onBackPressed is wrapped, so a failure there does not skip the cleanup below. Clearing
     * transaction makes onResume skip polling, and the printer is released.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
        transaction = null;
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        stopPollingTimer();
    }

    /**
     * Needs either an id or the "data" extra. The launchers are registered here, because
     * registration must happen before the activity starts. Intent data is rendered later in
     * onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("id", 0) == 0 && getIntent().getStringExtra("data") == null) {
            ToastHelper.make(context, getString(2131886746), 1, ToastHelper.ERROR).show();
            onBackPressed();
            return;
        }

        webAppBridge = new WebAppBridge(this);
        setContentView(2131493223);

        Toolbar toolbar = (Toolbar) findViewById(2131297173);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        httpClient = new ApiClient(this);
        (refreshLayout = (SwipeRefreshLayout) findViewById(2131297125)).setOnRefreshListener(() -> reloadActivity());
        detailsContainer = (LinearLayout) findViewById(2131296530);
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultReceived(result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionsResult(result));
        if (getIntent().getStringExtra("data") != null) {
            // Rendered by onCreateOptionsMenu, once the menu that the success branch adds to exists.
        } else {
            requestTransactionDetails(getIntent().getIntExtra("id", 0));
        }

        // Removes the stored last-transaction keys once a details screen has opened.
        session.getPreferences().edit().remove("last_trx_id").remove("last_trx_data").apply();
    }

    /**
     * One domain gets a Home button. Storing the menu here lets loadTransactionData add items,
     * whether the data came from the intent or from a server answer that arrived earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (session.getDomain().equals("client-three.example")) {
            MenuItem menuItem = menu.add(2131886382);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(2131230961);
            menuItem.setOnMenuItemClickListener(item -> onHomeMenuClick(item));
        }

        // The menu is kept for setupTransactionView, which adds items to it. A transaction that
        // comes from the intent, or an answer that came before the menu, is rendered here.
        this.menu = menu;
        if (!loaded && getIntent().getStringExtra("data") != null) {
            loaded = true;
            loadTransactionData(getIntent().getStringExtra("data"));
            // Reloads of this screen fetch the transaction's current state instead of this copy.
            if (transaction != null) getIntent().putExtra("id", transaction.getId()).removeExtra("data");
        }
        String pending = pendingData;
        pendingData = null;
        if (pending != null) loadTransactionData(pending);
        return true;
    }

    /**
     * Frees the printer and polling after destruction, in case onBackPressed did not run first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        stopPollingTimer();
    }

    /**
     * Closes the choices dialog and stops polling; onResume may start polling again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (productChoices != null && productChoices.isShowing()) {
            productChoices.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopPollingTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 opens the share settings and code 2 starts the download. A denial does
        // nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showShareSettingsDialog();
            }
        } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadTransactionImage(false);
        }
    }

    /**
     * Restarts polling only for an in-process transaction before the three-minute limit, and only
     * when no timer runs yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Transaction current = transaction;
        if (current != null && current.isInProcess() && !pollingStopped && timer == null) {
            (timer = new Timer()).scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    pollTransactionStatus(transaction.getId());
                }
            }, 5000L, 5000L);
        }
    }

    /**
     * Same cleanup as onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (productChoices != null && productChoices.isShowing()) {
            productChoices.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopPollingTimer();
    }

    /**
     * Shows the voucher result as raw JSON text in a dialog; failures show the server's or the
     * parser's message.
     */
    private class VoucherCallback implements ApiClient.ApiCallback {
        private final LoadingDialog loadingDialog;

        VoucherCallback(LoadingDialog loadingDialog) {
            this.loadingDialog = loadingDialog;
        }

        @Override
        public void onError(String message) {
            this.loadingDialog.dismiss();
            MessageHelper.show(context, message, false);
        }

        @Override
        public void onSuccess(String response) {
            this.loadingDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("success")) {
                    JSONObject vouchers = jsonObject.getJSONObject("vouchers_by_id");
                    if (vouchers.getBoolean("success")) {
                        TextView textView = new TextView(context);
                        textView.setText(vouchers.get("results").toString());
                        textView.setTextIsSelectable(true);
                        new AlertDialogBuilder(context)
                                .setView(textView)
                                .show();
                    } else {
                        MessageHelper.show(context, vouchers.getString("message"), false);
                    }
                } else {
                    MessageHelper.show(context, jsonObject.getString("message"), false);
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    MessageHelper.show(context, e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Closes the bank form only on success, so the typed fields stay for a retry after a failure.
     */
    private class BankComplaintCallback implements ApiClient.ApiCallback {
        private final LoadingDialog loading;
        private final DialogInterface dialog;

        BankComplaintCallback(LoadingDialog loading, DialogInterface dialog) {
            this.loading = loading;
            this.dialog = dialog;
        }

        @Override
        public void onError(String message) {
            this.loading.dismiss();
            MessageHelper.show(context, message, false);
        }

        @Override
        public void onSuccess(String response) {
            this.loading.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("success")) {
                    session.setLastComplaintTime(System.currentTimeMillis() / 1000L);
                    ToastHelper.make(context, jsonObject.getString("message"), 1, ToastHelper.SUCCESS).show();
                    this.dialog.dismiss();
                } else {
                    MessageHelper.show(context, jsonObject.getString("message"), false);
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    MessageHelper.show(context, e.getMessage(), false);
                }
            }
        }
    }

    /**
     * A successful cancellation reloads the screen, so the new status shows.
     */
    private class CancelCallback implements ApiClient.ApiCallback {
        private final LoadingDialog loading;

        CancelCallback(LoadingDialog loading) {
            this.loading = loading;
        }

        @Override
        public void onError(String message) {
            this.loading.dismiss();
            MessageHelper.show(context, message, false);
        }

        @Override
        public void onSuccess(String response) {
            this.loading.dismiss();
            try {
                JSONObject data = new JSONObject(response);
                if (data.getBoolean("success")) {
                    ToastHelper.make(context, data.getString("message"), 1, ToastHelper.SUCCESS).show();
                    reloadActivity();
                } else {
                    MessageHelper.show(context, data.getString("message"), false);
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    MessageHelper.show(context, e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Listener for the pay-again dialog; it behaves like the one in createPurchaseDialog, with the
     * picker filling in the name only.
     */
    private class PurchaseListener implements PurchaseDialog.PurchaseDialogListener {
        @Override
        public void onSubmit(PurchaseDialog dialog, Map map) {
            dialog.submit(map);
        }

        @Override
        public void onTransactionCreated(int transactionId, String data) {
            Intent intent = new Intent(context, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (data != null) {
                intent.putExtra("data", data);
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onPhoneInput(TextInputEditText text) {
            openInputPicker(text, (name, phone, product) -> fillInput(text, name));
        }

        @Override
        public void onCustomerIdInput(TextInputEditText text) {
            openInputPicker(text, (name, phone, product) -> fillInput(text, name));
        }

        @Override
        public void onError(String message) {
            MessageHelper.show(context, message, false);
        }
    }

    /**
     * Wires the picker buttons after show, so neither click closes the dialog.
     */
    private class PrintDialogShowListener implements DialogInterface.OnShowListener {
        private final ArrayList<String> names;
        private final AutoCompleteTextView deviceInput;
        private final AlertDialog dialog;
        private final ArrayList devices;
        private final TextInputEditText priceInput;
        private final MaterialCheckBox saveCheckBox;
        private final AutoCompleteTextView sizeInput;
        private final TextInputEditText headerInput;
        private final TextInputEditText footerInput;

        PrintDialogShowListener(ArrayList<String> names, AutoCompleteTextView deviceInput, View view, AlertDialog dialog,
                ArrayList devices, TextInputEditText priceInput, MaterialCheckBox saveCheckBox,
                AutoCompleteTextView sizeInput, TextInputEditText headerInput, TextInputEditText footerInput) {
            this.names = names;
            this.deviceInput = deviceInput;
            this.dialog = dialog;
            this.devices = devices;
            this.priceInput = priceInput;
            this.saveCheckBox = saveCheckBox;
            this.sizeInput = sizeInput;
            this.headerInput = headerInput;
            this.footerInput = footerInput;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Print is enabled only with a connected socket; the printer listener enables it later
            // once a connection is made.
            printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            printButton.setEnabled(printSocket != null && printSocket.isConnected());
            // Saves the price, size, header and footer before printing; printAsync reads them back
            // from the preferences.
            printButton.setOnClickListener(v -> {
                String priceText = priceInput.getText() != null ? priceInput.getText().toString().replaceAll("\\D", "") : "";
                if (!priceText.isEmpty()) {
                    long price = Long.parseLong(priceText);
                    if (saveCheckBox.isChecked()) {
                        updateSellingPrice(price, transaction.getSellingPrice(), "lunas", "share");
                    }
                    transaction.setSellingPrice(price);
                    if (adapter != null) {
                        adapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));
                    }
                }
                session.getPreferences().edit()
                        .putString("print_size", sizeInput.getText().toString())
                        .putString("print_header", headerInput.getText() != null ? headerInput.getText().toString() : "")
                        .putString("print_footer", footerInput.getText() != null ? footerInput.getText().toString() : "")
                        .apply();
                printAsync();
            });

            // Adds newly paired printers to the list
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Only devices whose address is not yet listed are added, keeping names and
                // devices in the same order.
                ArrayList found = printer.getPairedDevices();
                for (Object item : found) {
                    BluetoothDevice device = (BluetoothDevice) item;
                    if (!containsDeviceAddress(devices, device.getAddress())) {
                        devices.add(device);
                        names.add(device.getName() != null ? device.getName() : device.getAddress());
                    }
                }
                if (!names.isEmpty() && printDeviceLayout != null) {
                    printDeviceLayout.setEnabled(true);
                }
                deviceInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
            });
        }
    }
}
