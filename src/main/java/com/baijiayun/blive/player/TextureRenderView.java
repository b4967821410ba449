package com.baijiayun.blive.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;

/**
 * The TextureView a mixed stream renders into. While a stream with video plays it shows one plain
 * frame; the frame is drawn again whenever the surface becomes available or changes size.
 */
public class TextureRenderView extends TextureView implements BLiveView, TextureView.SurfaceTextureListener {
    private static final int FRAME_COLOR = Color.DKGRAY;

    private volatile boolean frameShown = false;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void showStreamFrame(boolean show) {
        frameShown = show;
        drawFrame();
    }

    private void drawFrame() {
        // Without a surface there is nothing to draw on yet; onSurfaceTextureAvailable draws later.
        if (!isAvailable()) {
            return;
        }
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        if (frameShown) {
            canvas.drawColor(FRAME_COLOR);
        } else {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        unlockCanvasAndPost(canvas);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        drawFrame();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        drawFrame();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
