/*
 * Pushes encoded audio and video to an RTMP server through a native publisher. The URL is kept at
 * construction and opened by start(), and configure() passes a setting string to the native side.
 * Frames then go through writeSampleData() or sendMediaDataDirect(), which tag each payload as
 * packet type 8 (audio) or 9 (video) before the native send. stop() or release() closes the
 * publisher.
 */
package com.ralvalor.anchortooldemo.screenrecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RtmpPusherMuxer{


    private final static String TAG = "RtmpPusherMuxer";
    private String mRtmpUrl;
    private final static int RTMP_PACKET_TYPE_VIDEO = 9;
    private final static int RTMP_PACKET_TYPE_AUDIO = 8;
    /**
     * Track ids are opaque values returned by addTrack() and matched in writeSampleData(); they do
     * not index any list.
     */
    private final static int audioTrack = 101;
    private final static int videoTrack = 100;

    public RtmpPusherMuxer(String rtmpUrl) {
        mRtmpUrl = rtmpUrl;
    }

    /**
     * Sends the caller's range as given, choosing the packet type from isAudio rather than from a
     * track id.
     */
    public void sendMediaDataDirect(byte[] data, int offset, int length, long pts,boolean isAudio) {        
        if(isAudio) {
            SendPacket(data, offset, length, RTMP_PACKET_TYPE_AUDIO, pts);
        }
        else{
            SendPacket(data,offset,length,RTMP_PACKET_TYPE_VIDEO,pts);
        }
    }

    /**
     * Returns the track index for the given MediaFormat: video for AVC, audio otherwise.
     */
    public int addTrack(MediaFormat format) {
        // A missing or non-AVC MIME, for example "audio/mp4a-latm", yields 101 (audio).
        return MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))?videoTrack:audioTrack;
    }

    /**
     * Make sure you call this when your muxer are ready to recieve frames.
     */
    public int start() throws IOException {
        // Returns whatever status code the native open reports.
        return OpenPublisher(mRtmpUrl);
    }
    
    public void configure(String arg){
        Configuer(arg);
    }

    public native int OpenPublisher(String arg);
    public native void Configuer(String arg);
    public native void SendPacket(byte[] data, int offset, int length, int packetType, long pts);
    public native void ClosePublisher();

    /**
     * release assert after stop.
     */
    public void release() {
        stop();
    }

    /**
     * stop to publish stream.
     */
    public void stop() {
        disconnect();
        Log.i(TAG, String.format("worker: muxer closed, url=%s", mRtmpUrl));
    }

    /**
     * copy the encoded frame out of the buffer and send it as a video or audio packet.
     */
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, long pts) throws Exception {
        ByteBuffer tempBuf;
        if (bufferInfo.offset > 0) {
            Log.w(TAG, String.format("encoded frame %dB, offset=%d pts=%dms",
                    bufferInfo.size, bufferInfo.offset, bufferInfo.presentationTimeUs / 1000));
        }
        // slice() starts at the buffer's current position, so bufferInfo.offset is only logged
        // here and the caller's position decides where the frame starts.
        tempBuf = byteBuf.slice();
        byte[] frameBytes = new byte[bufferInfo.size];
        // Throws BufferUnderflowException if fewer than bufferInfo.size bytes remain.
        tempBuf.get(frameBytes);
        // Any index other than 100 is sent as audio.
        if (videoTrack == trackIndex) {
            SendPacket(frameBytes, 0, frameBytes.length, RTMP_PACKET_TYPE_VIDEO, pts);
        } else {
            SendPacket(frameBytes, 0, frameBytes.length, RTMP_PACKET_TYPE_AUDIO, pts);
        }
    }

    /**
     * disconnect with server
     */
    private void disconnect() {
        ClosePublisher();
        Log.i(TAG, "worker: disconnect rtmp server ok.");
    }

    static {
        // Runs once when the class is initialized, before any native method can be called.
        System.loadLibrary("stream");
    }
}
