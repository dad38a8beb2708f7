/*
 * Captures audio played by other apps through a MediaProjection and feeds it into a WebRTC
 * AudioTrack backed by a native audio source. The constructor builds the playback-capture
 * AudioRecord, the native source and the track. start() begins recording and spawns a reader
 * thread that pushes 10 ms frames to native code. stop() clears the running flag so the reader
 * exits, and the reader's finally block releases the recorder and source. Atomic flags make each
 * release or dispose happen at most once across the reader thread and callers, and recorderLock
 * serializes recorder start, stop and release.
 */
package com.valsaza.webrtc.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnectionFactory;

import unnamed.ErrorLogger;

public final class PlaybackAudioCapture {
    static {
        // The native library must be loaded before nativeCreateSource or nativePush is called.
        System.loadLibrary("rensalor_playback_audio");
    }

    private static final String TAG = "PlaybackAudioCapture";
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * 48000 / 100 = 480 frames per 10 ms.
     */
    private static final int FRAMES_PER_10MS = SAMPLE_RATE / 100;

    public final AudioTrack track;

    private final AudioRecord recorder;
    private final AudioSource source;
    private final long nativeSource;
    private final Object recorderLock = new Object();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean released = new AtomicBoolean();
    private final AtomicBoolean trackDisposed = new AtomicBoolean();
    private volatile boolean running;
    private Thread reader;
    private Runnable onCaptureError;

    public PlaybackAudioCapture(MediaProjection projection, PeerConnectionFactory factory, String sourceId) {
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .excludeUid(Process.myUid())
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(CHANNEL_MASK)
                .build();
        int recommendedBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_MASK,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // At least four 10 ms frames of stereo 16-bit PCM
        recorder = new AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(recommendedBuffer, FRAMES_PER_10MS * 2 * 2 * 4))
                .setAudioPlaybackCaptureConfig(config)
                .build();
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            ErrorLogger.logError("Playback audio initialization failed");
            throw null;
        }

        // The native handle is kept so that nativePush can write into the same source that
        // AudioSource wraps.
        nativeSource = nativeCreateSource();
        source = new AudioSource(nativeSource);
        track = factory.createAudioTrack(sourceId, source);
    }

    public void start() {
        try {
            synchronized (recorderLock) {
                // Once resources are released, the capture cannot be restarted.
                if (released.get()) {
                    throw new IllegalStateException("Playback audio already released");
                }
                recorder.startRecording();
                // startRecording can fail without throwing, so the recording state is checked
                // explicitly.
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("Playback audio recording did not start");
                }
            }
            // running is set before the thread starts so that the loop's first check sees true.
            running = true;
            started.set(true);
            reader = new Thread(() -> readLoop(), "RensaLorPlaybackAudio");
            reader.start();
        } catch (RuntimeException startError) {
            releaseResourcesOnce();
            if (trackDisposed.compareAndSet(false, true)) {
                track.dispose();
            }
            throw startError;
        }
    }

    public void stop() {
        running = false;
        // Without a reader thread nothing else would release, so release happens here.
        if (!started.get()) {
            releaseResourcesOnce();
            return;
        }
        synchronized (recorderLock) {
            // Once the reader has released the recorder, stopping it again would throw, so it is
            // skipped.
            if (!released.get()) {
                try {
                    recorder.stop();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public void setOnCaptureError(Runnable callback) {
        // The callback runs on the reader thread when a read fails while capture is still running.
        onCaptureError = callback;
    }

    public void disposeTrack() {
        // trackDisposed is shared with start's failure path, so the track is disposed only once.
        stop();
        if (trackDisposed.compareAndSet(false, true)) {
            track.dispose();
        }
    }

    private void readLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // One 10 ms frame of stereo 16-bit PCM
        int byteCount = FRAMES_PER_10MS * 2 * 2;
        // A direct buffer is used for AudioRecord.read(ByteBuffer) and for native access.
        ByteBuffer buffer = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder());
        try {
            while (running) {
                ((Buffer) buffer).clear();
                // Partial reads accumulate until a full 1920-byte frame is filled.
                int read = 0;
                while (running && read < byteCount) {
                    ((Buffer) buffer).position(read);
                    // After a short read, slice starts at the current position so new bytes follow
                    // the earlier ones. For example, after 1000 bytes the slice begins at offset
                    // 1000 and the read asks for 920.
                    ByteBuffer destination = read == 0 ? buffer : buffer.slice();
                    int count = recorder.read(destination, byteCount - read, AudioRecord.READ_BLOCKING);
                    // A non-positive count ends the loop. The error callback fires only if stop()
                    // has not already cleared running.
                    if (count <= 0) {
                        if (running) {
                            Log.w(TAG, "Audio capture stopped: " + count);
                            Runnable callback = onCaptureError;
                            if (callback != null) {
                                callback.run();
                            }
                        }
                        running = false;
                        return;
                    }
                    read += count;
                }
                // A partial frame left when capture stops is dropped, never pushed.
                if (running && read == byteCount) {
                    nativePush(nativeSource, buffer, FRAMES_PER_10MS);
                }
            }
        } finally {
            running = false;
            // This runs whether the loop ended through stop(), a read error or an exception.
            releaseResourcesOnce();
        }
    }

    private void releaseResourcesOnce() {
        // compareAndSet lets exactly one of the reader, start or stop perform the release.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        synchronized (recorderLock) {
            try {
                recorder.stop();
            } catch (IllegalStateException ignored) {
            }
            try {
                recorder.release();
            } catch (RuntimeException ignored) {
            }
        }
        try {
            // Only the source is freed here; the track is disposed separately through disposeTrack
            // or start's failure path.
            source.dispose();
        } catch (RuntimeException ignored) {
        }
    }

    private static native long nativeCreateSource();

    private static native void nativePush(long nativeSource, ByteBuffer buffer, int numSamples);
}
