/*
 * Swing file-chooser filter that always shows directories and accepts a file only when the text
 * after its last period matches the given extension, ignoring case.
 */
package seltalin.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    protected String extension;

    public ExtensionFileFilter(String newExtension) {
        this.extension = newExtension;
    }
    
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        
        String name = f.getName();
        // For report.tar.gz only gz is compared; a name ending in a period gives an empty suffix.
        int periodPosition = name.lastIndexOf('.');
        if (periodPosition == -1) {
            return false;
        } else {
            String suffix = name.substring(periodPosition + 1);
            return suffix.equalsIgnoreCase(extension);
        }
    }
    
    public String getDescription() {
        // An extension of txt is described as TXT Files.
        return new StringBuffer(extension.toUpperCase()).append(" Files").toString();
    }
    
}
