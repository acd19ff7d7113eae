/*
 * Translates display and error strings at runtime. It first looks up the whole string as a string
 * resource named after its hash. When there is no such entry, it breaks the string apart and
 * translates the pieces. translate tries, in order: an exact lookup, four fixed aliases, line
 * splitting, placeholder templates, an exception-name prefix, and then known prefixes. Each piece
 * goes through translate again, down to depth 6. Templates and prefixes come from a JSON asset
 * that is loaded once and shared through a volatile field. Resource ids found by hash are kept in
 * a shared LRU cache.
 */
package org.tordanex.local;

import android.content.Context;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class L {
    private static volatile Rules cached;
    private static final Pattern ARG = Pattern.compile("%[vsdw]");
    private static final Pattern EXCEPTION =
        Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_.]*(?:Exception|Error): )(.*)$", Pattern.DOTALL);
    /**
     * Maps a string hash to its resource id for up to 512 hashes. Only hits are stored, so a hash
     * with no resource calls getIdentifier again every time.
     */
    private static final LruCache<Integer, Integer> IDS = new LruCache<Integer, Integer>(512);
    private L() {}

    /**
     * Double-checked lazy load: the volatile read skips the lock once loaded, and the second check
     * inside the lock stops two threads from both parsing. Any failure is swallowed, and whatever
     * was filled so far is cached, so the asset is not read again.
     */
    private static Rules rules(Context context) {
        Rules current = cached;
        if (current != null) return current;
        synchronized (L.class) {
            if (cached != null) return cached;
            Rules loaded = new Rules();
            try {
                InputStream input = context.getAssets().open("i18n-rules.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[2048];
                    for (int count;
                            (count = input.read(buffer)) != -1;
                            output.write(buffer, 0, count)) {}
                } finally {
                    input.close();
                }
                JSONObject document = new JSONObject(output.toString("UTF-8"));
                JSONArray prefixes = document.getJSONArray("prefixes");
                loaded.prefixes = new String[prefixes.length()];
                for (int index = 0; index < prefixes.length(); index++) {
                    loaded.prefixes[index] = prefixes.getString(index);
                }
                JSONArray values = document.getJSONArray("templates");
                for (int index = 0; index < values.length(); index++) {
                    loaded.templates.add(new Template(values.getString(index)));
                }
            } catch (Exception ignored) {
            }
            cached = loaded;
            return loaded;
        }
    }

    static String tr(Context context, Object value) {
        return translate(context, String.valueOf(value), 0);
    }

    private static String translate(Context context, String value, int depth) {
        String exact = exact(context, value);
        if (exact != null) return exact;
        if (depth >= 6) return value;
        // These four messages are rewritten to fixed source strings and looked up again one level
        // deeper.
        if (value.equals("audio-only media channel")) {
            return translate(context, "Questa versione supporta solo chiamate vocali", depth + 1);
        }
        if (value.equals("invalid PCM frame")) {
            return translate(context, "PCM non valido", depth + 1);
        }
        if (value.equals("media packet too large")) {
            return translate(context, "Pacchetto multimediale troppo grande", depth + 1);
        }
        if (value.equals("upgrade unavailable")) {
            return translate(context, "Canale audio non disponibile", depth + 1);
        }
        if (value.indexOf('\n') >= 0) {
            // A limit of -1 keeps trailing empty parts, so "a\n" becomes two parts and the newline
            // survives the rejoin.
            String[] parts = value.split("\n", -1);
            StringBuilder output = new StringBuilder();
            for (int index = 0; index < parts.length; index++) {
                if (index > 0) output.append('\n');
                output.append(translate(context, parts[index], depth + 1));
            }
            return output.toString();
        }
        Rules rules = rules(context);
        // The first template whose regex matches the whole string and whose source has an exact
        // translation wins; later templates are not tried.
        for (Template template : rules.templates) {
            Matcher matcher = template.pattern.matcher(value);
            if (!matcher.matches()) continue;
            String replacement = exact(context, template.source);
            if (replacement == null) continue;
            Matcher placeholders = ARG.matcher(replacement);
            StringBuffer output = new StringBuffer();
            int group = 0;
            // Placeholders in the translated text are filled by position, not by letter: the first
            // %x takes group 1 and the second takes group 2. Each captured piece is translated in
            // turn.
            while (placeholders.find()) {
                group++;
                placeholders.appendReplacement(
                    output,
                    Matcher.quoteReplacement(
                        translate(context, matcher.group(group), depth + 1)));
            }
            placeholders.appendTail(output);
            return output.toString();
        }
        Matcher exception = EXCEPTION.matcher(value);
        // For "java.io.IOException: x", group 1 is "java.io.IOException: " and is kept as it is,
        // while "x" is translated.
        if (exception.matches()) {
            return exception.group(1)
                + translate(context, exception.group(2), depth + 1);
        }
        for (String prefix : rules.prefixes) {
            if (!value.startsWith(prefix)) continue;
            String translatedPrefix = exact(context, prefix);
            if (translatedPrefix != null) {
                String detail = value.substring(prefix.length());
                // After these two prefixes the rest is copied verbatim; after any other translated
                // prefix the rest is translated too.
                return translatedPrefix
                    + (prefix.equals("Blocca ") || prefix.equals("Codice: ")
                    ? detail : translate(context, detail, depth + 1));
            }
        }
        return value;
    }

    static String[] list(Context context, String[] values) {
        String[] translated = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            translated[index] = tr(context, values[index]);
        }
        return translated;
    }

    /**
     * A label is translated only when it is the whole value or is followed by a newline or a
     * space. "[Foto] caption" becomes the label's translation plus " caption", while "[Foto]x" is
     * left alone.
     */
    static String media(Context context, String value) {
        String[] prefixes = {
            "[Foto]", "[Video]", "[Audio]", "[Documento]", "[Sticker]",
            "[Contenuto visualizzabile una volta]"
        };
        for (String prefix : prefixes) {
            if (value.equals(prefix) || value.startsWith(prefix + "\n")
                || value.startsWith(prefix + " "))
                return tr(context, prefix) + value.substring(prefix.length());
        }
        return value;
    }

    private static String exact(Context context, String value) {
        // The resource name is "s_" plus the unsigned hex of the hash, so a hash of -1 looks up
        // "s_ffffffff".
        int hash = value.hashCode();
        Integer key = hash;
        Integer identifier = IDS.get(key);
        if (identifier == null) {
            int resource = context.getResources().getIdentifier(
                "s_" + Integer.toHexString(hash), "string", context.getPackageName());
            if (resource == 0) return null;
            identifier = resource;
            IDS.put(key, identifier);
        }
        return context.getString(identifier);
    }

    private static final class Rules {
        String[] prefixes = new String[0];
        final ArrayList<Template> templates = new ArrayList<Template>();
    }

    private static final class Template {
        final String source;
        final Pattern pattern;

        /**
         * Builds an anchored regex from the source. Literal text is quoted and each placeholder
         * becomes a lazy group, so "A %s B" yields ^\QA \E(.*?)\Q B\E$. DOTALL lets groups span
         * newlines.
         */
        Template(String source) {
            this.source = source;
            Matcher placeholders = ARG.matcher(source);
            StringBuilder expression = new StringBuilder("^");
            int offset = 0;
            while (placeholders.find()) {
                expression.append(Pattern.quote(source.substring(offset, placeholders.start())))
                    .append("(.*?)");
                offset = placeholders.end();
            }
            expression.append(Pattern.quote(source.substring(offset))).append('$');
            pattern = Pattern.compile(expression.toString(), Pattern.DOTALL);
        }
    }
}
