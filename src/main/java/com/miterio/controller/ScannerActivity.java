/*
 * Shows a back-camera preview and runs ML Kit barcode detection on its frames, returning the first
 * barcode's raw value to the caller as the "data" extra with RESULT_OK. onCreate checks the camera
 * permission, and startCamera runs either directly or from the permission callback. Once the
 * camera provider is ready, bindUseCases binds the preview and then the analysis, on the main
 * thread. Frames are analyzed on a single background thread, and scanImage hands a found value
 * back to the UI thread, which ends the activity.
 */
package com.miterio.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.miterio.motp.pro.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScannerActivity extends AppCompatActivity {

    private ImageButton closeButton;
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner barcodeScanner;
    private ExecutorService analysisExecutor;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. A denied permission only shows a toast and leaves the
     * screen open with no camera.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        startCamera();
                    } else {
                        Toast.makeText(ScannerActivity.this, "camera permission denied", Toast.LENGTH_LONG).show();
                    }
                }
            });

    /**
     * Reads this.cameraSelector, which bindPreview assigns, so it must run after bindPreview. Each
     * frame goes to scanImage, which is then responsible for closing it.
     */
    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        this.barcodeScanner = BarcodeScanning.getClient();
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        this.analysisExecutor = Executors.newSingleThreadExecutor();
        analysis.setAnalyzer(this.analysisExecutor, new ImageAnalysis.Analyzer() {

            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {

                scanImage(barcodeScanner, imageProxy);
            }
        });

        // Binding to this lifecycle lets CameraX start and stop the stream with the activity, so
        // no explicit unbind is done here.
        cameraProvider.bindToLifecycle(this, this.cameraSelector, analysis);

    }

    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {

        Preview preview = new Preview.Builder().build();
        this.cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraProvider.bindToLifecycle(this, this.cameraSelector, preview);
    }

    /**
     * Has a side effect: when the permission is missing it launches the request and returns false,
     * and the camera is then started from the launcher's callback instead.
     */
    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            this.permissionLauncher.launch(android.Manifest.permission.CAMERA);
            return false;
        }
        return true;
    }

    private void returnResult(final String value) {

        // ML Kit success listeners may run off the main thread, so setting the result and
        // finishing are posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra("data", value);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Runs from the future's listener, so get() returns at once instead of blocking. If either
     * exception is thrown, it is ignored and no use case is bound.
     */
    private void bindUseCases() {
        try {
            this.cameraProvider = this.cameraProviderFuture.get();
            this.bindPreview(this.cameraProvider);
            this.bindImageAnalysis(this.cameraProvider);
        } catch (ExecutionException e) {
        } catch (InterruptedException e) {
        }
    }

    private void scanImage(BarcodeScanner barcodeScanner, final ImageProxy imageProxy) {
        // Passing the rotation lets ML Kit read the frame upright whatever the device orientation.
        final InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
        barcodeScanner.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // An empty list means no barcode was in this frame; nothing happens and
                        // the next frame is analyzed. When several are found, only the first is
                        // returned.
                        if (barcodes.size() > 0) {
                            Barcode barcode = barcodes.get(0);
                            String rawValue = barcode.getRawValue();
                            returnResult(rawValue);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("測試", "onFailure: " + e.getLocalizedMessage());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    @Override
                    public void onComplete(Task<List<Barcode>> task) {
                        // Closing happens here on both success and failure; with ImageAnalysis's
                        // default strategy, no further frames are delivered until the current one
                        // is closed.
                        imageProxy.close();
                    }
                });
    }

    private void startCamera() {

        // The provider is obtained asynchronously; binding waits for the listener on the main
        // executor.
        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        this.cameraProviderFuture.addListener(() -> {
            bindUseCases();
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onBackPressed() {
        // Back and the close button both report RESULT_OK with no intent, so the caller tells a
        // cancel from a scan by the missing "data" extra, not by the result code.
        this.setResult(RESULT_OK, null);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the camera was never bound, for example after a denied permission.
        if (this.analysisExecutor != null) {
            this.analysisExecutor.shutdown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        this.closeButton = this.findViewById(R.id.ibClose);

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, null);
                finish();
            }
        });

        this.previewView = this.findViewById(R.id.pvCamera);

        // When this returns false, the request has already been launched and the callback calls
        // startCamera.
        if (this.hasCameraPermission()) {
            this.startCamera();
        }
    }
}
