/*
 * Wraps a set of same-sized MIDP Sprite frames with a current frame index, a top-left position and
 * a visibility flag, and draws the chosen frame in several ways. Every paint method sets the frame
 * Sprite's transform and position before painting, so no draw depends on an earlier one. copy and
 * the copy constructor share the frames array, so calling dispose on any sharer nulls the frames
 * for all of them. The static screen size is shared by every instance and bounds the culling in
 * paintIfOnScreen and paintAt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteFrames {
    public int width;
    public int height;
    public int[] position = new int[2];
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public int frameIndex = 0;
    public int frameCount;
    public Sprite[] frames;
    public boolean visible = true;

    /**
     * Quarter-turn transforms indexed 0..3. paintWithTransform masks the index with 3, so 5
     * selects TRANS_ROT270.
     */
    public static final int[] ROTATION_TRANSFORMS = {
        Sprite.TRANS_NONE,
        Sprite.TRANS_ROT270,
        Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90
    };

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getX() {
        return position[0];
    }

    public int getY() {
        return position[1];
    }

    public int getFrameCount() {
        return frameCount;
    }

    public SpriteFrames(SpriteFrames source) {
        frames = source.frames;
        frameCount = source.frameCount;
        width = source.width;
        height = source.height;
    }

    public SpriteFrames() {
    }

    public void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public void setFrame(int index) {
        frameIndex = index;
    }

    public void dispose() {
        if (frames != null) {
            for (int index = 0; index < frames.length; index++) {
                frames[index] = null;
            }

            frames = null;
        }
    }

    public SpriteFrames copy() {
        SpriteFrames sprites = new SpriteFrames();
        sprites.width = width;
        sprites.height = height;
        sprites.frameCount = frameCount;
        sprites.frames = frames;

        return sprites;
    }

    // Repeats a single-frame sprite horizontally into a new image.
    public Image createTiledImage(int tileCount) {
        // Returns null for a non-positive count or a multi-frame sprite. A 16-pixel-wide frame
        // with tileCount 4 gives a 64-pixel-wide image.
        if (tileCount > 0 && frameCount == 1) {
            Image image = Image.createImage(width * tileCount, height);
            Graphics g = image.getGraphics();
            frames[0].setTransform(Sprite.TRANS_NONE);
            for (int tile = 0; tile < tileCount; tile++) {
                frames[0].setPosition(tile * width, 0);
                frames[0].paint(g);
            }

            return image;
        }
        return null;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }

        frames[frameIndex].setTransform(Sprite.TRANS_NONE);
        frames[frameIndex].setPosition(position[0], position[1]);
        frames[frameIndex].paint(g);
    }

    public boolean paintIfOnScreen(Graphics g) {
        // Draws only if the rectangle overlaps the screen: a width-20 sprite at x = -19 is drawn,
        // but at x = -20 it is skipped.
        if (visible && position[0] + width > 0 && position[0] < screenWidth && position[1] + height > 0 && position[1] < screenHeight) {

            frames[frameIndex].setTransform(Sprite.TRANS_NONE);
            frames[frameIndex].setPosition(position[0], position[1]);
            frames[frameIndex].paint(g);
            return true;
        }
        return false;
    }

    /**
     * Subtracts the anchor from pos; when mirrored, the anchor counts from the right. With width
     * 16 and anchor 4 at x 100, the left edge is 96 unflipped and 88 flipped. position is stored
     * even when culled, and the return value says whether anything was drawn.
     */
    public boolean paintAt(Graphics g, int[] pos, int[] anchor, boolean flipX) {
        if (!flipX) {
            position[0] = pos[0] - anchor[0];
        } else {
            position[0] = pos[0] - width + anchor[0];
        }
        position[1] = pos[1] - anchor[1];
        if (visible && position[0] + width > 0 && position[0] < screenWidth && position[1] + height > 0 && position[1] < screenHeight) {

            if (!flipX) {
                frames[frameIndex].setTransform(Sprite.TRANS_NONE);
            } else {
                frames[frameIndex].setTransform(Sprite.TRANS_MIRROR);
            }
            frames[frameIndex].setPosition(position[0], position[1]);
            frames[frameIndex].paint(g);
            return true;
        }
        return false;
    }

    public void paintWithTransform(Graphics g, int transform) {
        if (!visible) {
            return;
        }

        frames[frameIndex].setTransform(ROTATION_TRANSFORMS[transform & 0x3]);
        frames[frameIndex].setPosition(position[0], position[1]);
        frames[frameIndex].paint(g);
    }

    /**
     * Java's % keeps the dividend's sign, so absModulo(-7, 3) returns 1.
     */
    public static int absModulo(int value, int limit) {
        return Math.abs(value % limit);
    }
}
