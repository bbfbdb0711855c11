// Build tool (libs/unpack.sh). Rewrites an old support-library jar's references to their androidx names (what Jetifier does),
// for the few classes the app's libraries name: Jetify in.jar out.jar
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Jetify {
    static final String[][] MAP = {
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };
    public static void main(String[] a) throws IOException {
        Remapper r = new Remapper() {
            @Override public String map(String name) {
                // Names reach this as internal names with slashes, and the first prefix that
                // matches wins; for example android/support/v4/view/ViewCompat becomes
                // androidx/core/view/ViewCompat, and the RecyclerView prefix also catches nested
                // classes such as RecyclerView$ViewHolder.
                for (String[] m : MAP) if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // ZipInputStream stops at the end of the current entry, so this reads only that
                // entry's bytes, and a directory entry gives an empty array.
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, r), 0);
                    b = w.toByteArray();
                }
                // Only the name is carried over, so the rewritten class bytes are never checked
                // against the size stored in the input entry.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
            }
        }
    }
}
