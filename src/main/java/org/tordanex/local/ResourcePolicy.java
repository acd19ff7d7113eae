/*
 * Helpers for cancellable I/O: a cancellation check, closing two streams together, and cleanup
 * plus an error message after a failed download.
 */
package org.tordanex.local;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.InterruptedIOException;

final class ResourcePolicy {
    static void checkCancelled(boolean cancelled) throws InterruptedIOException {
        // Throws when either the caller's flag or the thread's interrupt status is set;
        // isInterrupted leaves that status set.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    /**
     * Closes both even if the first close fails, skipping nulls. It then rethrows the first
     * failure as is, whether checked or not.
     */
    static void closeBoth(Closeable first, Closeable second) {
        Throwable failure = null;
        if (first != null) {
            try { first.close(); } catch (Throwable caught) { failure = caught; }
        }
        if (second != null) {
            try { second.close(); } catch (Throwable caught) { if (failure == null) failure = caught; }
        }
        if (failure != null) throwUnchecked(failure);
    }

    static void closeQuietly(Closeable first, Closeable second) {
        try {
            closeBoth(first, second);
        } catch (Throwable ignored) {
        }
    }

    static String emojiLabel(Context context, String emoji) {
        return L.tr(context, "Emoji") + " " + emoji;
    }

    static String failedDownload(File temporary, Throwable error) {
        if (temporary != null) {
            try { temporary.delete(); } catch (Exception ignored) {}
        }
        String message = error.getMessage();
        // Falls back to toString, which names the exception class, when the message is null or
        // empty.
        return message == null || message.length() == 0 ? error.toString() : message;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
        throw (T) error;
    }
}
