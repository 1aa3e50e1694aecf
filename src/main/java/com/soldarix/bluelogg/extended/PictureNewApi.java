/*
 * Shows full-screen dialogs that either capture a still photo with the camera2 API into a given
 * file or display a photo that already exists. showDialog picks the preview when the file exists
 * and the capture dialog otherwise. In the capture dialog, the TextureView listener opens the
 * first camera once its surface exists, and stateCallback stores the device and starts a repeating
 * preview. The capture button calls savePicture, which opens a second session with a JPEG
 * ImageReader; the image is decoded, turned upright when landscape, and written to the shared file
 * field. initialize must run first, because activity and shutter come from it, and closeCamera
 * releases the device and reader whenever a capture dialog is left.
 */
package com.soldarix.bluelogg.extended;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera2 implementation of Picture; one instance keeps one camera device, reader and target file
 * at a time, so opening a new capture dialog reuses and overwrites these fields.
 */
public class PictureNewApi extends Picture {

    private final Logger log = LoggerFactory.getLogger(PictureNewApi.class);
    private Activity activity;
    /**
     * Target path, set by takePicture and previewPicture; the image listener writes to it later on
     * the background thread, and the retake buttons read it again.
     */
    private File file;
    private final String TAG = "Picture";
    /**
     * May be null; when set, it gets pictureStatus(0) before a dialog is built and
     * pictureStatus(1) once that dialog is shown.
     */
    private PictureInterface parent;
    /**
     * Prepared once in initialize and restarted on every capture click.
     */
    private MediaPlayer shutter;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Preview buffer size, taken in openCamera from the camera's SurfaceTexture sizes and applied
     * in createCameraPreview.
     */
    private Size imageDimension;
    /**
     * Holds the reader from the latest savePicture so closeCamera can close it.
     */
    private ImageReader imageReader;

    /**
     * The TextureView of the current capture dialog; both the preview session and the
     * still-capture session draw on its surface.
     */
    private TextureView textureView;

    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest.Builder captureRequestBuilder;
    protected CameraDevice cameraDevice;

    /**
     * Only the "available" callback acts, so the camera opens after the dialog's TextureView has a
     * surface, which createCameraPreview needs.
     */
    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView that the listener side is responsible for
            // releasing the SurfaceTexture.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public void initialize(Activity activity, PictureInterface parent) {
        this.activity = activity;
        this.parent = parent;
        try {
            // The asset is opened as a descriptor plus offset and length, because the sound is
            // read from inside the app package.
            AssetFileDescriptor afd = activity.getAssets().openFd("shutter.mp3");
            shutter = new MediaPlayer();
            try {
                shutter.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Runs whether or not setDataSource throws, so the descriptor never stays open.
                afd.close();
            }
            // Prepared synchronously here so that start() in the capture click can play at once.
            shutter.prepare();
            log.info("PictureNewApi.class initialized!");
        } catch (IOException e) {
            log.error("initialize", e);
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored in the field so createCameraPreview, savePicture and closeCamera all reach
            // the opened device.
            cameraDevice = camera;
            //If we open a camera, we call the createCameraPreview method
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // Clearing the field makes a later savePicture log and return instead of using a lost
            // device.
            device.close();
            PictureNewApi.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {

            // The parameter named cameraDevice shadows the field, so the field is reached through
            // PictureNewApi.this; it is closed and cleared like on disconnect.
            if (PictureNewApi.this.cameraDevice != null) {
                PictureNewApi.this.cameraDevice.close();
            }
            PictureNewApi.this.cameraDevice = null;

            String error;
            // The numeric code is turned into a name only for the log; the user sees nothing.
            switch (i) {
                case ERROR_CAMERA_DEVICE:
                    error = "ERROR_CAMERA_DEVICE";
                    break;
                case ERROR_CAMERA_DISABLED:
                    error = "ERROR_CAMERA_DISABLED";
                    break;
                case ERROR_CAMERA_IN_USE:
                    error = "ERROR_CAMERA_IN_USE";
                    break;
                case ERROR_CAMERA_SERVICE:
                    error = "ERROR_CAMERA_SERVICE";
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    error = "ERROR_MAX_CAMERAS_IN_USE";
                    break;
                default:
                    error = "UNKNOW";
            }
            log.error("CameraDevice.StateCallback ERROR: {}", error);
        }
    };

    /**
     * Requires textureView to have a surface, imageDimension to be set by openCamera, and
     * cameraDevice to be open, which the callback order guarantees.
     */
    protected void createCameraPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizing the texture buffer to a size the camera reports for SurfaceTexture keeps the
            // preview stream configurable.
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
            Surface surface = new Surface(texture);

            HandlerThread backgroundThread;
            // Each call starts its own handler thread for session callbacks and frames; it quits
            // when the session fails to configure or closes.
            backgroundThread = new HandlerThread("Camera Background");
            backgroundThread.start();
            final Handler mBackgroundHandler = new Handler(backgroundThread.getLooper());
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);

            // A session with only the preview surface; creating the capture session in savePicture
            // closes this one, which triggers onClosed and quits its thread.
            cameraDevice.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            //The camera is already closed
                            if (null == cameraDevice) {
                                return;
                            }
                            // When the session is ready, we start displaying the preview.
                            cameraCaptureSessions = cameraCaptureSession;
                            // Auto control mode lets the device run its own focus, exposure and
                            // white balance.
                            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            try {
                                // The repeating request keeps preview frames flowing until the
                                // session closes; no per-frame callback is passed.
                                cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                log.error("CameraCaptureSession.StateCallback", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            backgroundThread.quitSafely();
                        }

                        @Override
                        public void onClosed(CameraCaptureSession cameraCaptureSession) {
                            backgroundThread.quitSafely();
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            log.error("createCameraPreview", e);
        }
    }

    /**
     * Always picks the first id from getCameraIdList and needs activity from initialize.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            if (manager != null && manager.getCameraIdList().length > 0) {
                String cameraId = manager.getCameraIdList()[0];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Takes the first entry of the size list in the order the map reports it.
                imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];
                // Without camera permission the camera is not opened
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // A null handler makes the state callbacks run on the calling thread's looper,
                // here the UI thread.
                manager.openCamera(cameraId, stateCallback, null);
            } else {
                // Reached when there is no CameraManager or no camera; the OK button only closes
                // the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.internal_error)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        })
                        .create()
                        .show();
            }
        } catch (CameraAccessException e) {
            log.error("openCamera", e);
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.internal_error)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Reports status 0 here; the chosen method reports 0 again itself.
     */
    @Override
    public void showDialog(File file) {
        if (parent != null)
            parent.pictureStatus(0);
        // An existing file goes straight to the preview with a fixed title; a missing one opens
        // the capture dialog.
        if (file.exists())
            previewPicture("TEST", file, null);
        else
            takePicture(file, null);
    }

    /**
     * Same choice as above but without a status call of its own, and it forwards the dismiss
     * listener.
     */
    @Override
    public void showDialog(File file, DialogInterface.OnDismissListener onDismiss) {
        if (file.exists())
            previewPicture("TEST", file, onDismiss);
        else
            takePicture(file, onDismiss);
    }

    @Override
    public void takePicture(File pictureFile, final DialogInterface.OnDismissListener onDismiss) {
        if (parent != null)
            parent.pictureStatus(0);
        // Kept in the field because the image listener and the retake button need it after this
        // method returns.
        file = pictureFile;
        final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
        // Back or cancel also releases the camera and forwards onDismiss, like the close button.
        dialog.setOnCancelListener(dialogInterface -> {
            closeCamera();
            if (onDismiss != null)
                onDismiss.onDismiss(dialogInterface);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture_new_api);
        if (dialog.getWindow() != null) {
            // Width and height MATCH_PARENT make the dialog fill the screen.
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.setOnShowListener(dialogInterface -> {
            if (parent != null)
                parent.pictureStatus(1);
        });

        // Without a texture view in the layout the dialog is never shown and the camera never
        // opens.
        textureView = dialog.findViewById(R.id.texture);
        if (textureView == null)
            return;

        // Set before show, so openCamera runs as soon as the surface is created.
        textureView.setSurfaceTextureListener(textureListener);
        Button captureButton = dialog.findViewById(R.id.button_capture);
        Button btnPreview = dialog.findViewById(R.id.btn_preview);
        Button btnClose = dialog.findViewById(R.id.btn_close);

        // After one capture, the capture button is replaced by the retake button, so each dialog
        // takes at most one shot.
        captureButton.setOnClickListener(v -> {
            savePicture();
            shutter.start();
            captureButton.setVisibility(View.GONE);
            btnPreview.setVisibility(View.VISIBLE);
        });

        // Releases the camera and opens a fresh capture dialog for the same file before dismissing
        // this one; the next capture overwrites the file.
        btnPreview.setOnClickListener(v -> {
            closeCamera();
            takePicture(file, onDismiss);
            dialog.dismiss();
        });

        btnClose.setOnClickListener(v -> {
            closeCamera();
            if (onDismiss != null)
                dialog.setOnDismissListener(onDismiss);
            dialog.dismiss();
        });
        btnPreview.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Needs an open device from stateCallback and the current textureView; it returns early after
     * closeCamera or a disconnect.
     */
    protected void savePicture() {
        if (null == cameraDevice) {
            Log.e(TAG, "cameraDevice is null");
            log.error("savePicture: cameraDevice is null");
            return;
        }
        try {
            // A new thread per capture; it quits when the capture session closes or fails to
            // configure.
            HandlerThread backgroundThread = new HandlerThread("Camera Background");
            backgroundThread.start();
            final Handler mBackgroundHandler = new Handler(backgroundThread.getLooper());

            // Fixed 640x480 JPEG output, and the reader holds at most one image at a time.
            Size imageSize = new Size(640, 480);
            ImageReader reader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader = reader;
            List<Surface> outputSurfaces = new ArrayList<>(2);
            outputSurfaces.add(reader.getSurface());
            // The preview surface is part of the session too, but the request below targets only
            // the reader.
            outputSurfaces.add(new Surface(textureView.getSurfaceTexture()));
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(reader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            // Orientation
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // For example, a display at ROTATION_90 gives a JPEG orientation of 0 from the table
            // below.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

            ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        // The JPEG bytes sit in plane 0; the whole buffer capacity is copied out
                        // and saved.
                        image = reader.acquireLatestImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        save(bytes);
                    } catch (Exception e) {
                        log.error("onImageAvailable", e);
                    } finally {
                        if (image != null) {
                            image.close();
                        }
                    }
                }

                // Decodes the JPEG and, when it is wider than tall (640x480 here), applies the
                // inherited rotate by 90 degrees to get a portrait image, then writes it at
                // quality 100 to the current file.
                private void save(byte[] bytes) throws IOException {
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(file);

                        // Creating the rotate picture.
                        Bitmap out = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (out.getWidth() > out.getHeight()) {
                            out = PictureNewApi.this.rotate(out, 90);
                        }
                        out.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    } finally {
                        if (null != output) {
                            output.close();
                        }
                    }
                }
            };
            // Images are handled on the background handler, so decoding and file writing stay off
            // the UI thread.
            reader.setOnImageAvailableListener(readerListener, mBackgroundHandler);

            final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                }
            };

            // The still capture is sent only once the new session reports it is configured.
            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        session.capture(captureBuilder.build(), captureListener, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        log.error("createCaptureSession:onConfigured", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    backgroundThread.quitSafely();
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    backgroundThread.quitSafely();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            log.error("savePicture", e);
        }
    }

    /**
     * Shows the image at imgFile full screen and lets the user close it or start a new capture for
     * the same file.
     */
    @Override
    public void previewPicture(String title, File imgFile, final DialogInterface.OnDismissListener onDismiss) {
        if (parent != null)
            parent.pictureStatus(0);
        this.file = imgFile;
        final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture_preview);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        dialog.setOnShowListener(dialogInterface -> {
            if (parent != null)
                parent.pictureStatus(1);
        });
        final Button refreshButton = dialog.findViewById(R.id.btn_new_picture);
        // Deletes the old image before opening the capture dialog, so a cancelled retake leaves no
        // file.
        refreshButton.setOnClickListener(v -> {
            if (file.exists())
                file.delete();
            takePicture(file, onDismiss);
            dialog.dismiss();
        });

        ImageView img = dialog.findViewById(R.id.img_preview);
        // Decodes the whole file at its stored size.
        img.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));

        final View closeButton = dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(v -> {
            if (onDismiss != null)
                dialog.setOnDismissListener(onDismiss);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Clearing both fields makes later calls skip already released objects, and makes savePicture
     * stop at its null check.
     */
    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    static {
        // Display rotation to JPEG orientation degrees equals 90 minus the display angle, mod 360:
        // 0 to 90, 90 to 0, 180 to 270 and 270 to 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
