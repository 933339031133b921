/*
 * Copies every .class file out of the jars packed in Android AAR archives into one directory tree,
 * keeping each class's package path. args[0] is scanned for .aar files, and each nested jar is
 * streamed straight from the outer zip, so nothing is extracted to a temporary file.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Build step: extracts the classes of each AAR in args[0] (classes.jar and libs/*.jar) into args[1]. */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives null when args[0] is not a readable directory; then the step does
        // nothing.
        if (aars == null) return;
        Path dest = Path.of(args[1]);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry jar = e.nextElement();
                    String name = jar.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                            Path out = dest.resolve(entry.getName());
                            Files.createDirectories(out.getParent());
                            // Copies only up to the end of the current entry; REPLACE_EXISTING
                            // lets a class found in a later archive overwrite an earlier one.
                            Files.copy((InputStream) in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
