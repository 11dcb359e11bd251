import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes every resource file the game reads into src/main/resources, from the readable sources in
 * this file. Run from the repository root: java tools/ResourcePacks.java
 *
 * A pack is what MainCanvas.openResource/readResource read: one byte holding the number of offsets
 * N, N little-endian 4-byte offsets, then the data; offsets i and i+1 bound entry i.
 */
public class ResourcePacks {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        sprites();
        menuSprites();
        texts();
        sounds();
        levels();
        levelSprites();
    }

    // ---- sprites, fonts and pictures

    static void sprites() throws IOException {
    }

    // ---- sprites the menus, dialogs and HUD draw

    static void menuSprites() throws IOException {
    }

    // ---- texts

    static void texts() throws IOException {
    }

    // ---- levels

    static void levels() throws IOException {
    }

    // ---- sprites a level draws

    static void levelSprites() throws IOException {
    }

    // ---- sounds

    static void sounds() throws IOException {
    }

    // ---- shared writers

    /** A resource pack under construction. */
    static final class Pack {
        final List<byte[]> entries = new ArrayList<byte[]>();

        Pack add(byte[] entry) {
            entries.add(entry == null ? new byte[0] : entry);
            return this;
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(entries.size() + 1);
            int offset = 0;
            writeInt(out, offset);
            for (byte[] e : entries) {
                offset += e.length;
                writeInt(out, offset);
            }
            for (byte[] e : entries) {
                out.write(e);
            }
            save(name, out.toByteArray());
        }
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static void save(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(OUT, name));
        f.write(data);
        f.close();
    }
}
