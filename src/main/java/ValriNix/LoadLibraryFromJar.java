/*
 * Copies a native library out of the class path into a folder on java.library.path, so that a
 * later System.loadLibrary call can find it. The class only offers this static method and cannot
 * be instantiated.
 */
package ValriNix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LoadLibraryFromJar {
       private LoadLibraryFromJar() { }

       /**
        * Copies the native library libName, which the jar ships under pathInJar, into the first writable folder
        * of java.library.path, where the System.loadLibrary(libName) that follows finds it.
        */
       public static void initLocalLibrary(String libName, String pathInJar) throws IOException {
             // mapLibraryName adds the platform's prefix and suffix, so "JNISign" becomes
             // "libJNISign.so" on Linux or "JNISign.dll" on Windows; pathInJar must end with a
             // slash, as "AlsaLin/" does.
             String fileName = System.mapLibraryName(libName);
             try (InputStream in = LoadLibraryFromJar.class.getClassLoader().getResourceAsStream(pathInJar + fileName)) {
                    if (in == null)
                           throw new IOException(pathInJar + fileName + " is not in the jar");
                    // Folders are tried in path order. The library goes into the first existing
                    // writable one, overwriting a file of the same name.
                    for (String folder : System.getProperty("java.library.path").split(File.pathSeparator)) {
                           File dir = new File(folder);
                           if (dir.isDirectory() && dir.canWrite()) {
                                  Files.copy(in, new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                                  return;
                           }
                    }
             }
             // Reached only when no folder qualified.
             throw new IOException("no writable folder on java.library.path for " + fileName);
       }
}
