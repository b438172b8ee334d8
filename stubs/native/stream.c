/* Stand-in for the native library "stream" behind screenrecorder.RtmpPusherMuxer: hands on to librtmp. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

static RTMP *rtmp;
static char *rtmp_url;   /* librtmp keeps pointers into the URL it was set up with */
static char *config;

#define FN(name) Java_com_ralvalor_anchortooldemo_screenrecorder_RtmpPusherMuxer_##name

static void close_publisher(void)
{
	if (rtmp) {
		RTMP_Close(rtmp);
		RTMP_Free(rtmp);
		rtmp = NULL;
	}
	free(rtmp_url);
	rtmp_url = NULL;
}

JNIEXPORT jint JNICALL FN(OpenPublisher)(JNIEnv *env, jobject thiz, jstring url)
{
	const char *s;

	close_publisher();
	if (url == NULL)
		return -1;
	s = (*env)->GetStringUTFChars(env, url, NULL);
	rtmp_url = strdup(s);
	(*env)->ReleaseStringUTFChars(env, url, s);
	rtmp = RTMP_Alloc();
	RTMP_Init(rtmp);
	if (!RTMP_SetupURL(rtmp, rtmp_url)) {
		close_publisher();
		return -2;
	}
	RTMP_EnableWrite(rtmp);
	if (!RTMP_Connect(rtmp, NULL) || !RTMP_ConnectStream(rtmp, 0)) {
		close_publisher();
		return -3;
	}
	return 0;
}

JNIEXPORT void JNICALL FN(Configuer)(JNIEnv *env, jobject thiz, jstring json)
{
	const char *s;

	free(config);
	config = NULL;
	if (json == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, json, NULL);
	config = strdup(s);
	(*env)->ReleaseStringUTFChars(env, json, s);
}

JNIEXPORT void JNICALL FN(SendPacket)(JNIEnv *env, jobject thiz, jbyteArray data, jint offset,
		jint length, jint type, jlong pts)
{
	RTMPPacket packet;

	if (rtmp == NULL || !RTMP_IsConnected(rtmp) || length <= 0)
		return;
	if (!RTMPPacket_Alloc(&packet, length))
		return;
	RTMPPacket_Reset(&packet);
	packet.m_packetType = (uint8_t)type;
	packet.m_nChannel = 0x04;
	packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
	packet.m_nTimeStamp = (uint32_t)pts;
	packet.m_hasAbsTimestamp = 0;
	packet.m_nInfoField2 = rtmp->m_stream_id;
	packet.m_nBodySize = length;
	(*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *)packet.m_body);
	if (!(*env)->ExceptionCheck(env))
		RTMP_SendPacket(rtmp, &packet, 0);
	RTMPPacket_Free(&packet);
}

JNIEXPORT void JNICALL FN(ClosePublisher)(JNIEnv *env, jobject thiz)
{
	close_publisher();
}
