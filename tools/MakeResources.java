import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads from /res/ into src/main/resources/res/, in the layouts of
 * /work/shared/resources.md. Art is flat colour; the play data (boxes, terrain, units, levels,
 * dialog, help) is complete. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources/res");

    /** Little-endian writer. */
    static class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s(int v) { write(v); write(v >> 8); return this; }
        Buf i(int v) { s(v); s(v >> 16); return this; }
        Buf a(byte[] d) { write(d, 0, d.length); return this; }
    }

    /** Entry count, offsets from the end of the header, the sections, and an end-marker offset. */
    static void container(String name, List<byte[]> sections) throws IOException {
        Buf f = new Buf().i(sections.size() + 1);
        int off = 0;
        for (byte[] s : sections) { f.i(off); off += s.length; }
        f.i(off);
        for (byte[] s : sections) f.a(s);
        Files.write(OUT.resolve(name), f.toByteArray());
        System.out.println(name + ": " + sections.size() + " sections, " + f.size() + " bytes");
    }

    /** UTF-16LE lines joined by CR LF, none after the last; at most 12 characters a line. */
    static byte[] text(String... lines) {
        for (String l : lines)
            if (l.length() > 12) throw new IllegalStateException("line too long: " + l);
        return String.join("\r\n", lines).getBytes(StandardCharsets.UTF_16LE);
    }

    /** A PNG of equal-width vertical bands of flat colour. */
    static byte[] png(int w, int h, int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb[x * rgb.length / w]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** PCM WAV, 8 kHz, 8-bit mono: a square-wave beep, or silence when hz is 0. */
    static byte[] wav(int ms, int hz) {
        int n = 8 * ms;
        Buf w = new Buf();
        w.a("RIFF".getBytes()).i(36 + n).a("WAVEfmt ".getBytes()).i(16).s(1).s(1).i(8000).i(8000).s(1).s(8);
        w.a("data".getBytes()).i(n);
        for (int k = 0; k < n; k++) w.b(hz == 0 ? 128 : (k * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        return w.toByteArray();
    }

    static int argb(int rgb) { return 0xF000 | rgb; } // 4444 ARGB from a 12-bit RGB

    /**
     * A t.bin section: a sheet of flat stripes, stripe k (sw x sh) holding pixel value k % 15 + 1,
     * with colour k in palette row k / 15. frames[f] = {colour, width, height}.
     */
    static byte[] sheet(int[] colours, int sw, int sh, int[][] frames) {
        int stripes = Math.min(colours.length, 15), rows = (colours.length + 14) / 15, width = stripes * sw;
        Buf t = new Buf().b(0).s(frames.length);
        for (int[] f : frames) {
            if (f[1] > sw || f[2] > sh || f[1] * f[2] > 3072) throw new IllegalStateException("frame size");
            t.b(f[0] / 15).s(f[0] % 15 * sw).s(0).b(f[1]).b(f[2]);
        }
        t.b(1).b(rows);
        for (int k = 0; k < rows * 16; k++) {
            int c = k % 16 == 0 ? -1 : k / 16 * 15 + k % 16 - 1;
            t.s(c < 0 || c >= colours.length ? 0 : argb(colours[c]));
        }
        t.s(width).s(sh);
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < width; x += 2) t.b((x / sw + 1) << 4 | ((x + 1) / sw + 1));
        return t.toByteArray();
    }

    /**
     * An a.bin section. sets[k] = {sheet frame, dx, dy} (one part a set); frames[k] = {left, right,
     * top, bottom, set, ticks}; clip = culling extents left, right, top, bottom.
     */
    static byte[] sprite(int bank, int[][] sets, int[][] frames, int[] clip) {
        Buf a = new Buf().b(0).b(bank).s(sets.length);
        for (int[] p : sets) a.s(1).s(p[0]).b(p[1]).b(p[2]);
        a.i(0).s(frames.length);
        for (int[] f : frames) {
            a.b(f[0]).b(f[1]).b(f[2]).b(f[3]).s(f[5]);
            for (int k = 0; k < f[5]; k++) a.b(f[4]);
        }
        for (int c : clip) a.s(c);
        return a.toByteArray();
    }

    /**
     * One battlefield of 16 x 16 tiles. The surface runs straight between boundary heights h[c]
     * and h[c + 1] (pixels from the top) across column c; the ground below it is solid. The bottom
     * row is hard ground (value 0), the top tile of each column value 2, the rest value 1;
     * entries of value 1 or more can be cratered.
     */
    static List<byte[]> level(int rows, String slope, int start, int[] ground, int[] sky) throws IOException {
        int cols = slope.length();
        int[] h = new int[cols + 1];
        h[0] = start;
        for (int c = 0; c < cols; c++) h[c + 1] = h[c] + 4 * "^-=+v".indexOf(slope.charAt(c)) - 8;
        List<byte[]> tiles = new ArrayList<>();
        Buf map = new Buf().s(0).s(cols).s(rows).b(16).b(16);
        int[][] value = new int[rows][cols], tile = new int[rows][cols];
        for (int c = 0; c < cols; c++) {
            boolean top = true;
            for (int r = 0; r < rows; r++) {
                byte[] bits = new byte[32];
                boolean any = false;
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++)
                        if (r == rows - 1 || r * 16 + y >= h[c] + (h[c + 1] - h[c]) * (2 * x + 1) / 32) {
                            bits[y * 2 + x / 8] |= 0x80 >> (x % 8);
                            any = true;
                        }
                value[r][c] = -1;
                if (!any) continue;
                int t = 0;
                while (t < tiles.size() && !Arrays.equals(tiles.get(t), bits)) t++;
                if (t == tiles.size()) tiles.add(bits);
                tile[r][c] = t;
                value[r][c] = r == rows - 1 ? 0 : top ? 2 : 1;
                top = false;
            }
        }
        int entries = 0;
        for (int r = 0; r < rows; r++) {
            Buf row = new Buf().b(1);
            int c = 0, used = 0;
            while (c < cols) {
                int run = 0;
                while (c < cols && value[r][c] < 0 && run < 127) { run++; c++; }
                if (run > 0) row.b(-run);
                else { row.b(value[r][c]).b(tile[r][c]); used++; c++; }
            }
            byte[] bytes = used == 0 ? new byte[] {0} : row.toByteArray();
            if (bytes.length > 255) throw new IllegalStateException("row too long");
            map.b(bytes.length).a(bytes);
            entries += used;
        }
        map.b(1); // hit threshold
        // The tile number is one byte, so there are at most 256 bitmaps
        if (cols != 36 || entries > 256 || tiles.size() > 256) throw new IllegalStateException("map over limits: " + entries);
        System.out.println("  " + cols + "x" + rows + " tiles, " + entries + " entries, " + tiles.size()
                + " bitmaps, surface " + Arrays.stream(h).min().getAsInt() + ".." + Arrays.stream(h).max().getAsInt());

        Buf colours = new Buf().s(4).s(0);
        for (int g : ground) colours.s(argb(g));
        colours.s(3).s(1); // the colour-index image: 3 tiles wide, 1 high, one flat block a value
        for (int k = 0; k < 768; k++) colours.b(k / 256 + 1);

        Buf bitmaps = new Buf().b(0);
        for (byte[] t : tiles) bitmaps.a(t);

        Buf back = new Buf().s(0).s(14).s(16).b(16).b(16); // 14 x 16 blocks of 16 px: 224 x 256
        for (int k = 0; k < 14 * 16; k++) back.b(k / 14 < 10 ? 0 : 1);
        return List.of(back.toByteArray(), png(32, 16, sky), map.toByteArray(), colours.toByteArray(),
                bitmaps.toByteArray());
    }

    /** The colour kind of each shell frame 0..32: 0 plain, 1 rain, 2 homing, 3 fire, 4 ring, 5 life, 6 teleport. */
    static int shellKind(int f) {
        return f == 1 || f == 2 ? 1 : f >= 9 && f <= 14 ? 2 : f == 26 ? 3 : f == 27 ? 4 : f == 8 ? 5 : f >= 28 ? 6 : 0;
    }

    static final int[] KIND_COLOURS = {0x888, 0x4AF, 0xF4F, 0xF40, 0xFF0, 0x4F4, 0x0FF};

    // Per tank type: angle min, max, fuel cap, -, -, life cap, shell frame x3, fuel cost x3,
    // shots x3, shells a shot x3.
    static final int[][] PARAMS = {
        {10, 80, 50, 0, 0, 200, 0, 3, 27, 5, 10, 20, 1, 1, 1, 1, 3, 1},
        {5, 70, 45, 0, 0, 160, 25, 8, 9, 5, 12, 25, 1, 1, 1, 1, 1, 1},
        {15, 85, 60, 0, 0, 220, 15, 1, 2, 5, 15, 30, 2, 1, 1, 1, 1, 1},
        {0, 60, 40, 0, 0, 180, 3, 26, 0, 5, 10, 20, 1, 1, 6, 1, 1, 1},
    };

    // Per chapter, per unit: name (Tank.NAME index), tank type, health. The first half is the player's.
    static final int[][][] UNITS = {
        {{2, 2, 220}, {0, 0, 200}},
        {{2, 2, 220}, {0, 0, 200}, {4, 3, 180}, {5, 1, 120}},
        {{2, 2, 220}, {3, 1, 160}, {5, 0, 140}, {5, 3, 140}},
        {{2, 2, 220}, {3, 1, 160}, {5, 0, 160}, {5, 1, 150}},
        {{2, 2, 220}, {3, 1, 160}, {5, 0, 160}, {5, 1, 150}, {5, 3, 160}},
        {{0, 0, 200}, {2, 2, 220}, {3, 1, 160}, {4, 3, 180}, {5, 0, 180}, {5, 1, 160}},
    };

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);

        container("image.bin", List.of(png(64, 32, 0x203060), png(64, 32, 0x806040), png(64, 32, 0x406080),
                png(64, 32, 0x305030)));
        container("sound.bin", List.of(wav(300, 440), wav(100, 220), wav(150, 110), wav(300, 150), wav(300, 660)));

        container("string.bin", List.of(text(
                "【菜单】", "上下键选择项目", "5键或左软键确认", "左软键翻页右软键返回",
                "【出战准备】", "上下键选择战车", "5键进入道具商店", "左软键开始战斗", "右软键返回菜单",
                "【道具商店】", "左右键或4/6键选择", "5键买入或卖出", "左软键切换买卖", "右软键离开商店",
                "【战斗】", "左右或4/6移动耗燃料", "上下或2/8调整角度", "按住5键蓄力松开发射",
                "1键切换武器", "#键打开道具栏", "按1-3键使用道具", "再按#键取消", "*键结束本回合",
                "每回合限时30秒", "剩余秒数转为燃料", "炮弹受风向影响", "右软键查看目标暂停", "左软键返回主菜单"),
            text("【关于】", "这是一款回合制的", "坦克炮战游戏。", "双方轮流驾驶战车，", "调整角度和力度，",
                "向对手发射炮弹。", "注意风向和地形，", "炮弹会炸出弹坑。", "故事模式共有六章，", "胜利可获得金币，",
                "用来购买道具。", "对战模式支持", "1对1与2对2。", "版本：1.0", "感谢游玩！", "祝你旗开得胜。")));

        // Speakers follow BattleScene.update phases 5, 8 and 4; the comment gives them line by line.
        container("dialog.bin", List.of(
            text( // 乔治 爱玛 乔治 爱玛 乔治 | 乔治 爱玛 乔治
                "爱玛，今天进行实弹训练。", "教官，真的要用实弹吗？", "战场上可没有假炮弹。", "明白，我会全力以赴。",
                "打掉我六成生命就过关。", "不错，你能上战场了。", "谢谢教官，我还会努力。", "好好休息，明天有任务。"),
            text( // 罗伊 乔治 罗伊 爱玛 罗伊 乔治 爱玛 | 罗伊 爱玛 乔治 爱玛
                "训练场？正好拿来练靶。", "罗伊！你怎么在这里？", "老朋友，这基地归我了。", "教官，他是什么人？",
                "小丫头，回家去吧。", "他是叛军头目，小心！", "收到，把他打退！", "可恶，这次先撤！",
                "他跑了，要追吗？", "不必，先修好战车。", "是，教官。"),
            text( // 爱玛 吉姆 爱玛 吉姆 | 爱玛 吉姆 爱玛
                "我要去找罗伊的老巢。", "一个人去？我陪你吧。", "教官不会同意的。", "那就悄悄走。前面有敌人！",
                "巡逻队解决了。", "顺着车辙能找到基地。", "好，我们出发。"),
            text( // 吉姆 爱玛 | 爱玛 吉姆 爱玛
                "大门有守卫，要快。", "十个回合内解决他们。", "守卫清除，我们进去。", "里面就是弹药库。",
                "准备下一步行动。"),
            text( // 爱玛 吉姆 爱玛 | 吉姆 爱玛 吉姆
                "炸掉弹药库，叛军就完了。", "守军比想象的多。", "别怕，一个一个打。", "弹药库炸毁了！",
                "罗伊一定会来报复。", "快回去通知教官。"),
            text( // 乔治 罗伊 爱玛 乔治 | 罗伊 乔治 爱玛 吉姆 乔治 吉姆 爱玛 乔治
                "罗伊，你的基地完了。", "那就在这里一决胜负！", "教官，我们一起上。", "好，战队全员出击！",
                "我输了……你们赢了。", "放下武器，战争结束了。", "终于结束了。", "我们做到了！",
                "你们都是好样的。", "以后还一起出战吗？", "当然，我们是一个战队。", "回基地，大家辛苦了。")));

        Buf param = new Buf().s(PARAMS.length);
        for (int[] p : PARAMS) for (int v : p) param.s(v);
        container("param.bin", List.of(param.toByteArray()));

        List<byte[]> chapters = new ArrayList<>();
        for (int[][] units : UNITS) {
            Buf ln = new Buf().s(units.length);
            for (int[] u : units) {
                if (u[2] > PARAMS[u[1]][5]) throw new IllegalStateException("health over cap");
                ln.s(u[0]).s(u[1]).s(u[2]);
            }
            chapters.add(ln.toByteArray());
        }
        container("ln.bin", chapters);

        // Sprites: 0..3 tanks (bank 0), 4 shells (bank 1), 5 blasts and effects (bank 2).
        List<byte[]> sprites = new ArrayList<>();
        for (int type = 0; type < 4; type++) {
            int[][] frames = new int[19][];
            for (int f = 0; f < 19; f++) // walking frames (3..5 of each block of six) take two ticks
                frames[f] = new int[] {-8, 8, -12, 0, f == 18 ? 1 : 0, f % 6 >= 3 && f < 18 ? 2 : 1};
            sprites.add(sprite(0, new int[][] {{type, -8, -10}, {4, -8, -10}}, frames, new int[] {-16, 16, -20, 4}));
        }
        int[][] shellSets = new int[7][], shells = new int[33][];
        for (int k = 0; k < 7; k++) shellSets[k] = new int[] {k, -2, -2};
        for (int f = 0; f < 33; f++) shells[f] = new int[] {-2, 2, -2, 2, shellKind(f), 1};
        sprites.add(sprite(1, shellSets, shells, new int[] {-4, 4, -4, 4}));
        int[] reach = {14, 12, 12, 14, 12, 10, 14, 10, 16}; // Projectile.proximityWeight's reach for each frame's types
        int[][] blastSets = new int[9][], blasts = new int[9][];
        for (int f = 0; f < 9; f++) {
            blastSets[f] = new int[] {f, -reach[f], -reach[f]};
            blasts[f] = new int[] {-reach[f], reach[f], -reach[f], 4, f, f == 8 ? 8 : 6};
        }
        sprites.add(sprite(2, blastSets, blasts, new int[] {-20, 20, -20, 8}));
        container("a.bin", sprites);

        int[][] blastFrames = new int[9][];
        int[] blastColour = {0, 1, 1, 0, 3, 1, 0, 2, 3};
        for (int f = 0; f < 9; f++) blastFrames[f] = new int[] {blastColour[f], 2 * reach[f], reach[f] + 4};
        // HUD colours: 0..6 shell kinds, 7..12 items, 13..17 marks, 18..27 digits 0..9 (a grey ramp)
        int[] hud = new int[28];
        System.arraycopy(KIND_COLOURS, 0, hud, 0, 7);
        System.arraycopy(new int[] {0xF44, 0xF8C, 0x4C4, 0xF80, 0x4CF, 0x44F, 0xFFF, 0x999, 0x4F4, 0xFF4, 0xF44}, 0, hud, 7, 11);
        int[][] hudFrames = new int[33][];
        for (int w = 0; w < 12; w++) hudFrames[w] = new int[] {shellKind(PARAMS[w / 3][6 + w % 3]), 8, 7};
        for (int k = 0; k < 6; k++) hudFrames[12 + k] = new int[] {7 + k, 10, 10};
        int[][] marks = {{6, 3}, {6, 3}, {6, 4}, {6, 5}, {6, 5}}; // 18/19 blink, 20 fuel, 21 total, 22 life
        for (int k = 0; k < 5; k++) hudFrames[18 + k] = new int[] {13 + k, marks[k][0], marks[k][1]};
        for (int d = 0; d < 10; d++) {
            hud[18 + d] = 0x555 + 0x111 * d;
            hudFrames[23 + d] = new int[] {18 + d, 5, 7};
        }
        byte[] empty = new byte[0];
        container("t.bin", List.of(
                sheet(new int[] {0x6A4, 0x48C, 0xCA6, 0xC44, 0x333}, 16, 10,
                        new int[][] {{0, 16, 10}, {1, 16, 10}, {2, 16, 10}, {3, 16, 10}, {4, 16, 10}}),
                sheet(KIND_COLOURS, 4, 4, new int[][] {{0, 4, 4}, {1, 4, 4}, {2, 4, 4}, {3, 4, 4}, {4, 4, 4}, {5, 4, 4}, {6, 4, 4}}),
                sheet(new int[] {0xF90, 0xFE4, 0xF50, 0xFFC}, 32, 20, blastFrames),
                empty, empty, empty, empty,
                sheet(hud, 10, 10, hudFrames)));

        List<byte[]> masks = new ArrayList<>();
        for (int radius : new int[] {8, 11, 15}) {
            byte[] m = new byte[128];
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 32; x++) {
                    double dx = x + 0.5 - 16, dy = y + 0.5 - 16;
                    if (dx * dx + dy * dy >= radius * radius) m[y * 4 + x / 8] |= 0x80 >> (x % 8);
                }
            masks.add(m);
        }
        container("t.msk", masks);

        // Slope codes a column: '^' rises 8 px, '-' rises 4, '=' flat, '+' falls 4, 'v' falls 8.
        container("l0.bin", level(18, "==--==++==" + "-^^==vv+" + "==--==++==" + "=-==+===", 208,
                new int[] {0x553, 0x863, 0x4A3}, new int[] {0x8CF, 0xBDF}));
        container("l1.bin", level(18, "==+==-====" + "-^^==^-==" + "==" + "+vv==v+" + "==-==+==", 224,
                new int[] {0x654, 0xDB7, 0xEC8}, new int[] {0xFDA, 0xFEC}));
        container("l2.bin", level(18, "==+=+==" + "+vv+" + "==========" + "-^^-" + "=-=-===" + "==-=", 184,
                new int[] {0x444, 0x777, 0x99A}, new int[] {0x68A, 0x9AC}));
    }
}
