/*
 * Stand-in for the terminal's driver library libfenravel-smartpos.so, which can't be had here.
 * It keeps the four LEDs' states and whether each device is open, and refuses with -1 what a
 * driver would: an LED number other than 1 to 4, a status other than on (1) or off (0), and a
 * call on a closed device.
 */
#include <jni.h>

enum { LED, PRINTER, MAGNETIC_CARD, FINGER_PRINT, DEVICE_COUNT };

static int opened[DEVICE_COUNT];
static int leds[5];

static jint open_device(int device)
{
    opened[device] = 1;
    return 0;
}

static jint close_device(int device)
{
    if (!opened[device])
        return -1;
    opened[device] = 0;
    return 0;
}

#define OPEN_CLOSE(name, device) \
    JNIEXPORT jint JNICALL Java_com_fenravel_smartpos_sdk_DeviceNative_native##name##Init(JNIEnv *env, jclass cls) \
    { return open_device(device); } \
    JNIEXPORT jint JNICALL Java_com_fenravel_smartpos_sdk_DeviceNative_native##name##DeInit(JNIEnv *env, jclass cls) \
    { return close_device(device); }

OPEN_CLOSE(Led, LED)
OPEN_CLOSE(Printer, PRINTER)
OPEN_CLOSE(MagneticCard, MAGNETIC_CARD)
OPEN_CLOSE(FingerPrint, FINGER_PRINT)

JNIEXPORT jint JNICALL Java_com_fenravel_smartpos_sdk_DeviceNative_nativeLedSet(JNIEnv *env, jclass cls, jint number, jint status)
{
    if (!opened[LED] || number < 1 || number > 4 || (status != 0 && status != 1))
        return -1;
    leds[number] = status;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenravel_smartpos_sdk_DeviceNative_nativeLedGet(JNIEnv *env, jclass cls, jint number)
{
    if (!opened[LED] || number < 1 || number > 4)
        return -1;
    return leds[number];
}
