package org.tordanex.local;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows a delivery tick for states 0 (waiting) through 3 (read), with a matching translated
 * content description.
 */
final class ReceiptView extends ImageView {
    private int state = -1;

    ReceiptView(Context context, int state) {
        super(context);
        setScaleType(ScaleType.CENTER);
        setAdjustViewBounds(true);
        setState(state);
    }

    void setState(int next) {
        // Clamps out-of-range input, so 7 shows read. The initial -1 makes the constructor's call
        // always apply; a missing drawable keeps the old image.
        next = Math.max(0, Math.min(3, next));
        if (state == next) return;
        state = next;
        String[] names = {"receipt_waiting", "receipt_sent", "receipt_delivered", "receipt_read"};
        String[] labels = {"In attesa di conferma", "Inviato", "Consegnato", "Letto"};
        int resource = getResources().getIdentifier(names[state], "drawable", getContext().getPackageName());
        if (resource != 0) setImageResource(resource);
        setContentDescription(L.tr(getContext(), labels[state]));
    }
}
