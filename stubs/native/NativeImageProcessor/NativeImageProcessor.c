/*
 * Stand-in of the photo filters' native library "NativeImageProcessor" (libNativeImageProcessor.so).
 * com.tortarel.FiltersActivity loads it and opens only when it loads. The filters' pixel work
 * (brightness, contrast, saturation, colour overlay, tone curves) is done in Java by
 * filter.FilterUtils, so the library holds no native methods.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	return JNI_VERSION_1_6;
}
