/*
 * Static helpers for the legacy android.hardware.Camera API. They pick a camera by facing through
 * CameraPolicy, set up an NV21 preview and its frame callbacks, set photo parameters and release a
 * camera. For recording they choose video and audio settings from CamcorderProfile with fallbacks,
 * probe a sample rate AudioRecord accepts, and restart the preview at the recording size.
 * Recording holds the values that end up in use.
 */
package org.tordanex.local;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.util.Collections;
import java.util.List;

final class CameraConfig {
	static final int ATTEMPTS = 6;
	static final long FRAME_TIMEOUT = 3500;

	/**
	 * Defaults kept when no camcorder profile fits: 640x480 at 15 fps, H.264 and AAC, 1.2 Mbit/s
	 * video, 64 kbit/s audio, 16 kHz mono.
	 */
	static final class Recording {
		int width = 640;
		int height = 480;
		int fps = 15;
		int videoCodec = MediaRecorder.VideoEncoder.H264;
		int audioCodec = MediaRecorder.AudioEncoder.AAC;
		int videoRate = 1200000;
		int audioRate = 64000;
		int sampleRate = 16000;
		int channels = 1;
	}

	/**
	 * Indexed by camera id; -1 marks a camera whose info could not be read, so indexes stay
	 * aligned with ids.
	 */
	private static int[] facings() {
		int count = Camera.getNumberOfCameras();
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				result[i] = info.facing;
			} catch (Exception ex) {
				result[i] = -1;
			}
		}
		return result;
	}

	static int first(int preferredFacing) {
		return CameraPolicy.first(facings(), preferredFacing);
	}

	static int opposite(int active) {
		return CameraPolicy.opposite(facings(), active);
	}

	/**
	 * Depending on the profile, keeps the device's current size or sets the one CameraPolicy.size
	 * picks, then reads parameters back because the device may adjust them. Throws
	 * IllegalArgumentException unless the size is positive and even and the format is NV21.
	 */
	static Camera.Size preview(Camera camera, int profile) {
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> supported = params.getSupportedPreviewSizes();
		if (supported == null || supported.isEmpty()) {
			// With no size list, the current size becomes the only candidate, so there is always
			// one to index.
			supported = Collections.singletonList(params.getPreviewSize());
		}
		Camera.Size selected = params.getPreviewSize();
		if (!CameraPolicy.nativeDefaults(profile)) {
			int[][] sizes = new int[supported.size()][2];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i][0] = supported.get(i).width;
				sizes[i][1] = supported.get(i).height;
			}
			Camera.Size desired = supported.get(CameraPolicy.size(sizes, profile));
			params.setPreviewSize(desired.width, desired.height);
			params.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(params);
			params = camera.getParameters();
			selected = params.getPreviewSize();
		}
		if (selected == null || selected.width <= 0 || selected.height <= 0
				|| ((selected.width | selected.height) & 1) != 0) {
			throw new IllegalArgumentException("Dimensioni anteprima non valide");
		}
		// In the native-defaults path the format is never set, so the device default must already
		// be NV21.
		if (params.getPreviewFormat() != ImageFormat.NV21) {
			throw new IllegalArgumentException("Formato anteprima non supportato");
		}
		return selected;
	}

	static void frames(Camera camera, Camera.Size size, int profile, Camera.PreviewCallback callback) {
		if (CameraPolicy.buffered(profile)) {
			camera.setPreviewCallbackWithBuffer(callback);
			// NV21 uses 12 bits per pixel: 640x480 gives 460800 bytes plus the profile's padding.
			// Frames are dropped while no buffer is queued, so the callback has to requeue each
			// buffer.
			int length = size.width * size.height * 3 / 2 + CameraPolicy.padding(profile);
			for (int i = 0; i < 3; i++) camera.addCallbackBuffer(new byte[length]);
		} else {
			camera.setPreviewCallback(callback);
		}
	}

	static void photo(Camera camera, int degrees, int profile) {
		// Only profile 0 also picks the largest picture size at most 1600 px wide and sets JPEG
		// quality 88; errors there are ignored.
		if (profile == 0) {
			try {
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				Camera.Size best = null;
				if (sizes != null) {
					for (Camera.Size size : sizes) {
						if (size.width > 1600) continue;
						if (best == null || size.width * size.height > best.width * best.height) best = size;
					}
				}
				if (best != null) params.setPictureSize(best.width, best.height);
				params.setJpegQuality(88);
				camera.setParameters(params);
			} catch (RuntimeException ignored) {
			}
		}
		// Rotation is set in its own call so a rejected picture size can't block it.
		try {
			Camera.Parameters params = camera.getParameters();
			params.setRotation(degrees);
			camera.setParameters(params);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Each step has its own try, so one failure doesn't skip the rest; callbacks are cleared
	 * before stopping and releasing.
	 */
	static void release(Camera camera) {
		if (camera == null) return;
		try { camera.setErrorCallback(null); } catch (Exception ignored) {}
		try { camera.setPreviewCallbackWithBuffer(null); } catch (Exception ignored) {}
		try { camera.setPreviewCallback(null); } catch (Exception ignored) {}
		try { camera.stopPreview(); } catch (Exception ignored) {}
		try { camera.release(); } catch (Exception ignored) {}
	}

	/**
	 * Candidates must exist, match a listed video size (or preview size if none are listed), have
	 * a positive frame rate and fit 1280x720. The lowest score wins: |area - 307200|. Example:
	 * QVGA 320x240 scores 230400, 480P 720x480 scores 38400, so 480P wins. Bitrates are capped at
	 * the defaults and channels clamped to 1..2.
	 */
	static Recording recording(Camera camera, int cameraId) {
		Recording result = new Recording();
		List<Camera.Size> video = camera.getParameters().getSupportedVideoSizes();
		List<Camera.Size> preview = video == null || video.isEmpty()
				? camera.getParameters().getSupportedPreviewSizes() : video;
		int[] qualities = new int[] {
				CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_QVGA,
				CamcorderProfile.QUALITY_CIF,
				CamcorderProfile.QUALITY_LOW,
				CamcorderProfile.QUALITY_720P
		};
		CamcorderProfile selected = null;
		long bestScore = Long.MAX_VALUE;
		for (int quality : qualities) {
			try {
				if (!CamcorderProfile.hasProfile(cameraId, quality)) continue;
				CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
				// With no size list at all, every size is accepted.
				boolean supported = preview == null;
				if (preview != null) {
					for (Camera.Size size : preview) {
						if (size.width == profile.videoFrameWidth && size.height == profile.videoFrameHeight) {
							supported = true;
						}
					}
				}
				if (!supported || profile.videoFrameRate <= 0
						|| profile.videoFrameWidth > 1280 || profile.videoFrameHeight > 720) continue;
				long area = (long) profile.videoFrameWidth * profile.videoFrameHeight;
				long score = Math.abs(area - (640L * 480L))
						+ (profile.videoCodec == MediaRecorder.VideoEncoder.H264 ? 0 : 10000000);
				if (score < bestScore) {
					selected = profile;
					bestScore = score;
				}
			} catch (RuntimeException ignored) {
			}
		}
		if (selected != null) {
			result.width = selected.videoFrameWidth;
			result.height = selected.videoFrameHeight;
			result.fps = selected.videoFrameRate;
			result.videoCodec = selected.videoCodec;
			result.audioCodec = selected.audioCodec;
			result.videoRate = Math.min(1200000, selected.videoBitRate);
			result.audioRate = Math.min(64000, selected.audioBitRate);
			result.sampleRate = selected.audioSampleRate;
			result.channels = Math.max(1, Math.min(2, selected.audioChannels));
			return result;
		}
		// With no profile, codecs and bitrates keep their defaults and only size and fps come from
		// the camera.
		Camera.Size size = camera.getParameters().getPreviewSize();
		result.width = size.width;
		result.height = size.height;
		List<Integer> rates = camera.getParameters().getSupportedPreviewFrameRates();
		if (rates != null && !rates.isEmpty()) {
			result.fps = rates.get(0);
			for (int rate : rates) {
				// Starts from the first listed rate and moves to any rate in 1..30 closer to 15:
				// [30, 24, 15] ends at 15.
				if (rate > 0 && rate <= 30 && Math.abs(rate - 15) < Math.abs(result.fps - 15)) {
					result.fps = rate;
				}
			}
		}
		return result;
	}

	/**
	 * AMR codecs force mono at a fixed 8000 or 16000 Hz. Otherwise it tries the profile's rate,
	 * then 48000, 44100, 16000 and 8000, returning the first rate for which a camcorder
	 * AudioRecord initializes, else the profile's rate. It may change recording.channels.
	 */
	static int audioRate(Recording recording) {
		if (recording.audioCodec == MediaRecorder.AudioEncoder.AMR_NB) {
			recording.channels = 1;
			return 8000;
		}
		if (recording.audioCodec == MediaRecorder.AudioEncoder.AMR_WB) {
			recording.channels = 1;
			return 16000;
		}
		int mask = recording.channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int[] rates = new int[] { recording.sampleRate, 48000, 44100, 16000, 8000 };
		for (int rate : rates) {
			AudioRecord test = null;
			try {
				int min = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
				if (min <= 0) continue;
				test = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, rate, mask,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate / 5));
				if (test.getState() == AudioRecord.STATE_INITIALIZED) return rate;
			} catch (Exception ignored) {
			} finally {
				if (test != null) {
					try { test.release(); } catch (Exception ignored) {}
				}
			}
		}
		return recording.sampleRate;
	}

	static void recordingPreview(Camera camera, Recording recording) {
		// The buffered callback is removed and the preview stopped before the preview size
		// changes.
		camera.setPreviewCallbackWithBuffer(null);
		camera.stopPreview();
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> existing = params.getSupportedPreviewSizes();
		boolean contains = false;
		if (existing != null) {
			for (Camera.Size size : existing) {
				if (size.width == recording.width && size.height == recording.height) contains = true;
			}
		}
		if (contains) params.setPreviewSize(recording.width, recording.height);
		else {
			// When the recording size is not a listed preview size, the device's preferred video
			// preview size is used, if any.
			Camera.Size fallback = params.getPreferredPreviewSizeForVideo();
			if (fallback != null) params.setPreviewSize(fallback.width, fallback.height);
		}
		camera.setParameters(params);
		// The recording hint and frame rate are best effort; a failed core setParameters still
		// throws to the caller.
		try {
			params = camera.getParameters();
			params.setRecordingHint(true);
			camera.setParameters(params);
		} catch (RuntimeException ignored) {
		}
		try {
			params = camera.getParameters();
			List<Integer> rates = params.getSupportedPreviewFrameRates();
			if (rates != null && rates.contains(recording.fps)) {
				params.setPreviewFrameRate(recording.fps);
				camera.setParameters(params);
			}
		} catch (RuntimeException ignored) {
		}
		camera.startPreview();
	}

	private CameraConfig() {
	}
}
