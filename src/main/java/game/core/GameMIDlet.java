/*
 * Serves as the MIDlet entry point and as a static toolbox for the game: it switches the display
 * between the game canvas and a phone-number form, and holds fixed tables of text, menu indices
 * and trigonometry. Every resource loader here reads the same packed layout: a little-endian entry
 * count, a table of 4-byte offsets, then data placed after that table. Save state lives in the
 * static saveData bytes. It is read and written through getSaveValue and setSaveValue and
 * persisted by saveRecord, and playSound checks its byte at offset 1 before playing anything.
 */
package game.core;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet {

    /**
     * Built in a field initializer, but showPhoneForm replaces it with a fresh form each time it
     * is shown.
     */
    PhoneNumberForm phoneForm = new PhoneNumberForm(this);
    GameCanvas canvas = new GameCanvas(this);
    Display display = Display.getDisplay(this);
    /**
     * Static but assigned only in the constructor, so randomInt must not run before the MIDlet is
     * constructed.
     */
    public static Random random;
    /**
     * Shared scratch buffers for the stream readers below; each call overwrites them, so a result
     * must be taken before the next read.
     */
    static byte[] pool = new byte[1];
    static byte[] shortPool = new byte[2];
    static byte[] intPool = new byte[4];
    public static int soundsCount = 5;
    /**
     * Filled by loadSounds; slots that fail to load stay null.
     */
    public static Sound[] sounds = new Sound[GameMIDlet.soundsCount];
    /**
     * -1 means nothing has played yet, which lets playSound skip the still-playing check on the
     * first call.
     */
    public static int currentSound = -1;
    /**
     * loadText compares against this exact reference with ==, so callers must pass this field
     * itself, not an equal string.
     */
    public static String stringResPath = "/res/string.bin";
    public static String dialogResPath = "/res/dialog.bin";
    public static String stringText;
    public static String dialogText;
    public static String extraText;
    // Little-endian save fields at offsets 0, 1, 2, 6 and 10
    public static byte[] saveData = {
        0, 1, -48, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Entries rise from 0 at index 0 to 1024 at index 90, one per whole degree; sinSigned and
     * cosValue only ever read indices 0 to 90.
     */
    public static int[] sinTable = {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265,
        282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
        511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698,
        711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858,
        868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968,
        973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020,
        1021, 1022, 1023, 1023, 1024
    };
    /**
     * Eighty entries, indices 0 to 79, with entry 45 equal to 1024; tanValue reads them without a
     * bounds check.
     */
    final static int[] tanTable = {
        0, 17, 35, 53, 71, 89, 107, 125, 143, 162,
        180, 199, 217, 236, 255, 274, 293, 313, 332, 352,
        372, 393, 413, 434, 455, 477, 499, 521, 544, 567,
        591, 615, 639, 664, 690, 717, 743, 771, 800, 829,
        859, 890, 922, 954, 988, 1024, 1060, 1098, 1137, 1177,
        1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704,
        1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667,
        2813, 2973, 3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268
    };
    public static final String[][] chapterNames = {
        {"第一章", "训练"},
        {"第二章", "奇兵"},
        {"第三章", "出走"},
        {"第四章", "潜入"},
        {"第五章", "破坏"},
        {"第六章", "战队"}
    };
    public static final String[] shopLabels = {
        "道具商店",
        "进入",
        "返回菜单",
        "小地图模式",
        "按3键返回",
        "返回",
        "胜 利",
        "失 败",
        "继续",
        "买入道具",
        "卖出道具",
        "我的道具",
        "金币不足",
        "已无空位",
        "此位已无道具",
        "进入游戏",
        "胜利条件",
        "失败条件",
        "右软键返回",
        "退出商店",
        "转为卖出",
        "转为买入",
        "金币",
        "价格"
    };
    public static final String[] menuLabels = {
        "返回游戏",
        "故事模式",
        "对战模式",
        "声音 开",
        "背景 开",
        "帮助",
        "关于",
        "退出",
        "声音 关",
        "新的游戏",
        "载入游戏",
        "上传得分",
        "1 VS 1",
        "2 VS 2",
        "返回上级",
        "背景 关"
    };
    public static final String[] tipMessages = {
        "取消按#键",
        "选择角色并按5键",
        "进入道具商店",
        "按*键跳过以增加燃料",
        "游戏结束",
        "回合",
        "    由于系统原因，您需要再次进入应用程序，才能再次上传积分。"
    };
    /**
     * One list per chapter, six in all, matching the six rows of chapterNames.
     */
    public static final String[][] objectiveNotes = {
        {
            "乔治的战车生命小",
            "于40%",
            "爱玛的战车被摧毁"
        },
        {
            "罗伊的战车生命小",
            "于10%",
            "爱玛的战车被摧毁",
            "乔治的战车被摧毁"
        },
        {
            "敌人的战车全部被",
            "摧毁",
            "爱玛的战车被摧毁"
        },
        {
            "敌人的战车全部被",
            "摧毁",
            "爱玛的战车被摧毁",
            "吉姆的战车被摧毁",
            "战斗超过十个回合"
        },
        {
            "敌人的战车全部被",
            "摧毁",
            "爱玛的战车被摧毁"
        },
        {
            "敌人的战车全部被",
            "摧毁",
            "爱玛的战车被摧毁"
        }
    };
    /**
     * Indices into menuLabels, here 0 to 7 in order.
     */
    public static int[] mainMenuItems = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    // Indices into menuLabels
    public static final int[] storyMenuItems = {
        14, 9, 10, 11
    };
    /**
     * Indices into menuLabels, entry 14 first as in storyMenuItems.
     */
    public static final int[] versusMenuItems = {
        14, 12, 13
    };

    public GameMIDlet() {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    protected final void pauseApp() {
        // Only state 10 is changed on pause; in any other state the canvas is left as it was.
        if (canvas.state == 10) {
            canvas.resetInput();
            canvas.state = 4;
            canvas.menuPage = 0;
            canvas.cursor = 0;
            canvas.stepCounter = 0;
        }
    }

    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        display.setCurrent(null);
        // Clears the canvas's running flag and thread reference before notifyDestroyed.
        canvas.running = false;
        canvas.thread = null;
        notifyDestroyed();
    }

    /**
     * Folds a negative value to positive before taking the remainder; a bound of 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(int bound) {
        int rand = random.nextInt();
        rand += rand % 3;
        if (rand < 0) {
            rand = -rand;
        }
        return rand % bound;
    }

    public static final byte readByte(InputStream stream)
            throws IOException {
        // Wraps the stream in a new DataInputStream on every call; readFully throws EOFException
        // if the stream ends early.
        new DataInputStream(stream).readFully(pool);
        return pool[0];
    }

    // Reads a little-endian 16-bit value
    public static final short readShort(InputStream stream)
            throws IOException {
        new DataInputStream(stream).readFully(shortPool);
        // Only the low byte is made unsigned; the high byte keeps its sign, so bytes 0xD0, 0x07
        // give 208 + 1792 = 2000 and bytes 0xFF, 0xFF give 255 - 256 = -1.
        short low = shortPool[0];
        if (low < 0) {
            low = (short) (low + 256);
        }
        short value = (short) (low + 256 * shortPool[1]);
        return value;
    }

    // Reads a little-endian unsigned value of the given length
    public static final int bytesToInt(byte[] data, int offset, int length) {
        int value = 0;
        int index = length - 1;
        // Walks from the last byte back to the first, so the byte at offset is least significant.
        // For saveData bytes 208, 7, 0, 0 this gives (7 << 8) + 208 = 2000; a top byte of 0x80 or
        // more gives a negative int when length is 4.
        while (index >= 0) {
            value = (value << 8) + data[index + offset];
            if (data[index + offset] < 0) {
                value += 256;
            }
            index--;
        }
        return value;
    }

    // Reads a little-endian 32-bit value
    public static final int readInt(InputStream stream)
            throws IOException {
        int value = 0;
        new DataInputStream(stream).readFully(intPool);
        int index = 3;
        // Same little-endian assembly as bytesToInt, over the four bytes just read.
        while (index >= 0) {
            value = (value << 8) + intPool[index];
            if (intPool[index] < 0) {
                value += 256;
            }
            index--;
        }
        return value;
    }

    // Integer square root, rounded to the nearest value
    public static final int sqrt(int value) {
        // Starts at 1 << 30, the highest power of four an int holds, so the bit-pair loop leaves
        // root as the floor of the square root.
        int bit = 1073741824;
        int remainder = value;
        int root = 0;
        while (bit != 0) {
            int trial = root | bit;
            root >>= 1;
            if (remainder >= trial) {
                remainder -= trial;
                root |= bit;
            }
            bit >>= 2;
        }
        // Rounds to the nearer root: 13 gives floor 3, and |9 - 13| = 4 exceeds |16 - 13| = 3, so
        // the result is 4; for 10 it stays 3.
        if (Math.abs(root * root - value) > Math.abs((root + 1) * (root + 1) - value)) {
            root++;
        }
        return root;
    }

    // Resource files start with an entry count followed by that many 4-byte offsets
    static final InputStream openSection(String resourcePath, int sectionIndex) {
        int sectionOffset = 0;
        try {
            // The stream is returned open, so the caller owns it and must close it.
            InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            int sectionCount = readInt(stream);

            for (int i = 0; i < sectionCount; i++) {
                if (i == sectionIndex) {
                    sectionOffset = readInt(stream);
                } else {
                    // Every offset is read, not just the chosen one, so the stream ends up just
                    // past the table; the skip that follows therefore counts from the end of the
                    // table.
                    readInt(stream);
                }
            }

            // An index beyond the count leaves sectionOffset at 0, which positions the stream at
            // the first section; any exception yields null.
            stream.skip(sectionOffset);
            return stream;
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readSectionBytes(String resourcePath, int targetIndex) {
        int startOffset = 0;
        int size = 0;

        try {
            InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            int entryCount = readInt(inputStream);

            // Size is the next entry's offset minus this one's, so the last entry, or any index
            // past the table, leaves size 0 and returns an empty array.
            for (int i = 0; i < entryCount; i++) {
                int offset = readInt(inputStream);
                if (i == targetIndex) {
                    startOffset = offset;
                } else if (i == targetIndex + 1) {
                    size = offset - startOffset;
                }
            }

            inputStream.skip(startOffset);
            byte[] outputBuffer = new byte[size];
            new DataInputStream(inputStream).readFully(outputBuffer);
            inputStream.close();

            return outputBuffer;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Image loadImage(int imageIndex) {
        String path = "/res/image.bin";
        Image loadedImage = null;
        InputStream inputStream = path.getClass().getResourceAsStream(path);

        try {
            int imageCount = readInt(inputStream);
            int[] imageOffsets = new int[imageCount];

            for (int i = 0; i < imageCount; i++) {
                imageOffsets[i] = readInt(inputStream);
            }

            // Needs an entry after imageIndex. For the last index the array access throws, the
            // exception is swallowed, and null is returned.
            int imageSize = imageOffsets[imageIndex + 1] - imageOffsets[imageIndex];
            byte[] imageData = new byte[imageSize];
            inputStream.skip(imageOffsets[imageIndex]);
            new DataInputStream(inputStream).readFully(imageData);
            // Decodes the bytes, then asks for garbage collection before returning.
            loadedImage = Image.createImage(imageData, 0, imageSize);
            inputStream.close();
            System.gc();
        } catch (Exception e) {
        }

        return loadedImage;
    }

    public static final void loadSounds() {
        try {
            InputStream inputStream = "/res/sound.bin".getClass().getResourceAsStream("/res/sound.bin");
            int soundCount = readInt(inputStream);
            int[] soundOffsets = new int[soundCount];

            for (int i = 0; i < soundCount; i++) {
                soundOffsets[i] = readInt(inputStream);
            }

            // The last offset only marks the end of the final sound, so count - 1 sounds are
            // built. Data is read back to back right after the table without a skip, which assumes
            // the first offset is 0.
            for (int i = 0; i < soundCount - 1; i++) {
                int soundSize = soundOffsets[i + 1] - soundOffsets[i];
                // Data under 256 bytes is taken as a tone sequence.
                int soundType = soundSize < 256 ? Sound.FORMAT_TONE : Sound.FORMAT_WAV;
                byte[] soundData = new byte[soundSize];
                new DataInputStream(inputStream).readFully(soundData);
                // More sounds than the five slots throws ArrayIndexOutOfBoundsException, which is
                // swallowed, leaving the sounds loaded so far in place.
                sounds[i] = new Sound(soundData, soundType);
            }

            inputStream.close();
        } catch (Exception e) {
        }
    }

    public static final String loadText(String resourcePath, int textIndex) {
        byte[] textBytes = readSectionBytes(resourcePath, textIndex);

        if (textBytes != null) {
            char[] chars = new char[textBytes.length / 2];

            // Each pair of bytes becomes one little-endian UTF-16 unit, so bytes 0x41, 0x00 give
            // 'A'; an odd trailing byte is ignored.
            for (int i = 0; i < textBytes.length / 2; i++) {
                chars[i] = (char) bytesToInt(textBytes, i * 2, 2);
            }

            // Any other path, including a string equal to stringResPath but not the same object,
            // is stored in dialogText.
            if (resourcePath == stringResPath) {
                stringText = new String(chars);
            } else {
                dialogText = new String(chars);
            }

            System.gc();
        }

        // Returns stringText whichever path was loaded; when the section is null neither field
        // changes.
        return stringText;
    }

    public static final void playSound(int soundIndex, int volume) {
        // The save byte at offset 1 acts as the sound switch; 0 silences every call.
        if (getSaveValue(1) == 0) {
            return;
        }

        // The current sound is still playing
        if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
            return;
        }

        currentSound = soundIndex;
        sounds[soundIndex].setGain(volume);
        sounds[soundIndex].play(1);
    }

    public final void showPhoneForm() {
        phoneForm = new PhoneNumberForm(this);
        display.setCurrent(phoneForm);
    }

    /**
     * The form is dropped here, which is why showPhoneForm builds a new one each time. Declining
     * returns the canvas to state 4 at menu page 1, cursor 1.
     */
    public final void finishGame(boolean confirmed) {
        // Clears the field before releasing the form.
        phoneForm.phoneField = null;
        phoneForm = null;

        if (confirmed) {
            // Uploads the 4-byte save value at offset 6.
            canvas.uploadScore(GameMIDlet.getSaveValue(6));
        } else {
            canvas.state = 4;
            canvas.menuPage = 1;
            canvas.cursor = 1;
            canvas.stepCounter = 0;
        }

        display.setCurrent(canvas);
    }

    public static final int getSaveValue(int offset) {
        // Offsets 0 and 1 are single unsigned bytes (0 to 255), while 2, 6 and 10 span four bytes;
        // any other offset returns 0.
        switch (offset) {
            case 0:
                return bytesToInt(saveData, 0, 1);
            case 1:
                return bytesToInt(saveData, 1, 1);
            case 2:
                return bytesToInt(saveData, offset, 4);
            case 6:
                return bytesToInt(saveData, offset, 4);
            case 10:
                return bytesToInt(saveData, offset, 4);
            default:
                return 0;
        }
    }

    /**
     * Mirrors getSaveValue: offsets 0 and 1 keep only the low byte of value, and unknown offsets
     * are ignored.
     */
    public static final void setSaveValue(int offset, int value) {
        switch (offset) {
            case 0:
                saveData[0] = (byte) value;
                break;
            case 1:
                saveData[1] = (byte) value;
                break;
            case 2:
                saveData[2] = (byte) (value & 0xFF);
                saveData[3] = (byte) (value >>> 8 & 0xFF);
                saveData[4] = (byte) (value >>> 16 & 0xFF);
                saveData[5] = (byte) (value >>> 24);
                break;
            case 6:
            case 10:
                saveData[offset] = (byte) (value & 0xFF);
                saveData[offset + 1] = (byte) (value >>> 8 & 0xFF);
                saveData[offset + 2] = (byte) (value >>> 16 & 0xFF);
                saveData[offset + 3] = (byte) (value >>> 24);
                break;
            default:
                break;
        }
    }

    // Mode 0 loads, mode 1 stores, mode 2 resets and stores
    public static final void saveRecord(int mode) {
        try {
            // Only the first record of the store is used; creating the store on open means an
            // empty store is a normal case.
            RecordStore recordStore = RecordStore.openRecordStore("GEAR_GAME", true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

            if (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                if (mode == 0) {
                    // Replaces the saveData array itself, so its length follows the stored record.
                    saveData = recordStore.getRecord(recordId);
                } else if (mode == 1) {
                    recordStore.setRecord(recordId, saveData, 0, saveData.length);
                } else if (mode == 2) {
                    // The reset touches offsets 0, 2, 6 and 10 only, so the sound flag at offset 1
                    // survives.
                    setSaveValue(0, 0);
                    setSaveValue(2, 2000);
                    setSaveValue(6, 0);
                    setSaveValue(10, 0);
                    recordStore.setRecord(recordId, saveData, 0, saveData.length);
                }
            } else if (mode == 0) {
                setSaveValue(0, 0);
                setSaveValue(2, 2000);
                setSaveValue(6, 0);
                setSaveValue(10, 0);
            } else if (mode == 1) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else if (mode == 2) {
                setSaveValue(0, 0);
                setSaveValue(2, 2000);
                setSaveValue(6, 0);
                setSaveValue(10, 0);
            }

            recordEnum.destroy();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Valid input runs from -90 to 180: 150 mirrors to 30 and gives 511, while -30 gives -511.
     */
    static final int sinSigned(int degrees) {
        int sign = 1;
        if (degrees > 90) {
            degrees = 180 - degrees;
        } else if (degrees < 0) {
            sign = -1;
            degrees = -degrees;
        }
        return sign * sinTable[degrees];
    }

    static final int cosValue(int input) {
        // Folds input into 0 to 90 like sinSigned, then reads the complementary index: 30 or -30
        // becomes 90 - 30 = 60, giving 886; the result is never negative.
        return sinTable[90 - (input > 90 ? 180 - input : input < 0 ? -input : input)];
    }

    static final int tanValue(int index) {
        return tanTable[index];
    }
}
