package org.tordanex.local;

final class CameraPolicy {
  static final int ATTEMPTS = 6;

  static boolean nativeDefaults(int profile) {
    return profile == 1;
  }

  static boolean buffered(int profile) {
    return profile == 0 || profile == 2 || profile == 4;
  }

  static int padding(int profile) {
    return profile == 0 ? 4096 : 0;
  }

  static long reopenDelay(int failedAttempts) {
    // The delay grows by 350 ms per failure and stops growing after three: 500, 850, 1200, then
    // 1550 ms. Negative counts are treated as zero.
    return 500L + Math.min(3, Math.max(0, failedAttempts)) * 350L;
  }

  static int first(int[] facings, int facing) {
    for (int i = 0; i < facings.length; i++) if (facings[i] == facing) return i;
    // A facing that is not in the list falls back to index 0.
    return 0;
  }

  static int opposite(int[] facings, int index) {
    if (facings.length < 2) return index;
    for (int i = 0; i < facings.length; i++) {
      // Returns the first camera with a known facing that differs from the current one.
      if (facings[i] >= 0 && facings[i] != facings[index]) return i;
    }
    return (index + 1) % facings.length;
  }

  static int size(int[][] sizes, int profile) {
    int targetW = profile == 2 || profile == 5 ? 320 : profile == 4 ? 352 : 640;
    int targetH = profile == 2 || profile == 5 ? 240 : profile == 4 ? 288 : 480;
    int best = -1;
    long bestScore = Long.MAX_VALUE;
    for (int i = 0; i < sizes.length; i++) {
      int w = sizes[i][0];
      int h = sizes[i][1];
      // Odd or non-positive dimensions are never chosen.
      if (w <= 0 || h <= 0 || ((w | h) & 1) != 0) continue;
      if (w > 1920 || h > 1080) continue;
      // The score is the area difference plus eight times the aspect mismatch. For a 640x480
      // target, 800x600 scores 172800 for area and 0 for aspect, before the VGA penalty.
      long score = Math.abs((long) w * h - (long) targetW * targetH)
          + Math.abs((long) w * targetH - (long) h * targetW) * 8L;
      // Sizes above VGA are only chosen when nothing smaller fits.
      if (w > 640 || h > 480) score += 2_000_000L;
      if (score < bestScore) {
        bestScore = score;
        best = i;
      }
    }
    // Thrown only when no size passes the filters, including when the list is empty.
    if (best < 0) throw new IllegalArgumentException("Risoluzione fotocamera non supportata");
    return best;
  }

  private CameraPolicy() {}
}
