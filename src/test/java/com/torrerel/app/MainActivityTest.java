/*
 * Tests the web screen in MainActivity under Robolectric, where the WebView only records what it
 * is asked to load. open saves a session through Functions.setSession and launches the activity
 * with a launcher intent. finishPage makes the WebViewClient react to a URL as if it had loaded,
 * and the tests check started intents, dialogs, snackbars, evaluated script and saved files.
 * Downloads run against a local HttpServer and wait with real sleeps. Printing swaps the WebView
 * provider and the print service for proxies.
 */
package com.torrerel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 4, 5, 6, 7, 8, 9 and 11: the web screen that MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static void idle(int millis) {
        // One jump of looper time; any delayed posts due within it run in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app from its launcher with the given site as the saved session. */
    private MainActivity open(String subdomain) {
        Site site = new Site("Demo Store");
        site.site_id = 101;
        site.subdomain = subdomain;
        // The session is saved before the activity is built, because the session decides whether
        // the web screen loads or hands over to Login.
        Functions.setSession(site, context);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle(100);
        return controller.get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Loads a page in the web view as the browser would: into its history, started, then finished. */
    private static void finishPage(Activity activity, String url) {
        // Makes the shadow call the WebViewClient's page-started and page-finished callbacks on
        // each later loadUrl, so the loadUrl below fires them with this URL. pushEntryToHistory
        // feeds canGoBack and canGoForward.
        shadowOf(webView(activity)).performSuccessfulPageLoadClientCallbacks();
        shadowOf(webView(activity)).pushEntryToHistory(url);
        webView(activity).loadUrl(url);
        idle(100);
    }

    /** Lets the download run until its progress dialog goes away, for five seconds at most; returns that dialog. */
    private static Dialog awaitDownload() throws InterruptedException {
        // Read before waiting, so the download's progress dialog must be the latest one shown;
        // this call has to come right after the download starts.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 100 rounds of 50 ms sleep plus 50 ms of looper time, five seconds at most. The
        // fetch runs on another thread and reports back through the main looper.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        return progress;
    }

    private static AlertDialog shownDialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so isShowing is what limits the match to
            // dialogs still on screen.
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void withoutASessionTheAppOpensLogin() {
        // No session is saved here, so during setup the activity sends the user to Login and
        // finishes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Login_activity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aSavedSessionLoadsTheSite() {
        MainActivity activity = open("demo");
        assertEquals("https://demo", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void browsingFollowsTheHistoryGoesHomeAndSavesAFirstLoginSite() throws Exception {
        MainActivity activity = open("demo");
        finishPage(activity, "https://demo/owner/dashboard");
        // On the first page there is nothing to go back to, so back stays invisible. The second
        // page makes back visible, while forward stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.backButton).getVisibility());
        finishPage(activity, "https://demo/owner/clients");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.forwardButton).getVisibility());

        // Back moves to the previous page instead of closing the screen. The test then calls
        // onPageFinished itself, so the buttons update as after a real load.
        activity.onBackPressed();
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), webView(activity).getUrl());
        assertEquals("https://demo/owner/dashboard", webView(activity).getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forwardButton).getVisibility());
        assertFalse(activity.isFinishing());
        // With no earlier page left, back opens Login instead.
        activity.onBackPressed();
        assertEquals(Login_activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A /firstlogin page on a subdomain of localhost:8765 saves that subdomain as the session
        // and the site in the table, over http or https. Bakery comes back as id 102, Corner
        // Bakery.
        finishPage(activity, "http://bakery.localhost:8765/firstlogin");
        assertEquals("bakery", context.getSharedPreferences(Functions.PACKAGE, Context.MODE_PRIVATE)
                .getString(Functions.PACKAGE + ".subdomain", ""));
        assertEquals("Corner Bakery", new SitesDbHelper(context).getSiteById(102, "").site_name);
        finishPage(activity, "https://garage.localhost:8765/firstlogin");
        assertEquals("garage", context.getSharedPreferences(Functions.PACKAGE, Context.MODE_PRIVATE)
                .getString(Functions.PACKAGE + ".subdomain", ""));

        // The back_to_home menu item also leads to Login.
        shadowOf(activity).clickMenuItem(R.id.back_to_home);
        assertEquals(Login_activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedBarcodeReachesThePage() {
        MainActivity activity = open("demo");
        finishPage(activity, "https://demo/owner/dashboard");
        // The scan button is hidden on the dashboard and shown on the invoice add page.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.barCodeButton).getVisibility());
        finishPage(activity, "https://demo/owner/invoices/add");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barCodeButton).getVisibility());

        activity.findViewById(R.id.barCodeButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarScannerActivity.class.getName(), scan.getComponent().getClassName());
        // Backing out of the scanner hands back nothing, and the page is told nothing.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertSame(null, shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // Pausing and stopping the web screen is what leaving it for the scanner does. It is
        // restarted and resumed below, after the result arrives.
        controller.pause().stop();

        // The scanner screen asks zxing's capture screen for the four formats and hands back its code.
        ActivityController<BarScannerActivity> scanner = Robolectric.buildActivity(BarScannerActivity.class, scan).setup();
        Intent capture = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals("EAN_13,EAN_8,CODE_39,CODE_128", capture.getStringExtra("SCAN_FORMATS"));
        shadowOf(scanner.get()).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertTrue(scanner.get().isFinishing());
        Intent result = shadowOf(scanner.get()).getResultIntent();

        // The scanner's own result code and intent are delivered to the web screen under the
        // original scan intent, as the system would route them.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner.get()).getResultCode(), result);
        controller.restart().resume();
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript()
                .contains("window.onReceiveBarCode(\"4006381333931\")"));
    }

    @Test
    public void aDownloadIsFetchedWithThePageCookiesIntoDownloads() throws Exception {
        AtomicReference<String> cookieSent = new AtomicReference<String>();
        byte[] body = "%PDF-1.4 invoice 42".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        // The handler records the Cookie header, answers any path ending in /gone with 404 and
        // every other path with the body.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            cookieSent.set(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/gone") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();
        try {
            String page = "http://localhost:" + files.getAddress().getPort() + "/owner/invoices/view/42";
            MainActivity activity = open("demo");
            // The cookie is set for the page's URL on the same host, so a download from that host
            // can send it back.
            CookieManager.getInstance().setCookie(page, "session=abc123");
            finishPage(activity, page);

            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(page + "/pdf", "Mozilla",
                    "attachment; filename=\"invoice-42.pdf\"", "application/pdf", body.length);
            // Storage is asked for first; the user grants it.
            assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The grant is recorded in the shadow, and the result callback is then called by hand
            // with request code 0.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "invoice-42.pdf");
            // The progress dialog going away marks the end of the fetch; the 500 ms after it lets
            // the snackbar appear.
            awaitDownload();
            idle(500);

            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            assertEquals("session=abc123", cookieSent.get());
            TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals("invoice-42.pdf downloaded", snackbar.getText().toString());
            // As on a device, Downloads lies in the external storage root; Robolectric keeps them apart.
            ShadowEnvironment.setExternalStorageDirectory(saved.getParentFile().getParentFile().toPath());
            activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The file opens through a content URI under the app's authority and the downloads
            // path, typed with the mime type the download gave.
            assertEquals("content://com.torrerel.app/downloads/invoice-42.pdf", open.getDataString());
            assertEquals("application/pdf", open.getType());

            // A download that names no file is saved under the name its address gives.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(page + "/export.csv", "Mozilla",
                    "", "text/csv", body.length);
            awaitDownload();
            assertArrayEquals(body, Files.readAllBytes(new File(saved.getParentFile(), "export.csv").toPath()));

            // A download that the server refuses lets the screen go again.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(page + "/gone", "Mozilla",
                    "attachment; filename=\"gone.pdf\"", "application/pdf", body.length);
            assertFalse(awaitDownload().isShowing());
        } finally {
            // Stopped at once in finally, so a failed assertion does not leave the server running
            // for later tests.
            files.stop(0);
        }
    }

    @Test
    public void aPrintPageStartsAPrintJob() {
        MainActivity activity = open("demo");
        // The host leaves out the page renderer and the print spooler: the renderer here hands out a
        // print adapter, the spooler records the job it is handed, and as on a device, the
        // activity's PrintManager belongs to the activity.
        Object renderer = ReflectionHelpers.getField(webView(activity), "mProvider");
        ReflectionHelpers.setField(webView(activity), "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? new PrintDocumentAdapter() {
                            @Override
                            public void onLayout(PrintAttributes old, PrintAttributes now, CancellationSignal cancel,
                                                 LayoutResultCallback callback, Bundle extras) {
                            }

                            @Override
                            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                                CancellationSignal cancel, WriteResultCallback callback) {
                            }
                        } : method.invoke(renderer, args)));
        AtomicReference<String> printed = new AtomicReference<String>();
        IPrintManager spooler = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    // The print call passes the job name first and the adapter second. Only calls
                    // that carry an adapter record a name.
                    if (method.getName().equals("print") && args[1] != null) {
                        printed.set((String) args[0]);
                    }
                    // Returning null from every call keeps the proxy answering methods the test
                    // does not check.
                    return null;
                });
        Object printManager = activity.getSystemService(Context.PRINT_SERVICE);
        ReflectionHelpers.setField(printManager, "mService", spooler);
        ReflectionHelpers.setField(printManager, "mContext", activity);

        // Finishing a page under /owner/invoices/print/ is enough to start a job named after the
        // app, followed by Document.
        finishPage(activity, "https://demo/owner/invoices/print/42");
        assertEquals(context.getString(R.string.app_name) + " Document", printed.get());

        // The page's script asks for a print of another page: it is loaded, then printed.
        printed.set(null);
        // The object the activity registered as the Android JavaScript interface is fetched and
        // called directly, as page script would call it.
        MainActivity.WebAppInterface script = (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        script.printIframe("https://demo/owner/invoices/view/42.pdf");
        idle(100);
        // The .pdf ending is cut off before loading, so view/42.pdf loads view/42, and the print
        // follows once that page finishes.
        assertEquals("https://demo/owner/invoices/view/42", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(context.getString(R.string.app_name) + " Document", printed.get());
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        // The version the server reports is raised to 21; theSameVersionShowsNoUpdateDialog leaves
        // it unchanged.
        TestHost.setCurrentVersion(21);
        MainActivity activity = open("demo");
        finishPage(activity, "https://demo/owner/dashboard");
        assertTrue(shownDialogSaying(context.getString(R.string.youAreNotUpdatedMessage)) != null);

        // Opened again on a later day, the app checks again.
        shownDialogSaying(context.getString(R.string.youAreNotUpdatedMessage)).dismiss();
        MainActivity later = open("demo");
        finishPage(later, "https://demo/owner/dashboard");
        assertTrue(shownDialogSaying(context.getString(R.string.youAreNotUpdatedMessage)) != null);
    }

    @Test
    public void theSameVersionShowsNoUpdateDialog() {
        MainActivity activity = open("demo");
        finishPage(activity, "https://demo/owner/dashboard");
        assertSame(null, shownDialogSaying(context.getString(R.string.youAreNotUpdatedMessage)));
    }

    @Test
    public void aPageGetsTheCameraOnlyWhenTheUserAllowsIt() {
        MainActivity activity = open("demo");
        AtomicReference<String[]> granted = new AtomicReference<String[]>();
        // Records what the page is granted: null until answered, the resources on grant, an empty
        // array on deny.
        PermissionRequest camera = new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://demo/");
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted.set(resources);
            }

            @Override
            public void deny() {
                granted.set(new String[0]);
            }
        };
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(camera);
        // The page gets nothing until the user answers the dialog the request opens; the positive
        // button grants exactly the resources asked for.
        assertSame(null, granted.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertArrayEquals(camera.getResources(), granted.get());
    }

    @Test
    public void anAttendancePageWithGpsOffOffersTheLocationSettings() {
        MainActivity activity = open("demo");
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, finishing an attendance page asks for location services in a
        // dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        finishPage(activity, "https://demo/owner/attendance_logs");
        assertTrue(shownDialogSaying("Please allow location services on your phone?") != null);
    }

    @Test
    public void aNetworkChangeAfterTheFirstSaysInternetLostAndReloadsFiveSecondsLater() {
        MainActivity activity = open("demo");
        WebView before = webView(activity);
        // The first connectivity broadcast is ignored: six seconds later the same WebView is still
        // in place and no INTERNET_LOST was sent.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(6000);
        assertSame(before, webView(activity));
        assertFalse(sentInternetLost());

        // The second broadcast sends INTERNET_LOST at once. At 4900 ms the old WebView is still
        // there; by 5100 ms a new one has replaced it and loads the start page.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertTrue(sentInternetLost());
        idle(4800);
        assertSame(before, webView(activity));
        idle(200);
        assertNotSame(before, webView(activity));
        assertEquals("https://demo", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    private boolean sentInternetLost() {
        // Reads every broadcast the application has sent so far in this test, so a match from any
        // earlier moment counts.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("INTERNET_LOST".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
