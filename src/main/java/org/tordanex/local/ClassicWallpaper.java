/*
 * Drawable that fills its bounds with Ui.PAPER and then draws the wa_default_wallpaper resource
 * scaled to cover them, centred and cropped. The bitmap is decoded once in the constructor; if
 * decoding yields null, only the colour is drawn.
 */
package org.tordanex.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ClassicWallpaper extends Drawable {
  private final Bitmap bitmap;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Rect source = new Rect();

  ClassicWallpaper(Context context) {
    int id = context.getResources().getIdentifier("wa_default_wallpaper", "drawable", context.getPackageName());
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decoding at half size in RGB_565 gives a quarter of the pixels at 2 bytes each; inScaled
    // false skips density scaling.
    options.inSampleSize = 2;
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
    if (bitmap != null) source.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  @Override
  public void draw(Canvas canvas) {
    Rect area = getBounds();
    canvas.drawColor(Ui.PAPER);
    if (bitmap == null || area.width() <= 0 || area.height() <= 0) return;
    // The larger ratio covers both sides: a 500x1000 bitmap in 1080x1920 bounds uses 2.16, giving
    // 1080x2160 with 120 px cropped top and bottom.
    float scale = Math.max(area.width() / (float) bitmap.getWidth(), area.height() / (float) bitmap.getHeight());
    float width = bitmap.getWidth() * scale;
    float height = bitmap.getHeight() * scale;
    RectF destination = new RectF(
        area.centerX() - width / 2f,
        area.centerY() - height / 2f,
        area.centerX() + width / 2f,
        area.centerY() + height / 2f);
    int saved = canvas.save();
    // The scaled bitmap overflows the bounds on one axis, so drawing is clipped to them.
    canvas.clipRect(area);
    canvas.drawBitmap(bitmap, source, destination, paint);
    canvas.restoreToCount(saved);
  }

  @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  /**
   * Alpha and filter apply only to the bitmap paint, not to the background colour.
   */
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
}
