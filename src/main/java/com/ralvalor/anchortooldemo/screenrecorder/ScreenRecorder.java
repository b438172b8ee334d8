/*
 * Streams the device screen and microphone to an RTMP URL, picking one of two capture paths by API
 * level when the thread runs. On Lollipop and later, a MediaProjection virtual display renders
 * into an H.264 encoder's input surface while microphone PCM is fed to an AAC encoder, and one
 * polling loop sends both encoded streams to an RtmpPusherMuxer. On KitKat, a loopback socket
 * server starts a native capture process with root access and passes the framed audio and video
 * payloads it sends straight to the pusher. A shared TimeStampEstimator stamps every sample, and
 * any LIVE_STATE_CHANGED broadcast sets the quit flag. release() runs at the end of either path.
 */
package com.ralvalor.anchortooldemo.screenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecorder extends Thread {
    /**
     * These strings travel as the "state" extra of a LIVE_STATE_CHANGED broadcast. This class's
     * own receiver quits on that action, so sending any of them also stops recording.
     */
    public static final String ERR_MIC = "err_mic";
    public static final String ERR_ROOTACCESS = "err_access";
    public static final String ERR_CONNECT = "err_connect";
    public static final String LIVE_STATE_CHANGED = "live_state_changed";
    private static final String TAG = "ScreenRecorder";
    private static final String VCODEC = "video/avc";
    private static final String ACODEC = "audio/mp4a-latm"; // audio/mp4a-latm
    /**
     * Used for the video encoder format and the pusher configuration, and to seed the estimator
     * with a frame duration of 1000 / 25 = 40 ms.
     */
    private static final int FRAME_RATE = 25;
    // default I-Frame interval 5 seconds
    private static final int IFRAME_INTERVAL = 5;
    /**
     * A zero timeout makes dequeueOutputBuffer return at once, so the recording loop never blocks
     * on the video encoder and can also serve the microphone.
     */
    private static final int TIMEOUT_US = 0;
    private final static int ABITRATE_KBPS = 128;
    /**
     * The capture server listens on this loopback port, and the same number is passed to the
     * native daemon as its --port argument so both sides meet.
     */
    private static final int PORT = 13656;

    private Context mContext;
    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mDpi;
    private MediaProjection mMediaProjection;


    /**
     * resetOutputFormat sets this once the video encoder reports its output format. If an encoded
     * video buffer arrives before that, the recording loop throws.
     */
    private boolean mMuxerStarted = false;
    /**
     * Stays -1 until prepareEncoder adds the video track to the pusher.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex;
    private Surface mSurface;
    private AudioRecord mMIC;
    private MediaCodec mAEncoder;
    private MediaCodec.BufferInfo mAEncoderBufferInfo;
    /**
     * quit() sets this from any thread, including the broadcast receiver. The recording loop or
     * the KitKat wait loop polls it, and AtomicBoolean makes the change visible across threads.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mEncoder;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Chunk buffer for microphone reads, sized by chooseAudioDevice. Each read in the recording
     * loop copies at most this many bytes.
     */
    private byte[] mAudioBuffer;
    /**
     * The defaults describe 44.1 kHz stereo 16-bit audio. Only chooseAudioDevice changes them, and
     * the KitKat path never calls it, so makeConfigure reports these defaults there.
     */
    private int mAsampleRate = 44100;
    private int mAchannel = 2;
    private int mAbits = AudioFormat.ENCODING_PCM_16BIT;
    private int mASampleSize = 16;
    private RtmpPusherMuxer mPublisher;
    private String rtmpURL;

    /**
     * Shared by the Lollipop recording loop and the KitKat server thread. Each calls
     * setFirstFrameTiming once and then update per sample, and only one path runs per recorder.
     */
    private TimeStampEstimator mTimeStamp = new TimeStampEstimator(1000 / FRAME_RATE); // frame duration in ms

    private ServerThread mCaptureServer;

    private String mNativeLibDir;

    public void setNativeLibDir(String dir) {
        mNativeLibDir = dir;
    }

    /**
     * dstPath is the RTMP URL given to the pusher. release() unregisters the receiver registered
     * here, and each run path calls release() from its finally block.
     */
    public ScreenRecorder(Context context, int width, int height, int bitrate, int dpi, MediaProjection mp,
                          String dstPath) {
        super(TAG);
        mContext = context;
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mDpi = dpi;
        mMediaProjection = mp;
        rtmpURL = dstPath;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LIVE_STATE_CHANGED);
        mContext.registerReceiver(mScreenRecordStateReceiver, intentFilter);
    }

    /**
     * Tries 44100, 22050 and 11025 Hz in that order, always 16-bit stereo, and keeps the first
     * AudioRecord that initializes. It stores that device's rate, channel count and sample size in
     * the fields that makeConfigure and the AAC format read. If every rate fails, it returns
     * whatever mMIC already held, which is null on a fresh recorder, and prepareEncoder treats
     * null as fatal.
     */
    public AudioRecord chooseAudioDevice() {
        int[] sampleRates = new int[]{44100, 22050, 11025};
        AudioRecord rc;
        for (int sampleRate : sampleRates) {
            boolean isRecordSuccess = true;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            int bsamplesize = 8;
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                bsamplesize = 16;
            }
            int bchannel = 2;
            if (channel == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
                bchannel = 1;
            }
            // Twice the platform minimum gives the recorder slack between reads from the polling
            // loop.
            int minBufferSize2 = 2 * AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);
            rc = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, audioFormat, minBufferSize2);
            if (rc.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "initialize the mMIC failed.");
                // A failed instance is released before the next rate is tried.
                rc.release();
                isRecordSuccess = false;
            }
            if (isRecordSuccess) {
                mAsampleRate = sampleRate;
                mAbits = audioFormat;
                mAchannel = bchannel;
                mASampleSize = bsamplesize;
                // Each read is capped at 4096 bytes. For example, a doubled minimum of 7104 bytes
                // gives reads of up to 4096, while a doubled minimum of 3000 gives the whole 3000.
                mAudioBuffer = new byte[Math.min(4096, minBufferSize2)];
                String str = String.format("mMIC open rate=%dHZ, channels=%d, bits=%d, buffer=%d/%d, state=%d",
                        sampleRate, bchannel, bsamplesize, minBufferSize2, mAudioBuffer.length, rc.getState());
                Log.i(TAG, str);
                mMIC = rc;

                return mMIC;
            }
        }

        return mMIC;
    }

    /**
     * Only sets the flag. The running loop sees it on its next pass, and release() then tears
     * everything down on the recorder thread.
     */
    public final void quit() {
        mQuit.set(true);
    }

    /**
     * prepareEncoder must create the encoder input surface before the virtual display can render
     * into it. Any failure is wrapped, printed and followed by release(). If the pusher did not
     * start, the display is still created but the loop is skipped, so release() runs at once.
     */
    private void runLollipop() {
        try {
            boolean res = true;
            try {
                res = prepareEncoder();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display", mWidth, mHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);

            Log.d(TAG, "created virtual display: " + mVirtualDisplay);
            if (res) {
                recordVirtualDisplay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Nothing is encoded in Java on this path: the pusher is started and configured, then
     * ServerThread passes on what the native daemon sends. This thread sleeps in 10 ms steps until
     * quit(), then stops the server and waits up to 2 s for it. If the pusher fails to start, the
     * method returns and release() still runs from finally.
     */
    private void runKitKat() {

        try {
            mCaptureServer = new ServerThread();
            if (startRtmpPusher() != 0) {
                return;
            }
            mPublisher.configure(makeConfigure());

            mCaptureServer.start();
            while (!mQuit.get()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Closing the sockets unblocks accept() or read() in ServerThread so the join can
            // finish.
            mCaptureServer.stopServer();
            try {
                mCaptureServer.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } finally {

            release();
        }
    }

    public static boolean isBuildVersionLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True only for API 19 and 20, so on API 19 and later exactly one of the two checks holds, and
     * below 19 run() does nothing.
     */
    public static boolean isBuildVersionKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void run() {
        if (isBuildVersionKitkat()) {
            runKitKat();
        } else if (isBuildVersionLollipop()) {
            runLollipop();
        }
    }

    /**
     * One polling loop serves both encoders. Each pass advances the timestamp, takes at most one
     * video output buffer without waiting, then reads one chunk of microphone PCM and encodes it.
     * Both streams get the same pts for that pass, counted in the milliseconds of
     * SystemClock.elapsedRealtime that the estimator uses.
     */
    private void recordVirtualDisplay() {
        mTimeStamp.setFirstFrameTiming();
        while (!mQuit.get()) {
            mTimeStamp.update();
            long pts = mTimeStamp.getSequenceTimeStamp();

            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format-change event marks the tracks ready, and a second one throws
                // from resetOutputFormat.
                resetOutputFormat();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The loop sleeps only when no video is ready, which keeps it from spinning. The
                // microphone read below still runs on every pass.
                try {
                    // wait 10ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } else if (index >= 0) {
                if (!mMuxerStarted) {
                    throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                }
                encodeToVideoTrack(index, pts);
                // The buffer goes back to the codec only after its data has been handed to the
                // pusher.
                mEncoder.releaseOutputBuffer(index, false);
            }

            if (mMIC != null) {
                // AudioRecord.read blocks by default until data is available, so it also paces the
                // loop.
                final int n = mMIC.read(mAudioBuffer, 0, mAudioBuffer.length);

                if (n > 0) {
                    // A new array of exactly n bytes is handed on, so mAudioBuffer can be reused
                    // on the next read.
                    final byte[] frame = new byte[n];
                    System.arraycopy(mAudioBuffer, 0, frame, 0, n);

                    onGetPcmFrame(frame, pts);
                }
            }
        }
    }

    /**
     * Feeds one PCM chunk to the AAC encoder, then takes every encoded frame that is ready now and
     * forwards each to the pusher. The input dequeue uses a timeout of -1, so it waits as long as
     * needed for a free buffer. The output dequeue uses 0 and stops at the first negative index.
     * Every frame taken here gets this chunk's pts, even one produced from earlier input.
     */
    private void onGetPcmFrame(byte[] pcmFrame, long presentationTimeUs) {
        final ByteBuffer[] inBuffers = mAEncoder.getInputBuffers();
        final ByteBuffer[] outBuffers = mAEncoder.getOutputBuffers();

        // encode pcm to aac raw stream.
        {
            // feed the encoder with pcm frames.
            final int inIndex = mAEncoder.dequeueInputBuffer(-1);
            if (inIndex >= 0) {
                final ByteBuffer bb = inBuffers[inIndex];
                bb.clear();
                bb.put(pcmFrame, 0, pcmFrame.length);
                mAEncoder.queueInputBuffer(inIndex, 0, pcmFrame.length, presentationTimeUs, 0);
            }
        }

        {
            // get the encoded frame from encoder.
            while (true) {
                final int outIndex = mAEncoder.dequeueOutputBuffer(mAEncoderBufferInfo, 0);
                if (outIndex >= 0) {
                    final ByteBuffer bb = outBuffers[outIndex];
                    onEncodedAacFrame(bb, mAEncoderBufferInfo, presentationTimeUs);
                    mAEncoder.releaseOutputBuffer(outIndex, false);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Pusher errors are only printed, so one failed audio sample does not end the recording loop.
     */
    private void onEncodedAacFrame(ByteBuffer es, MediaCodec.BufferInfo bi, long presentationTimeUs) {
        try {
            mPublisher.writeSampleData(mAudioTrackIndex, es, bi, presentationTimeUs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buffers flagged BUFFER_FLAG_CODEC_CONFIG carry codec-specific data. They are written to the
     * pusher on their own, then their size is set to zero so the normal path below skips them. For
     * other buffers, position and limit are set to the valid region before writing, and empty
     * buffers are dropped with a log line.
     */
    private void encodeToVideoTrack(int index, long pts) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            try {
                mPublisher.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo, pts);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBufferInfo.size = 0;
        }
        if (mBufferInfo.size == 0) {
            Log.d(TAG, "info.size == 0, drop it.");
            encodedData = null;
        }
        if (encodedData != null) {

            encodedData.position(mBufferInfo.offset);
            encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
            try {
                mPublisher.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo, pts);
            } catch (Exception e) {
                Log.e(TAG, "muxer write video sample failed.");
                e.printStackTrace();
            }

        }
    }

    /**
     * Only sets mMuxerStarted. The tracks were already added in prepareEncoder, so the new output
     * format is just logged.
     */
    private void resetOutputFormat() {
        // should happen before receiving buffers, and should only happen once
        if (mMuxerStarted) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();

        Log.i(TAG, "output format changed.\n new format: " + newFormat.toString());

        mMuxerStarted = true;
    }

    /**
     * Builds the JSON settings for the pusher and, on KitKat, for the daemon's configure message.
     * Bitrates are in kbps: mBitRate 2000000 gives "video-datarate" 2000, and audio is fixed at
     * 128. If building the JSON fails, the result is an empty string.
     */
    private String makeConfigure() {
        String configure = "";
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("sample-rate", mAsampleRate);
            jsonObj.put("sample-channel", mAchannel);

            jsonObj.put("video-width", mWidth);
            jsonObj.put("video-height", mHeight);
            jsonObj.put("video-framerate", FRAME_RATE);
            jsonObj.put("video-datarate", mBitRate / 1000);
            jsonObj.put("audio-datarate", ABITRATE_KBPS);
            jsonObj.put("audio-samplesize", mASampleSize);
            jsonObj.put("video-iframe-interval", IFRAME_INTERVAL);

            configure = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return configure;
    }

    /**
     * Creates the pusher on first use and reuses it afterwards. Returns the result of start(),
     * where both callers treat 0 as success, or -1 if construction or start threw IOException.
     */
    private int startRtmpPusher() {
        int ret = -1;
        try {
            if (mPublisher == null) {
                mPublisher = new RtmpPusherMuxer(rtmpURL);
            }

            ret = mPublisher.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, String.format("start rtmp publisher to Server, url=%s", rtmpURL));

        return ret;
    }

    /**
     * Sets things up in this order: microphone, AAC encoder, microphone recording, video encoder
     * with its input surface, then the pusher with an audio and a video track. A missing
     * microphone throws. A failed RTMP start returns false and leaves the encoders running for
     * release() to stop.
     */
    private boolean prepareEncoder() throws IOException, Exception {
        boolean isSuccess = true;
        mMIC = chooseAudioDevice();
        if (mMIC == null) {
            String result = "mMIC find device mode failed.";
            Log.e(TAG, result);

            throw new Exception(result);
        }

        try {
            mAEncoder = MediaCodec.createEncoderByType(ACODEC);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        mAEncoderBufferInfo = new MediaCodec.BufferInfo();

        final MediaFormat aformat = MediaFormat.createAudioFormat(ACODEC, mAsampleRate, mAchannel);
        aformat.setInteger(MediaFormat.KEY_BIT_RATE, ABITRATE_KBPS * 1000);
        aformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        mAEncoder.configure(aformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAEncoder.start();
        Log.i(TAG, String.format("start the mMIC in rate=%dHZ, channels=%d, format=%d", mAsampleRate, mAchannel, mAbits));
        mMIC.startRecording();
        Log.i(TAG, String.format("muxer add audio track index=%d", mAudioTrackIndex));

        // create a video format with an iframe interval of 5s
        final MediaFormat vformat = MediaFormat.createVideoFormat(VCODEC, mWidth, mHeight);
        // COLOR_FormatSurface tells the encoder that its input comes through createInputSurface
        // rather than byte buffers.
        vformat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vformat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        vformat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        vformat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.d(TAG, "created video format: " + vformat);
        mEncoder = MediaCodec.createEncoderByType(VCODEC);
        mEncoder.configure(vformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to be called after configure and before start, which is why it
        // sits between them.
        mSurface = mEncoder.createInputSurface();
        Log.d(TAG, "created input surface: " + mSurface);
        mEncoder.start();

        if (startRtmpPusher() == 0) {
            // The indices returned here are what writeSampleData later uses to route each sample
            // to its track.
            mAudioTrackIndex = mPublisher.addTrack(aformat);
            mVideoTrackIndex = mPublisher.addTrack(vformat);
            mPublisher.configure(makeConfigure());
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * A message sent here also reaches this recorder's own receiver, which calls quit() because
     * the action matches.
     */
    private void sendStateChangeBroadcastMsg(String msg) {
        Intent intent = new Intent();
        intent.setAction(LIVE_STATE_CHANGED);
        intent.putExtra("state", msg);
        mContext.sendBroadcast(intent);
    }

    /**
     * Each resource is null-checked because setup may have stopped partway. Encoders and the
     * microphone are stopped before the display and projection, and the pusher last. The method
     * also unregisters the receiver registered in the constructor, and each run path calls it once
     * from finally.
     */
    private void release() {
        // terminate encoder.
        if (mEncoder != null) {
            Log.i(TAG, "stop vencoder");
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        // terminate audio.
        if (mMIC != null) {
            Log.i(TAG, "stop mMIC");
            mMIC.setRecordPositionUpdateListener(null);
            mMIC.stop();
            mMIC.release();
            mMIC = null;
        }
        if (mAEncoder != null) {
            Log.i(TAG, "stop aencoder");
            mAEncoder.stop();
            mAEncoder.release();
            mAEncoder = null;
        }
        // terminate display
        if (mVirtualDisplay != null) {
            Log.i(TAG, "release virtual display");
            mVirtualDisplay.release();
        }
        if (mMediaProjection != null) {
            Log.i(TAG, "stop media projection");
            mMediaProjection.stop();
        }
        // terminate rtmp.
        if (mPublisher != null) {
            Log.i(TAG, "stop rtmp muxer.");
            mPublisher.stop();
            mPublisher.release();
            mPublisher = null;
        }

        if (mContext != null)
            mContext.unregisterReceiver(mScreenRecordStateReceiver);

    }

    /**
     * Quits on any LIVE_STATE_CHANGED broadcast, whatever its state extra, whether another
     * component sent it or this recorder's own error reports did.
     */
    private BroadcastReceiver mScreenRecordStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LIVE_STATE_CHANGED)) {
                quit();
            }
        }
    };

    /**
     * Growable byte queue for the socket stream. Bytes are appended at mPos and consumed from the
     * front, so a partial message stays at index 0 until the rest arrives.
     */
    class BufferCache {
        private byte[] mBuffer = null;
        private int mCapacity = 0;
        private int mPos = 0;

        public BufferCache(int initCapacity) {
            resize(initCapacity);
        }

        /**
         * Grows to twice the needed size to cut down on reallocations. For example, with capacity
         * 65536 holding 60000 bytes, appending 10000 needs 70000, so the buffer grows to 140000.
         */
        private void ensureSize(int wantSize) {
            if (mCapacity < wantSize) {
                resize(wantSize * 2);
            }
        }

        /**
         * Drops all buffered bytes but keeps the array at its current size.
         */
        public void clean() {
            mPos = 0;
        }

        /**
         * Only grows, and ignores a smaller or equal size. The first mPos bytes are copied into
         * the new array.
         */
        public void resize(int wantSize) {
            if (wantSize > mCapacity) {
                mCapacity = wantSize;
                byte[] tmpBuffer = new byte[mCapacity];
                if (mPos > 0) {
                    System.arraycopy(mBuffer, 0, tmpBuffer, 0, mPos);
                }
                mBuffer = tmpBuffer;
            }
        }

        public void appendData(byte[] tmp, int length) {
            ensureSize(mPos + length);

            System.arraycopy(tmp, 0, mBuffer, mPos, length);
            mPos += length;
        }

        /**
         * Removes length bytes from the front and shifts the rest down. With 120 bytes held,
         * removing 116 moves the last 4 to index 0 and leaves mPos at 4. A length larger than mPos
         * is clamped, which empties the cache.
         */
        public void removeData(int length) {
            if (length > mPos) {
                length = mPos;
            }

            if (mPos > length) {
                System.arraycopy(mBuffer, length, mBuffer, 0, (mPos - length));
            }
            mPos -= length;
        }

        /**
         * Returns the backing array itself, valid only up to getLength() and only until the next
         * append or removal.
         */
        public byte[] getBuffer() {
            return mBuffer;
        }

        public int getLength() {
            return mPos;
        }
    }

    /**
     * Runs on its own thread so the server thread can go on to accept() while the daemon is
     * launched.
     */
    class RunDaemon extends Thread {

        /**
         * Builds a root command that starts the native capture binary from mNativeLibDir with
         * PORT, so setNativeLibDir must have been called first. Missing root access or a failed
         * execute is reported as ERR_ROOTACCESS, which also stops the recorder through its
         * receiver.
         */
        private void callCaptureDaemon() {
            RootAccess access = new RootAccess() {

                @Override
                protected String runCommandsWithRootAccess() {
                    return mNativeLibDir + "/libcapture.so --port " + PORT;
                }

            };

            if (RootAccess.hasRootAccess()) {
                if (!access.execute()) {
                    sendStateChangeBroadcastMsg(ERR_ROOTACCESS);
                }
            } else {
                sendStateChangeBroadcastMsg(ERR_ROOTACCESS);
            }
        }

        @Override
        public void run() {
            callCaptureDaemon();
        }
    }

    /**
     * Produces steadily rising timestamps from the running mean of the last 2048 call intervals,
     * in elapsedRealtime milliseconds, rather than raw clock times. The history starts filled with
     * the nominal frame duration, so early timestamps follow the nominal rate and real intervals
     * blend in slowly.
     */
    class TimeStampEstimator {
        final int mDurationHistoryLength = 2048;

        int mDurationHistoryIndex = 0;
        long[] mDurationHistory;
        long mDurationHistorySum = 0;

        long mLastFrameTiming = 0;

        long mSequenceDuration = 0;

        public TimeStampEstimator(long frameDuration) {
            reset(frameDuration);
        }

        /**
         * Replaces the oldest interval with the time since the last call, updates the running sum
         * to match, and advances the timestamp by the mean cast to an integer. With all 2048 slots
         * at 40 ms the sum is 81920. A 2088 ms gap raises it by 2048 to 83968, so the mean and the
         * step become 41 ms.
         */
        public void update() {
            long currentFrameTiming = SystemClock.elapsedRealtime();
            long newDuration = currentFrameTiming - mLastFrameTiming;
            mLastFrameTiming = currentFrameTiming;
            mDurationHistorySum = mDurationHistorySum - mDurationHistory[mDurationHistoryIndex] + newDuration;
            mDurationHistory[mDurationHistoryIndex] = newDuration;
            mDurationHistoryIndex++;
            if (mDurationHistoryIndex >= mDurationHistoryLength)
                mDurationHistoryIndex = 0;
            double meanDuration = ((double) (mDurationHistorySum)) / (mDurationHistoryLength);
            mSequenceDuration += (int) (meanDuration);
        }

        /**
         * Backdates the last timing by one mean interval, so the first update() measures about one
         * normal interval instead of the time since boot. It also restarts the timestamp at 0.
         */
        public void setFirstFrameTiming() {
            mLastFrameTiming = SystemClock.elapsedRealtime() - (mDurationHistorySum / mDurationHistoryLength);
            mSequenceDuration = 0;
        }

        public long getSequenceTimeStamp() {
            return mSequenceDuration;
        }

        /**
         * Fills every slot with frameDuration, so the sum starts at 2048 × frameDuration; the
         * constructor passes 40 ms.
         */
        public void reset(long frameDuration) {
            if (mDurationHistory == null)
                mDurationHistory = new long[mDurationHistoryLength];

            mDurationHistorySum = 0;
            for (int i = 0; i < mDurationHistoryLength; i++) {
                mDurationHistory[i] = frameDuration;
                mDurationHistorySum += frameDuration;
            }
            mLastFrameTiming = 0;
            mSequenceDuration = 0;
            mDurationHistoryIndex = 0;
        }
    }

    /**
     * Loopback server for the KitKat path. It launches the daemon, accepts that single connection,
     * splits the incoming bytes into messages and sends media payloads to the pusher. Its own
     * mQuit hides the recorder's flag and only ends this read loop.
     */
    class ServerThread extends Thread {

        /**
         * Size of each socket read and the starting capacity of the cache.
         */
        private final int kMaxReceiveDataLength = 1024 * 64;
        /**
         * Header layout, big-endian: a 4-byte payload length, a 4-byte message id and an 8-byte
         * pts.
         */
        private final int kMsgHeaderSize = 16;

        private Socket mClient = null;
        private AtomicBoolean mQuit = new AtomicBoolean(false);
        private DataOutputStream mStreamOut = null;

        private ServerSocket mServer = null;

        private BufferCache mCache = new BufferCache(kMaxReceiveDataLength);

        /**
         * Called from the recorder thread. Closing the sockets makes a blocked accept() or read()
         * fail, so run() can exit.
         */
        public void stopServer() {
            mQuit.set(true);
            closeSocketStream();
        }

        /**
         * Synchronized because stopServer on the recorder thread and run() on this thread both
         * close the same sockets. The fields are set to null, so whichever call comes second does
         * nothing.
         */
        private synchronized void closeSocketStream() {
            try {
                if (mServer != null) {
                    mServer.close();
                    mServer = null;
                    Log.i(TAG, "capture server closed.");
                }
                if (mClient != null) {
                    mClient.close();
                    mClient = null;
                    mStreamOut = null;
                    Log.i(TAG, "close client socket.");
                }
            } catch (IOException e) {
                Log.i(TAG, "capture server failed.");
                e.printStackTrace();
            }
        }

        /**
         * Writes one framed message: a header holding the payload length, the id and a zero pts,
         * then the content bytes. With no open client it only logs. A null content sends a 16-byte
         * header whose length field is 0.
         */
        public void sendCommand(final int msgid, final String content) {
            if (mStreamOut != null) {
                try {
                    int size = kMsgHeaderSize;
                    if (content != null) size += content.length();

                    final ByteBuffer bb = ByteBuffer.allocate(size);

                    // length field is 4 bytes.
                    bb.putInt(size - kMsgHeaderSize);
                    // id field is 4 bytes.
                    bb.putInt(msgid);
                    // pts is 8 bytes.
                    bb.putLong(0);
                    // write payload.
                    if (content != null && content.length() > 0) {
                        bb.put(content.getBytes());
                    }

                    mStreamOut.write(bb.array());
                } catch (IOException e) {
                    Log.i(TAG, String.format("sendCommand failed. (id:%d content:%s)", msgid, content));
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, String.format("can't send message socket is closed %s.", content));
            }
        }

        /**
         * When the daemon reports ready, sends the JSON configuration first and then the
         * start-record command.
         */
        private void onMsgReady() {
            String pushConfigure = makeConfigure();
            sendCommand(MSGID_CONFIGURE, pushConfigure);

            sendCommand(MSGID_STARTRECORD, null);
        }

        /**
         * The pts passed on comes from the estimator, not from the message header.
         */
        private void onMsgPayloadVideo(byte[] msg, int offset, int length, long pts) {
            mPublisher.sendMediaDataDirect(msg, offset, length, pts, false);
        }

        private void onMsgPayloadAudio(byte[] msg, int offset, int length, long pts) {
            mPublisher.sendMediaDataDirect(msg, offset, length, pts, true);
        }

        /**
         * Only the video, audio and ready ids are acted on. Other ids are ignored, and the caller
         * still removes their bytes.
         */
        private void dispatchMsg(int cmd, long pts, byte[] msg, int offset, int length) {
            switch (cmd) {
                case MSGID_PAYLOAD_VIDEO: {
                    onMsgPayloadVideo(msg, offset, length, pts);
                }
                break;
                case MSGID_PAYLOAD_AUDIO: {
                    onMsgPayloadAudio(msg, offset, length, pts);
                }
                break;
                case MSGID_READY: {
                    onMsgReady();
                }
                break;
            }
        }

        /**
         * Reads four bytes big-endian, so 00 00 01 00 gives 256.
         */
        private int bytesToInt(byte[] bytes, int offset) {
            return (bytes[offset + 3] & 0xFF) |
                    (bytes[offset + 2] & 0xFF) << 8 |
                    (bytes[offset + 1] & 0xFF) << 16 |
                    (bytes[offset + 0] & 0xFF) << 24;
        }

        private long bytesToLong(byte[] bytes, int offset) {
            return (1L * (bytes[offset + 0] & 0xFF)) << 56 |
                    (1L * (bytes[offset + 1] & 0xFF)) << 48 |
                    (1L * (bytes[offset + 2] & 0xFF)) << 40 |
                    (1L * (bytes[offset + 3] & 0xFF)) << 32 |
                    (1L * (bytes[offset + 4] & 0xFF)) << 24 |
                    (1L * (bytes[offset + 5] & 0xFF)) << 16 |
                    (1L * (bytes[offset + 6] & 0xFF)) << 8 |
                    (1L * (bytes[offset + 7] & 0xFF)) << 0;
        }

        /**
         * Appends the bytes just read, then takes out as many complete messages as the cache holds
         * and keeps any partial one for the next read. For example, 150 cached bytes with a length
         * field of 100 give one 116-byte message; the 34 bytes left are fewer than a header, so
         * the loop stops.
         */
        private void processReceiveData(byte[] tmp, int length) {
            mCache.appendData(tmp, length);

            // try to get msg from cache.
            while (mCache.getLength() >= kMsgHeaderSize) {
                byte[] rawData = mCache.getBuffer();
                int msgLength = bytesToInt(rawData, 0);
                // A negative length, or one large enough that adding the header would overflow
                // int, clears the cache and ends the read loop.
                if (msgLength < 0 || msgLength > Integer.MAX_VALUE - kMsgHeaderSize) {
                    Log.e(TAG, String.format("invalid message length %d, closing client.", msgLength));
                    mCache.clean();
                    mQuit.set(true);
                    break;
                }
                // Only part of the payload has arrived, so it waits for more data.
                if (mCache.getLength() < msgLength + kMsgHeaderSize) {
                    break;
                }

                int msgId = bytesToInt(rawData, 4);
                // Every message taken out, whatever its id, advances the shared timestamp.
                mTimeStamp.update();
                long msgPts = mTimeStamp.getSequenceTimeStamp();

                dispatchMsg(msgId, msgPts, rawData, kMsgHeaderSize, msgLength);

                mCache.removeData(msgLength + kMsgHeaderSize);
            }
        }

        /**
         * Sets the timing origin, then binds the server socket before starting the daemon so the
         * daemon can connect, and accepts one client. Reading goes on until end of stream, an
         * error or a quit. Afterwards the sockets are closed, an unexpected end is reported, and
         * the daemon thread gets up to 1 s to finish.
         */
        public void run() {
            RunDaemon daemon = new RunDaemon();
            mTimeStamp.setFirstFrameTiming();

            try {
                if (mServer == null) {
                    // Binding to the loopback address means only processes on this device can
                    // connect.
                    mServer = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
                }
            } catch (IOException e) {
                Log.i(TAG, "Error create socket server.");
                e.printStackTrace();
            }
            daemon.start();

            try {
                if (mServer != null) {
                    mClient = mServer.accept();
                }
            } catch (IOException e) {
                Log.i(TAG, "Error accept client socket.");
                e.printStackTrace();
            }

            try {
                if (mClient != null) {
                    DataInputStream streamIn = new DataInputStream(mClient.getInputStream());
                    mStreamOut = new DataOutputStream(mClient.getOutputStream());

                    byte[] tmp = new byte[kMaxReceiveDataLength];
                    int length = 0;

                    while (!mQuit.get()) {
                        length = streamIn.read(tmp);
                        // read returns -1 at end of stream, which ends the loop just as an error
                        // would.
                        if (length <= 0) {
                            break;
                        }

                        processReceiveData(tmp, length);
                    }
                    mQuit.set(true);
                }
            } catch (IOException e) {
                Log.i(TAG, "Error accept client socket.");
                e.printStackTrace();
            }

            closeSocketStream();
            // the daemon is gone while still recording: stop the recorder and tell the screen.
            if (!ScreenRecorder.this.mQuit.get()) {
                sendStateChangeBroadcastMsg(ERR_CONNECT);
            }

            try {
                daemon.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // msg ids of the capture daemon protocol.
    public final int MSGID_CONFIGURE = 1000;
    /**
     * Ids 1001, 1002 and 1006 come from the daemon and are handled in dispatchMsg. onMsgReady
     * sends 1000 and 1003 to it.
     */
    public final int MSGID_PAYLOAD_VIDEO = 1001;
    public final int MSGID_PAYLOAD_AUDIO = 1002;
    public final int MSGID_STARTRECORD = 1003;
    public final int MSGID_EXIT = 1004;
    public final int MSGID_ERROR = 1005;
    public final int MSGID_READY = 1006;

}
