/*
 * Shows one product and lets the user favorite it, buy it, and page through its reviews and sales.
 * The screen opens either from a ProductModel passed in the intent, which is bound at once, or
 * from an id alone, in which case the first API response builds the model and binds it. A
 * product_details request then adds shipping city, images, counts and description. Favorites live
 * in a SQLite table whose handle is opened lazily and closed in onDestroy. The reviews and
 * transactions sheets share one set of paging fields and views, which are reset each time a sheet
 * opens.
 */
package com.w38s;

import model.ProductModel;
import model.ProductType;
import models.ReviewModel;
import model.TransactionModel;

import adapter.ReviewAdapter;
import adapter.TransactionAdapter;

import app.net.ApiClient;
import app.net.ContactDbHelper;
import app.net.ToastHelper;
import app.net.WebAppBridge;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import carousel.CarouselOffset;
import carousel.IndicatorAnimation;
import theme.ThemeColors;
import app.favorites.ui.PurchaseDialog;

public class ProductDetailsActivity extends BaseActivity {
    /**
     * Number of the first page a sheet requests. The callbacks compare currentPage with it to tell
     * a first-page response from a later one.
     */
    private final int defaultPage = 1;
    /**
     * Paging state shared by both sheets. loading is set before each request and cleared in every
     * callback, so the scroll listeners never start a second request while one is in flight.
     */
    private int currentPage;
    private boolean loading;
    /**
     * Written only by the bottom-of-scroll listener, just before it tests whether the last adapter
     * item is visible.
     */
    private int lastVisibleItem, totalItemCount;

    /**
     * Null until the intent extra or the first product_details response supplies it.
     * bindProductDetails and every click handler dereference it.
     */
    ProductModel product;
    /**
     * Mirrors whether a favorites row exists for product.getId(). Set in bindProductDetails and
     * flipped in toggleFavorite.
     */
    boolean favorite;
    ApiClient apiClient;
    BottomSheetDialog bottomSheet;
    NestedScrollView scrollView;
    /**
     * Display size in pixels. Its x value, minus one, is used as the height of the image area and
     * of each carousel image, so they come out nearly square: a 1080 px wide screen gives 1079 px.
     */
    Point screenSize;
    CarouselView carouselView;
    ReviewAdapter reviewAdapter;
    TransactionAdapter transactionAdapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    RelativeLayout emptyView;
    /**
     * Taken from intent extras and passed unchanged to PurchaseDialog. Each is null when its extra
     * is absent.
     */
    String phoneNumber, customerId;
    /**
     * Looked up from session by the product's productId. A null result makes bindProductDetails
     * leave the screen.
     */
    ProductType productType;
    WebView descriptionWebView;
    /**
     * Opened on the first bindProductDetails call and reused by toggleFavorite. It stays null if
     * binding never reaches that point.
     */
    SQLiteDatabase db;
    /**
     * pageCount is the page total from the latest review or transaction response. It is 0 until
     * that response arrives, so no second page can be scheduled before then. The two counts come
     * from loadProduct, and a zero count keeps its sheet closed.
     */
    private int pageCount, reviewCount = 0, transactionCount = 0;

    /*LIFECYCLES*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any loadDescription call, because those calls receive this bridge.
        webAppBridge = new WebAppBridge(this);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_product_details);

        // Passed to PurchaseDialog in showPurchaseDialog to prefill the purchase form.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");

        apiClient = new ApiClient(this);
        carouselView = findViewById(R.id.product_carousel);

        descriptionWebView = findViewById(R.id.description_web_view);
        // Replaces the WebView's default user agent with the literal string WebView.
        descriptionWebView.getSettings().setUserAgentString("WebView");
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link in the description is handed to session.openUrl. Returning true
                // keeps the WebView itself from navigating.
                session.openUrl(url);
                return true;
            }
        });

        // If sales_summary is false, only the sales card is hidden and hide_testimonial is not
        // read. Otherwise a true hide_testimonial hides the reviews card.
        if (!(Boolean) session.getConfigValue("sales_summary", true)) {
            findViewById(R.id.product_card_sales_summary).setVisibility(View.GONE);
        } else if ((Boolean) session.getConfigValue("hide_testimonial", false)) {
            findViewById(R.id.product_card_reviews).setVisibility(View.GONE);
        }

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        LinearLayout productImage =  findViewById(R.id.product_image);
        if (session.isDarkMode()) {
            productImage.setBackgroundColor(
                    ThemeColors.getColor(context, R.attr.customCardBackgroundColor, Color.BLACK));
            // allow forced dark mode for the web view where the device supports it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                descriptionWebView.setForceDarkAllowed(true);
            }
        }
        // The image container is sized before any image loads, so the layout does not jump when
        // the carousel appears.
        productImage.getLayoutParams().height = screenSize.x - 1;

        // There are two entry routes. With a serialized ProductModel the screen binds at once and
        // then refreshes. With only an id it waits for the server. An id that is missing or 0
        // shows an error and leaves, and the return stops the rest of setup.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                ToastHelper.make(context, getString(R.string.product_data_undefined),
                        Toast.LENGTH_SHORT, ToastHelper.ERROR)
                        .show();
                onBackPressed();
                return;
            }
            loadProduct(getIntent().getIntExtra("id", 0));
            return;
        }
        // The product is bound from the intent copy first, so the screen fills before the network
        // answers. loadProduct still runs to add shipping, images, counts and the fresh
        // description.
        product = (ProductModel)getIntent().getSerializableExtra("productModel");
        bindProductDetails();
        loadProduct(product.getId());
    }

    @Override
    protected void onDestroy() {
        // db is still null when binding never ran, for example on the id-only route after a failed
        // request or when productType was not found.
        if (db != null) db.close();
        super.onDestroy();
    }

    /*METHODS*/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade also applies when this screen closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sends one request, requests[product_details][id], to the get endpoint. The response has a
     * top-level success flag and a nested product_details.success flag. This method uses its own
     * ApiClient instance, not the apiClient field.
     */
    private void loadProduct(int productId){
        Map<String, String> req = session.createParams();
        req.put("requests[product_details][id]", String.valueOf(productId));
        new ApiClient(this).post(
                session.getApiUrl("get"),
                req,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String error) {
                        // The progress bar is hidden on both outcomes. A network error only shows
                        // a toast, so an id-only screen stays unbound.
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        ToastHelper.make(context, error, Toast.LENGTH_SHORT, ToastHelper.ERROR)
                                .show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        try {
                            JSONObject j = new JSONObject(response);
                            if (j.getBoolean("success")) {
                                if (j.getJSONObject("product_details").getBoolean("success")) {
                                    JSONObject productDetails = j.getJSONObject("product_details")
                                            .getJSONObject("results");

                                    // The model is built from the response only when no intent
                                    // model was given. An intent-supplied model is kept as is, so
                                    // bindProductDetails runs once on either route.
                                    if (product == null) {
                                        product = ProductModel.fromJson(context, productDetails);
                                        bindProductDetails();
                                    }

                                    // A missing key throws JSONException, which is caught below.
                                    // An empty city leaves the shipping row hidden.
                                    if (!productDetails.getString("shipping_from").isEmpty()) {
                                        TextView shippingFrom = findViewById(R.id.product_shipping_from);
                                        shippingFrom.setText(getString(R.string.shipping_from_x).replace("{CITY}",
                                                productDetails.getString("shipping_from")));
                                        ((RelativeLayout) shippingFrom.getParent()).setVisibility(View.VISIBLE);
                                    }

                                    JSONArray images = productDetails.getJSONArray("images");
                                    // The carousel is built only while web requests are enabled
                                    // and at least one image exists. Otherwise it keeps its layout
                                    // visibility.
                                    if (session.isWebRequestEnabled() && images.length() > 0) {
                                        //createCarouselView
                                        carouselView.setSize(images.length());
                                        carouselView.setResource(R.layout.view_product_image);
                                        carouselView.setAutoPlay(false);
                                        carouselView.setIndicatorEnabled(true);
                                        carouselView.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
                                        carouselView.setCarouselOffset(CarouselOffset.CENTER);

                                        // bind each carousel page to its image
                                        carouselView.setCarouselViewListener((view, position) -> {
                                            ImageView image = view.findViewById(R.id.image);
                                            image.getLayoutParams().height = screenSize.x - 1;

                                            try {
                                                RequestCreator creator = Picasso.get()
                                                        .load(session.getImageUrl(
                                                        images.getString(position)
                                                ));
                                                creator.placeholder(R.drawable.pending_network);
                                                creator.error(R.drawable.pending_no_network);
                                                creator.into(image);
                                            } catch (JSONException e) {
                                                image.setImageResource(R.drawable.pending_no_network);
                                            }
                                        });

                                        carouselView.show();

                                        carouselView.setVisibility(View.VISIBLE);
                                    }

                                    // Stored so that onTransactionsClicked and onReviewsClicked
                                    // open a sheet only when its count is non-zero.
                                    transactionCount = productDetails.getInt("total_transactions");
                                    reviewCount = productDetails.getInt("total_reviews");

                                    ((TextView)findViewById(R.id.sales_summary)).setText(String.valueOf(transactionCount));
                                    ((TextView)findViewById(R.id.stats_summary)).setText(String.valueOf(reviewCount));
                                    // override initial description
                                    if (!productDetails.getString("description").isEmpty()) {
                                        // Caches the description under the product id as a string
                                        // key, from which bindProductDetails reads it later.
                                        Map<String, String> productContent = new HashMap<>();
                                        productContent.put(String.valueOf(productId), productDetails.getString("description"));
                                        session.saveDescriptions(productContent);

                                        LinearLayout description = findViewById(R.id.product_card_description);
                                        // The new description is loaded only when the card is
                                        // still hidden, that is, when no cached description was
                                        // shown. A shown cached copy stays on screen for now, and
                                        // the newly saved text appears on the next visit.
                                        if (description.getVisibility() == View.GONE) {
                                            description.setVisibility(View.VISIBLE);
                                            // load new content
                                            session.loadDescription(
                                                    ProductDetailsActivity.this,
                                                    descriptionWebView,
                                                    productDetails.getString("description"),
                                                    webAppBridge);
                                        }
                                    }
                                } else {
                                    // The nested product_details request failed: show its message
                                    // and leave the screen.
                                    ToastHelper.make(context, j.getJSONObject("product_details").getString("message"),
                                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                    onBackPressed();
                                }
                            } else {
                                // The whole request failed: show the top-level message and leave.
                                ToastHelper.make(context, j.getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                onBackPressed();
                            }

                        } catch (JSONException e) {
                            // A malformed response only shows a toast, and the screen stays as it
                            // is.
                            ToastHelper.make(context, e.getMessage(),
                                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                    }

                }
        );
    }

    /**
     * Needs product to be set. It fills every static view from the model and wires the click
     * handlers.
     */
    private void bindProductDetails () {
        productType = session.getProductType(product.getProductId());
        if (productType == null) {
            onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.product_toolbar);
        toolbar.setTitle(product.getName());
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Navigation clicks go through onBackPressed, so the fade transition applies here too.
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // Cached descriptions are looked up by both productId and id. A null or empty result
        // leaves the description card hidden until loadProduct supplies one.
        String description = session.getCachedDescription(product.getProductId(), product.getId());
        if (description != null && !description.isEmpty()) {
            findViewById(R.id.product_card_description).setVisibility(View.VISIBLE);
            session.loadDescription(this, descriptionWebView, description, webAppBridge);
        }

        // A product counts as a favorite when any favorites row carries its id as voucher_id. The
        // same database handle is reused by toggleFavorite and closed with the screen.
        if (db == null) db = new ContactDbHelper(this).getReadableDatabase();
        favorite = DatabaseUtils.queryNumEntries(
                db,
                "favorites",
                "voucher_id=" + product.getId(),
                null) != 0;
        ImageButton addToFavorite = findViewById(R.id.add_favorite);
        // Only the filled icon is set here. A non-favorite keeps the icon from the layout.
        if (favorite) {
            addToFavorite.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_favorite_white));
        }
        // Passes the shared db field, so toggleFavorite writes through the same handle that
        // onDestroy closes.
        addToFavorite.setOnClickListener(v -> toggleFavorite(db, addToFavorite, v));

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing);
        // A transparent expanded title makes the name appear in the toolbar only once the header
        // collapses.
        collapsingToolbarLayout.setExpandedTitleColor(
                getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getAppTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getAppTypeface());

        TextView categoryName = findViewById(R.id.category_name);
        categoryName.setText(session.getProductType(product.getProductId()).getName());
        RelativeLayout categoryNameContainer = (RelativeLayout) categoryName.getParent();
        // The category row opens the order screen filtered by this product's productId.
        categoryNameContainer.setOnClickListener(this::openProductPage);

        TextView productPrice = findViewById(R.id.product_price);
        productPrice.setText(product.getPriceText());

        TextView productName = findViewById(R.id.product_name);
        productName.setText(product.getName());

        TextView productNamePlaceHolder = findViewById(R.id.card_product_name);
        // The card_product_name view shows the summary text, not the name.
        productNamePlaceHolder.setText(product.getSummary());

        TextView productSummary = findViewById(R.id.product_summary);
        productSummary.setText(product.getSummary());

        // Weight appears only when the shipping flag is non-zero. Below 1000 it is shown in grams;
        // otherwise in kilograms to one decimal. For example, 850 shows "850 gr" and 1250 becomes
        // 1.25, rounded to "1.3 kg".
        if (product.getShippingFlag() != 0) {
            TextView productWeight = findViewById(R.id.product_weight);
            productWeight.setText( product.getWeight () < 1000 ?
                    product.getWeight () + " gr" :
                    roundToOneDecimal(product.getWeight ()/1000.0) + " kg");
            productWeight.setVisibility(View.VISIBLE);
        }

        if (productType != null) {
            TextView providerName = findViewById(R.id.provider_name);
            providerName.setText(productType.getProviderLabel());
            RelativeLayout providerNameContainer = (RelativeLayout) providerName.getParent();
            providerNameContainer.setOnClickListener(this::openProviderPage);
        }

        MaterialButton purchase = findViewById(R.id.purchase);
        // The button label is picked by the first matching rule: productId starting with rental or
        // sewa, then donasi, then a lower-cased name starting with cek, then bayar. With no match
        // the label from the layout stays. For example, a productId of sewa_mobil gets ask_rental.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            purchase.setText(R.string.ask_rental);
        } else if (product.getProductId().startsWith("donasi")) {
            purchase.setText(R.string.start_donate);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            purchase.setText(R.string.check);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            purchase.setText(R.string.pay);
        }
        purchase.setOnClickListener(this::showPurchaseDialog);

        // Both cards are always clickable, but their handlers open a sheet only when the matching
        // count from loadProduct is non-zero.
        findViewById(R.id.product_card_transactions).setOnClickListener(this::onTransactionsClicked);
        findViewById(R.id.product_card_reviews).setOnClickListener(this::onReviewsClicked);
    }

    private void onBackClicked (View v) {
        onBackPressed();
    }

    /**
     * The flag is flipped before the database write. Removing deletes every favorites row with
     * this voucher_id. Adding inserts one row holding product_id, provider_id and voucher_id.
     */
    private void toggleFavorite (SQLiteDatabase db, ImageButton addToFavorite, View v) {
        if (favorite) {
            favorite = false;
            db.delete(
                    "favorites",
                    "voucher_id=" + product.getId(),
                    null
            );
            addToFavorite.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_white));
            ToastHelper.make(v.getContext(),
                    v.getContext().getString(R.string.removed_favorite_successfully),
                    Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        } else {
            favorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", product.getProductId());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getId());
            db.insert("favorites", null, values);
            addToFavorite.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_favorite_white));
            ToastHelper.make(v.getContext(),
                    v.getContext().getString(R.string.added_favorite_successfully),
                    Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        }
    }

    /**
     * Opens the session's order intent filtered by productId. openProviderPage below also adds
     * provider_id.
     */
    private void openProductPage(View v) {
        Intent categoryPage = session.getOrderIntent();
        categoryPage.putExtra("product_id", product.getProductId());
        startActivity(categoryPage);
    }

    private void openProviderPage(View v) {
        Intent providerPage = session.getOrderIntent();
        providerPage.putExtra("product_id", product.getProductId());
        providerPage.putExtra("provider_id", product.getProviderId());
        startActivity(providerPage);
    }

    /**
     * Hands the product and the prefilled customer id and phone to the dialog.
     * ProductPurchaseListener handles the input pickers and what follows a created transaction.
     */
    private void showPurchaseDialog(View v) {
        PurchaseDialog purchase = new PurchaseDialog(this);
        purchase.setProduct(
                product);
        purchase.setCustomerId(customerId);
        purchase.setPhone(phoneNumber);
        purchase.setListener(new ProductPurchaseListener(this));
        purchase.show();
    }

    private void onTransactionsClicked(View v) {
        // The count stays 0 until loadProduct succeeds, so a tap before then does nothing.
        if (transactionCount != 0) {
            showTransactionsSheet();
        }
    }

    private void onReviewsClicked(View v) {
        if (reviewCount != 0) {
            showReviewsSheet();
        }
    }

    /**
     * Turns web requests off and restarts this screen with the same intent, so onCreate and
     * loadProduct run again under the new setting. Returning true consumes the menu click.
     */
    private boolean disableOption (MenuItem item) {
        session.setWebRequestEnabled(false);
        Intent i = getIntent();
        i.putExtra("animation", "");
        startActivity(i);
        finish();
        return true;
    }

    /**
     * Same as disableOption, with web requests turned on.
     */
    private boolean enableOption (MenuItem item) {
        session.setWebRequestEnabled(true);
        Intent i = getIntent();
        i.putExtra("animation", "");
        startActivity(i);
        finish();
        return true;
    }

    /**
     * loading is set at once rather than inside the deferred call, so scroll events that arrive
     * before the post runs cannot schedule the same page twice.
     */
    private void scheduleNextReviewsPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextReviewsPage);
    }

    /**
     * Relies on scrollView, which is set in the sheet's onShow listener. Scrolls to the bottom so
     * the spinner is in view, then requests the next page.
     */
    private void loadNextReviewsPage() {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
        currentPage += 1;
        loadReviews();
    }

    /**
     * Requests one page of reviews for product.getId() at currentPage. Each result is appended to
     * the current reviewAdapter, and pageCount is taken from voucher_reviews.pages.
     */
    private void loadReviews(){
        loading = true;

        Map<String, String> req = session.createParams();
        req.put("requests[voucher_reviews][id]",String.valueOf(product.getId()));
        req.put("requests[voucher_reviews][page]",String.valueOf(currentPage));

        apiClient.post(
                session.getApiUrl("get"),
                req,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String error) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // The empty view is hidden when the first page fails, as it is on success.
                        if (currentPage == defaultPage) {
                            emptyView.setVisibility(View.GONE);
                        }
                        ToastHelper.make(context, error, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The empty view is hidden after any first-page response, even one with no
                        // results.
                        if (currentPage == defaultPage) {
                            emptyView.setVisibility(View.GONE);
                        }
                        try {
                            JSONObject j = new JSONObject(response);
                            if (j.getBoolean("success")) {
                                JSONArray reviews = j.getJSONObject("voucher_reviews").getJSONArray("results");
                                // Paging stops through this value. With pages = 3, pages 2 and 3
                                // are requested because currentPage < pageCount holds at 1 and 2;
                                // at 3 it fails.
                                pageCount = j.getJSONObject("voucher_reviews").getInt("pages");
                                for (int i = 0; i < reviews.length(); i++) {
                                    JSONObject o = reviews.getJSONObject(i);
                                    ReviewModel review = new ReviewModel();
                                    // Each field is required. A missing key throws JSONException,
                                    // which ends the loop but keeps the reviews already added.
                                    review.setIsUser(o.getBoolean("is_user"));
                                    review.setName(o.getString("name"));
                                    review.setPhone(o.getString("phone"));
                                    review.setMessage(o.getString("message"));
                                    review.setDate(o.getString("date"));
                                    reviewAdapter.addItem(review);
                                }
                            } else {
                                ToastHelper.make(context, j.getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                            }

                        } catch (JSONException e) {
                            ToastHelper.make(context, e.getMessage(),
                                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                        // Cleared after success, server error and parse error alike, so paging can
                        // resume after any response.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void scheduleNextTransactionsPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextTransactionsPage);
    }

    private void loadNextTransactionsPage() {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
        currentPage += 1;
        loadTransactions();
    }

    /**
     * Same flow as loadReviews, but for voucher_transactions. Each result has customer_id where a
     * review has message.
     */
    private void loadTransactions(){
        loading = true;

        Map<String, String> req = session.createParams();
        req.put("requests[voucher_transactions][id]",String.valueOf(product.getId()));
        req.put("requests[voucher_transactions][page]",String.valueOf(currentPage));

        apiClient.post(
                session.getApiUrl("get"),
                req,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String error) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        if (currentPage == defaultPage) {
                            emptyView.setVisibility(View.GONE);
                        }
                        ToastHelper.make(context, error, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // As with reviews, the empty view is hidden after any first-page response,
                        // whatever its contents.
                        if (currentPage == defaultPage) {
                            emptyView.setVisibility(View.GONE);
                        }
                        try {
                            JSONObject j = new JSONObject(response);
                            if (j.getBoolean("success")) {
                                JSONArray transactions = j.getJSONObject("voucher_transactions").getJSONArray("results");
                                pageCount = j.getJSONObject("voucher_transactions").getInt("pages");
                                for (int i = 0; i < transactions.length(); i++) {
                                    JSONObject o = transactions.getJSONObject(i);
                                    TransactionModel transaction = new TransactionModel();
                                    transaction.setIsUser(o.getBoolean("is_user"));
                                    transaction.setName(o.getString("name"));
                                    transaction.setPhone(o.getString("phone"));
                                    transaction.setCustomerId(o.getString("customer_id"));
                                    transaction.setDate(o.getString("date"));
                                    transactionAdapter.addItem(transaction);
                                }
                            } else {
                                ToastHelper.make(context, j.getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                            }

                        } catch (JSONException e) {
                            ToastHelper.make(context, e.getMessage(),
                                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                        // Reached on every success-path outcome, so a bad page does not leave
                        // loading stuck at true.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );

    }

    /**
     * Rounds half up to one decimal: multiply by 10, apply Math.round, then divide by 10. For
     * example, 1.25 gives 12.5, then 13, then 1.3; and 2.04 gives 20.4, then 20, then 2.0.
     */
    private double roundToOneDecimal(double i) {

        double result, j;
        j = Math.pow(10,1);

        i = i * j;

        result = Math.round(i);

        result /= j;

        return result;
    }

    /**
     * Resets the shared paging fields and points emptyView, progressBar, recyclerView and
     * reviewAdapter at a newly inflated sheet, so later callbacks write into this sheet. The first
     * page is requested before the sheet is shown.
     */
    private void showReviewsSheet() {
        currentPage = defaultPage;
        loading = false;
        pageCount = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        View sheetView = View.inflate(context, R.layout.sheet_reviews, null);
        emptyView = sheetView.findViewById(R.id.empty_view);
        progressBar = sheetView.findViewById(R.id.progress_bar);
        recyclerView = sheetView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewAdapter = new ReviewAdapter();
        recyclerView.setAdapter(reviewAdapter);
        // load first page
        loadReviews();

        // creating bottomSheet
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(sheetView);
        // allow to dismiss
        bottomSheet.setCancelable(true);
        // configure sheet once it is shown
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog dialog_ = (BottomSheetDialog) dialog;
                FrameLayout sheet = dialog_.findViewById(R.id.design_bottom_sheet);
                if (sheet != null) {
                    // init sheet height
                    BottomSheetBehavior.from(sheet).setPeekHeight(sheetView.getHeight());
                }

                // handle scroll behavior
                scrollView = sheetView.findViewById(R.id.bottom_sheet_scroll_view);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // The bottom is reached when scrollY equals the child height minus the
                    // viewport height. For example, with content 2400 and viewport 1200, that is
                    // scrollY 1200.
                    if (scrollY == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
                        totalItemCount=(linearLayoutManager.getItemCount());
                        lastVisibleItem=(linearLayoutManager.findLastVisibleItemPosition());
                        // The next page loads only when pages remain, no request is in flight, and
                        // the adapter's last item is visible.
                        if (currentPage < pageCount &&
                                !loading &&
                                totalItemCount <= (lastVisibleItem + 1)) {
                            scheduleNextReviewsPage();
                        }
                    }
                });

                // RecyclerView also reports scrolls with zero deltas after a layout changes the
                // visible range. When the list is no taller than the scroll view, the
                // bottom-of-scroll event cannot fire, so this listener keeps loading until the
                // content fills the sheet or pages run out.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < pageCount && !loading &&
                                recyclerView.getHeight() <= scrollView.getHeight()) {
                            // No scrollbar is visible, load more items
                            scheduleNextReviewsPage();
                        }
                    }
                });

                // handle close bottomSheet
                sheetView.findViewById( R.id.fab ).setOnClickListener(v -> bottomSheet.dismiss());
            }
        });

        bottomSheet.show();
    }

    /**
     * Mirrors showReviewsSheet with the transactions layout, adapter and loaders. It overwrites
     * the same shared fields, so the last sheet opened owns the paging state.
     */
    private void showTransactionsSheet() {
        currentPage = defaultPage;
        loading = false;
        pageCount = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        View sheetView = View.inflate(context, R.layout.sheet_transactions, null);
        emptyView = sheetView.findViewById(R.id.empty_view);
        progressBar = sheetView.findViewById(R.id.progress_bar);
        recyclerView = sheetView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionAdapter = new TransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        // load first page
        loadTransactions();

        // creating bottomSheet
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(sheetView);
        // allow to dismiss
        bottomSheet.setCancelable(true);
        // configure sheet once it is shown
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog dialog_ = (BottomSheetDialog) dialog;
                FrameLayout sheet = dialog_.findViewById(R.id.design_bottom_sheet);
                if (sheet != null) {
                    // init sheet height
                    BottomSheetBehavior.from(sheet).setPeekHeight(sheetView.getHeight());
                }

                // handle scroll behavior
                scrollView = sheetView.findViewById(R.id.bottom_sheet_scroll_view);
                // Same bottom-of-content test as in the reviews sheet, but it schedules
                // transaction pages.
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    if (scrollY == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
                        totalItemCount=(linearLayoutManager.getItemCount());
                        lastVisibleItem=(linearLayoutManager.findLastVisibleItemPosition());
                        if (currentPage < pageCount &&
                                !loading &&
                                totalItemCount <= (lastVisibleItem + 1)) {
                            scheduleNextTransactionsPage();
                        }
                    }
                });

                // Fills a short transactions list the same way the reviews sheet does, until pages
                // run out.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < pageCount && !loading &&
                                recyclerView.getHeight() <= scrollView.getHeight()) {
                            // No scrollbar is visible, load more items
                            scheduleNextTransactionsPage();
                        }
                    }
                });

                // handle close bottomSheet
                sheetView.findViewById( R.id.fab ).setOnClickListener(v -> bottomSheet.dismiss());
            }
        });

        bottomSheet.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single overflow item only when the session enables the options menu. Its label
        // shows the current web-request state, and tapping it switches to the other state.
        if (session.isOptionsMenuEnabled()) {
            // register disable/enable option
            if (session.isWebRequestEnabled()) {
                MenuItem disableWebRequest = menu.add(getString(R.string.webrequest_enabled));
                disableWebRequest.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                disableWebRequest.setOnMenuItemClickListener(this::disableOption);
            } else {
                MenuItem enableWebRequest = menu.add(getString(R.string.webrequest_disabled));
                enableWebRequest.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                enableWebRequest.setOnMenuItemClickListener(this::enableOption);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
