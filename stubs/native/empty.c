/* Stand-in: an empty library, so that System.loadLibrary("mssmap") and ("stlport_shared") succeed;
 * every native of the keystore, VPN and other JNI classes lives in libMAP.so (stubs/native/*.c). */
