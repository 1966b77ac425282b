/*
 * Stand-in for HP's licensing (the LTU library), which cannot be had.
 *
 * The native of com.hp.gwlm.platform.UnixLTU.checkLicense always refuses:
 * the status is LicenseResult.LTU_INVALID and there is no expiry date. It
 * reads no file, key, setting or clock, so nothing can make it pass.
 * Linked into libgwlmos.
 */
#include <jni.h>

/* com.hp.gwlm.common.LicenseResult.LTU_INVALID */
#define LTU_INVALID (-1)

/*
 * name is the licence file, ignored; status[0] gets the licence status
 * and expire[0] the expiry (seconds since the epoch), as NodeLicense reads them.
 */
JNIEXPORT void JNICALL
Java_com_hp_gwlm_platform_UnixLTU_checkLicense(JNIEnv *env, jobject self, jstring name,
                                               jintArray status, jintArray expire)
{
    jint refused = LTU_INVALID, never = 0;

    (void) self;
    (void) name;
    if (status != NULL && (*env)->GetArrayLength(env, status) > 0)
        (*env)->SetIntArrayRegion(env, status, 0, 1, &refused);
    if (expire != NULL && (*env)->GetArrayLength(env, expire) > 0)
        (*env)->SetIntArrayRegion(env, expire, 0, 1, &never);
}
