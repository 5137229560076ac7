/*
 * Starts a barcode scan as soon as the activity is created and returns the scanned text to the
 * activity that started it. onCreate configures the ZXing IntentIntegrator and launches the
 * capture screen. onActivityResult receives that screen's answer, puts a non-null scan under the
 * "result" extra, sets RESULT_OK and finishes.
 */
package com.torrerel.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

public class BarScannerActivity extends AppCompatActivity {
    private IntentIntegrator qrScan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qrScan = new IntentIntegrator(this);
        qrScan.setCaptureActivity(CaptureActivity.class);
        qrScan.setOrientationLocked(true);
        // Only these four linear barcode formats are accepted, so QR codes are not decoded.
        qrScan.setDesiredBarcodeFormats("EAN_13", "EAN_8", "CODE_39" , "CODE_128");
        qrScan.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // parseActivityResult returns null for results that did not come from this scan, and those
        // go to the superclass.
        IntentResult result =IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if(result != null){
            if(result.getContents()==null){
                System.out.println(result);
            }else {
                System.out.println(result.getContents());
                Intent returnIntent = new Intent();

                returnIntent.putExtra("result",result.getContents());
                setResult(RESULT_OK,returnIntent);
                finish();


            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
