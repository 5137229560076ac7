/*
 * Hosts a web application in an AdvancedWebView and connects it to native features: barcode
 * scanning, file downloads, printing, dialing, email, camera and GPS prompts. Setup happens on the
 * first onResume, which calls load_activity. That method checks connectivity, inflates either the
 * main or the offline layout, picks a start URL and wires the WebView listeners. Page callbacks
 * then intercept special URL schemes, update the navigation and scan buttons, start print jobs and
 * run a one-time version check. Fields carry state between callbacks: willPrint goes from the
 * JavaScript bridge to onPageFinished, downloadUrl survives a permission prompt,
 * downloadedFileNamePath goes from the Volley download to onComplete, and preference keys remember
 * the last opened page.
 */
package com.torrerel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import dmax.dialog.SpotsDialog;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AdvancedWebView listener so that mWebView.setListener(this, this) routes page and
 * download callbacks here, and handles clicks for the scan, back and forward buttons.
 */
public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener, View.OnClickListener {

    /**
     * Static context set in onCreate. Dialogs, permission checks, the print service and
     * FileProvider all use it, including from anonymous listeners.
     */
    private static Context mContext;
    private AdvancedWebView mWebView;
    private ProgressDialog pDialog;
    /**
     * Kept so onRequestPermissionsResult can restart the same download after the user grants
     * storage access.
     */
    public String downloadUrl;
    /**
     * Set from the Content-Disposition header by the download listener and read later when the
     * Volley response is written to disk.
     */
    public String downloadContentFileName;
    String url;
    /**
     * Refreshed in every onPageFinished for the finished URL and handed to
     * InputStreamVolleyRequest, so downloads are sent with the page's cookies.
     */
    private String cookies;
    private String printInvoiceUrl;
    /**
     * True from a swipe refresh until the next onPageFinished. While it is set, onPageStarted
     * skips URL interception and the loading dialog.
     */
    boolean isRefresh = false;
    SwipeRefreshLayout mySwipeRefreshLayout;
    WebAppInterface jsInterface;
    private SitesDbHelper db;
    SharedPreferences prefs;
    SharedPreferences.Editor editor ;
    /**
     * Ensures load_activity runs only on the first onResume and not every time the activity
     * returns to the foreground.
     */
    boolean initial_start = true ;
    /**
     * URL of the last finished page. The URL-interception branch for matching external links
     * reloads it.
     */
    private String prevUrl ="";
    private String nextUrl ="";
    ImageButton scanBarCodeButton ;
    ImageButton backButton ;
    ImageButton forwardButton ;
    AlertDialog alertDialog ;
    AlertDialog.Builder builder ;
    /**
     * A new receiver is created and registered in each onResume, then unregistered and nulled in
     * onPause.
     */
    NetworkChangeReceiver myReceiver ;
    // requestCode can be whatever you want, but don't mix it up with other requestCodes
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    /**
     * Request code used by both download paths when storage permission is missing. A grant for
     * this code restarts downloadFile.
     */
    final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;

    /**
     * Set by the JavaScript printIframe call. The next onPageFinished prints and clears it, and
     * downloadFile skips downloading while it is true.
     */
    private boolean willPrint = false;
    /**
     * Created in each onResume, shown in onPageStarted and dismissed in onPageFinished. onPause
     * dismisses it and sets it to null.
     */
    public static AlertDialog progressDialog;
    /**
     * Written by the Volley download handler after the file is saved and read by the onComplete
     * receiver.
     */
    private String downloadedFileNamePath;

    /**
     * Set in onCreate. Anonymous listeners pass getInstance() as the activity when they request
     * permissions.
     */
    private static MainActivity ins;
    public static MainActivity getInstance(){ return ins; }

    /**
     * Resolves the host in an AsyncTask but blocks on get(), so the caller waits for the lookup.
     * Returns null on an unknown host or an interrupted wait.
     */
    public static InetAddress getInetAddressByName(String name) {
        AsyncTask<String, Void, InetAddress> task = new AsyncTask<String, Void, InetAddress>() {
            @Override
            protected InetAddress doInBackground(String... params) {
                try {
                    return InetAddress.getByName(params[0]);
                } catch (UnknownHostException e) {
                    return null;
                }
            }
        };
        try {
            return task.execute(name).get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back_to_home menu item replaces this screen with Login_activity.
        if (item.getItemId() == R.id.back_to_home) {
            // StartChanging Your activity
            Intent intent = new Intent(getBaseContext(), Login_activity.class);
            startActivity(intent);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the check_internet_url host resolves. A null result makes the equals
     * call throw, and the catch turns that into false. A resolved InetAddress never equals a
     * String, so any non-null result gives true.
     */
    public boolean isInternetAvailable() {

        InetAddress inetAddress = null;
        try {
            inetAddress = getInetAddressByName(getString(R.string.check_internet_url));
            if(inetAddress.equals("")) return false;
        } catch (Exception e) { return false; }
        return true ;
    }

    /**
     * Runs a synchronous GET on the calling thread, which the permitAll thread policy from
     * onCreate allows. It reads the whole body line by line, appending a newline after each line.
     * Any failure returns an empty string, and the JSON parse in showForceUpdateDialog then
     * rejects it.
     */
    private String getLatestAppVersion ()
    {
        String latestVersion = "";
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(getString(R.string.check_version_url)).openConnection();
            cn.setAllowUserInteraction(false);
            cn.setInstanceFollowRedirects(true);
            cn.setRequestMethod("GET");
            cn.connect();
            InputStream stream = cn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            cn.disconnect();

            latestVersion = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latestVersion;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;
        ins = this;

        // From Android 6.0 onward, storage and location are checked up front. If either is
        // missing, storage, location and camera are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {

                // All three permissions share the location request code, so the result handler
                // sees only that code and checks only the first entry.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA },
                        MY_PERMISSIONS_REQUEST_LOCATION
                );
            }
        }

        // Allows network and disk work on the main thread. isInternetAvailable blocks on a DNS
        // lookup and getLatestAppVersion performs HTTP, and both are called from UI callbacks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // An empty VmPolicy builder turns off VM checks, including file-URI exposure detection, so
        // the Uri.fromFile intent in onComplete can be handed to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

    }


    private static int currentVersion ;
    /**
     * Parses the version endpoint body as JSON and compares its integer current_version with
     * BuildConfig.VERSION_CODE. For example, a server value of 42 against an app value of 40 shows
     * the dialog, while an equal value shows nothing. An empty body or a missing key throws
     * JSONException, which is ignored, so no dialog appears.
     */
    public void showForceUpdateDialog()
    {
        currentVersion = BuildConfig.VERSION_CODE;
        boolean needUpdate =false;
        try {
            String newVersion=getLatestAppVersion();
            JSONObject newVersionJson= new JSONObject(newVersion);
            int latestVersion =newVersionJson.getInt("current_version");
            if(latestVersion>currentVersion)
            {
                needUpdate=true;

                if(needUpdate)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, AlertDialog.THEME_HOLO_LIGHT));
                    alertDialogBuilder.setTitle(mContext.getString(R.string.youAreNotUpdatedTitle));
                    alertDialogBuilder.setMessage(mContext.getString(R.string.youAreNotUpdatedMessage));
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {

                            final String appPackageName = getPackageName();
                            try {
                                // Tries the store app's URI scheme first. If no activity handles
                                // it, ActivityNotFoundException falls back to the web store
                                // listing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            dialog.cancel();

                        }
                    });


                    alertDialogBuilder.show();
                }
            }

        } catch (JSONException e) {
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Download-triggered request: if the first requested permission was granted, the
            // download saved in downloadUrl is retried.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(downloadUrl);
                }
                return;
            }
            case REQUEST_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean cameraAccepted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean locationAccepted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                }
            }

    }

    public void load_activity()
    {


        // Preferences hold the last opened page, the saved subdomain and the firstTime flag used
        // by the version check.
        prefs=getApplicationContext().getSharedPreferences("com.torrerel.app", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The connectivity check decides which layout is inflated. The offline layout has none of
        // the views wired below.
        if (isInternetAvailable())
        {
            setContentView(R.layout.activity_main);

            // Lookup your SwipeRefreshLayout as usual
            mySwipeRefreshLayout = findViewById(R.id.swipeContainer);
            // Moves the refresh spinner so it ends 200 pixels from the top, with scaling enabled.
            mySwipeRefreshLayout.setProgressViewOffset(true, 0, 200);

            scanBarCodeButton = findViewById(R.id.barCodeButton);
            scanBarCodeButton.setOnClickListener(this);
            // All three buttons start hidden. onPageFinished shows them according to history and
            // the current URL.
            scanBarCodeButton.setVisibility(View.INVISIBLE);

            backButton = findViewById(R.id.backButton);
            backButton.setOnClickListener(this);
            backButton.setVisibility(View.INVISIBLE);

            forwardButton = findViewById(R.id.forwardButton);
            forwardButton.setOnClickListener(this);
            forwardButton.setVisibility(View.INVISIBLE);

            mWebView = findViewById(R.id.webview);
            mWebView.setListener(this, this);

        /* Enable debugging on webview in KITKAT */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            // Forwards page permission requests, such as camera access for web scanners, to a
            // dialog. Allow grants every resource the page asked for.
            mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
                // Grant permissions for cam once the user allows it
                public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(request.getOrigin() + " asks to use " + Arrays.toString(request.getResources()))
                                .setCancelable(false)
                                .setPositiveButton("Allow", (dialog, which) -> request.grant(request.getResources()))
                                .setNegativeButton("Deny", (dialog, which) -> request.deny())
                                .show();
                    }
                }


            });
            mWebView.setGeolocationEnabled(true);
            Intent myIntent = getIntent(); // gets the previously created intent
            // The start URL is taken in this order: the intent's url extra, then the saved last
            // page, then the saved subdomain. If none is set, the user is sent to login.
            url = myIntent.getStringExtra("url");
            if (url == null || url == "") {
                url = prefs.getString("com.torrerel.app.LAST_OPENED_PAGE", "");
            }

            // The saved page and the firstTime flag are cleared right after reading, so a restored
            // page is used once and the version check runs again after this launch.
            editor.remove("com.torrerel.app.LAST_OPENED_PAGE");
            editor.remove("firstTime");
            editor.commit();
            if (url == null || url == "") {
                url = prefs.getString("com.torrerel.app.subdomain", "");
            }

            if (url != null && url != "") {

                // A bare host such as a saved subdomain gets an https prefix. Values that already
                // start with http load as they are.
                if (!url.startsWith("http")) {
                    mWebView.loadUrl("https://" + url);
                } else {
                    mWebView.loadUrl(url);
                }
            } else {
                // go to login page
                Intent intent = new Intent(getBaseContext(), Login_activity.class);
                startActivity(intent);
                // Only the activity is finished here. The rest of load_activity still runs on this
                // instance.
                finish();

            }


            // The same bridge object is registered under both "android" and "Android", so page
            // scripts can call either name.
            jsInterface = new WebAppInterface(this);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            mWebView.addJavascriptInterface(jsInterface, "android");
            mWebView.addJavascriptInterface(jsInterface, "Android");

            // Listener for detecting the swipe down refresh
            mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Marks the load as a refresh so onPageStarted does not re-intercept
                            // the URL or show the dialog. onPageFinished clears the flag.
                            mWebView.reload();
                            isRefresh = true;
                        }
                    }
            );

            mWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch reads the hit-test result. A link extra containing "print:" is
                    // stored in printInvoiceUrl. Returning false lets the WebView still handle the
                    // touch.
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();

                    // print the link: result.getExtra()
                    if (result.getExtra() != null && result.getExtra().contains("print:")) {
                        printInvoiceUrl = result.getExtra();
                    }
                    return false;
                }
            });

            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    downloadUrl = url;

                    // A header such as attachment; filename="a.pdf" splits into two parts, and
                    // stripping the quotes gives a.pdf. Without a filename part, the name comes
                    // from URLUtil.guessFileName.
                    String[] dispositionParts = contentDisposition.split("; filename=");
                    downloadContentFileName = dispositionParts.length > 1 ? dispositionParts[1].replaceAll("('|\")","")
                            : URLUtil.guessFileName(url, contentDisposition, mimetype);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // Uses the storage request code so a grant restarts the download from
                            // the saved downloadUrl.
                            ActivityCompat.requestPermissions(getInstance(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        } else {

                            downloadFile(url);
                        }
                    } else {

                        downloadFile(url);
                    }
                }
            });

        } else {
            // When offline, the current WebView URL is queued as the last page before the offline
            // layout is shown.
            if(url != null && url != ""){
                editor.putString("com.torrerel.app.LAST_OPENED_PAGE", mWebView.getUrl());
            }
            setContentView(R.layout.offline);

        }
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            // Starts the scanner with request code 100. onActivityResult passes the scanned text
            // to the page.
            case R.id.barCodeButton:

                // method for scaning
                Intent intent = new Intent(this, BarScannerActivity.class);
                startActivityForResult(intent, 100);
                break ;

            case R.id.forwardButton:
                mWebView.goForward();
                break;

            case R.id.backButton:
                mWebView.goBack();
                break;
        }


    }
    @Override
    public void onWindowFocusChanged(boolean hasfocus) {
        super.onWindowFocusChanged(hasfocus);
        if(hasfocus){
            this.hideSystemUI();
        }
    }

    /**
     * Reapplied whenever the window regains focus and on every resume, because the system bars can
     * come back after dialogs or navigation.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Up to Android 11 the legacy immersive flags are used. Newer releases hide the bars
        // through the insets controller.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            // API 31 and above
            decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        }
    }

    /**
     * Does nothing while a print load is pending. Otherwise it fetches the file with Volley.
     */
    private void  downloadFile(String url) {

        if( willPrint == false ){
            DownloadFilesUsingVolley(url);
        }
    }

    /**
     * Prints the WebView's current content. The job name is the app name followed by " Document",
     * and the print attributes are the defaults.
     */
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) mContext
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " " + "Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // From Android 5.0 onward, the adapter is rebuilt with the job name.
        printAdapter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? webView.createPrintDocumentAdapter(jobName)
                : printAdapter;

        printManager.print(jobName, printAdapter,new PrintAttributes.Builder().build());
    }


    @Override
    protected void onResume() {

        this.hideSystemUI();
        // Each resume gets a fresh loading dialog, because onPause dismisses the previous one and
        // sets it to null.
        progressDialog = new SpotsDialog(this, R.style.Custom);

        myReceiver = new NetworkChangeReceiver();

        IntentFilter wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

        // The same receiver is registered twice, once for Wi-Fi supplicant changes and once for
        // general connectivity changes.
        registerReceiver(myReceiver, wifiStateFilter);

        IntentFilter connectionStateFilter = new IntentFilter();
        connectionStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(myReceiver, connectionStateFilter);

        // Listens for DownloadManager completion broadcasts and shows an Open snackbar for the
        // last saved file.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Layout inflation and WebView setup happen only on the first resume. Later resumes only
        // re-register receivers and resume the WebView.
        if (initial_start) {
            load_activity();
        }

        initial_start = false;

        if (mWebView != null) {
            mWebView.onResume();
        }
        super.onResume();
    }


    @Override
    protected void onPause() {

        if(myReceiver != null) {

            // Nulling after unregistering stops a second unregister from running on the next
            // pause.
            this.unregisterReceiver(myReceiver);
            myReceiver = null ;

        }

        if(onComplete != null){

            this.unregisterReceiver(onComplete);
            onComplete = null ;
        }

        if (mWebView != null) {
            // Saves the current page with commit, so a fresh launch can reopen it through
            // load_activity.
            editor.putString("com.torrerel.app.LAST_OPENED_PAGE", mWebView.getUrl());
            editor.commit();
            mWebView.onPause();
        }

        if (progressDialog != null) {

            if( progressDialog.isShowing() == true ){
                progressDialog.dismiss();
            }

            progressDialog = null;
        }

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Clearing the saved page here means it survives only when the activity goes away without
        // onDestroy running.
        editor.remove("com.torrerel.app.LAST_OPENED_PAGE");
        editor.commit();

        super.onDestroy();
        this.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (mWebView != null) {

            // Results are first forwarded to AdvancedWebView, which needs them for requests it
            // started itself.
            mWebView.onActivityResult(requestCode, resultCode, intent);

        }
        if(requestCode == 100 && resultCode == RESULT_OK){
            // The barcode text comes from the scanner's result extra, and JSONObject.quote escapes
            // it into a JavaScript string literal before injection.
            String barcode = intent.getStringExtra("result");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // the scanned value is passed as an escaped JS string literal
                mWebView.evaluateJavascript(" if (window.onReceiveBarCode != NaN){ window.onReceiveBarCode(" + JSONObject.quote(barcode) + ")}", null);
            }
        }

        if (requestCode == 500 && resultCode == RESULT_OK) {

            Uri uri = intent.getData();
            System.out.println(uri);
            // Perform operations on the document using its URI.
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onBackPressed() {

        if (mWebView != null) {
            // AdvancedWebView returns false after it has handled the press, for example by going
            // back in history. The press then stops here. Otherwise the user is sent to login.
            if (!mWebView.onBackPressed()) {
                return;
            }

            //open new
            Intent intent = new Intent(this, Login_activity.class);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }


    @Override
    public void onPageStarted(String url, Bitmap favicon) {

        // Records the URL that is starting to load.
        nextUrl = url;
        String site_name = null ;
        String site_subdomain = null ;

        // indexOf returns -1 if url doesn't contain the string
        if (url.indexOf("firstlogin") != -1) {
            String[] parts = url.replace("http://", "").replace("https://", "").split("\\.");
            String sub_domain = parts[0];

            try {

                // The site record is stored and the session is set only when the response's status
                // is success. JSON errors are ignored and the page keeps loading.
                JSONObject jsonData = new JSONObject(Functions.getSubdomainPage(sub_domain, mContext));

                if (jsonData.getString("status").equals("success")) {

                    JSONObject siteData = jsonData.getJSONObject("Site");

                    db = new SitesDbHelper(getApplicationContext());
                    // sites table
                    int siteId = siteData.getInt("id");
                    site_name = siteData.getString("business_name");
                    site_subdomain = siteData.getString("subdomain");
                    db.Insert(siteId, site_name, site_subdomain, siteData.getString("site_logo"));

                    Functions.setSession(db.getSiteById(siteId, ""), mContext);
                }

            } catch (JSONException e) {
            }

        }

        if (mWebView != null) {

            if (!isRefresh) {

                // Special schemes are handed to other apps. If one is handled, the WebView load is
                // stopped so the page does not try to open it.
                boolean isOverrideUrlLoading = shouldOverrideUrlLoading(url);

                if (isOverrideUrlLoading) {
                    mWebView.stopLoading();
                }

                // Shows the spinner for normal navigations. During a swipe refresh, a dialog that
                // is still showing is closed instead, because the refresh layout's own indicator
                // is used.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Returns true when the URL was handed off. tel: opens the dialer with the number. mailto:
     * builds an email send intent with to, cc, subject and body.
     */
    private boolean shouldOverrideUrlLoading(String url) {

        // handle urls before open links
        if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return true;
        } else if (url.startsWith("whatsapp://") || url.contains("whatsapp")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl())));
            mWebView.loadUrl(prevUrl);
            return true;
        } else if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
            i.setType("message/rfc822");
            startActivity(i);
            return true;
        } else {
            return false ;
        }
    }


    @Override
    public void onPageFinished(String url) {



        // Button visibility follows the WebView's history and the current URL after every finished
        // load.
        updateQrCodeButton();
        // can forward
        UpdateForwardButton(mWebView.canGoForward());
        // can back
        UpdateBackButton(mWebView.canGoBack());
        prevUrl = url;

        // The GPS provider is checked only on pages whose URL contains one of these markers.
        if(url.contains("clients ") || url.contains("attendance_restrictions") || url.contains("attendance_logs")) {
            checkGPSProvider();
        }

        // Prints either after a printIframe request or on any URL containing "print". Clearing
        // willPrint afterwards lets downloads proceed again.
        if ((willPrint || url.contains("print")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            createWebPrintJob(mWebView);
            willPrint = false;
        }

        if (mWebView != null) {
            CookieManager cm = CookieManager.getInstance();

            // The cookies are saved so later Volley downloads use the same session as the page.
            cookies =  cm.getCookie(url);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

            }

            mySwipeRefreshLayout.setRefreshing(false);
            // set back value to prevent swip event fired
            isRefresh = false;
            // The version check runs once per load_activity run: the flag is missing after
            // load_activity removes it, then is set true here.
            if(!prefs.getBoolean("firstTime", false)) {

                showForceUpdateDialog();
                editor.putBoolean("firstTime", true);
                editor.apply();
            }

            // Pages reached through the matching external-link URLs are popped back off the
            // WebView history.
            if(url.startsWith("whatsapp://") || url.contains("whatsapp")){
                mWebView.goBack() ;
            }
        }

    }
    private void UpdateBackButton(boolean show){

        if(show) {
            backButton.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    private void UpdateForwardButton(boolean show){

        if(show) {
            forwardButton.setVisibility(View.VISIBLE);
        }else{
            forwardButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showBarCodeButton(boolean show){

        if(show) {
            scanBarCodeButton.setVisibility(View.VISIBLE);
        }else{
            scanBarCodeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateQrCodeButton(){

        // Paths on which the scan button appears. Matching is by substring, so "/pos" also matches
        // any URL containing "/pos", such as a path beginning "/positions".
        String[] array = new String[]{"/owner/invoices/add","/owner/invoices/edit","/owner/invoices/add_refund","/owner/invoices/edit_refund","/owner/invoices/edit_creditnote","/owner/invoices/add_creditnote","/owner/invoices/estimates","/owner/invoices/add_estimate","/owner/invoices/edit_estimate","/owner/purchase_orders/add","/owner/purchase_orders/edit","/owner/purchase_orders/add_refund","/owner/purchase_orders/edit_refund","/owner/requisitions/add","/owner/requisitions/edit","/pos","/owner/stocktakings","/owner/invoices/index","/owner/products/index"};
        List<String> list = Arrays.asList(array);

        // Returns at the first match with the button shown. If nothing matches, the last pass
        // leaves it hidden. For example, a URL containing /owner/invoices/add?id=3 matches the
        // first entry.
        for (String s : list) {

            if (mWebView.getUrl().contains(s)) {
                showBarCodeButton(true);
                return;
            }else{
                showBarCodeButton(false);
            }
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    /**
     * AdvancedWebView's own download callback uses the same permission gate as the
     * DownloadListener. It stores downloadUrl only when a permission prompt is needed.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            downloadFile(url);
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                this.downloadUrl = url;
                ActivityCompat.requestPermissions(getInstance(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            } else {
                downloadFile(url);
            }
        }

    }

    @Override
    public void onExternalPageRequest(String url) {


    }
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            try {

                final File file = new File(downloadedFileNamePath);
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String  mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                if (mimetype == null) {
                    mimetype = "*/*";
                }
                final String finalType = mimetype;

                CoordinatorLayout layout = findViewById(R.id.coordinator_layout);
                Snackbar snackbar = Snackbar.make(layout, file.getName() + " downloaded", Snackbar.LENGTH_LONG);
                snackbar.setAction("Open", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), finalType);
                            startActivity(intent);
                        } catch (Exception e) {

                            // Shown when starting the viewer fails, for example when no app
                            // handles the type.
                            Snackbar.make(layout, file.getName() + " downloaded, but you dont have an app to open it", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                snackbar.show();

            } catch (Exception e) {}
        }
    };

    // Hook JS
    public class WebAppInterface {
        /**
         * Shadows the activity's static mContext inside the bridge.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) { mContext = c;  }


        /**
         * Called from page JavaScript to open ListingActivity on top of this screen.
         */
        @JavascriptInterface
        public void changeActivity() {
            Intent intent = new Intent(MainActivity.this, ListingActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void printIframe(String url){
            if (!url.contains("https")) {
                url = "https://" + MainActivity.this.url + url.substring(0, url.length() - 4);
            } else {
                url = url.substring(0, url.length() - 4);
            }

            String finalUrl = url;

            // JavaScript bridge methods run off the UI thread, so the flag change and the load are
            // posted to the WebView. onPageFinished for that load then prints.
            mWebView.post(() -> {
                willPrint = true ;
                mWebView.loadUrl(finalUrl);
                });



        }
    }

    private void DownloadFilesUsingVolley(String url) {
        // A modal dialog that cannot be cancelled blocks the UI until the download succeeds, fails
        // or is rejected.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Downloading.. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET,
                url , cookies, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                pDialog.dismiss();
            }
        }, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if(response!=null) {

                    // Write file logic using the response received
                    try {
                        InputStream input = new ByteArrayInputStream(response);
                        File downloadDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);
                        // getName() removes any directory parts from the header-supplied name, so
                        // the file lands directly in the public Downloads folder.
                        File targetFile = new File(downloadDir, new File(downloadContentFileName).getName());
                        // The canonical path must stay inside Downloads. A name such as ".."
                        // resolves to the parent folder, so nothing is written and the dialog is
                        // dismissed.
                        if (!targetFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                            pDialog.dismiss();
                            return;
                        }
                        // Saved so the onComplete receiver can find the file later.
                        downloadedFileNamePath = targetFile.getPath();
                        OutputStream output = new FileOutputStream(targetFile);
                        int  read = -1;
                        // Copies the in-memory response to the file in chunks of up to 1 MiB.
                        byte[] byteArray = new byte[1024*1024];
                        while((read = input.read(byteArray)) > 0){
                            output.write(byteArray,0, read);
                        }

                        // clean resorces
                        output.close();
                        // holds downloaded file .
                        final File file = new File(downloadedFileNamePath);
                        // get mime type
                        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if(mimetype == null){
                            mimetype = "*/*";
                        }
                        final String finalType= mimetype ;
                        CoordinatorLayout layout = findViewById(R.id.coordinator_layout);

                        pDialog .dismiss();
                        Snackbar snackbar = Snackbar.make(layout, file.getName() + " downloaded", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Open", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                // The FileProvider authority "com.torrerel.app" must match the
                                // provider declared for the app. The read-grant flag lets the
                                // viewer open the content URI.
                                Uri uri = FileProvider.getUriForFile(mContext,
                                        "com.torrerel.app",
                                        file);
                                intent.setDataAndType(uri, finalType);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);

                            }
                        });
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        pDialog.dismiss();
                    }
                }
            }
        }, null);

        // A new request queue is created for every download.
        RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext(),
                new HurlStack());
        mRequestQueue.add(request);
    }

    /**
     * Offers to open the system location settings. Cancel simply closes the dialog.
     */
    private void displayPromptForEnablingGPS() {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final String message = "Please allow location services on your phone?";

        dialogBuilder.setMessage(message)
                .setPositiveButton("OK,open GPS setting ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                               startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                d.dismiss();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
        dialogBuilder.create().show();
    }

    private void checkGPSProvider()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is tested. Network-based location does not stop the prompt.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            displayPromptForEnablingGPS();

        }
    }
}
