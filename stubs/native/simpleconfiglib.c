/* Stand-in for Realtek's native simple config library (libsimpleconfiglib.so). It is empty on
 * purpose: it only lets System.loadLibrary("simpleconfiglib") succeed; all work is in the Java
 * stand-in com.realtek.simpleconfiglib.SCLibrary, which declares no native methods. */

int simpleconfiglib_standin(void) {
    return 0;
}
