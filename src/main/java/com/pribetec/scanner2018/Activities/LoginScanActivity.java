/*
 * Asks for the camera permission when it is missing, then starts a one-shot QR decode whose first
 * result ends the activity. onCreate either requests the permission or calls setupCamera directly.
 * When the answer to that request arrives, onRequestPermissionsResult either calls setupCamera or
 * finishes. onResume and onPause pass the lifecycle on to the scanner view, so the camera runs
 * only while the activity is in the foreground.
 */
package com.pribetec.scanner2018.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.pribetec.scanner2018.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Scans one QR code and returns its text to LoginActivity as the extra "hash" with RESULT_OK.
 * Going back returns RESULT_CANCELED.
 */
public class LoginScanActivity extends AppCompatActivity {
    /**
     * Found in onCreate. setupCamera configures it, and onResume and onPause start and stop its
     * camera.
     */
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_scan);
        barcodeView = findViewById(R.id.login_barcode_scanner);

        // Request code 11111 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    11111);
        } else {
            setupCamera();
        }
    }

    private void setupCamera() {
        // Only QR codes are decoded.
        List<BarcodeFormat> desiredBarcodeFormats = Arrays.asList(BarcodeFormat.QR_CODE);
        // The decoder factory is set before decoding starts, so the QR-only format list applies to
        // the first frame already.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(desiredBarcodeFormats));
        // Applies any scanner options carried by the intent that launched this activity.
        barcodeView.initializeFromIntent(getIntent());
        // decodeSingle hands at most one result to callback, so the first QR code read ends the
        // scan.
        barcodeView.decodeSingle(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != 11111) {
            return;
        }

        // A refusal, or an empty grantResults, closes the activity without a result.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    /**
     * barcodeResult puts the decoded text under "hash" and calls finish(), which returns it with
     * RESULT_OK. possibleResultPoints is left empty, so candidate points are not drawn.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Intent data = new Intent();
            data.putExtra("hash", result.getText());
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
