/*
 * onCreate loads the picture from the intent's URI, finishing at once when that fails, and builds
 * a CropView with OK and Cancel buttons. CropView keeps the frame in bitmap pixels: it draws the
 * frame scaled and converts drags back to bitmap pixels. saveCrop can therefore cut the bitmap
 * with the rect as it is. OK writes the framed part as WEBP and stores its path in the
 * preferences; Cancel finishes without a result.
 */
package com.cropview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import app.speech.AppUtil;

/**
 * Crops the picture in the intent's data to the screen's shape for the main screen's background:
 * a frame of that shape is moved over the picture, OK writes the framed part to the icon folder
 * and makes it the background picture (m_sBackground), Cancel keeps the whole picture.
 */
public class CropImageActivity extends Activity {
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            finish();
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The aspect is screen width over height; Math.max guards against a zero height.
        cropView = new CropView(this, bitmap, (float) dm.widthPixels / Math.max(1, dm.heightPixels));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> saveCrop());
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    void saveCrop() {
        Rect r = cropView.getCropRect();
        try {
            // The rect is in bitmap pixels and kept inside the bitmap, so it goes straight to
            // createBitmap.
            Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            File file = new File(AppUtil.getIconDir(this, true), "desktop._webp");
            try (FileOutputStream out = new FileOutputStream(file)) {
                part.compress(Bitmap.CompressFormat.WEBP, 100, out);
            }
            AppUtil.getPrefsEditor(this).putString("m_sBackground", file.getAbsolutePath())
                    .putInt("background_style", 2).apply();
            AppUtil.initialized = true;
            // Reached only when the file and the preference were written. On an exception no
            // result is set, and the caller gets RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (Exception e) {
            // the whole picture stays the background
        }
        finish();
    }

    /** Shows the picture fitted to the view and the crop frame, which a drag moves. */
    static class CropView extends View {
        private final Bitmap bitmap;
        private final Rect crop = new Rect();
        private final Paint paint = new Paint();
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            this.bitmap = bitmap;
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Starts at full width and derives the height; when that is taller than the picture it
            // uses the full height instead. Example: a 2000 by 1000 picture with aspect 0.5 gives
            // height 4000, which is too tall, so the frame is 500 by 1000.
            int cw = w, ch = Math.round(w / aspect);
            if (ch > h) {
                ch = h;
                cw = Math.min(w, Math.round(h * aspect));
            }
            // Centres the frame in the picture: in the example above it starts at (750, 0).
            crop.set((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
        }

        Rect getCropRect() {
            return crop;
        }

        private float scale() {
            // Before layout the view has no size; returning 1 avoids dividing by zero in
            // onTouchEvent.
            if (getWidth() == 0 || getHeight() == 0) return 1f;
            // Fits the whole picture, drawn from the top-left corner, so view and bitmap
            // coordinates differ only by this factor.
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth() * s, bitmap.getHeight() * s), null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.YELLOW);
            canvas.drawRect(crop.left * s, crop.top * s, crop.right * s, crop.bottom * s, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float s = scale();
                // Converts the finger's movement from view pixels to bitmap pixels: at scale 0.5 a
                // 20 px drag moves the frame 40 px.
                int dx = Math.round((ev.getX() - lastX) / s), dy = Math.round((ev.getY() - lastY) / s);
                // Clamps the move so the frame stays inside the picture; the frame's size never
                // changes.
                dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                crop.offset(dx, dy);
                invalidate();
            }
            // Updated on every event, including the down, so the first move is measured from where
            // the finger landed.
            lastX = ev.getX();
            lastY = ev.getY();
            return true;
        }
    }
}
