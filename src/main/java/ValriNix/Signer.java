/*
 * Exposes a set of JNI-bound native signing and certificate-store operations as public static
 * methods. Each public method passes its arguments unchanged to the matching private native method
 * and returns that result, adding no checks or state of its own. The native library backing these
 * declarations has to be loaded into the JVM before any call, or the call throws
 * UnsatisfiedLinkError.
 */
package ValriNix;

public class Signer {
       /**
        * Private so the class serves only as a holder of static calls and is never instantiated.
        */
       private Signer() { }
       /**
        * Declarations without bodies; JNI resolves each at run time by the name formed from this
        * package, class and method.
        */
       private static native byte[] nativeSignPKCS7(int handle, String msg, byte[] certificate);
       private static native byte[] nativeSignPKCS72(int handle, String msg, String CertificateType);
       private static native byte[] nativeCoSignPKCS7(int handle, String msg, byte[] certificate);
       private static native int nativeOpenCertificateStore(String storeName);
       private static native int nativeCloseCertificateStore(int storeHandle);
       private static native byte[] nativeGetNextCertificate(int storeHandle);
       private static native String nativeGetLastError(int storeHandle);
       private static native byte[] nativeGetCertificate(String CertificateType);
       private static native int nativeImportEidCertsFromCard(String storeName, byte[] cardSerial, byte[] certificate);
       private static native int nativeRemoveImportedEidCerts(String storeName, byte[] cardSerial, byte[] certificate);
       private static native String nativeGetMWVersion(String PathToMWdll);

       /**
        * Null, empty or invalid arguments reach native code as given, so how they are handled
        * depends entirely on the native side.
        */
       public static byte[] Sign(int handle, String msg, byte[] certificate) {
             return nativeSignPKCS7(handle, msg, certificate);
       }

       public static byte[] Sign2(int handle, String msg, String CertificateType) {
             return nativeSignPKCS72(handle, msg, CertificateType);
       }

       public static byte[] CoSign(int handle, String msg, byte[] certificate) {
             return nativeCoSignPKCS7(handle, msg, certificate);
       }
       /**
        * The int result is returned raw; nothing here attaches a meaning to its value.
        */
       public static int OpenCertificateStore(String storeName) {
             return nativeOpenCertificateStore(storeName);
       }
       public static int CloseCertificateStore(int storeHandle) {
             return nativeCloseCertificateStore(storeHandle);
       }
       public static byte[] GetNextCertificate(int storeHandle) {
             return nativeGetNextCertificate(storeHandle);
       }
       public static String GetLastError(int storeHandle) {
             return nativeGetLastError(storeHandle);
       }
       public static byte[] GetCertificate(String CertificateType) {
             return nativeGetCertificate(CertificateType);
       }
       public static int ImportEidCertsFromCard(String storeName, byte[] cardSerial, byte[] certificate) {
             return nativeImportEidCertsFromCard(storeName, cardSerial, certificate);
       }
       public static int RemoveImportedEidCerts(String storeName, byte[] cardSerial, byte[] certificate) {
             return nativeRemoveImportedEidCerts(storeName, cardSerial, certificate);
       }
       public static String GetMWVersion(String PathToMWdll) {
             return nativeGetMWVersion(PathToMWdll);
       }
}
