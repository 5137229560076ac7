/*
 * Logs into a site account entered as either a numeric id or a subdomain. login validates the
 * field and checks the local SitesDbHelper. A site already stored is saved as the session at once,
 * and MainActivity opens after a three-second delay. An unknown site is fetched in AsyncLogin,
 * which inserts the returned Site JSON, sets the session and reports success or "fail" to the UI
 * thread through publishProgress. onLoginSuccess and onLoginFailed hide the shared progressDialog
 * and re-enable the login button. onResume hides the list button when no sites are stored.
 */
package com.torrerel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_activity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;
    EditText _subdomainText;
    LinearLayout  _loginButton,_listingButton,_signupBtn;
    private JSONObject site_data;
    Tooltip.TooltipView tooltip ;
    /**
     * Static, so it is shared by every instance. onCreate creates it, login shows it, and the
     * success and failure paths hide it.
     */
    public static AlertDialog progressDialog;
    /**
     * Static field that AsyncLogin writes; the local site_id inside login shadows it.
     */
    private static  int site_id;
    SharedPreferences prefs;
    /**
     * Set true once a site is found locally or fetched. The delayed runnable in login reads it to
     * choose between success and failure.
     */
    boolean data_status = false;
    private SitesDbHelper db;
    private Context mContext;
    /**
     * This key differs from Functions.PACKAGE, so the preferences read here are a separate file
     * from the session that setSession writes.
     */
    public static final String PACKAGE = "com.online_invoice.app";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getBaseContext();
        super.onCreate(savedInstanceState);
        prefs = this.getSharedPreferences(
                PACKAGE, Context.MODE_PRIVATE);
        String subdomain = prefs.getString(PACKAGE+".subdomain","");
        setContentView(R.layout.content_login_activity);
        _subdomainText = findViewById(R.id.subdomain);
        _loginButton = findViewById(R.id.btn_login);
        _listingButton = findViewById(R.id.btn_listing);
        _signupBtn = findViewById(R.id.signup);
        // Built once here, and shown only while the account field has focus through the focus
        // listener at the end of onCreate.
        tooltip = Tooltip.make(this,
                new Tooltip.Builder()
                        .anchor(_subdomainText,Tooltip.Gravity.LEFT)
                        .text(mContext.getResources().getString(R.string.account_textview_hint))
                        .withOverlay(false)
                        .withStyleId(R.style.ToolTipTextStyle)
                        .maxWidth(1000)
                        .showDelay(300)
                        .build()
        );
        db = new SitesDbHelper(Login_activity.this.getApplicationContext());
        // Created once with the activity as its context, so login and AsyncLogin reuse a single
        // dialog.
        progressDialog = new SpotsDialog(Login_activity.this,R.style.Custom);
        Log.d("here","1");
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("here","3");
                login();
            }
        });

        _listingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ListingActivity.class);
                startActivity(intent);
            }
        });

        _signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.putExtra("url", mContext.getResources().getString(R.string.register_url));
                startActivity(intent);
            }
        });

        _subdomainText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {
                                                    if (hasFocus) {
                                                        tooltip.show();
                                                    } else {
                                                        tooltip.hide();
                                                    }
                                                }
                                            }
        );
    }

    /**
     * Runs the network fetch off the UI thread. doInBackground publishes either the subdomain or
     * "fail", and onProgressUpdate, which runs on the UI thread, turns that into success or
     * failure.
     */
    private class AsyncLogin extends AsyncTask<String, String, Void> {
        private String resp;

        @Override
        protected Void doInBackground(String... params) {
            try {
            Log.d("params",params[0]);
                // If the fetch fails, the empty string makes JSONObject throw. The exception is
                // caught below and published as "fail", so onLoginFailed runs.
                site_data = new JSONObject(Functions.getSubdomainPage(params[0], mContext));
                // The response must carry status "success" and a Site object with id,
                // business_name, subdomain and site_logo. A missing key throws JSONException and
                // ends in "fail".
                if (site_data.getString("status").equals("success")) {
                    JSONObject siteData = site_data.getJSONObject("Site");

                    String subdomain_val= siteData.getString("subdomain");
                    data_status = true;

                    // The row is inserted first and then read back by id for setSession, so the
                    // session holds what the database stored.
                    db.Insert(siteData.getInt("id"),siteData.getString("business_name"),siteData.getString("subdomain"),siteData.getString("site_logo"));
                    Functions.setSession(db.getSiteById(siteData.getInt("id"),""),mContext);
                    // onProgressUpdate treats any value other than the "fail" literal as success.
                    publishProgress(subdomain_val);
                    site_id = siteData.getInt("id");
                    Log.d("async", "success");
                }else {
                    data_status = false;
                    Log.d("async", "fail");
                    publishProgress("fail");
                }
            } catch (JSONException e) {
                Log.d("response",e.toString());
                publishProgress("fail");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            Log.d("async", "progressupadte");
            if(text[0] != "fail") {
                onLoginSuccess("");
            }else{
                // Passing "wrong" makes validate put the wrong-account error on the non-empty
                // field before the dialog is hidden.
                validate("wrong");
                onLoginFailed();
            }

        }
    }

    /**
     * Follows the same steps as Functions.getSubdomainPage but uses this activity's context, and
     * returns "" if the request fails.
     */
    private String getSubdomainPage(String subdomain){
        String url = mContext.getResources().getString(R.string.site_data_url)+subdomain;
        String result = "";
        try {
            Log.d("response","request url :"+url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            while((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            reader.close();
            conn.disconnect();
            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides the list button when the database holds no sites; nothing here makes it visible
        // again.
        if (db.getSitesCount()==0){
            _listingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null or for any text Integer.parseInt rejects. For example, "12" gives
     * true, while "shop" and "99999999999" (beyond int range) give false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch(NumberFormatException e) {
            return false;
        } catch(NullPointerException e) {
            return false;
        }
    }

    public void login() {
        String subdomain = "";
        // An empty field fails here with the empty-field error, before the dialog is shown.
        if (!validate("")) {
            onLoginFailed();
            return;
        }

        progressDialog.setIcon(R.mipmap.ic_launcher_foreground);
        progressDialog.show();

        // Stays disabled until onLoginSuccess or onLoginFailed re-enables it, so repeated taps
        // cannot start parallel lookups.
        _loginButton.setEnabled(false);

        String account = _subdomainText.getText().toString();
        int site_id = 0;
        // A numeric entry is looked up as an id with an empty subdomain, and any other entry as a
        // subdomain with id 0. For example, "42" checks id 42 and "shop" checks subdomain "shop".
        if (isInteger(account)){
            site_id = Integer.parseInt(account);
        }else{
            subdomain = account;
        }
        // The fetch uses the trimmed text, while the database lookup above uses it untrimmed.
        String name = account.trim();
        site_data = null;

        // Only a site that is not already stored triggers a network fetch.
        if (db.CheckRecordExist(site_id,subdomain) == false){
            AsyncLogin login = new AsyncLogin();
            login.execute(name);
            Log.d("async", "after async");
        }else{
            data_status = true;
            Functions.setSession(db.getSiteById(site_id,subdomain),mContext);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (data_status == true) {
                        onLoginSuccess("");
                    } else {
                        onLoginFailed();
                    }
                    progressDialog.dismiss();
                }
            }, 3000);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    public void onLoginSuccess(String subdomain) {
        progressDialog.hide();
        Log.d("login success","here");
        _loginButton.setEnabled(true);
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Both callers pass "", so the intent carries no subdomain extra.
        if (subdomain != ""){
            intent.putExtra("subdomain",subdomain);
        }
        startActivity(intent);
    }

    public void onLoginFailed() {
        progressDialog.hide();
        _loginButton.setEnabled(true);
    }

    /**
     * The argument is a flag. "wrong" forces the wrong-account error on a non-empty field, and
     * anything else clears the error. Returns false for an empty field or for the "wrong" flag.
     */
    public boolean validate(String wrong) {
        boolean valid = true;

        String account = _subdomainText.getText().toString();

        if (account.isEmpty()) {
            _subdomainText.setError(mContext.getResources().getString(R.string.account_textview_empty_error));
            valid = false;
        } else {
            if (wrong == "wrong"){
                _subdomainText.setError(mContext.getResources().getString(R.string.account_textview_wrong_error));
                valid = false;
            }else {
                _subdomainText.setError(null);
            }
        }
        return valid;
    }
}
