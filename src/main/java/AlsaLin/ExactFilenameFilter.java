/*
 * Accepts only directory entries whose name exactly equals the name given to SetFilename.
 */
package AlsaLin;

import java.io.File;
import java.io.FilenameFilter;

class ExactFilenameFilter implements FilenameFilter {
       private String Filename;

       public void SetFilename(String fn) {
             Filename = fn;
       }

       public boolean accept(File dir, String name) {
             // Case-sensitive and ignores dir; while Filename is unset (null), nothing matches.
             if(name.equals(Filename))
                    return true;
             else
                    return false;
       }

}
