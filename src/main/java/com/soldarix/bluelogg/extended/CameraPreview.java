package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the live image of a camera (the old Camera API, below Android 5): the preview starts
 * when the surface is created and stops when it is destroyed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Logger log = LoggerFactory.getLogger(CameraPreview.class);

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            log.error("surfaceCreated", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            log.error("surfaceDestroyed", e);
        }
    }
}
