/*
 * Opens a full-screen editor where a photo can be rotated, square-cropped, drawn on and given one
 * text or emoji overlay, then sent with a caption. The Drawing view holds the working bitmap, the
 * strokes in image pixel coordinates and the overlay. It paints them with one routine both on
 * screen and into the exported JPEG. The file is rewritten only when something changed, and it is
 * deleted when the dialog closes without a send.
 */
package org.tordanex.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class PhotoEditor {
    /**
     * Receives the photo file and caption after a successful send; the editor no longer deletes
     * the file after that.
     */
    interface Listener { void send(File file, String caption); }

    private final MainActivity activity;
    private final File file;
    private final Listener listener;
    private Dialog dialog;
    private Drawing drawing;
    private EditText caption;
    /**
     * Set just before dismissing on send, so the dismiss listener keeps the file and a second send
     * is ignored.
     */
    private boolean sent;
    /**
     * True after a rotation or crop; these change no strokes or overlay but still require
     * re-encoding.
     */
    private boolean modified;

    PhotoEditor(MainActivity activity, File file, Listener listener) {
        this.activity = activity;
        this.file = file;
        this.listener = listener;
    }

    private int dp(int value) { return Ui.dp(activity, value); }

    void show() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Decodes at full resolution. A null result means the file can't be read as an image, so
        // it is deleted and no dialog opens.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            file.delete();
            activity.toast("Foto non disponibile");
            return;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        drawing = new Drawing(bitmap);
        root.addView(drawing, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(activity);
        top.setBackgroundColor(0x44000000);
        top.addView(Ui.icon(activity, "close", Color.WHITE, "Annulla",
                new View.OnClickListener() { public void onClick(View v) { dismiss(); } }),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        String[] keys = {"crop", "ib_emoji", "text", "edit"};
        String[] labels = {"Ritaglia e ruota", "Emoji", "Testo", "Disegna"};
        // The icon index picks the action: 0 opens the rotate and crop menu, 1 the emoji picker, 2
        // the text prompt, and 3 toggles freehand drawing.
        for (int index = 0; index < keys.length; index++) {
            final int action = index;
            top.addView(Ui.icon(activity, keys[index], Color.WHITE, labels[index], new View.OnClickListener() {
                public void onClick(View v) {
                    if (action == 0) cropMenu();
                    else if (action == 1) editText(true);
                    else if (action == 2) editText(false);
                    else {
                        drawing.drawMode = !drawing.drawMode;
                        drawing.invalidate();
                        activity.toast(drawing.drawMode ? "Disegno attivo: trascina sulla foto" : "Disegno disattivato");
                    }
                }
            }), new LinearLayout.LayoutParams(dp(44), dp(48)));
        }
        root.addView(top, new FrameLayout.LayoutParams(-1, dp(48), Gravity.TOP));
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setGravity(Gravity.BOTTOM);
        bottom.setPadding(dp(10), dp(10), dp(10), dp(16));
        caption = new EditText(activity);
        caption.setTextSize(15);
        caption.setTextColor(Color.WHITE);
        caption.setHintTextColor(0xFFDDDDDD);
        caption.setHint(L.tr(activity, "Aggiungi una didascalia…"));
        caption.setMaxLines(3);
        caption.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1024) });
        caption.setPadding(dp(16), dp(10), dp(12), dp(10));
        caption.setBackgroundDrawable(Ui.shape(activity, 0xCC30373D, 24));
        bottom.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
        View sendButton = Ui.fab(activity, "input_send", "Invia foto", new View.OnClickListener() {
            public void onClick(View v) { send(); }
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        sendParams.leftMargin = dp(10);
        bottom.addView(sendButton, sendParams);
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        dialog.setContentView(root);
        // FLAG_SECURE keeps the editor out of screenshots and off non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs on every close, including the close icon; unless send has set sent, the photo
            // file is removed.
            public void onDismiss(DialogInterface dismissedDialog) { if (!sent) file.delete(); }
        });
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
    }

    private void cropMenu() {
        new AlertDialog.Builder(activity).setItems(L.list(activity, new String[]{
                "Ruota di 90°", "Ritaglio quadrato", "Annulla ultimo disegno"
        }), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Item 2 undoes the last stroke, or clears the text overlay once no strokes
                // remain.
                if (which == 2) {
                    if (!drawing.paths.isEmpty()) drawing.paths.remove(drawing.paths.size() - 1);
                    else drawing.overlay = "";
                } else {
                    Bitmap source = drawing.image;
                    Bitmap changed;
                    if (which == 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(90);
                        changed = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                                source.getHeight(), matrix, true);
                    } else {
                        // Takes the largest centered square: a 4000x3000 image gives side 3000,
                        // left 500, top 0.
                        int side = Math.min(source.getWidth(), source.getHeight());
                        changed = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                                (source.getHeight() - side) / 2, side, side);
                    }
                    modified = true;
                    drawing.image = changed;
                    // Strokes are in the old image's pixel coordinates, so any rotation or crop
                    // drops them. The overlay is kept and laid out again from the new size.
                    drawing.paths.clear();
                }
                drawing.invalidate();
            }
        }).show();
    }

    /**
     * Asks for overlay text, with an emoji panel below the field when emoji is true. OK replaces
     * any previous overlay and turns drawing off so touches stop adding strokes; Annulla changes
     * nothing.
     */
    private void editText(boolean emoji) {
        LinearLayout content = Ui.col(activity);
        final EditText input = new EditText(activity);
        input.setHint(L.tr(activity, emoji ? "Scegli emoji" : "Scrivi sulla foto"));
        content.addView(input);
        if (emoji) {
            content.addView(new EmojiAssets.Panel(activity, input),
                    new LinearLayout.LayoutParams(-1, dp(240)));
        }
        new AlertDialog.Builder(activity).setTitle(L.tr(activity, emoji ? "Emoji" : "Testo"))
                .setView(content).setNegativeButton(L.tr(activity, "Annulla"), null)
                .setPositiveButton(L.tr(activity, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        drawing.overlay = input.getText().toString();
                        drawing.drawMode = false;
                        drawing.invalidate();
                    }
                }).show();
    }

    private void send() {
        if (sent) return;
        try {
            // With no strokes, no overlay and no rotation or crop, the original file goes out
            // untouched. Otherwise the image is repainted at full size and written over the same
            // file as JPEG quality 88.
            if (!drawing.paths.isEmpty() || drawing.overlay.length() > 0 || modified) {
                Bitmap output = Bitmap.createBitmap(drawing.image.getWidth(), drawing.image.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                drawing.paintImage(canvas);
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    // compress reports failure by returning false; the IOException routes that to
                    // the save-failed toast, leaving sent false and the editor open.
                    if (!output.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                        throw new IOException();
                    }
                } finally {
                    stream.close();
                    output.recycle();
                }
            }
            // Set before dismiss so the dismiss listener keeps the file; the caption is read while
            // the dialog still exists.
            sent = true;
            String value = caption.getText().toString();
            dialog.dismiss();
            listener.send(file, value);
        } catch (Exception error) {
            activity.toast("Impossibile salvare la foto");
        } catch (OutOfMemoryError memory) {
            activity.toast("Memoria insufficiente per modificare la foto");
        }
    }

    void dismiss() { if (dialog != null) dialog.dismiss(); }

    /**
     * Shows the image fitted inside the view and turns touches into strokes in image pixel
     * coordinates. target records where the image landed on screen for that mapping.
     */
    private final class Drawing extends View {
        Bitmap image;
        final ArrayList<Path> paths = new ArrayList<Path>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF target = new RectF();
        Path active;
        boolean drawMode;
        String overlay = "";

        Drawing(Bitmap source) { super(activity); image = source; }

        @Override protected void onDraw(Canvas canvas) {
            // Fits without cropping: a 4000x3000 image in a 1080x1920 view gives ratio 0.27 and a
            // 1080x810 target centered at top 555.
            float ratio = Math.min((float) getWidth() / image.getWidth(),
                    (float) getHeight() / image.getHeight());
            float width = image.getWidth() * ratio;
            float height = image.getHeight() * ratio;
            target.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            canvas.save();
            // Translating and scaling the canvas lets paintImage work in image pixels here exactly
            // as it does for the export.
            canvas.translate(target.left, target.top);
            canvas.scale(ratio, ratio);
            paintImage(canvas);
            canvas.restore();
        }

        void paintImage(Canvas canvas) {
            // The shared paint is left in stroke or fill style by the previous call, so style and
            // color are reset first. Opaque white keeps the bitmap drawn at full alpha.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(image, 0, 0, paint);
            paint.setColor(0xFFFFD600);
            // Stroke width scales with the image, at least 4 px; a 4000 px wide image gets about
            // 22 px.
            paint.setStrokeWidth(Math.max(4f, image.getWidth() / 180f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            for (Path item : paths) canvas.drawPath(item, paint);
            if (overlay.length() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // Text is a twelfth of the image width and emoji a tenth. Both wrap at 90% of the
                // width, centered, then shift 5% in and are centered vertically.
                paint.setTextSize(image.getWidth() / 12f);
                TextPaint textPaint = new TextPaint(paint);
                CharSequence label = EmojiAssets.render(activity, overlay,
                        (int) (image.getWidth() / 10f));
                StaticLayout layout = new StaticLayout(label, textPaint,
                        (int) (image.getWidth() * 0.9f), Layout.Alignment.ALIGN_CENTER,
                        1f, 0f, false);
                canvas.save();
                canvas.translate(image.getWidth() * 0.05f, (image.getHeight() - layout.getHeight()) / 2f);
                layout.draw(canvas);
                canvas.restore();
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Returns false while drawing is off, or before the first layout while target is still
            // empty, so the touch is not consumed.
            if (!drawMode || target.width() == 0) return false;
            // Inverts the onDraw transform: in the example above, a touch at (540, 960) maps to
            // (2000, 1500), the image center.
            float x = (event.getX() - target.left) * image.getWidth() / target.width();
            float y = (event.getY() - target.top) * image.getHeight() / target.height();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                active = new Path();
                active.moveTo(x, y);
                paths.add(active);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && active != null) {
                active.lineTo(x, y);
            }
            // Returning true for ACTION_DOWN is what lets the view receive the gesture's following
            // MOVE events.
            invalidate();
            return true;
        }
    }
}
