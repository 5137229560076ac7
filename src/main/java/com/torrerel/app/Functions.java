/*
 * Two static helpers used by the login and listing screens. getSubdomainPage sends a GET to the
 * configured site data URL with the subdomain appended. It returns the whole body with each line
 * followed by '\n', or "" if any step throws. setSession writes a Site's id, subdomain, name and,
 * when it is non-empty, its logo into the private preferences file named by PACKAGE, using
 * PACKAGE-prefixed keys.
 */
package com.torrerel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Functions {

    /**
     * Used both as the preferences file name and as the prefix of every session key.
     */
    public static final String PACKAGE = "com.torrerel.app";

    public static String getSubdomainPage(String subdomain,Context c){
        String url = c.getResources().getString(R.string.site_data_url)+subdomain;
        // Stays empty when the connection or read fails, so callers get "" rather than an
        // exception.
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

    public static void setSession(Site s,Context c){

        SharedPreferences prefs = c.getSharedPreferences(
                PACKAGE,Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();

        edt.putInt(PACKAGE+".id",s.site_id).apply();
        edt.putString(PACKAGE+".subdomain",s.subdomain).apply();
        edt.putString(PACKAGE+".name",s.site_name).apply();
        // s.logo must not be null here; an empty logo leaves any previously stored logo in place.
        if(!s.logo.equals("")) {
            edt.putString(PACKAGE + ".logo", s.logo).apply();
        }
        edt.commit();

        Log.d("session_saved_domain",prefs.getString(PACKAGE+".subdomain", "111"));
    }

}
