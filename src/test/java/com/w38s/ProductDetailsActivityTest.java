/*
 * Exercises the product details screen against the stub server, signed in as "demo". The screen is
 * opened in three ways: through WebAppBridge.productDetailsPage from a HomeActivity, from a
 * ProductModel built out of JSON, or from a given intent. The first two lead into open(Intent),
 * which waits until the screen either finishes or hides its progress bar. The home field is built
 * once per test and reused. Other helpers read visible texts and the description HTML, post
 * purchases directly as the account, slow down ApiClient's HTTP client (reset after each test),
 * and open the bottom sheets.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;

import app.net.ApiClient;
import app.net.WebAppBridge;
import model.ProductModel;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product screen's jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductDetailsActivityTest {
    @Rule
    public TestServer stub = new TestServer();

    private HomeActivity home;
    private ProductDetailsActivity screen;

    /** A site page asks for a product's details through the bridge, as the home screen's pages do. */
    private ProductDetailsActivity open(int id) {
        // Built lazily, so later opens in the same test share one signed-in home screen.
        if (home == null) home = stub.home("demo");
        // The bridge starts the product screen from home, and that started intent is then built.
        new WebAppBridge(home).productDetailsPage(id);
        return open(TestServer.nextStarted(home));
    }

    /** The screen for a product model already at hand (bound at once, then refreshed). */
    private ProductDetailsActivity open(String product) throws Exception {
        if (home == null) home = stub.home("demo");
        // Base fields, which keys from the given JSON replace; for example {weight:1250} keeps
        // price 1000 and sets the weight to 1250.
        JSONObject json = new JSONObject("{price:1000,summary:'S',shipping:0,weight:0,provider_id:'x'}");
        JSONObject given = new JSONObject(product);
        for (String key : given.keySet()) json.put(key, given.get(key));
        return open(new Intent(home, ProductDetailsActivity.class).putExtra("productModel", ProductModel.fromJson(home, json)));
    }

    private ProductDetailsActivity open(Intent intent) {
        screen = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // Waits for either outcome: an unknown product closes the screen, otherwise the progress
        // bar hides once loading ends.
        TestServer.await(() -> screen.isFinishing() || screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return screen;
    }

    private String text(int id) {
        View view = screen.findViewById(id);
        // A view that is not VISIBLE reads as "", so a test can check that a row is hidden by
        // expecting empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private String description() {
        // The last HTML given to loadDataWithBaseURL, which is the description shown.
        return shadowOf((WebView) screen.findViewById(R.id.description_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** Posts to the server as the signed-in account would, e.g. another purchase in the meantime. */
    private JSONObject post(String endpoint, String... fields) throws Exception {
        // Uses the account's server token, so the server handles the post as coming from "demo".
        FormBody.Builder form = new FormBody.Builder().add("auth_username", "demo").add("auth_token", stub.server.tokenFor("demo"));
        // Fields come as name/value pairs, so the count must be even.
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(stub.server.baseUrl() + "api/" + endpoint).post(form.build()).build();
        // A synchronous call on the test thread; the answer body is parsed as JSON.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    @Test
    public void showsTheProductForItsId() {
        open(401);
        assertEquals("Kaos Polos Hitam", ((Toolbar) screen.findViewById(R.id.product_toolbar)).getTitle());
        assertEquals("Rp 45.000", text(R.id.product_price));
        assertEquals("Kaos Polos Hitam", text(R.id.product_name));
        assertEquals("Kaos katun 30s ukuran L", text(R.id.product_summary));
        assertEquals("Produk Fisik", text(R.id.category_name));
        assertEquals("Toko", text(R.id.provider_name));
        assertEquals("Dikirim dari Bandung", text(R.id.product_shipping_from));
        assertEquals("0", text(R.id.sales_summary));
        assertEquals("1", text(R.id.stats_summary));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.product_carousel).getVisibility());
        assertTrue(screen.findViewById(R.id.product_carousel).findViewById(R.id.image) != null);
        assertTrue(description().contains("Kaos katun combed 30s"));
    }

    @Test
    public void givenModelIsRefreshedAndItsDescriptionIsKept() throws Exception {
        open("{id:101,product_id:'pulsa',name:'Telkomsel 10.000'}");
        // The sales figure comes from the server, which shows the given model was refreshed.
        assertEquals("2", text(R.id.sales_summary));
        assertTrue(description().contains("Pulsa reguler <b>Telkomsel</b>"));
        // With the server stopped, the refresh on the second open fails.
        stub.server.stop();
        open("{id:101,product_id:'pulsa',name:'Telkomsel 10.000'}");
        // A failed refresh keeps the screen open and keeps the given model's description.
        assertFalse(screen.isFinishing());
        assertTrue(description().contains("Pulsa reguler <b>Telkomsel</b>"));
    }

    @Test
    public void withoutIdOrWithAnUnknownProductTheScreenCloses() throws Exception {
        home = stub.home("demo");
        // An intent with no product closes the screen with a toast.
        assertTrue(open(new Intent(home, ProductDetailsActivity.class)).isFinishing());
        assertEquals("Data produk tidak ditemukan", ShadowToast.getTextOfLatestToast());
        // An id the server does not know closes the screen with the server's message.
        assertTrue(open(999).isFinishing());
        assertEquals("Produk tidak ditemukan.", ShadowToast.getTextOfLatestToast());
        // A model whose product type is unknown also closes the screen.
        assertTrue(open("{id:101,product_id:'tidak_dikenal',name:'X'}").isFinishing());
    }

    @Test
    public void weightShowsGramsBelow1000ElseKilogramsToOneDecimal() throws Exception {
        // 999 g stays in grams, 1000 g shows as "1.0 kg", and 1250 g (1.25 kg) rounds to "1.3 kg".
        open("{id:401,product_id:'fisik',name:'A',shipping:1,weight:999}");
        assertEquals("999 gr", text(R.id.product_weight));
        open("{id:401,product_id:'fisik',name:'A',shipping:1,weight:1000}");
        assertEquals("1.0 kg", text(R.id.product_weight));
        open("{id:401,product_id:'fisik',name:'A',shipping:1,weight:1250}");
        assertEquals("1.3 kg", text(R.id.product_weight));
        // With shipping 0 the weight row is hidden, so its text reads "".
        open("{id:101,product_id:'pulsa',name:'A',shipping:0,weight:1250}");
        assertEquals("", text(R.id.product_weight));
    }

    @Test
    public void favouriteTogglesTheRowTheSitePagesRead() {
        open(101);
        View heart = screen.findViewById(R.id.add_favorite);
        heart.performClick();
        assertEquals("Berhasil ditambahkan ke favorit", ShadowToast.getTextOfLatestToast());
        // The bridge reads the same favourites row that the site pages read, so the heart change
        // shows there as [101].
        assertEquals("[101]", new WebAppBridge(home).getFavorites());
        assertEquals(R.drawable.ic_favorite_white, shadowOf(((android.widget.ImageButton) heart).getDrawable()).getCreatedFromResId());
        // Opening the product again and tapping the heart removes it from favourites, leaving [].
        open(101).findViewById(R.id.add_favorite).performClick();
        assertEquals("Berhasil dihapus dari favorit", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", new WebAppBridge(home).getFavorites());
    }

    @Test
    public void categoryAndProviderRowsOpenTheOrderPage() {
        open(101);
        ((View) screen.findViewById(R.id.category_name).getParent()).performClick();
        // Tapping the category row opens the home order page with only product_id set; the
        // provider row adds provider_id as well.
        Intent category = TestServer.nextStarted(screen);
        assertEquals(HomeActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("pulsa", category.getStringExtra("product_id"));
        assertEquals(null, category.getStringExtra("provider_id"));
        ((View) screen.findViewById(R.id.provider_name).getParent()).performClick();
        Intent provider = TestServer.nextStarted(screen);
        assertEquals("pulsa", provider.getStringExtra("product_id"));
        assertEquals("telkomsel", provider.getStringExtra("provider_id"));
    }

    @Test
    public void purchaseLabelFollowsProductPrefixThenName() throws Exception {
        // Replaces the product types in the config, so the labels below come from these entries.
        stub.server.setConfig("products", new org.json.JSONArray(
                "[{id:'sewa_mobil',name:'Sewa',provider_label:'Rental'},{id:'donasi',name:'Donasi',provider_label:'L'},{id:'pln_pasca',name:'P',provider_label:'L'},{id:'pulsa',name:'Pulsa',provider_label:'O'}]"));
        // sewa_mobil turns "Tanya" plus its type name into the label.
        assertEquals("Tanya Sewa", label("{id:101,product_id:'sewa_mobil',name:'Bayar sewa'}"));
        assertEquals("Mulai Donasi", label("{id:501,product_id:'donasi',name:'Cek donasi'}"));
        // For pln_pasca the label follows the model name's first word, whatever its case: "Cek
        // Tagihan" gives "Cek" and "BAYAR Tagihan" gives "Bayar".
        assertEquals("Cek", label("{id:301,product_id:'pln_pasca',name:'Cek Tagihan PLN'}"));
        assertEquals("Bayar", label("{id:302,product_id:'pln_pasca',name:'BAYAR Tagihan PLN'}"));
        // A product with no special rule gets "Beli Sekarang".
        assertEquals("Beli Sekarang", label("{id:101,product_id:'pulsa',name:'Telkomsel 10.000'}"));
    }

    private String label(String product) throws Exception {
        open(product);
        return text(R.id.purchase);
    }

    /** The contact picker's provider: one contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same single contact for any query.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Three values, since MatrixCursor requires a row to match the number of requested
            // columns; the number keeps its dashes here.
            cursor.addRow(new Object[] {"0812-3456-7890", "Ani", null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private void pick(AlertDialog form, int layout) {
        ((TextInputLayout) form.findViewById(layout)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Tapping the field's end icon starts an ACTION_PICK for a contact.
        Intent picker = TestServer.nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Returns a phone URI as the picker's result; the screen resolves it through the provider
        // registered for the contacts authority.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
    }

    @Test
    public void purchaseCreatesTheTransactionOrShowsTheRefusal() throws Exception {
        // Registers Contacts for ContactsContract.AUTHORITY, so the phone lookups in pick() reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open(401).findViewById(R.id.purchase).performClick();
        AlertDialog form = TestServer.dialog(AlertDialog.class);
        // Lets the form dialog lay out before its fields are used.
        TestServer.pass(10);
        ((TextView) form.findViewById(R.id.purchase_phone_product)).setText("0812");
        // The four-digit "0812" is refused with a dialog, and the screen stays open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> TestServer.dialogText().contains("Nomor HP tidak valid."));
        assertFalse(screen.isFinishing());
        // Closes the refusal dialog so that it no longer covers the form.
        TestServer.dialog(AlertDialog.class).dismiss();

        pick(form, R.id.purchase_phone_layout_product);
        pick(form, R.id.purchase_customer_id_layout_product);
        // The picked number "0812-3456-7890" fills both fields with its dashes removed.
        assertEquals("081234567890", ((TextView) form.findViewById(R.id.purchase_phone_product)).getText().toString());
        assertEquals("081234567890", ((TextView) form.findViewById(R.id.purchase_customer_id_product)).getText().toString());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful purchase starts the transaction details for the new id and finishes the
        // product screen.
        Intent details = TestServer.nextStarted(screen);
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The purchase's answer shows at once, with no request: the server, already done with it, would show it done.
        stub.server.finishProcessing(details.getIntExtra("id", 0));
        ShadowChoreographer.setPaused(true); // the waiting screen's arrow animation restarts itself forever
        TransactionDetailsActivity bought = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get();
        TestServer.pass(20);
        TestServer.pass(20); // its items are laid out in the next frame
        String shown = TestServer.texts(bought.findViewById(android.R.id.content));
        // The full text is the failure message, and each label and value is on its own line, so
        // "Status\nDiproses\n" pins the status to its label.
        assertTrue(shown, shown.contains("Kaos Polos Hitam\n") && shown.contains("Status\nDiproses\n") && shown.contains("Bandung - Jawa Barat\nKurir\nJNE\n")
                && shown.contains("Demo Pengguna\n081234567890\nJl. Merdeka No. 10 Jakarta Pusat - DKI Jakarta 10110\n"));
        // Pulling to refresh reopens it as the server has it now.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(bought.findViewById(R.id.swipe_refresh_trx), "mListener")).onRefresh();
        // The refresh starts the details screen again, and this new instance loads from the
        // server.
        View content = Robolectric.buildActivity(TransactionDetailsActivity.class, TestServer.nextStarted(bought)).setup().get().findViewById(android.R.id.content);
        // Time passes inside the wait because the frames that lay out the rows only run as it
        // advances.
        TestServer.await(() -> {
            TestServer.pass(20); // frames run as time passes
            return TestServer.texts(content).contains("Status\nSukses\n");
        });
    }

    private RecyclerView sheet(int card) {
        // Tapping the card opens a bottom sheet, and its list is returned.
        screen.findViewById(card).performClick();
        BottomSheetDialog sheet = TestServer.dialog(BottomSheetDialog.class);
        return sheet.findViewById(R.id.recyclerView);
    }

    @Test
    public void salesSheetListsWhoBoughtAndCloses() {
        open(101);
        RecyclerView list = sheet(R.id.product_card_transactions);
        // The two seed sales for product 101 arrive in the list.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        TestServer.pass(10);
        String rows = TestServer.texts(list);
        assertTrue(rows, rows.contains("Siti Aminah") && rows.contains("Budi Santoso"));
        BottomSheetDialog dialog = TestServer.dialog(BottomSheetDialog.class);
        // The sheet's floating button closes it.
        dialog.findViewById(R.id.fab).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Answers take this long, as on a phone's network: the sheet is drawn before its first page comes. */
    private static void latency(long millis) throws Exception {
        // httpClient is a private static field, so the slow client stays in place across tests
        // until noLatency() sets it back to null.
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(null, millis == 0 ? null : new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                // Each request waits this long before it proceeds; an interrupt becomes
                // InterruptedIOException, because an interceptor may only throw IOException.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return chain.proceed(chain.request());
        }).build());
    }

    @After
    public void noLatency() throws Exception {
        // Runs after every test, so no later test inherits the slow client.
        latency(0);
    }

    @Test
    public void reviewsSheetIsPagedByTheServersPages() throws Exception {
        // With one review per page, showing the two reviews takes a second page request.
        stub.server.setOption("page_size", 1);
        // The delay lets the sheet be drawn empty before its first page arrives.
        latency(300);
        open(101);
        RecyclerView list = sheet(R.id.product_card_reviews);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        TestServer.pass(10);
        String rows = TestServer.texts(list);
        assertTrue(rows, rows.contains("Cepat masuk, mantap!") && rows.contains("Harga bersaing."));
    }

    @Test
    public void salesArePagedAsTheListScrollsAndPagingStopsAtTheServersPageCount() throws Exception {
        // Ten new sales plus the two in the seed make 12, which is two pages of 6.
        stub.server.setOption("page_size", 6);
        for (int i = 0; i < 10; i++) post("purchase", "voucher_id", "101", "phone", "08123456780" + i);
        open(101);
        RecyclerView list = sheet(R.id.product_card_transactions);
        NestedScrollView scroll = TestServer.dialog(BottomSheetDialog.class).findViewById(R.id.bottom_sheet_scroll_view);
        TestServer.await(() -> list.getAdapter().getItemCount() == 6);
        // Without scrolling, no second page is fetched even after a second passes.
        TestServer.pass(1000);
        assertEquals(6, list.getAdapter().getItemCount());
        // Scrolling to the bottom loads the next page, bringing the list to 12.
        scroll.scrollTo(0, 100000);
        TestServer.await(() -> list.getAdapter().getItemCount() == 12);
        // A thirteenth sale would fill a third page, but the screen already has page 2 of the 2
        // pages it was told about.
        post("purchase", "voucher_id", "101", "phone", "081234567899");
        TestServer.pass(1000);
        scroll.scrollTo(0, 100000);
        TestServer.pass(1000);
        // Real time lets any background request finish before the last pass and the count check.
        Thread.sleep(500);
        TestServer.pass(1000);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void optionsMenuTurnsWebRequestsOffAndOn() {
        open(101);
        Menu menu = ((Toolbar) screen.findViewById(R.id.product_toolbar)).getMenu();
        // The first menu item shows that web requests are on.
        assertEquals("Permintaan web: aktif", menu.getItem(0).getTitle().toString());
        // Toggling web requests makes the screen finish and start itself again.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(screen.isFinishing());
        open(TestServer.nextStarted(screen));
        // With web requests off, the reopened screen hides the image carousel and the title reads
        // off.
        assertEquals(View.GONE, screen.findViewById(R.id.product_carousel).getVisibility());
        menu = ((Toolbar) screen.findViewById(R.id.product_toolbar)).getMenu();
        assertEquals("Permintaan web: nonaktif", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(screen.isFinishing());
        // Toggling again restarts the screen with the carousel shown.
        assertEquals(View.VISIBLE, open(TestServer.nextStarted(screen)).findViewById(R.id.product_carousel).getVisibility());
    }

    @Test
    public void descriptionLinksOpenOutsideTheWebView() {
        open(101);
        WebView web = screen.findViewById(R.id.description_web_view);
        String url = stub.server.baseUrl() + "order?product_id=pulsa";
        // Returning true means the WebView does not load the link itself; instead it starts an
        // ACTION_VIEW with the same URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent link = TestServer.nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());
    }
}
