/* Stand-in for the eID middleware's native library (eidlibj): the build makes it libeidlibj.so and, the same file,
 * eidlibj.dll, which the applet looks for on java.library.path. It carries the middleware's version, which
 * JNISign's nativeGetMWVersion reads. */
const char eidlib_version[] = "2.6.0";
