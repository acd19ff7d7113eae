/*
 * Draws a white left-pointing arrow centred in the view, sized in dp through the screen density.
 * While pressed it adds a translucent dark circle behind the arrow. The view is focusable and
 * carries a content description for accessibility.
 */
package org.tordanex.local;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class BackButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final float density;
    BackButton(Context context) {
        super(context); density = context.getResources().getDisplayMetrics().density;
        setFocusable(true); setContentDescription(L.tr(context, "Indietro"));
    }
    /**
     * Redraws on every state change so the pressed circle appears and disappears.
     */
    @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        float x = getWidth()/2f, y = getHeight()/2f, d = density;
        paint.setStyle(Paint.Style.FILL);
        if (isPressed()) { paint.setColor(0x22000000); canvas.drawCircle(x, y, 22*d, paint); }
        paint.setColor(Color.WHITE); paint.setStrokeWidth(2*d); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
        // The shaft runs from 8 dp right of centre to 7 dp left of it.
        canvas.drawLine(x+8*d, y, x-7*d, y, paint); arrow.reset();
        // The arrowhead meets the shaft's left end and opens 6 dp up and down.
        arrow.moveTo(x-d, y-6*d); arrow.lineTo(x-7*d, y); arrow.lineTo(x-d, y+6*d);
        canvas.drawPath(arrow, paint);
    }
}
