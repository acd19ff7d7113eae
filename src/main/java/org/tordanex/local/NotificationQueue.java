/*
 * Paces notifications so that at most one is handed out per POST_INTERVAL_MS, queueing the rest in
 * arrival order. Callers offer messages, ask delay how long to wait, then call take once it is
 * due. posted records a post made outside take. When 256 are waiting, they collapse into one
 * summary entry with an empty chat.
 */
package org.tordanex.local;

import java.util.ArrayDeque;
import java.util.Iterator;

final class NotificationQueue {
    static final long POST_INTERVAL_MS = 1000L;
    static final int MAX_PENDING = 256;

    static final class Message {
        final String chat;
        String name;
        String text;
        long timestamp;
        int count = 1;

        Message(String chat, String name, String text, long timestamp) {
            this.chat = chat;
            this.name = name;
            this.text = text;
            this.timestamp = timestamp;
        }

        void merge(Message later) {
            // Counts add with saturation at Integer.MAX_VALUE; name and text follow the newest
            // timestamp, ties going to the later message.
            count = (int) Math.min(Integer.MAX_VALUE, (long) count + later.count);
            if (later.timestamp >= timestamp) {
                name = later.name;
                text = later.text;
                timestamp = later.timestamp;
            }
        }

        boolean summary() { return chat.length() == 0; }
    }

    private final ArrayDeque<Message> pending = new ArrayDeque<Message>();
    private long deadline = -1L;
    private long lastPost = -1L;

    void offer(Message message, long now) {
        // The summary starts at count zero with the new message's timestamp. Queued items older
        // than that only add to the count and leave its empty name and text.
        if (pending.size() >= MAX_PENDING) {
            Message summary = new Message("", "", "", message.timestamp);
            summary.count = 0;
            for (Message item : pending) summary.merge(item);
            pending.clear();
            pending.add(summary);
        }
        pending.add(message);
        if (deadline < 0L) {
            // Only a message arriving with no deadline sets one: lastPost 5000 and now 5300 give
            // 6000.
            deadline = Math.max(now, lastPost < 0L ? now : lastPost + POST_INTERVAL_MS);
        }
    }

    long delay(long now) { return pending.isEmpty() ? -1L : Math.max(0L, deadline - now); }

    Message take(long now) {
        if (pending.isEmpty() || now < deadline) return null;
        Message value = pending.removeFirst();
        lastPost = now;
        deadline = pending.isEmpty() ? -1L : now + POST_INTERVAL_MS;
        return value;
    }

    void posted(long now) {
        lastPost = now;
        if (!pending.isEmpty()) deadline = now + POST_INTERVAL_MS;
    }

    void cancel(String chat) {
        for (Iterator<Message> iterator = pending.iterator(); iterator.hasNext();) {
            if (iterator.next().chat.equals(chat)) iterator.remove();
        }
        if (pending.isEmpty()) deadline = -1L;
    }

    void clear() {
        pending.clear();
        deadline = -1L;
    }

    int size() { return pending.size(); }
}
