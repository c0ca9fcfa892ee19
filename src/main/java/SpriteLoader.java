/*
 * Keeps a static cache of sprite frame sets, one row per section, with rows parallel to
 * SPRITE_NAMES and SECTION_RESOURCE_PATHS; initCache must run before any other call touches the
 * cache. loadSection streams a section's resource file in name order. For each entry it reads an
 * 8-byte header, and for entries of type 0x11 it reads length-prefixed encoded images that
 * readSprite turns into Sprite frames. While loading, it publishes progress on a 0..256 scale
 * through static fields and calls HugoBDF3.tick once per entry. getSprite then finds entries by
 * name, and unloadSection or unloadAll release rows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteLoader {
    /**
     * Section indices are shared by SECTION_RESOURCE_PATHS, PRELOAD_ENABLED, SPRITE_NAMES and the
     * rows of sprites.
     */
    public static final int SECTION_SPLASH = 0;
    public static final int SECTION_HUGO_INTRO = 1;
    public static final int SECTION_LEVEL_COMMON = 2;
    public static final int SECTION_LEVEL_INKA = 3;
    public static final int SECTION_LEVEL_OILRIG = 4;
    public static final int SECTION_LEVEL_MINE = 5;
    public static final int SECTION_ACTOR_BAT = 6;
    public static final int SECTION_ACTOR_CROC = 7;
    public static final int SECTION_ACTOR_DROID = 8;
    public static final int SECTION_ACTOR_FIRE_MONSTER = 9;
    public static final int SECTION_ACTOR_GHOST = 10;
    public static final int SECTION_ACTOR_MUMMY = 11;
    public static final int SECTION_ACTOR_ROBOT = 12;
    public static final int SECTION_ACTOR_SCIENTIST = 13;
    public static final int SECTION_ACTOR_SCULLA = 14;
    public static final int SECTION_ACTOR_SKELETON = 15;
    public static final int SECTION_ACTOR_SPIDER = 16;
    public static final int SECTION_ACTOR_STONE_MONSTER = 17;

    public static String[] SECTION_RESOURCE_PATHS = {
        "/res/splash.dat",
        "/res/hugoIntro.dat",
        "/res/levelCommon.dat",
        "/res/levelInka.dat",
        "/res/levelOilrig.dat",
        "/res/levelMine.dat",
        "/res/actorBat.dat",
        "/res/actorCroc.dat",
        "/res/actorDroid.dat",
        "/res/actorFireMonster.dat",
        "/res/actorGhost.dat",
        "/res/actorMummy.dat",
        "/res/actorRobot.dat",
        "/res/actorScientist.dat",
        "/res/actorSculla.dat",
        "/res/actorSkeleton.dat",
        "/res/actorSpider.dat",
        "/res/actorStoneMonster.dat"
    };

    /**
     * A false entry makes loadSection create the section's row without reading its file, so the
     * section counts as loaded but all its slots stay null.
     */
    public static boolean[] PRELOAD_ENABLED = {
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true
    };

    /**
     * A row's names must follow the order of the entries in that section's file, because loading
     * fills slots by position. If a name is found in several loaded sections, getSprite returns
     * the entry from the earliest one.
     */
    public static String[][] SPRITE_NAMES = {
        {"splashKiloo.kspr", "splashITE1.kspr", "splashITE2.kspr"},
        {"introBank.kspr", "introBlink.kspr", "introBubble.kspr", "introHugo.kspr", "logo.kspr"},
        {"introArrow.kspr", "PowerUpBlackDiamond.kspr", "PowerUpBoots.kspr", "PowerUpClock.kspr", "PowerUpCoinGold.kspr",
         "PowerUpCoinSilver.kspr", "PowerUpDiamond.kspr", "PowerUpLife.kspr", "PowerUpMoneyBag.kspr", "PowerUpPotion.kspr",
         "PowerUpWhip.kspr", "KikuDance.kspr", "KikuFree.kspr", "KikuTrapped.kspr", "HugoClimb.kspr",
         "HugoDead.kspr", "HugoFall.kspr", "HugoLand.kspr", "HugoPWhip.kspr", "HugoWalk.kspr",
         "HugoWhip.kspr", "HugoWhiplash.kspr", "scoreLives.kspr", "scoreTime.kspr", "numbers.kspr"},
        {"InkaBG.kspr", "InkaLadder.kspr", "InkaLadderHalf.kspr", "InkaLight.kspr", "InkaOrnament.kspr",
         "InkaPlatform.kspr", "InkaSpawnerBlink.kspr", "InkaSpawnerOpen.kspr"},
        {"OilrigBG.kspr", "OilrigLadder.kspr", "OilrigLadderHalf.kspr", "OilrigLight.kspr", "OilrigPlatform.kspr",
         "OilrigSpawnerBlink.kspr", "OilrigSpawnerOpen.kspr"},
        {"MineLadder.kspr", "MineLadderHalf.kspr", "MineOrnament.kspr", "MinePlatform.kspr",
         "MineSpawnerBlink.kspr", "MineSpawnerOpen.kspr"},
        {"ActorBatBlue.kspr", "ActorBatMove.kspr", "ActorBatRed.kspr", "ActorBatSpawn.kspr"},
        {"ActorCrocBlue.kspr", "ActorCrocMove.kspr", "ActorCrocRed.kspr", "ActorCrocSpawn.kspr"},
        {"ActorDroidBlue.kspr", "ActorDroidMove.kspr", "ActorDroidRed.kspr", "ActorDroidSpawn.kspr"},
        {"ActorFireMonsterBlue.kspr", "ActorFireMonsterMove.kspr", "ActorFireMonsterRed.kspr", "ActorFireMonsterSpawn.kspr"},
        {"ActorGhostBlue.kspr", "ActorGhostMove.kspr", "ActorGhostRed.kspr", "ActorGhostSpawn.kspr"},
        {"ActorMummyBlue.kspr", "ActorMummyMove.kspr", "ActorMummyRed.kspr", "ActorMummySpawn.kspr"},
        {"ActorRobotBlue.kspr", "ActorRobotMove.kspr", "ActorRobotRed.kspr", "ActorRobotSpawn.kspr"},
        {"ActorScientistBlue.kspr", "ActorScientistMove.kspr", "ActorScientistRed.kspr", "ActorScientistSpawn.kspr"},
        {"ActorScullaBlue.kspr", "ActorScullaMove.kspr", "ActorScullaRed.kspr", "ActorScullaSpawn.kspr"},
        {"ActorSkeletonBlue.kspr", "ActorSkeletonMove.kspr", "ActorSkeletonRed.kspr", "ActorSkeletonSpawn.kspr"},
        {"ActorSpiderBlue.kspr", "ActorSpiderMove.kspr", "ActorSpiderRed.kspr", "ActorSpiderSpawn.kspr"},
        {"ActorStoneMonsterBlue.kspr", "ActorStoneMonsterMove.kspr", "ActorStoneMonsterRed.kspr", "ActorStoneMonsterSpawn.kspr"}
    };

    /**
     * A null row means the section is not loaded. A null slot in a loaded row means that entry was
     * not of type 0x11 or failed to read.
     */
    public static SpriteFrames[][] sprites;
    /**
     * loadedSprites counts entries read in the current section, and loadedSections counts
     * loadSection calls that started a load.
     */
    public static int loadedSprites;
    public static int loadCount;
    public static int loadedSections;
    /**
     * progressStep is each entry's share of 256, progressOffset is the current entry's start, and
     * readSprite moves progress frame by frame. With 8 entries the step is 32 and entry 3 starts
     * at 96, so with 4 frames progress shows 96, 104, 112 and 120.
     */
    public static int progressOffset;
    public static int progress;
    public static int progressStep;
    public static int sectionSpriteCount;

    public SpriteLoader() {
    }

    public static void initCache() {
        sprites = new SpriteFrames[SPRITE_NAMES.length][];
    }

    // Each frame is stored as a big-endian 32-bit length followed by the encoded image.
    public static SpriteFrames readSprite(DataInputStream stream, int frameCount, int frameWidth, int frameHeight) {
        // Returns null if the stream ends inside a frame or if anything throws, including a decode
        // failure; any frames already read are dropped.
        SpriteFrames spriteGroup = new SpriteFrames();
        spriteGroup.frames = new Sprite[frameCount];
        spriteGroup.width = frameWidth;
        spriteGroup.height = frameHeight;
        spriteGroup.frameCount = frameCount;
        // Uses integer division: a step of 32 over 3 frames gives 10, so the last frame reports
        // offset + 20.
        int stepPerFrame = progressStep / frameCount;
        try {
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                progress = progressOffset + stepPerFrame * frameIndex;
                // Builds the big-endian length from four single bytes, so 00 00 01 2C gives 300.
                int length = (unsignedByte((byte) stream.read()) << 24)
                    + (unsignedByte((byte) stream.read()) << 16)
                    + (unsignedByte((byte) stream.read()) << 8)
                    + unsignedByte((byte) stream.read());

                byte[] buffer = new byte[length];

                int offset = 0;
                int read;
                // read may return fewer bytes than asked, so the loop repeats until the buffer is
                // full or the stream ends.
                do {
                    read = stream.read(buffer, offset, buffer.length - offset);
                    offset += read;
                } while (read != -1 && offset < buffer.length);
                if (read == -1) {
                    return null;
                }
                spriteGroup.frames[frameIndex] = new Sprite(Image.createImage(buffer, 0, buffer.length));
                buffer = null;
            }
            return spriteGroup;
        } catch (Exception e) {
            return null;
        }
    }

    public static void resetLoading() {
        progress = 0;
        HugoBDF3.tick();
    }

    public static void loadSection(int sectionIndex) {
        // A section that already has a row is left as is, so repeated calls don't reload it.
        if (sprites[sectionIndex] == null && sectionIndex < sprites.length) {
            loadedSections++;
            loadedSprites = 0;
            progress = 0;
            sectionSpriteCount = SPRITE_NAMES[sectionIndex].length;
            sprites[sectionIndex] = new SpriteFrames[sectionSpriteCount];
            // The per-entry share is truncated: with 25 entries the step is 10, while
            // progressOffset is computed exactly (entry 24 starts at 245).
            progressStep = 0x100 / sectionSpriteCount;
            if (PRELOAD_ENABLED[sectionIndex]) {
                try {
                    // "".getClass() reaches Class.getResourceAsStream for the absolute path. A
                    // missing file yields null, so the first read throws; the catch below reports
                    // it and the row keeps its null slots.
                    InputStream resource = "".getClass().getResourceAsStream(SECTION_RESOURCE_PATHS[sectionIndex]);
                    DataInputStream stream = new DataInputStream(resource);

                    byte[] header = new byte[8];

                    // Each name consumes one header. An entry of another type stores null and
                    // reads nothing more, so its next header must follow directly.
                    for (int spriteIndex = 0; spriteIndex < sectionSpriteCount; spriteIndex++) {
                        progressOffset = 0x100 * spriteIndex / sectionSpriteCount;
                        HugoBDF3.tick();
                        SpriteFrames spriteGroup = null;
                        int offset = 0;
                        int read;
                        do {
                            read = stream.read(header, offset, header.length - offset);
                            offset += read;
                        } while (read != -1 && offset < header.length);
                        // Header: byte 2 frame count, byte 3 entry type, bytes 4-5 width, bytes 6-7 height.
                        if (unsignedByte(header[3]) == 0x11) {
                            // The frame count is one byte (0..255). Width and height are
                            // big-endian 16-bit values, so bytes 00 20 give 32.
                            int frameCount = unsignedByte(header[2]);
                            int frameWidth = (unsignedByte(header[4]) << 8) + unsignedByte(header[5]);
                            int frameHeight = (unsignedByte(header[6]) << 8) + unsignedByte(header[7]);
                            spriteGroup = readSprite(stream, frameCount, frameWidth, frameHeight);
                        }
                        sprites[sectionIndex][spriteIndex] = spriteGroup;
                        loadedSprites++;
                    }
                    // The stream is closed only on the success path. After an exception the
                    // remaining slots stay null, and the row still marks the section as loaded.
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the caller's buffer from /res/ plus the path; the buffer's length sets how many bytes
     * are wanted. It returns true when the reads finish without an exception, and false for a null
     * buffer.
     */
    public static boolean readResource(String resourcePath, byte[] buffer) {
        if (buffer != null) {
            try {
                InputStream resource = "".getClass().getResourceAsStream("/res/" + resourcePath);
                DataInputStream stream = new DataInputStream(resource);
                int total = 0;
                int read;
                do {
                    read = stream.read(buffer, total, buffer.length - total);
                    total += read;
                } while (read != -1 && total < buffer.length);
                stream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null if the cache isn't initialised, or the name isn't found, or its slot is empty.
     * Otherwise it returns the cached instance itself, so position and frame index are shared by
     * every user unless a caller takes copy().
     */
    public static SpriteFrames getSprite(String spriteName) {
        if (sprites != null) {
            for (int sectionIndex = 0; sectionIndex < SPRITE_NAMES.length; sectionIndex++) {
                if (sprites[sectionIndex] != null) {
                    for (int spriteIndex = 0; spriteIndex < SPRITE_NAMES[sectionIndex].length; spriteIndex++) {
                        if (spriteName.equals(SPRITE_NAMES[sectionIndex][spriteIndex])) {
                            return sprites[sectionIndex][spriteIndex];
                        }
                    }
                }
            }
        }
        return null;
    }

    public static boolean isSectionLoaded(int sectionIndex) {
        // Returns true as soon as a row exists, even if some of its entries failed.
        if (sprites[sectionIndex] != null) {
            return true;
        }
        return false;
    }

    public static void unloadSection(int sectionIndex) {
        // dispose clears each frame array before the slot and row are dropped, and System.gc asks
        // the VM to reclaim the images.
        if (sectionIndex < sprites.length && sprites[sectionIndex] != null) {
            for (int spriteIndex = 0; spriteIndex < sprites[sectionIndex].length; spriteIndex++) {
                if (sprites[sectionIndex][spriteIndex] != null) {
                    sprites[sectionIndex][spriteIndex].dispose();
                }
                sprites[sectionIndex][spriteIndex] = null;
            }
            sprites[sectionIndex] = null;

            System.gc();
        }
    }

    public static void unloadAll() {
        // The sprites array itself is kept, so sections can be loaded again without calling
        // initCache.
        for (int sectionIndex = 0; sectionIndex < sprites.length; sectionIndex++) {
            if (sprites[sectionIndex] != null) {
                for (int spriteIndex = 0; spriteIndex < sprites[sectionIndex].length; spriteIndex++) {
                    if (sprites[sectionIndex][spriteIndex] != null) {
                        sprites[sectionIndex][spriteIndex].dispose();
                    }
                    sprites[sectionIndex][spriteIndex] = null;
                }
                sprites[sectionIndex] = null;
            }
        }

        System.gc();
    }

    private static final int unsignedByte(byte value) {
        // Maps -128..-1 to 128..255 (byte 0xFF gives 255), so shifted header and length bytes are
        // not sign-extended.
        if (value < 0) {
            return value + 256;
        }
        return value;
    }
}
