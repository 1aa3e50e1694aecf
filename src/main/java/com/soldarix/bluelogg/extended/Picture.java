/*
 * Takes or shows a photo stored in a given file, using full-screen dialogs built on the legacy
 * Camera API, and plays a shutter sound from the app assets. initialize must run first, because it
 * stores the activity, the status listener and the prepared sound that every dialog uses.
 * showDialog starts a Looper thread and opens previewPicture if the file exists, otherwise
 * takePicture. The preview's "new picture" button deletes the file and moves to takePicture. The
 * file field is shared state: each dialog sets it, and the mPicture callback writes the captured
 * JPEG there. The listener receives WAIT while a dialog is being built and FINISHED once it is
 * shown.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Picture {

    private static final Logger log = LoggerFactory.getLogger(Picture.class);
    /**
     * Optional status listener; each use is null-checked.
     */
    private PictureInterface parent;
    /**
     * Prepared once in initialize and released in close.
     */
    private MediaPlayer shutter;
    private Activity activity;
    /**
     * Target of the most recent takePicture or previewPicture call; mPicture writes to whatever
     * file this holds when the camera returns data.
     */
    private File file;
    /**
     * Long-side to short-side ratio of the chosen preview size, so it is at least 1; the camera
     * dialog uses it to set the preview frame height.
     */
    private double scale;

    public static final int WAIT = 0;
    public static final int FINISHED = 1;

    public interface PictureInterface {
        void pictureStatus(int status);
    }

    /**
     * Devices on Lollipop (API 21) or newer get the PictureNewApi subclass; older devices get this
     * class.
     */
    public static Picture getInstance(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            log.info("Picture instance of PictureNewApi.class");
            return new PictureNewApi();
        }else{
            log.info("Picture instance of Picture.class");
            return new Picture();
        }
    }

    /**
     * An IOException while loading "shutter.mp3" is only logged, so the rest of the setup still
     * takes effect.
     */
    public void initialize(final Activity activity, final PictureInterface parent) {
        this.activity = activity;
        this.parent = parent;

        try {
            AssetFileDescriptor afd = activity.getAssets().openFd("shutter.mp3");
            shutter = new MediaPlayer();
            shutter.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            shutter.prepare();
            log.info("Picture.class initialized!");
        } catch (final IOException e) {
            log.error("initialize", e);
        }
    }

    public void showDialog(final File imageFile) {

        // The dialogs are built on this new thread, which gets its own Looper so their callbacks
        // have a message queue. Looper.loop then keeps the thread running.
        new Thread(() -> {
            Looper.prepare();

            if (parent != null) {
                parent.pictureStatus(WAIT);
            }

            if (imageFile.exists()) {
                previewPicture("TEST", imageFile, null);
            } else {
                takePicture(imageFile, null);
            }

            Looper.loop();
        }).start();
    }

    /**
     * Unlike the other overload, this one sends no WAIT itself, although takePicture and
     * previewPicture still do. It passes the dismiss listener on to the dialog.
     */
    public void showDialog(final File imageFile, final DialogInterface.OnDismissListener dismiss){
        new Thread(() -> {
            Looper.prepare();

            if (imageFile.exists()) {
                previewPicture("TEST", imageFile, dismiss);
            } else {
                takePicture(imageFile, dismiss);
            }

            Looper.loop();
        }).start();
    }

    /**
     * With more than one camera, Camera.open() with no argument opens the first back-facing one;
     * otherwise camera id 0 is opened. Any failure is logged and null is returned.
     */
    private Camera getCameraInstance() {
        Camera instance = null;
        int cameraCount = Camera.getNumberOfCameras();
        try {
            if (cameraCount > 1) {
                instance = Camera.open(); //back camera
            } else {
                instance = Camera.open(0);
            }
        } catch (Exception e) {
            log.error("getCameraInstance", e);
        }
        return instance;
    }

    /**
     * Builds the capture dialog: it opens the camera, picks the picture and preview sizes, adds
     * the live preview, and wires the capture, retake and close buttons.
     */
    public void takePicture(File imageFile, DialogInterface.OnDismissListener dismiss) {
        if (parent != null)
            parent.pictureStatus(WAIT);

        this.file = imageFile;
        final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        //Below block used to set the camera
        final Camera instance = getCameraInstance();
        Camera.Parameters params = instance.getParameters();
        // The JPEG rotation is 90° when the device has several cameras and 270° when it has only
        // one.
        if (Camera.getNumberOfCameras() > 1) {
            params.setRotation(90);
        }else{
            params.setRotation(270);
        }

        // Screen size in pixels; a preview size is picked by comparing against its width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        // 640×480 is preferred. Camera.Size equality compares width and height, so contains
        // matches by value.
        Camera.Size size_CameraPicture = instance.new Size(640, 480);

        if(!pictureSizes.contains(size_CameraPicture)){
            // Falls back to the narrower of the first and last supported sizes. For example, a
            // list running from 4000 down to 320 wide picks the last one, 320.
            if(pictureSizes.get(0).width < pictureSizes.get(pictureSizes.size()-1).width)
                size_CameraPicture = pictureSizes.get(0);
            else
                size_CameraPicture = pictureSizes.get(pictureSizes.size()-1);

        }

        params.setPictureSize(size_CameraPicture.width, size_CameraPicture.height);
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // There is no break, so the last listed size wider than the screen wins. For 1920×1080 the
        // ratio is 0.5625, which is inverted to about 1.78. If no size is wider, the preview size
        // is not set here and scale keeps its previous value.
        for (Camera.Size s : sizes){
            if (s.width > size.x)  {
                params.setPreviewSize(s.width, s.height);
                scale = (double) s.height / (double) s.width;

                if (scale < 1.0){
                    scale = 1 / scale;
                }
            }
        }
        try {
            // Auto focus is requested only when the device declares the autofocus feature.
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                // set the focus mode
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        } catch (Exception ex) {
            log.error("params.setFocusMode", ex);
        }

        try {
            // A rejected parameter set is only logged, and the camera keeps its previous settings.
            instance.setParameters(params);
        } catch (Exception e) {
            log.error("mCamera.setParameters", e);
        }

        // change the orientation of the preview in the right way
        instance.setDisplayOrientation(90);

        //Create a new Preview view and add it to the dialog.
        final CameraPreview mPreview = new CameraPreview(activity, instance);
        final FrameLayout preview = dialog.findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        // After the dialog is shown, the frame height becomes its width times scale, e.g. 1080 ×
        // 1.78 ≈ 1920. Then FINISHED is reported.
        dialog.setOnShowListener(dialog1 -> {
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.height = (int) (preview.getWidth() * scale);
            preview.setLayoutParams(layoutParams);

            if (parent != null)
                parent.pictureStatus(FINISHED);
        });

        final Button buttonTake = dialog.findViewById(R.id.button_capture);
        final Button buttonNew = dialog.findViewById(R.id.btn_preview);

        final Button btnClose = dialog.findViewById(R.id.btn_close);
        buttonTake.setOnClickListener(view -> {
            // mPicture is passed as the JPEG callback. After a capture the legacy camera stops its
            // preview, so the retake button must restart it.
            instance.takePicture(null, null, mPicture);
            shutter.start();
            buttonTake.setVisibility(View.GONE);
            buttonNew.setVisibility(View.VISIBLE);
        });

        buttonNew.setOnClickListener(v -> {
            // Resumes the live view for a retake. The next capture overwrites the same file.
            instance.startPreview();
            buttonTake.setVisibility(View.VISIBLE);
            buttonNew.setVisibility(View.GONE);
        });

        //listener close
        btnClose.setOnClickListener(view -> {
            // The caller's dismiss listener is attached only at this point, just before the close
            // button dismisses the dialog.
            if(dismiss != null)
                dialog.setOnDismissListener(dismiss);
            dialog.dismiss();
        });

        // The retake button stays hidden until the first capture.
        buttonNew.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Shows the image already saved in the file, with buttons to replace it or close the dialog.
     */
    public void previewPicture(String title, final File imageFile, DialogInterface.OnDismissListener dismiss){
        if(parent!=null)
            parent.pictureStatus(WAIT);

        this.file = imageFile;
        final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture_preview);
        if(dialog.getWindow()!=null){
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.setOnShowListener(dialog1 -> {
            if (parent != null)
                parent.pictureStatus(FINISHED);
        });

        final Button newPicture = dialog.findViewById(R.id.btn_new_picture);
        final File picture = imageFile;
        newPicture.setOnClickListener(view -> {
            // Uses the file field, which equals imageFile unless a later call has changed it. The
            // dismiss listener is not attached to this dialog; it is handed on to the new capture
            // dialog.
            if(this.file.exists()){
                this.file.delete();
            }

            takePicture(this.file, dismiss);
            dialog.dismiss();
        });

        final ImageView imagePreview = dialog.findViewById(R.id.img_preview);
        // The stored image is decoded at full size.
        final Bitmap bitmap_picture = BitmapFactory.decodeFile(picture.getAbsolutePath());
        imagePreview.setImageBitmap(bitmap_picture);

        final android.view.View btnClose = dialog.findViewById(R.id.btn_close);
        //listener close
        btnClose.setOnClickListener(view -> {
            if(dismiss != null)
                dialog.setOnDismissListener(dismiss);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Receives the JPEG bytes and does nothing when no target file is set. A landscape image is
     * rotated 90° so it is saved as portrait (640×480 becomes 480×640), then re-encoded as JPEG at
     * quality 100. Errors are logged, and the stream is closed by try-with-resources.
     */
    private final Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (file == null) {
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (realImage.getWidth() > realImage.getHeight()) {
                    realImage = rotate(realImage, 90);
                }

                realImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception error) {
                log.error("PictureCallback", error);
            }
        }
    };

    /**
     * Returns a new bitmap rotated by the given degrees. createBitmap shifts the rotated result
     * back into view, so a 90° turn swaps width and height; filtering is on.
     */
    Bitmap rotate(Bitmap realImage, int graus) {
        int w = realImage.getWidth();
        int h = realImage.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(graus);
        return Bitmap.createBitmap(realImage, 0, 0, w, h, matrix, true);
    }

    /**
     * After release the shutter sound is not prepared again unless initialize is called.
     */
    public void close() {
        try {
            if (shutter != null)
                shutter.release();
        } catch (Exception e) {
            log.error("close", e);
        }
    }
}
