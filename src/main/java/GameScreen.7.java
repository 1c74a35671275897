import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A canvas that loads the localized string table, saves config to the "CCR" store, shows the start
 * notice and routes action events to SoundPlayer.
 */
public final class GameScreen extends BaseCanvas {

    // === Static / shared ===
    public static GameScreen instance;
    private static String[] strings;
    private static byte[] paletteData;
    private static String fontName;
    private static String primaryUrl;
    public static String debugTag;
    private static String flagSetting;
    private static String demoUrl;

    // === Input / state ===
    private int key1Held = 0;
    private int key2Held = 0;
    private boolean running = true;
    private boolean keyLocked = false;
    private boolean needsRedraw = false;
    public int pendingCommand = 3;
    public int menuSelection = 1;
    public Alert alertDialog = null;
    private RecordStore recordStore = null;
    private Sprite enemySprite;
    private Sprite itemSprite;
    private int screenWidth;
    private int recordIndex;
    private DataInputStream inputStream;
    private int currentLevel = 0;
    public int soundId = 0;            // selected sound
    public static final byte[] levelTable;
    private int saveState = 2;
    private int dialogX;
    private int dialogType;
    private int cursorSlot;
    private int currentChar;
    private int mappedChar;
    private String pendingText;
    private int levelIndex;
    private int levelValue;

    /** Try to open the "CCR" RecordStore. */
    private boolean openRecordStore() {
        try {
            // The store is created if absent. Each save opens it and closes it again.
            this.recordStore = RecordStore.openRecordStore("CCR", true);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /** Close the "CCR" RecordStore. */
    private void closeStore() {
        // Close errors are ignored, so a store that was never opened does not interrupt the
        // caller.
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /** Save config to RecordStore - synchronous. Skipped when debugTag is "1" or "2". */
    private void saveRecord() {
        // Debug tags "1" and "2" never write to the store. debugTag must be non-null here.
        if (!debugTag.equals("1") && !debugTag.equals("2")) {
            if (openRecordStore()) {
                try {
                    // This only overwrites record id 1. setRecord does not create a record, so a
                    // store without record 1 makes this call fail. Any failure returns without
                    // reporting.
                    this.recordStore.setRecord(1, paletteData, 0, paletteData.length);
                } catch (RecordStoreFullException ex) {
                    return;
                } catch (InvalidRecordIDException ex) {
                    return;
                } catch (RecordStoreNotOpenException ex) {
                    return;
                } catch (RecordStoreException ex) {
                    return;
                }
                closeStore();
            }
        }
    }

    /** Load the string table from a resource via DataInputStream,
     *  remapping characters to the font's glyph codes. */
    private void loadStrings(String filename) {
        try {
            Class cls = getClass();
            InputStream is = cls.getResourceAsStream(filename);
            inputStream = new DataInputStream(is);
            // The resource holds a big-endian int count followed by that many modified-UTF-8
            // strings. The table is sized from that count, so later code reads fixed indices such
            // as 181, 182, 184 and 204.
            strings = new String[inputStream.readInt()];

            for (int i = 0; i < strings.length; i++) {
                String line = inputStream.readUTF();

                // Index 71 is the only string that gets its "%v" marker replaced by fontName. If
                // fontName is null, the marker is left as-is.
                if (i == 71) {
                    if (fontName != null) {
                        try {
                            line = replaceMarker(line, "%v", fontName);
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                if (i == 204) {
                    if (primaryUrl != null) {
                        try {
                            line = replaceMarker(line, "%@", replaceMarker(primaryUrl, "http://", "").toUpperCase());
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                if (i == 181) {
                    if (demoUrl != null) {
                        try {
                            // Index 181 is the notice that resetState shows when a demo URL is
                            // present, so that notice carries the demo address.
                            line = replaceMarker(line, "%U", replaceMarker(demoUrl, "http://", "").toUpperCase());
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                // Starting from "" means an empty line is stored as "" and never as null. Accented
                // letters expand to two chars, so a stored string can be longer than its source
                // line.
                strings[i] = "";
                char[] charArray = line.toCharArray();

                for (int j = 0; j < charArray.length; j++) {
                    // Read char, substitute special glyphs to symbol indices:
                    //   '!'(33)->'_'(95)  '"'(34)->'*'(42)   '\''(39)->'a'(97)
                    //   '('(40)->'b'(98)  ')'(41)->'c'(99)   '-'(45)->'^'(94)
                    //   ':'(58)->'e'(101) '<'(60)->'4'(52)   '>'(62)->'6'(54)
                    //   '?'(63)->':'(58)  '^'(94)->'2'(50)   'v'(118)->'8'(56)
                    //   'y'(121)->'5'(53) 'z'(122)->'-'(45)  '{'(123)->'1'(49)
                    //   '}'(125)->'3'(51)  default: unchanged
                    currentChar = charArray[j];
                    switch (currentChar) {
                        case '!':
                            mappedChar = '_';
                            break;
                        case '\"':
                            mappedChar = '*';
                            break;
                        case '\'':
                            mappedChar = 'a';
                            break;
                        case '(':
                            mappedChar = 'b';
                            break;
                        case ')':
                            mappedChar = 'c';
                            break;
                        case '-':
                            mappedChar = '^';
                            break;
                        case ':':
                            mappedChar = 'e';
                            break;
                        case '<':
                            mappedChar = '4';
                            break;
                        case '>':
                            mappedChar = '6';
                            break;
                        case '?':
                            mappedChar = ':';
                            break;
                        case '^':
                            mappedChar = '2';
                            break;
                        case 'v':
                            mappedChar = '8';
                            break;
                        case 'y':
                            mappedChar = '5';
                            break;
                        case 'z':
                            mappedChar = '-';
                            break;
                        case '{':
                            mappedChar = '1';
                            break;
                        case '}':
                            mappedChar = '3';
                            break;
                        default:
                            mappedChar = currentChar;
                            break;
                    }
                    charArray[j] = (char) mappedChar;

                    // Accented Latin-1 letters are written as a base letter plus an accent glyph.
                    currentChar = charArray[j];
                    switch (currentChar) {

                        case 0xA1: // ¡
                            pendingText = new String(new char[]{'+'});
                            break;
                        case 0xBF: // ¿
                            pendingText = new String(new char[]{'-'});
                            break;
                        // Uppercase accented vowels
                        case 0xC0: // À
                            pendingText = new String(new char[]{'A', 'j'});
                            break;
                        case 0xC1: // Á
                            pendingText = new String(new char[]{'A', 'i'});
                            break;
                        case 0xC2: // Â
                            pendingText = new String(new char[]{'A', 'h'});
                            break;
                        case 0xC3: // Ã
                            pendingText = new String(new char[]{'A', 'f'});
                            break;
                        case 0xC4: // Ä
                            pendingText = new String(new char[]{'A', 'g'});
                            break;
                        case 0xC7: // Ç
                            pendingText = new String(new char[]{'k', 'C'});
                            break;
                        case 0xC8: // È
                            pendingText = new String(new char[]{'E', 'j'});
                            break;
                        case 0xC9: // É
                            pendingText = new String(new char[]{'E', 'i'});
                            break;
                        case 0xCA: // Ê
                            pendingText = new String(new char[]{'E', 'h'});
                            break;
                        case 0xCB: // Ë
                            pendingText = new String(new char[]{'E', 'g'});
                            break;
                        case 0xCC: // Ì
                            pendingText = new String(new char[]{'I', 'j'});
                            break;
                        case 0xCD: // Í
                            pendingText = new String(new char[]{'I', 'i'});
                            break;
                        case 0xCE: // Î
                            pendingText = new String(new char[]{'I', 'h'});
                            break;
                        case 0xCF: // Ï
                            pendingText = new String(new char[]{'I', 'g'});
                            break;
                        case 0xD1: // Ñ
                            pendingText = new String(new char[]{'I', 'f'});
                            break;
                        case 0xD2: // Ò
                            pendingText = new String(new char[]{'O', 'j'});
                            break;
                        case 0xD3: // Ó
                            pendingText = new String(new char[]{'O', 'i'});
                            break;
                        case 0xD4: // Ô
                            pendingText = new String(new char[]{'O', 'h'});
                            break;
                        case 0xD5: // Õ
                            pendingText = new String(new char[]{'O', 'f'});
                            break;
                        case 0xD6: // Ö
                            pendingText = new String(new char[]{'O', 'g'});
                            break;
                        case 0xD9: // Ù
                            pendingText = new String(new char[]{'U', 'j'});
                            break;
                        case 0xDA: // Ú
                            pendingText = new String(new char[]{'U', 'i'});
                            break;
                        case 0xDB: // Û
                            pendingText = new String(new char[]{'U', 'h'});
                            break;
                        case 0xDC: // Ü
                            pendingText = new String(new char[]{'U', 'g'});
                            break;
                        case 0xDD: // Ý
                            pendingText = new String(new char[]{'Y', 'i'});
                            break;
                        default:
                            // All other characters are emitted as a single-char string.
                            pendingText = new String(new char[]{(char) currentChar});
                            break;
                    }
                    strings[i] = strings[i] + pendingText;
                }
            }

            inputStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /** Replaces the first occurrence of 'find' in 'src' with 'repl'. */
    private static String replaceMarker(String src, String find, String repl) {
        String result = null;
        int pos = src.indexOf(find);
        if (pos != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(src.substring(0, pos));
            sb.append(repl);
            int afterPos = pos + find.length();
            sb.append(src.substring(afterPos));
            result = sb.toString();
        } else {
            result = src;
        }
        return result;
    }

    /** Load language file based on selected index. */
    private void loadLanguage(int langIndex) {
        // Each language index from 1 to 6 selects one resource file, and loadStrings then replaces
        // the whole string table with that file's contents.
        String filename = "";
        switch (langIndex) {
            case 1:
                filename = "lang.dat";
                break;
            case 2:
                filename = "fr.dat";
                break;
            case 3:
                filename = "it.dat";
                break;
            case 4:
                filename = "de.dat";
                break;
            case 5:
                filename = "es.dat";
                break;
            case 6:
                filename = "pt.dat";
                break;
        }
        loadStrings(filename);
    }

    /** Switches to state 1, resets the level and sound and, when no flag is set,
     *  shows the notice that fits the build. */
    public final void resetState() {
        enterState(1);
        currentLevel = 0;
        // A soundId of -1 makes the soundId > 0 check in handleAction fail, so action 1 stays
        // silent until a new id is chosen.
        if (recordIndex != -1) {
            soundId = -1;
        }
        if (flagSetting.equals("0") || flagSetting == null || flagSetting == "") {
            dialogType = 189;
            // The notice is placed 56 px from the right edge. For example, a 176 px wide screen
            // gives x = 120.
            dialogX = screenWidth - 56;
            // Notice priority: 184 when there is no demo URL, then 182 for debug tags "1" and "2",
            // otherwise 181.
            if (demoUrl == null || demoUrl == "") {
                showMessage(strings[184]);
                return;
            }
            if (debugTag.equals("1") || debugTag.equals("2")) {
                showMessage(strings[182]);
                return;
            }
            showMessage(strings[181]);
        }
    }

    /** Handle player action / touch event. */
    public final void handleAction(int eventType, int x, int y) {
        switch (eventType) {
            case 0:
                SoundPlayer.stop();
                return;
            // Ids of 100 and above are shifted down by 96 before the table lookup. For example,
            // 100 gives index 4 and reads levelTable[3]. Ids 1 to 99 read levelTable[id - 1]. A
            // soundId of 0 or -1 never reaches the lookup.
            case 1:
                if (saveState != 0 && menuSelection != 0 && soundId > 0) {
                    levelIndex = soundId;
                    if (levelIndex >= 100) {
                        levelIndex -= 96;
                    }
                    levelValue = levelTable[levelIndex - 1];
                    // A table value of 2 blocks playback for menu selection 1, and a value of 1
                    // blocks it for selection 2.
                    if (menuSelection == 1 && levelValue != 2) {
                        SoundPlayer.play(x, y);
                    }
                    // Selection 2 also skips replaying a sound that is already current, so
                    // repeated events do not restart it.
                    if (menuSelection == 2 && levelValue != 1 && soundId != SoundPlayer.getCurrent()) {
                        SoundPlayer.play(x, y);
                        return;
                    }
                }
                break;
            case 2:
                // Commands 3 (the initial value) and 17 make no sound. saveState 0 mutes cases 1
                // and 2.
                if (saveState != 0 && pendingCommand != 3 && pendingCommand != 17) {
                    SoundPlayer.play(0, 1);
                }
                break;
            case 4:
                if (saveState != 0 && menuSelection != 0) {
                    return;
                }
                break;

        }
    }

    public static int getCount() {
        return SoundPlayer.getCurrent();
    }

    public static int getScore() {
        return SoundPlayer.getState();
    }
}
