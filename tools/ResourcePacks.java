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

    /**
     * /t0: seven text slots as MainCanvas.loadScreenAssets reads them, each a pair of entries
     * (the zero-ended UTF-8 strings, then a u16 count and the u16 end of each string): entries
     * 0-1 slot 0, 2-3 slot 1, 4-5 slot 4, 6-7 slot 2, 8-9 slot 5, 10-11 slot 6, 12-13 slot 3.
     */
    static void texts() throws IOException {
        Pack pack = new Pack();
        for (String[] slot : new String[][] { helpTexts(), menuTexts(), { "Briefing" }, gameTexts(), { "Names" },
                { "Notes" }, creditTexts() }) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            ByteArrayOutputStream ends = new ByteArrayOutputStream();
            ends.write(slot.length);
            ends.write(slot.length >> 8);
            for (String s : slot) {
                text.write(s.getBytes("UTF-8"));
                text.write(0);
                ends.write(text.size());
                ends.write(text.size() >> 8);
            }
            pack.add(text.toByteArray()).add(ends.toByteArray());
        }
        pack.write("t0");
    }

    /** Slot 1, the menu words: entry k is the text of menu item or title k (classes-data.md section 6). */
    static String[] menuTexts() {
        String[] t = new String[111];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Text " + i;
        }
        t[0] = "Main menu";
        t[4] = "Options";
        t[5] = "Credits";
        t[17] = "Enable sound?";
        t[18] = "Language";
        t[19] = "Menu";
        t[24] = "Yes";
        t[25] = "No";
        String[] languages = { "English", "Portuguese", "German", "Italian", "Spanish", "Brazilian", "French" };
        for (int i = 0; i < languages.length; i++) {
            t[26 + i] = languages[i];
        }
        t[33] = "Not available.";
        t[34] = "Select";
        t[35] = "Back";
        t[36] = "New game";
        t[37] = "Continue";
        t[38] = "Campaign 1";
        t[39] = "Campaign 2";
        t[40] = "Resume";
        for (int i = 0; i < 10; i++) {
            t[41 + i] = "Mission " + (i + 1);
            t[88 + i] = "Campaign 1, part " + (i + 1);
            t[98 + i] = "Campaign 2, part " + (i + 1);
        }
        t[51] = "Exit";
        t[52] = "Objectives";
        t[54] = "Quit mission";
        t[55] = "Restart";
        t[58] = "Loading";
        t[59] = "Sound: on";
        t[60] = "Sound: off";
        t[61] = "Follow";
        t[62] = "Follow hero: on";
        t[63] = "Follow hero: off";
        t[64] = "Help";
        t[67] = "Controls";
        t[68] = "How to play";
        t[69] = "Archive";
        for (int i = 0; i < 9; i++) {
            t[70 + i] = "Record " + (i + 1);
        }
        t[80] = "Web site";
        t[81] = "Voices";
        t[82] = "Voices: always";
        t[83] = "Voices: some";
        t[84] = "Voices: never";
        t[85] = "Next mission";
        t[86] = "Retry";
        t[87] = "Main menu";
        t[108] = "Start a new game? All progress will be lost.";
        t[109] = "Leave the mission?";
        t[110] = "Exit the game?";
        return t;
    }

    /**
     * Slot 0, the help pages phase 12 shows: entry k (0-8) for archive record k, 65 and 66 for the
     * two pages of the help menu.
     */
    static String[] helpTexts() {
        String[] t = new String[67];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        for (int i = 0; i < 9; i++) {
            t[i] = "Record " + (i + 1) + ". This record is unlocked as the campaigns go on.";
        }
        t[65] = "Keys\n"
                + "2, 4, 6, 8 or the arrow keys move the cursor over the map.\n"
                + "5 or the centre key selects the unit under the cursor. "
                + "Press it again on open ground to send the unit there, "
                + "or on an enemy to attack it.\n"
                + "0 gives the selected hero's special order.\n"
                + "* shows the mission objectives.\n"
                + "# shows the whole map.\n"
                + "The left soft key opens the game menu.\n"
                + "The right soft key picks the next hero.\n"
                + "Touch\n"
                + "Touch a unit to select it and touch the map to give it an order. "
                + "The corners at the bottom of the screen act as the soft keys.\n"
                + "Menus\n"
                + "In every menu, 2 and 8 move between the items and 5 chooses one. "
                + "The right soft key goes back. "
                + "In the options, 4 and 6 also change the item under the cursor.\n"
                + "In the mission lists, 6 opens the second campaign once it is open "
                + "and 4 comes back to the first.";
        t[66] = "Missions\n"
                + "Each mission has its own objectives. Press * at any time to read them again.\n"
                + "Units and buildings\n"
                + "Gold buys new units in your buildings. Buildings that are lost cannot train units. "
                + "Heroes grow stronger as they fight.\n"
                + "Winning and losing\n"
                + "Reach every objective to win the mission and open the next one in the campaign. "
                + "When all your units are lost, the mission is lost; you may then try it again.\n"
                + "Progress\n"
                + "The missions you have opened and the options are kept on the phone. "
                + "Continue in the main menu goes back to the missions; "
                + "New game starts both campaigns again from the first mission.\n"
                + "Archive\n"
                + "Each won mission may open a record in the archive, which the help menu "
                + "and the game menu both show.";
        return t;
    }

    /** Slot 2, the in-game messages: 2 above a hero, 10 and 11 the mission end, 165 the empty archive. */
    static String[] gameTexts() {
        String[] t = new String[166];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Message " + i;
        }
        t[2] = "Hero";
        t[10] = "Victory";
        t[11] = "Defeat";
        t[165] = "No records yet. Win missions to unlock them.";
        return t;
    }

    /** Slot 3, the credits: pairs of a heading and its lines. */
    static String[] creditTexts() {
        return new String[] {
                "Game design", "The design team",
                "Programming", "The programming team",
                "Art", "Placeholder pictures",
                "Sound", "Placeholder music",
                "Thanks", "Thank you\nfor playing" };
    }

    // ---- levels

    static void levels() throws IOException {
    }

    // ---- sprites a level draws

    static void levelSprites() throws IOException {
    }

    // ---- sounds

    /** /dd8: entry k is sound k (0-18), a one-note MIDI file as a placeholder. */
    static void sounds() throws IOException {
        Pack pack = new Pack();
        for (int k = 0; k < 19; k++) {
            pack.add(midi(60 + k));
        }
        pack.write("dd8");
    }

    /** A format-0 MIDI file of one quarter note. */
    static byte[] midi(int note) {
        byte[] track = { 0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M'); out.write('T'); out.write('h'); out.write('d');
        out.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 10);
        out.write('M'); out.write('T'); out.write('r'); out.write('k');
        out.write(new byte[] { 0, 0, 0, (byte) track.length }, 0, 4);
        out.write(track, 0, track.length);
        return out.toByteArray();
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
