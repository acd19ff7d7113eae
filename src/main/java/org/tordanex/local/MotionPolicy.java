/*
 * Pure math for a horizontal swipe: whether a drag commits, how far the view moves under
 * resistance, and how long the settle animation runs.
 */
package org.tordanex.local;

final class MotionPolicy {
    private MotionPolicy() {}

    static boolean commit(
        float displacementX,
        float displacementY,
        int width,
        int touchSlop,
        int verticalSlop,
        boolean canGoBack
    ) {
        boolean openReply = displacementX < 0;
        if (canGoBack) openReply = !openReply;
        if (width <= 0 || !openReply) return false;
        // A clearly diagonal drag commits only when X and Y share a sign. Otherwise X must pass
        // max(3 slops, a quarter of the width), for example 270 px at width 1080 and slop 8.
        if (Math.abs(displacementX) > touchSlop * 2
            && Math.abs(displacementY) > verticalSlop * 4) {
            return displacementX * displacementY > 0;
        }
        return Math.abs(displacementX) > Math.max(touchSlop * 3, width * 0.25f);
    }

    static float resist(float displacement, int width) {
        float horizon = Math.max(1, width);
        // Saturates at 12% of the width: at width 1000, a 1000 px drag moves about 76 px.
        double progress = 1 - Math.exp(-Math.abs(displacement) / horizon);
        return (float) Math.copySign(horizon * 0.12d * progress, displacement);
    }

    static long duration(float remaining, int width, float velocity) {
        float distance = Math.min(1f, Math.abs(remaining) / Math.max(1, width));
        float byDistance = distance * 120f + 150f;
        float byVelocity = (Math.abs(velocity) > 1f
            ? Math.abs(remaining) / Math.abs(velocity) * 1000f : 220f) * 1.1f;
        // Takes the shorter of the distance-based and velocity-based times, clamped to 95–270 ms.
        return Math.round(Math.max(95f, Math.min(270f, Math.min(byDistance, byVelocity))));
    }
}
