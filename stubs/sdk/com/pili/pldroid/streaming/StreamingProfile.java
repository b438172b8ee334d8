// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): encoding profile and stream target.
package com.pili.pldroid.streaming;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StreamingProfile {
	public enum EncoderRCModes {
		QUALITY_PRIORITY, BITRATE_PRIORITY
	}

	public static class Stream {
		final JSONObject mJson;

		public Stream(JSONObject json) {
			mJson = json;
		}
	}

	public static class SendingBufferProfile {
		final float mLowThreshold, mHighThreshold, mDurationLimit;
		final long mLowThresholdTimeout;

		public SendingBufferProfile(float low, float high, float durationLimit, long lowThresholdTimeout) {
			mLowThreshold = low;
			mHighThreshold = high;
			mDurationLimit = durationLimit;
			mLowThresholdTimeout = lowThresholdTimeout;
		}
	}

	int mVideoQuality, mEncodingSizeLevel, mAudioQuality;
	EncoderRCModes mRCMode = EncoderRCModes.QUALITY_PRIORITY;
	Stream mStream;
	SendingBufferProfile mBufferProfile;

	public StreamingProfile setVideoQuality(int quality) {
		mVideoQuality = quality;
		return this;
	}

	public StreamingProfile setEncodingSizeLevel(int level) {
		mEncodingSizeLevel = level;
		return this;
	}

	public StreamingProfile setAudioQuality(int quality) {
		mAudioQuality = quality;
		return this;
	}

	public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
		mRCMode = mode;
		return this;
	}

	public StreamingProfile setStream(Stream stream) {
		mStream = stream;
		return this;
	}

	public StreamingProfile setSendingBufferProfile(SendingBufferProfile profile) {
		mBufferProfile = profile;
		return this;
	}

	// quality -> video bitrate in kbps
	public Map<Integer, Integer> getSupportVideoQualities() {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(10, 300);
		map.put(12, 600);
		map.put(21, 1200);
		return map;
	}
}
