/*
 * Builds the app's views and drawables in code: pixel sizes from dp, rounded backgrounds with
 * press and focus overlays, and icon views. An icon uses a drawable resource named with a wa_
 * prefix when one exists and otherwise falls back to a Glyph, which paints a named shape on a
 * 24-unit grid. Avatar paints a bitmap cropped to a circle, or a silhouette placeholder when it
 * has no usable bitmap, and StatusAvatar pins a plus badge beside an Avatar.
 */
package org.tordanex.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
  static final int PAPER = 0xffefeae2;
  static final int ACCENT = 0xff008069;
  static final int GREEN = 0xff075e54;
  static final int INK = 0xff111b21;
  static final int MUTED = 0xff667781;

  static int dp(Context context, float value) {
    // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, and adding 0.5 before
    // truncating gives 26.
    return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * The radius is given in dp and converted here.
   */
  static GradientDrawable shape(Context context, int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  static LinearLayout col(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  static TextView text(Context context, String value, int size, int color) {
    TextView text = new TextView(context);
    text.setText(L.tr(context, value));
    text.setTextSize(size);
    text.setTextColor(color);
    return text;
  }

  static StateListDrawable feedback(Context context, int color, int radius) {
    StateListDrawable drawable = new StateListDrawable();
    // A colour of 0 is a transparent base, so it gets a dark overlay; coloured bases get a grey
    // one. The focused state always uses the dark overlay.
    int overlay = color == 0 ? 0x22000000 : 0x22777777;
    // The pressed and focused overlays are layered over the base, so a coloured base keeps its colour.
    drawable.addState(new int[] {android.R.attr.state_pressed}, new LayerDrawable(new Drawable[] {shape(context, color, radius), shape(context, overlay, radius)}));
    drawable.addState(new int[] {android.R.attr.state_focused}, new LayerDrawable(new Drawable[] {shape(context, color, radius), shape(context, 0x22000000, radius)}));
    // The empty state set matches anything, so it must come last: StateListDrawable uses the first
    // matching entry.
    drawable.addState(new int[0], shape(context, color, radius));
    return drawable;
  }

  static int drawable(Context context, String name) {
    // getIdentifier returns 0 when no such resource exists, which icon() treats as the cue to draw
    // a Glyph.
    return context.getResources().getIdentifier("wa_" + name, "drawable", context.getPackageName());
  }

  static View icon(Context context, String name, int tint, String label, View.OnClickListener listener) {
    int resource = drawable(context, name);
    // Names starting with avatar_ and the name qr always use the Glyph drawing even when a
    // resource exists.
    if (name.startsWith("avatar_") || name.equals("qr")) resource = 0;
    View result;
    if (resource != 0) {
      ImageView image = new ImageView(context);
      image.setImageResource(resource);
      image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      result = image;
    } else result = new Glyph(context, name, tint);
    // Padding in dp: 4 for avatar_ names, 6 for more, ib_attach, ic_camera and ib_emoji, 12 for
    // everything else.
    float pad = name.startsWith("avatar_") ? 4 : name.equals("more") ? 6 : name.equals("ib_attach") ? 6 : name.equals("ic_camera") ? 6 : name.equals("ib_emoji") ? 6 : 12;
    result.setPadding(dp(context, pad), dp(context, pad), dp(context, pad), dp(context, pad));
    result.setContentDescription(L.tr(context, label));
    result.setBackgroundDrawable(feedback(context, 0, 24));
    if (listener != null) result.setOnClickListener(listener);
    return result;
  }

  static View fab(Context context, String name, String label, View.OnClickListener listener) {
    View button = icon(context, name, 0xffffffff, label, listener);
    // Replaces the transparent press background that icon() set with an ACCENT one, keeping the
    // white tint.
    button.setBackgroundDrawable(feedback(context, ACCENT, 40));
    return button;
  }

  static View divider(Context context) {
    View line = new View(context);
    line.setBackgroundColor(0xffeeeeee);
    line.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 1)));
    return line;
  }

  static void placeholder(Canvas canvas, float width, float height, Paint paint) {
    float size = Math.min(width, height);
    float x = width / 2f;
    float y = height / 2f;
    // The Paint is shared with Avatar, so a leftover bitmap shader is cleared before filling. For
    // size 100 the head has radius 14 centred 14 above the middle, and the shoulders span 60 wide,
    // from 8 to 46 below it.
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffcfd7da);
    canvas.drawCircle(x, y, size / 2f, paint);
    paint.setColor(0xfff4f6f7);
    canvas.drawCircle(x, y - size * 0.14f, size * 0.14f, paint);
    canvas.drawOval(new RectF(x - size * 0.30f, y + size * 0.08f, x + size * 0.30f, y + size * 0.46f), paint);
  }

  static final class Avatar extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private BitmapShader shader;
    /**
     * Together with width and height, records what the shader was last built for.
     */
    private Bitmap previous;
    private int width;
    private int height;

    Avatar(Context context) {
      super(context);
      setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      Drawable source = getDrawable();
      // Only a BitmapDrawable is painted; any other drawable, no drawable, or a recycled bitmap
      // shows the placeholder instead.
      Bitmap bitmap = source instanceof BitmapDrawable ? ((BitmapDrawable) source).getBitmap() : null;
      if (bitmap == null || bitmap.isRecycled()) {
        placeholder(canvas, getWidth(), getHeight(), paint);
        return;
      }
      // Rebuild the center-crop shader only when the bitmap or size changes.
      if (previous != bitmap || width != getWidth() || height != getHeight()) {
        previous = bitmap;
        width = getWidth();
        height = getHeight();
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Center-crop: the larger ratio fills the view and the overflow is centred. A 200x100
        // bitmap in a 100x100 view keeps scale 1 and shifts left by 50.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);
      }
      paint.setShader(shader);
      // The circle's diameter is the shorter side; the shader is removed afterwards so the paint
      // is left plain.
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
      paint.setShader(null);
    }
  }

  static final class Glyph extends View {
    final String name;
    final int color;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Glyph(Context context, String name, int color) {
      super(context);
      this.name = name;
      this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // side is the padded content square; it is centred in the whole view, so unequal padding
      // shrinks it without shifting it.
      float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
      if (side <= 0) return;
      canvas.save();
      // Glyphs are drawn on a 24x24 grid.
      canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
      float scale = side / 24f;
      canvas.scale(scale, scale);
      p.setColor(color);
      // Stroke width and text size are in grid units and scale with side.
      p.setStrokeWidth(2f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStyle(Paint.Style.STROKE);
      if (name.startsWith("avatar_")) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffb9e5d6);
        canvas.drawCircle(12, 12, 12, p);
        p.setColor(ACCENT);
        canvas.drawCircle(10, 8, 3, p);
        canvas.drawOval(new RectF(4, 13, 16, 21), p);
        // avatar_group adds a second smaller figure; every other avatar_ name gets a plus mark
        // instead.
        if (name.equals("avatar_group")) {
          canvas.drawCircle(17, 9, 2.4f, p);
          canvas.drawOval(new RectF(15, 14, 22, 20), p);
        } else {
          p.setStrokeWidth(2f);
          p.setStyle(Paint.Style.STROKE);
          canvas.drawLine(17, 15, 17, 22, p);
          canvas.drawLine(13.5f, 18.5f, 20.5f, 18.5f, p);
        }
      } else if (name.equals("qr")) {
        p.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
          for (int column = 0; column < 3; column++) {
            // Keeps the cells where row plus column is under 3, six squares in a triangle at the
            // top left, then adds two small blocks.
            if (row + column >= 3) continue;
            canvas.drawRect(2 + column * 8, 2 + row * 8, 7 + column * 8, 7 + row * 8, p);
          }
        }
        canvas.drawRect(12, 12, 15, 16, p);
        canvas.drawRect(19, 17, 22, 22, p);
      } else if (name.equals("back")) {
        canvas.drawLine(19, 12, 5, 12, p);
        canvas.drawLine(5, 12, 11, 6, p);
        canvas.drawLine(5, 12, 11, 18, p);
      } else if (name.equals("more")) {
        p.setStyle(Paint.Style.FILL);
        // Draws three dots, at y 5, 12 and 19.
        for (int y = 5; y <= 19; y += 7) canvas.drawCircle(12, y, 1.7f, p);
      } else if (name.equals("close")) {
        canvas.drawLine(6, 6, 18, 18, p);
        canvas.drawLine(6, 18, 18, 6, p);
      } else if (name.equals("edit")) {
        canvas.drawLine(5, 19, 17, 7, p);
        canvas.drawLine(8, 20, 20, 8, p);
        canvas.drawLine(17, 7, 20, 8, p);
        canvas.drawLine(5, 19, 8, 20, p);
      } else if (name.equals("search")) {
        canvas.drawCircle(10, 10, 6, p);
        canvas.drawLine(15, 15, 21, 21, p);
      } else if (name.equals("plus")) {
        canvas.drawLine(12, 5, 12, 19, p);
        canvas.drawLine(5, 12, 19, 12, p);
      } else if (name.equals("flash")) {
        Path path = new Path();
        path.moveTo(14, 2);
        path.lineTo(5, 13);
        path.lineTo(11, 13);
        path.lineTo(10, 22);
        path.lineTo(19, 10);
        path.lineTo(13, 10);
        path.close();
        canvas.drawPath(path, p);
      } else if (name.equals("lock")) {
        canvas.drawRoundRect(new RectF(5, 10, 19, 21), 2, 2, p);
        canvas.drawArc(new RectF(8, 2, 16, 16), 180, 180, false, p);
      } else if (name.equals("check")) {
        canvas.drawLine(4, 12, 9, 17, p);
        canvas.drawLine(9, 17, 21, 5, p);
      } else {
        p.setTextSize(19);
        p.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.FILL);
        // Unmatched names fall back to a text label: T, GIF, i or a bullet, drawn with its
        // baseline at y 19.
        String label = name.equals("text") ? "T" : name.equals("gif") ? "GIF" : name.equals("info") ? "i" : "\u2022";
        canvas.drawText(label, 12, 19, p);
      }
      // Restores the canvas transform saved before the translate and scale.
      canvas.restore();
    }
  }

  static final class StatusAvatar extends FrameLayout {
    /**
     * Exposed so callers can set the image.
     */
    final Avatar photo;

    StatusAvatar(Context context) {
      super(context);
      photo = new Avatar(context);
      // The photo is fixed at 48 dp from the top left, and the 22 dp badge sits at the bottom
      // right of the frame, with a 2 dp white stroke around its ACCENT fill.
      addView(photo, new LayoutParams(dp(context, 48), dp(context, 48), Gravity.LEFT | Gravity.TOP));
      View plus = new Glyph(context, "plus", 0xffffffff);
      int pad = dp(context, 4);
      plus.setPadding(pad, pad, pad, pad);
      GradientDrawable ring = shape(context, ACCENT, 12);
      ring.setStroke(dp(context, 2), 0xffffffff);
      plus.setBackgroundDrawable(ring);
      addView(plus, new LayoutParams(dp(context, 22), dp(context, 22), Gravity.RIGHT | Gravity.BOTTOM));
    }
  }

  private Ui() {}
}
