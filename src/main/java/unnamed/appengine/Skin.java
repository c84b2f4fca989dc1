package unnamed.appengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprites, animations, UI colours and the images they cut from.
 *
 * A sprite is an animation: a list of frames. Each frame shows one subimage (a rectangle of an
 * image, drawn with its offset from the draw point), lasts a number of ms and may carry rectangles
 * (points and areas relative to the draw point) that the painters place things at.
 *
 * Resource 64, subimages: short count, then count times (short image, x, y, w, h, ox, oy).
 * Resource 65, animations: short count, then count times (short id, byte frame count, then per
 * frame: short subimage, short ms, byte rect count, rect count times (short x, y, w, h)). Id -1 is
 * the animation used for any id the table does not list.
 * Resource 66, colours: short count, then count times int RGB.
 * Image n is resource IMAGE_BASE + n: either a PNG, or 4 bytes (short width, short height) for a
 * blank transparent image of that size. Each image has up to four recoloured variants, and sprites
 * are drawn from the variant of the current palette (variant 0 when that one is not loaded).
 */
public final class Skin {
    private static final int SUBIMAGES = 64;
    private static final int ANIMS = 65;
    private static final int COLORS = 66;
    private static final int IMAGE_BASE = 1000;

    private static short[] subimages = new short[0];
    private static short[][][] anims = new short[0][][];
    /**
     * Fallback animation: one frame showing subimage 0 for 100 ms, with no rects.
     */
    private static short[][] defaultAnim = { { 0, 100, 0 } };
    private static int[] colors = new int[0];
    private static Hashtable images = new Hashtable();
    private static int palette;

    private Skin() {
    }

    // ---- loading

    public static boolean loadSubimages(Resources res) {
        try {
            DataInputStream in = new DataInputStream(res.openStream(SUBIMAGES));
            // Each subimage is 7 shorts: image, x, y, w, h, ox, oy. A count of 3 gives 21 shorts.
            short[] table = new short[in.readShort() * 7];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readShort();
            }
            in.close();
            // The table only replaces the loaded one once it has been read in full, so a failed
            // read leaves the previous table in use.
            subimages = table;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean loadAnims(Resources res) {
        try {
            DataInputStream in = new DataInputStream(res.openStream(ANIMS));
            int count = in.readShort();
            int[] ids = new int[count];
            short[][][] list = new short[count][][];
            // Starting at -1 means a file that lists only id -1 gives an empty id table.
            int maxId = -1;
            for (int i = 0; i < count; i++) {
                ids[i] = in.readShort();
                short[][] frames = new short[in.readByte()][];
                for (int f = 0; f < frames.length; f++) {
                    int sub = in.readShort();
                    int ms = in.readShort();
                    int rects = in.readByte();
                    // Frame layout: subimage, ms, rect count, then 4 shorts per rect. Two rects
                    // give 3 + 8 = 11 shorts.
                    short[] frame = new short[3 + rects * 4];
                    frame[0] = (short) sub;
                    frame[1] = (short) ms;
                    frame[2] = (short) rects;
                    for (int k = 3; k < frame.length; k++) {
                        frame[k] = in.readShort();
                    }
                    frames[f] = frame;
                }
                list[i] = frames;
                maxId = Math.max(maxId, ids[i]);
            }
            in.close();
            // Animations are indexed by id directly, so the table is largest id + 1 long. Ids it
            // does not list stay null and fall back to the default.
            short[][][] byId = new short[maxId + 1][][];
            for (int i = 0; i < count; i++) {
                // A negative id replaces the default animation and takes no slot.
                if (ids[i] < 0) {
                    defaultAnim = list[i];
                } else {
                    byId[ids[i]] = list[i];
                }
            }
            anims = byId;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean loadColors(Resources res) {
        try {
            DataInputStream in = new DataInputStream(res.openStream(COLORS));
            int[] table = new int[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            in.close();
            colors = table;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads image id into variant, replacing each colour src[k] by dst[k] when src is given.
     * Returns false when it does not fit in memory.
     */
    public static boolean loadImage(Resources res, int id, int[] src, int[] dst, int variant) {
        try {
            int size = Resources.getSize(IMAGE_BASE + id);
            if (size < 0) {
                return false;
            }
            byte[] data = new byte[size];
            DataInputStream in = new DataInputStream(res.openStream(IMAGE_BASE + id));
            in.readFully(data);
            in.close();
            Image image;
            int w;
            int h;
            int[] pixels = null;
            // A 4-byte resource is the blank form, big-endian. Bytes 00 10 00 08 give a 16 by 8
            // image whose pixels are all zero, so it is fully transparent.
            if (size == 4) {
                w = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                h = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                pixels = new int[w * h];
                image = Image.createRGBImage(pixels, w, h, true);
            } else {
                image = Image.createImage(data, 0, size);
                w = image.getWidth();
                h = image.getHeight();
            }
            if (src != null) {
                // PNG pixels are only fetched when recolouring. A blank image already has its
                // array.
                if (pixels == null) {
                    pixels = new int[w * h];
                    image.getRGB(pixels, 0, w, 0, 0, w, h);
                }
                int pairs = Math.min(src.length, dst.length);
                for (int i = 0; i < pixels.length; i++) {
                    // Only RGB is compared, and the alpha of the pixel is kept. The first matching
                    // src entry wins.
                    int rgb = pixels[i] & 0xFFFFFF;
                    for (int k = 0; k < pairs; k++) {
                        if (rgb == (src[k] & 0xFFFFFF)) {
                            pixels[i] = pixels[i] & 0xFF000000 | dst[k] & 0xFFFFFF;
                            break;
                        }
                    }
                }
                image = Image.createRGBImage(pixels, w, h, true);
            }
            // The key packs id and variant as id << 2 | variant, so variant must be 0 to 3. Image
            // 5, variant 2 is key 22.
            images.put(new Integer(id << 2 | variant), image);
            return true;
        } catch (OutOfMemoryError e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static void unloadImage(int id, int variant) {
        images.remove(new Integer(id << 2 | variant));
    }

    /** Drops every variant of image id. */
    public static void resetLayer(Resources res, int id) {
        // Four variants match the two bits the key reserves for them.
        for (int variant = 0; variant < 4; variant++) {
            unloadImage(id, variant);
        }
    }

    // ---- animation data

    private static short[][] frames(int anim) {
        if (anim >= 0 && anim < anims.length && anims[anim] != null) {
            return anims[anim];
        }
        return defaultAnim;
    }

    private static short[] frame(int anim, int f) {
        short[][] frames = frames(anim);
        // Out-of-range frame numbers are clamped: a negative f gives the first frame, and one past
        // the end gives the last.
        return frames[Math.max(0, Math.min(f, frames.length - 1))];
    }

    public static int frameCount(int anim) {
        return frames(anim).length;
    }

    public static int frameDuration(int anim, int f) {
        return frame(anim, f)[1];
    }

    /** The subimage shown by frame f. */
    public static int tileAt(int anim, int f) {
        return frame(anim, f)[0];
    }

    /** Puts rect n's position of frame f into out; false when the frame has no rect n. */
    public static boolean collides(int[] out, int anim, int f, int n) {
        short[] fr = frame(anim, f);
        // Rects count from 0, and fr[2] holds how many the frame has.
        if (n >= fr[2]) {
            return false;
        }
        out[0] = fr[3 + n * 4];
        out[1] = fr[4 + n * 4];
        return true;
    }

    // ---- frame geometry

    private static int sub(int anim, int f, int field) {
        // Fields of a subimage record: 0 image, 1 and 2 source x and y, 3 and 4 width and height,
        // 5 and 6 offset from the draw point.
        return subimages[tileAt(anim, f) * 7 + field];
    }

    public static int frameWidth(int anim, int f) {
        return sub(anim, f, 3);
    }

    public static int frameHeight(int anim, int f) {
        return sub(anim, f, 4);
    }

    /** Rect n of frame f (x, y, w, h from the draw point); the frame's bounds when it has none. */
    public static void getFrameBounds(int[] out, int anim, int f, int n) {
        short[] fr = frame(anim, f);
        if (n < fr[2]) {
            for (int k = 0; k < 4; k++) {
                out[k] = fr[3 + n * 4 + k];
            }
        } else {
            out[0] = sub(anim, f, 5);
            out[1] = sub(anim, f, 6);
            out[2] = frameWidth(anim, f);
            out[3] = frameHeight(anim, f);
        }
    }

    /** Position of rect n of frame f; the frame's top left when it has none. */
    public static void getPoint(int[] out, int anim, int f, int n) {
        if (!collides(out, anim, f, n)) {
            out[0] = sub(anim, f, 5);
            out[1] = sub(anim, f, 6);
        }
    }

    /** Horizontal offset of the frame from its draw point. */
    public static int glyphOffsetX(int anim, int f) {
        return sub(anim, f, 5);
    }

    /** Vertical offset of the frame from its draw point. */
    public static int glyphOffsetY(int anim, int f) {
        return sub(anim, f, 6);
    }

    // ---- drawing

    public static void setPalette(int variant) {
        palette = variant;
    }

    /** Draws frame f of anim at x, y; false when its image is not loaded. */
    public static boolean drawFrame(Graphics g, int anim, int f, int x, int y) {
        int s = tileAt(anim, f) * 7;
        // The current palette's variant is tried first, then variant 0.
        Image image = (Image) images.get(new Integer(subimages[s] << 2 | palette));
        if (image == null) {
            image = (Image) images.get(new Integer(subimages[s] << 2));
        }
        if (image == null) {
            return false;
        }
        // The region lands at the draw point plus the subimage offset.
        g.drawRegion(image, subimages[s + 1], subimages[s + 2], subimages[s + 3], subimages[s + 4],
                Sprite.TRANS_NONE, x + subimages[s + 5], y + subimages[s + 6], Graphics.TOP | Graphics.LEFT);
        return true;
    }

    /**
     * Layered frame: frame f of anim, then the same frame of the layer anim base + range - 1 (the
     * last of the range layers the caller may use). out, if given, gets the top centre of the frame.
     */
    public static boolean drawFrame(Graphics g, int anim, int f, int x, int y, int base, int range, int[] out) {
        boolean drawn = drawFrame(g, anim, f, x, y);
        if (drawn && range > 0) {
            // The layer is only drawn over a base frame that was drawn.
            drawFrame(g, base + range - 1, f, x, y);
        }
        if (out != null) {
            // Top centre: with x 50, offset -8 and width 16, out[0] is 50 - 8 + 8 = 50.
            out[0] = x + sub(anim, f, 5) + (frameWidth(anim, f) >> 1);
            out[1] = y + sub(anim, f, 6);
        }
        return drawn;
    }

    public static void drawAnim(Graphics g, Animator a, int x, int y) {
        // A negative index means no animation, and nothing is drawn.
        if (a.index >= 0) {
            drawFrame(g, a.index, a.frame, x, y);
        }
    }

    public static void setColor(Graphics g, int index) {
        // index must lie within the table loadColors read. Before it has been read, the table is
        // empty.
        g.setColor(colors[index]);
    }

}
