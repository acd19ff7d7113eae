/*
 * Shows emoji as bundled bitmap images inside text and offers a picker panel for typing them into
 * an EditText. load fills a code point trie from emoji-map.tsv and a picker list from
 * emoji-picker.tsv. apply then walks text against that trie and attaches Span objects, which
 * decode their image on first draw through a byte-bounded LRU cache. Panel lists picker entries by
 * category, writes the chosen sequence into the EditText and keeps recent choices in
 * SharedPreferences. The trie, picker list, loaded flag and cache are static and shared, so
 * render, apply and the Panel constructor each call load before they read them.
 */
package org.tordanex.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

final class EmojiAssets {
    private static final Node root = new Node();
    private static final ArrayList<Entry> picker = new ArrayList<>();
    private static boolean loaded;
    /**
     * The limit is counted in bytes because sizeOf returns each bitmap's byte count, so 2097152
     * holds as much as 2 MiB of pixels; a 64 by 64 bitmap at 4 bytes per pixel counts 16384 toward
     * it.
     */
    private static final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(2097152) {
        @Override
        protected int sizeOf(Integer id, Bitmap b) { return b.getByteCount(); }
    };

    private EmojiAssets() {
    }

    /**
     * A critical trim empties the whole cache, and any other trim hands the cache to
     * CacheMemory.halve; evicted bitmaps are decoded again the next time a span draws them.
     */
    static void trimMemory(boolean critical) {
        if (critical)
            cache.evictAll();
        else
            CacheMemory.halve(cache);
    }

    /**
     * Parses hyphen-separated hexadecimal code points, so "1f44d-1f3fb" gives two supplementary
     * code points and a four-char string. Bad hex makes parseInt throw, and an empty input splits
     * to one empty token, which also throws.
     */
    static String sequence(String codepoints) {
        StringBuilder out = new StringBuilder();
        for (String cp : codepoints.split("-"))
            out.append(Character.toChars(Integer.parseInt(cp, 16)));
        return out.toString();
    }

    /**
     * Synchronized with the loaded flag, so the assets are read once per process. Any exception is
     * only logged and leaves loaded false, so the next call tries again.
     */
    static synchronized void load(Context context) {
        if (loaded)
            return;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("emoji-map.tsv"), "UTF-8"));
            String line;
            // Builds a code point trie mapping each emoji sequence to its image id.
            while ((line = reader.readLine()) != null) {
                // A line without a tab leaves parts[1] out of range; the exception ends the whole
                // load through the catch below.
                String[] parts = line.split("\t");
                String text = sequence(parts[0]);
                Node node = root;
                for (int i = 0; i < text.length();) {
                    int cp = Character.codePointAt(text, i);
                    i += Character.charCount(cp);
                    Node next = node.children.get(cp);
                    if (next == null)
                        node.children.put(cp, next = new Node());
                    node = next;
                }
                // The id sits on the node where the sequence ends, so a shorter sequence that is a
                // prefix of a longer one keeps its own id on an inner node. A repeated sequence
                // takes the id of its last line.
                node.id = Integer.parseInt(parts[1]);
            }
            reader.close();
            reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("emoji-picker.tsv"), "UTF-8"));
            // A retry after a failed load starts the list again.
            picker.clear();
            while ((line = reader.readLine()) != null) {
                // The limit of 4 keeps any tabs after the third field inside the name, and a line
                // with only three fields uses the emoji text as its name.
                String[] parts = line.split("\t", 4);
                Entry e = new Entry();
                e.category = Integer.parseInt(parts[0]);
                e.text = sequence(parts[1]);
                e.id = Integer.parseInt(parts[2]);
                e.name = parts.length > 3 ? parts[3] : e.text;
                picker.add(e);
            }
            reader.close();
            loaded = true;
        } catch (Exception exc) {
            Log.w("Emoji", "Cannot load bundled emoji index", exc);
        }
    }

    /**
     * Returns the cached bitmap if present, otherwise decodes the asset, so id 7 reads
     * "emoji/e0007.png" and id 12345 reads "emoji/e12345.png". On any failure it returns null and
     * caches nothing, so the next draw tries the asset again.
     */
    static Bitmap bitmap(Context context, int id) {
        Bitmap cached = cache.get(id);
        if (cached != null)
            return cached;
        Bitmap bitmap = null;
        try {
            InputStream in = context.getAssets().open(
                    String.format(Locale.US, "emoji/e%04d.png", id));
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 halves both dimensions: a density of 1.0 decodes at half size,
            // while 1.5 and above decode at full size.
            opts.inSampleSize = context.getResources().getDisplayMetrics().density < 1.5f ? 2 : 1;
            bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            if (bitmap != null)
                cache.put(id, bitmap);
        } catch (Exception ignore) {
        }
        return bitmap;
    }

    /**
     * Null text gives an empty string; other text is copied into a new SpannableString so the
     * caller's text gets no spans.
     */
    static CharSequence render(Context context, CharSequence text, int sizePx) {
        if (text == null)
            return "";
        load(context);
        SpannableString s = new SpannableString(text);
        apply(context, s, sizePx);
        return s;
    }

    /**
     * Old Span objects are removed first, so running this again after an edit does not stack
     * images over text that changed.
     */
    static void apply(Context context, Spannable s, int sizePx) {
        load(context);
        for (Span span : s.getSpans(0, s.length(), Span.class))
            s.removeSpan(span);
        // Greedy longest match of known emoji sequences at each position.
        for (int i = 0; i < s.length();) {
            // Walks the trie from position i and remembers the last node carrying an id. If both
            // "👍" and "👍🏻" are known, "👍🏻x" matches all four chars instead of stopping after the
            // first emoji.
            Node node = root;
            int j = i;
            int end = -1;
            int id = 0;
            while (j < s.length()) {
                int cp = Character.codePointAt(s, j);
                node = node.children.get(cp);
                if (node == null)
                    break;
                j += Character.charCount(cp);
                // Only ids above 0 count as a match, so a sequence mapped to id 0 is never
                // replaced.
                if (node.id > 0) {
                    end = j;
                    id = node.id;
                }
            }
            if (end > i) {
                // Each span gets the application context, which it uses to open assets in draw.
                s.setSpan(new Span(context.getApplicationContext(), id, sizePx), i, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                // With no match the scan moves one whole code point, so it never starts a lookup
                // in the middle of a surrogate pair.
                i += Character.charCount(Character.codePointAt(s, i));
            }
        }
    }

    /**
     * One trie level per code point: children are keyed by code point value, and an id of 0 means
     * no sequence ends at this node.
     */
    static final class Node {
        int id;
        SparseArray<Node> children = new SparseArray<Node>();
    }

    /**
     * The category number is compared with the panel's tab index in select, where tab 0 means
     * recents, so only file categories 1 to 8 show up as tabs.
     */
    static final class Entry {
        int category;
        String text;
        int id;
        String name;
    }

    /**
     * Replaces the matched chars with one square image whose side is size pixels.
     */
    static final class Span extends ReplacementSpan {
        final Context context;
        final int id;
        final int size;

        Span(Context context, int id, int size) {
            this.context = context;
            this.id = id;
            this.size = size;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            if (fm != null) {
                fm.ascent = -Math.max(size, paint.getFontMetricsInt(null)) + 2;
                fm.descent = 2;
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                         int y, int bottom, Paint paint) {
            // If the bitmap cannot be loaded nothing is drawn, but getSize has already reserved
            // the width, so the gap stays blank.
            Bitmap bitmap = bitmap(context, id);
            if (bitmap == null)
                return;
            // Centres the image on the middle of the text's ascent and descent, measured from the
            // baseline y.
            float center = y + (paint.ascent() + paint.descent()) / 2f;
            canvas.drawBitmap(bitmap, null, new RectF(x, center - size / 2, x + size, center + size / 2), paint);
        }
    }

    /**
     * Built around one EditText: the tab row, grid and delete button all act on input, and recents
     * persist under the "recent" key as newline-joined sequences.
     */
    static final class Panel extends LinearLayout {
        final Context context;
        final EditText input;
        private final GridView grid;
        private BaseAdapter adapter;
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        private final ArrayList<String> recents = new ArrayList<String>();
        private int category = 1;

        Panel(Context context, EditText input) {
            super(context);
            this.context = context;
            this.input = input;
            load(context);
            setOrientation(VERTICAL);
            setBackgroundColor(0xfff0f2f4);
            SharedPreferences prefs = context.getSharedPreferences("emoji", Context.MODE_PRIVATE);
            // An empty preference splits to one empty string, which the length check skips.
            for (String value : prefs.getString("recent", "").split("\n"))
                if (value.length() > 0)
                    recents.add(value);
            LinearLayout tabs = new LinearLayout(context);
            String[] icons = {"emoji_recent", "emoji_people", "emoji_nature", "emoji_food",
                    "emoji_activity", "emoji_travel", "emoji_objects", "emoji_symbols", "emoji_flags"};
            String[] labels = {"Recenti", "Faccine e persone", "Animali e natura", "Cibo",
                    "Attività", "Viaggi", "Oggetti", "Simboli", "Bandiere"};
            // The icon and label arrays are parallel, and each tab's index is the category it
            // passes to select.
            for (int i = 0; i < icons.length; i++) {
                final int category = i;
                View tab = Ui.icon(context, icons[i], Ui.MUTED, labels[i],
                        new View.OnClickListener() { public void onClick(View v) { select(category); } });
                tab.setPadding(Ui.dp(context, 7), Ui.dp(context, 7), Ui.dp(context, 7),
                        Ui.dp(context, 7));
                tabs.addView(tab, new LayoutParams(0, Ui.dp(context, 36), 1));
            }
            addView(tabs);
            addView(Ui.divider(context));
            grid = new GridView(context);
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(Ui.dp(context, 38));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setVerticalSpacing(Ui.dp(context, 2));
            grid.setPadding(Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), 0);
            adapter = new BaseAdapter() {
                public int getCount() { return entries.size(); }
                public Object getItem(int position) { return entries.get(position); }
                // The item id is the image id, not the list position.
                public long getItemId(int position) { return entries.get(position).id; }
                public View getView(int position, View convert, ViewGroup parent) {
                    // A recycled ImageView is reused, and every property is set again because the
                    // view may have held another entry.
                    ImageView image = convert instanceof ImageView ? (ImageView) convert
                            : new ImageView(context);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setPadding(Ui.dp(context, 5), Ui.dp(context, 5), Ui.dp(context, 5),
                            Ui.dp(context, 5));
                    image.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.dp(context, 40)));
                    Entry e = entries.get(position);
                    image.setImageBitmap(bitmap(context, e.id));
                    image.setContentDescription(ResourcePolicy.emojiLabel(
                            image.getContext(), e.text));
                    return image;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    insert(entries.get(position).text);
                }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    variants(entries.get(position));
                    return true;
                }
            });
            addView(grid, new LayoutParams(-1, 0, 1));
            LinearLayout bottom = new LinearLayout(context);
            bottom.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = Ui.text(context, "Emoji", 13, Ui.MUTED);
            label.setGravity(Gravity.CENTER);
            bottom.addView(label, new LayoutParams(0, Ui.dp(context, 32), 1));
            bottom.addView(Ui.icon(context, "emoji_x", Ui.MUTED, "Elimina emoji",
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Selection offsets can be -1 or reversed, so both are clamped to 0
                            // and ordered before use.
                            int e = Math.max(0, Math.max(input.getSelectionEnd(), input.getSelectionStart()));
                            int s = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
                            if (s != e) {
                                input.getText().delete(s, e);
                                return;
                            }
                            if (e <= 0)
                                return;
                            // Removes a whole emoji span, otherwise the previous code point.
                            Span[] spans = input.getText().getSpans(e - 1, e, Span.class);
                            // If a Span ends at the caret its whole range is removed, so a
                            // two-char emoji goes in one press; otherwise offsetByCodePoints steps
                            // back over a surrogate pair as one unit.
                            int start = spans.length > 0 ? input.getText().getSpanStart(spans[0]) :
                                    Character.offsetByCodePoints(input.getText(), e, -1);
                            input.getText().delete(start, e);
                        }
                    }),
                    new LayoutParams(Ui.dp(context, 44), Ui.dp(context, 32)));
            addView(bottom);
            // Must come after adapter and grid are assigned, because select uses both.
            select(1);
        }

        /**
         * Tab 0 rebuilds from recents in their stored order, each matched by text to its first
         * picker entry; recents with no picker entry are dropped from the grid but stay stored.
         */
        final void select(int selected) {
            category = selected;
            entries.clear();
            if (selected == 0) {
                for (String value : recents)
                    for (Entry entry : picker)
                        if (entry.text.equals(value)) {
                            entries.add(entry);
                            break;
                        }
            } else {
                for (Entry entry : picker)
                    if (entry.category == selected)
                        entries.add(entry);
            }
            adapter.notifyDataSetChanged();
            // Moves the grid back to the top after a category change.
            grid.setSelection(0);
        }

        /**
         * Replaces the current selection, or inserts at the caret when it is empty. The chosen
         * text moves to the front of recents, and the list is capped at 40 before being saved with
         * apply.
         */
        final void insert(String text) {
            int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
            // Taking the max with start keeps end from falling below start when the offsets are
            // -1.
            int end = Math.max(start, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
            input.getText().replace(start, end, text);
            recents.remove(text);
            recents.add(0, text);
            while (recents.size() > 40)
                recents.remove(recents.size() - 1);
            StringBuilder encoded = new StringBuilder();
            for (String value : recents) {
                if (encoded.length() > 0)
                    encoded.append('\n');
                encoded.append(value);
            }
            context.getSharedPreferences("emoji", Context.MODE_PRIVATE)
                    .edit().putString("recent", encoded.toString()).apply();
        }

        final void variants(Entry entry) {
            ArrayList<String> values = new ArrayList<String>();
            values.add(entry.text);
            // Variants are built around the first code point, so the tone goes right after it, as
            // in "👋" becoming "👋🏻".
            int first = Character.codePointAt(entry.text, 0);
            int len = Character.charCount(first);
            // Tries each skin tone modifier after the first code point, keeping known sequences.
            for (int tone = 0x1f3fb; tone <= 0x1f3ff; tone++) {
                String value = entry.text.substring(0, len)
                        + new String(Character.toChars(tone))
                        + entry.text.substring(len).replace("\uFE0F", "");
                Node node = root;
                // Unlike apply, this needs an exact match: the walk must use every code point and
                // end on a node with an id.
                for (int i = 0; node != null && i < value.length();) {
                    int cp = Character.codePointAt(value, i);
                    node = node.children.get(cp);
                    i += Character.charCount(cp);
                }
                if (node != null && node.id > 0)
                    values.add(value);
            }
            // With no tone variant known, a long press only shows the emoji's label in a toast.
            if (values.size() == 1) {
                Toast.makeText(context, ResourcePolicy.emojiLabel(context, entry.text),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // From here root names this dialog's row layout, which hides the static trie root for
            // the rest of the method.
            LinearLayout root = new LinearLayout(context);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(root).create();
            for (final String value : values) {
                TextView choice = Ui.text(context, "", 24, Ui.INK);
                // Each choice is rendered through render, so it appears as the same bitmap images
                // used in text.
                choice.setText(EmojiAssets.render(context, value, Ui.dp(context, 28)));
                choice.setGravity(Gravity.CENTER);
                root.addView(choice, new LayoutParams(0, Ui.dp(context, 56), 1));
                choice.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        insert(value);
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        }
    }
}
