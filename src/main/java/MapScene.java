/*
 * Keeps the per-level object tables, the camera and the heads-up display for the map being played.
 * Each object has a length-prefixed record in a level byte buffer, and its object slot stays empty
 * until it comes into view. On each update, objects that enter the view are built from their
 * record using one of 100 pooled actors. Objects that leave the view write their state back into
 * the record and return their actor to the pool. Three buffers per level let the code restart from
 * the loaded data or return to the last checkpoint, and `load` must run before the other per-level
 * methods.
 */
import java.io.InputStream;

public class MapScene
{
    public static int cameraY;
    public static int cameraX;
    /**
     * Counts down one per camera step while positive, and the camera jolts vertically each step
     * until it reaches zero.
     */
    public static int shakeTime;
    /**
     * When set and close to the player, the camera aims at the midpoint between the two instead of
     * at the player alone.
     */
    public static Actor focusActor;
    public static boolean showHud;
    public static SpriteSheet[] spriteSheets;
    public static Player2 player = new Player2();
    public static Actor sharedActor = new Actor();
    /**
     * Object tables below are indexed first by level and then by object index, which is the
     * record's order in the level buffer.
     */
    public static int[] objectCounts = new int[GameScreen.MAX_LEVEL];
    public static Actor[][] objects = new Actor[GameScreen.MAX_LEVEL][];
    /**
     * Four bounds per object, read from its record: left, top, right and bottom, as `isVisible`
     * compares them.
     */
    public static int[][][] objectBounds = new int[GameScreen.MAX_LEVEL][][];
    public static int[][] objectOffsets = new int[GameScreen.MAX_LEVEL][];
    /**
     * As loaded and never written afterwards; `restart` copies it back over both other buffers.
     */
    public static byte[][] initialData = new byte[GameScreen.MAX_LEVEL][];
    /**
     * The live record state, into which `remove` and `checkpoint(true)` write actors back.
     */
    public static byte[][] currentData = new byte[GameScreen.MAX_LEVEL][];
    /**
     * Copy of `currentData` taken at the last `checkpoint(true)`, restored by `checkpoint(false)`.
     */
    public static byte[][] savedData = new byte[GameScreen.MAX_LEVEL][];
    public static Actor[] pool = new Actor[100];
    /**
     * Object index that last claimed each pool slot; `release` finds a slot by matching this
     * value.
     */
    public static short[] poolOwners = new short[100];
    public static boolean[] poolUsed = new boolean[100];
    private int healthWidth;
    private int energyWidth;

    public MapScene()
    {
        // The pool arrays are static, so each construction replaces every pooled actor and marks
        // every slot free.
        for (int i = 0; i < 100; i++) {
            pool[i] = new Actor();
            poolOwners[i] = -1;
            poolUsed[i] = false;
        }
    }

    // Smooths the camera movement towards the target offset
    private static int cameraStep(final int target, final int velocity)
    {
        // When the target is within one frame's velocity, it is returned unchanged, so the camera
        // lands exactly.
        int n = target;
        if (Math.abs(n) > Math.abs(velocity)) {
            // Moving the same way as the player, the velocity is taken off first. The leftover
            // decides a base step of 1, 2 or 4 pixels, and the velocity is then added back.
            // Example: target 50 with velocity 3 leaves 47, which is 32 or more, so the step is 4
            // + 3 = 7.
            if (velocity != 0 && n / velocity > 0) {
                n -= velocity;
            }
            if (n > 0) {
                if (n < 8) {
                    n = 1;
                }
                else if (n < 32) {
                    n = 2;
                }
                else {
                    n = 4;
                }
                if (velocity > 0) {
                    n += velocity;
                }
            }
            else {
                if (n > -8) {
                    n = -1;
                }
                else if (n > -32) {
                    n = -2;
                }
                else {
                    n = -4;
                }
                if (velocity < 0) {
                    n += velocity;
                }
            }
        }
        return n;
    }

    public static Actor spawn(final int index)
    {
        // Pulls a free pooled actor, stores it in the object slot, and loads its state from the
        // object's record.
        final int level = GameScreen.currentLevel;
        final Actor actor = allocate(index);
        objects[level][index] = actor;
        actor.readFrom(currentData[level], objectOffsets[level][index]);
        // Kind 5 actors in states 6 through 9 are linked to the persistent shared actor.
        if (actor.kind == 5 && actor.state >= 6 && actor.state <= 9) {
            actor.companion = sharedActor;
        }
        else if (actor.kind == 7) {
            actor.probeVertical(1, true);
        }
        return actor;
    }

    public static void updateCamera(final boolean snap)
    {
        int dx;
        int dy;
        if (focusActor != null) {
            // Positions carry 8 fraction bits, so shifting by 8 gives pixels.
            int distX = player.posX - focusActor.posX >> 8;
            final int distY = player.posY - focusActor.posY >> 8;
            if (distX < 0) {
                distX = -distX;
            }
            // The focus actor counts only when it is within 180 pixels horizontally and 240
            // vertically; otherwise the player-only target is used.
            if (distX < 180 && (distY < 0 ? -distY : distY) < 240) {
                // Center the camera between the player and the focused actor
                dx = ((player.posX + focusActor.posX) / 2 >> 8) - 120 - cameraX;
                // The 120 and 160 offsets center the point in the view, and the vertical aim uses
                // the middle of the player's hitbox.
                dy = ((player.posY + focusActor.posY) / 2 >> 8) + (player.getHitbox()[3] + player.getHitbox()[1]) / 2 - 160 - cameraY;
            }
            else {
                // A value of -1 marks that no focus target was set, which sends the code to the
                // player-centered offset below.
                dy = -1;
                dx = -1;
            }
        }
        else {
            dy = -1;
            dx = -1;
        }
        if (dx == -1) {
            final int offsetX = (player.posX >> 8) - 120;
            final int offsetY = (player.posY >> 8) + (player.getHitbox()[3] + player.getHitbox()[1]) / 2 - 160;
            dx = offsetX + (Player2.cameraOffsetX - cameraX);
            dy = offsetY + (Player2.cameraOffsetY - cameraY);
        }
        // Snapping jumps the whole distance and requests a full redraw. Normal steps are skipped
        // while the player is blocked.
        if (snap) {
            GameScreen.redrawAll = true;
            cameraX += dx;
            cameraY += dy;
        }
        else if (!Player2.blocked) {
            cameraX += cameraStep(dx, player.velX >> 8);
            cameraY += cameraStep(dy, player.velY >> 8);
            if (shakeTime > 0) {
                // Odd counts push down 8 pixels and even counts pull up 8. For example, shakeTime
                // 3 gives +8, -8 and +8 over three steps.
                cameraY += shakeTime % 2 == 1 ? 8 : -8;
                shakeTime--;
            }
        }
        final int level = GameScreen.currentLevel;
        // The camera is then clamped to the level's pixel size, with the view 320 pixels tall.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > GameScreen.levelWidth[level] * GameScreen.tileWidth - GameScreen.SCREEN_WIDTH) {
            cameraX = GameScreen.levelWidth[level] * GameScreen.tileWidth - GameScreen.SCREEN_WIDTH;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > GameScreen.levelHeight[level] * GameScreen.tileHeight - 320) {
            cameraY = GameScreen.levelHeight[level] * GameScreen.tileHeight - 320;
        }
    }

    public static boolean isBlocked(final int top, final int left, final boolean forward)
    {
        final int level = GameScreen.currentLevel;
        for (int i = 0; i < objectCounts[level]; i++) {
            final Actor actor = objects[level][i];
            // Only actors with flag 3 set are tested. Kind 7 spans 32 pixels up from its position
            // and kind 5 spans 44, and each must overlap the 54-pixel-tall probe. The horizontal
            // test uses a 28-pixel window behind `left` or ahead of it, depending on `forward`.
            if (actor != null && actor.flags[3]) {
                if (actor.kind == 7) {
                    final int ax = actor.posX >> 8;
                    final int ay = actor.posY >> 8;
                    if (ay > top && ay - 32 < top + 54
                            && (!forward && ax + 34 < left && ax + 34 > left - 28 || forward && ax > left && ax < left + 28)) {
                        return true;
                    }
                }
                else if (actor.kind == 5) {
                    final int ax = actor.posX >> 8;
                    final int ay = actor.posY >> 8;
                    if (ay > top && ay - 44 < top + 54
                            && (!forward && ax - 12 < left && ax + 12 > left - 28 || forward && ax + 12 > left && ax - 12 < left + 28)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSupported(final Actor actor)
    {
        final int level = GameScreen.currentLevel;
        for (int i = objectCounts[level] - 1; i >= 0; i--) {
            final Actor other = objects[level][i];
            // Actors of kinds 5, 6 and 7 that overlap the hitbox count as support, but only when
            // their Y is less than 2048 fixed-point units (8 pixels) below the actor. The scan
            // runs from the highest index down.
            if (other != null && other.flags[3] && (other.kind == 6 || other.kind == 7 || other.kind == 5)
                    && actor.overlapsHitbox(other) && other.posY - actor.posY < 2048) {
                return true;
            }
        }
        return false;
    }

    public static Actor findCollision(final Actor actor)
    {
        final int level = GameScreen.currentLevel;
        for (int i = objectCounts[level] - 1; i >= 0; i--) {
            final Actor other = objects[level][i];
            // Returns the highest-index active actor of kind 2, 3, 5 or 6, other than the actor
            // itself, that overlaps its attack area.
            if (other != null && other.flags[3] && other != actor && (other.kind == 2 || other.kind == 6 || other.kind == 3 || other.kind == 5)
                    && actor.overlapsAttack(other)) {
                return other;
            }
        }
        return null;
    }

    public static void release(final int index)
    {
        for (int i = 0; i < 100; i++) {
            // Frees only the first slot claimed by that index and resets its actor for reuse.
            if (poolOwners[i] == index) {
                poolUsed[i] = false;
                pool[i].reset();
                break;
            }
        }
    }

    // Saves the level state when save is true, otherwise restores the last saved state
    public static void checkpoint(final boolean save)
    {
        final int level = GameScreen.currentLevel;
        if (save) {
            // The shared actor is deactivated before saving, so the saved records start with it
            // inactive.
            if (sharedActor != null) {
                sharedActor.flags[3] = false;
            }
            for (int i = 0; i < objectCounts[level]; i++) {
                if (objects[level][i] != null) {
                    // Live actors write their state into their records first, so the saved copy
                    // holds their current values.
                    objects[level][i].writeTo(currentData[level], objectOffsets[level][i]);
                }
            }
            System.arraycopy(currentData[level], 0, savedData[level], 0, currentData[level].length);
        }
        else {
            System.arraycopy(savedData[level], 0, currentData[level], 0, currentData[level].length);
            for (int i = 0; i < objectCounts[level]; i++) {
                // Every pooled actor is dropped, so `update` rebuilds the visible ones from the
                // restored records. The player and the shared actor stay in their slots.
                if (objects[level][i] != null && !objects[level][i].equals(player)
                        && !objects[level][i].equals(sharedActor)) {
                    objects[level][i] = null;
                    release(i);
                }
            }
            if (sharedActor != null) {
                sharedActor.flags[3] = false;
            }
            focusActor = null;
        }
    }

    public static Actor allocate(final int index)
    {
        for (int i = 0; i < 100; i++) {
            if (poolUsed[i]) {
                continue;
            }
            // Claims the first free slot and returns null once all 100 are in use.
            poolOwners[i] = (short) index;
            poolUsed[i] = true;
            pool[i].reset();
            return pool[i];
        }
        return null;
    }

    private void drawHud()
    {
        // Widths use integer math: health 7 gives 7 * 95 / 7 * 3 = 285, and health 3 gives 285 / 7
        // = 40, times 3, for 120.
        final int maxWidth = player.maxHealth * 95 / 7 * 3;
        healthWidth = player.health * 95 / 7 * 3;
        GameScreen.screenGraphics.setColor(16711680);
        GameScreen.screenGraphics.fillRect(43, 20, healthWidth, 10);
        GameScreen.screenGraphics.setColor(2097152);
        // The filled part is drawn first, then the rest of the bar up to the maximum width, then
        // an outline one pixel outside it.
        GameScreen.screenGraphics.fillRect(healthWidth + 43, 20, maxWidth - healthWidth, 10);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen.screenGraphics.drawRect(43 - 1, 20 - 1, maxWidth, 10);
        if (Player2.abilities[2] > 0) {
            final int maxEnergyWidth = player.maxEnergy * 95 / 100;
            final int currentEnergyWidth = 95 * player.energy / 100;
            // The energy bar blinks while it is below 40%
            if (GameScreen.gameState != 0 || GameScreen.currentTime % 600L <= 300L || currentEnergyWidth * 10 / maxEnergyWidth >= 4) {
                energyWidth = currentEnergyWidth;
                GameScreen.screenGraphics.setColor(33008);
                // The filled part is right-aligned, so the bar empties from the left.
                GameScreen.screenGraphics.fillRect(43 + maxEnergyWidth - energyWidth, 30, energyWidth, 10);
                GameScreen.screenGraphics.setColor(4128);
                GameScreen.screenGraphics.fillRect(43, 30, maxEnergyWidth - energyWidth, 10);
                GameScreen.screenGraphics.setColor(16777215);
                GameScreen.screenGraphics.drawRect(43 - 1, 30 - 1, maxEnergyWidth, 10);
            }
        }
    }

    public int load(final InputStream stream, final int length) throws Exception
    {
        final int level = GameScreen.currentLevel;
        initialData[level] = new byte[length];
        currentData[level] = new byte[length];
        savedData[level] = new byte[length];
        GameScreen.readBytes(stream, currentData[level], 0, length);
        // The data as read is kept in `initialData` before any actor writes back into
        // `currentData`.
        System.arraycopy(currentData[level], 0, initialData[level], 0, length);
        // The buffer starts with a big-endian 16-bit object count, followed by the records.
        objectCounts[level] = GameScreen.readShortBE(currentData[level], 0);
        objectBounds[level] = new int[objectCounts[level]][];
        objects[level] = new Actor[objectCounts[level]];
        objectOffsets[level] = new int[objectCounts[level]];
        // No object slots are filled yet, so this only copies the fresh data into `savedData` and
        // deactivates the shared actor.
        checkpoint(true);
        int offset = 2;
        for (int i = 0; i < objectCounts[level]; i++) {
            objectOffsets[level][i] = offset;
            // Record layout: type at +2, flags at +4, bounds at +10..+16
            if (currentData[level][offset + 2] == 6) {
                // Slots bound here to the player or the shared actor keep them for the level, so
                // spawn and removal pass them by.
                objects[level][i] = player;
            }
            else if (currentData[level][offset + 2] == 5 && (currentData[level][offset + 4] & 4) != 0) {
                objects[level][i] = sharedActor;
            }
            objectBounds[level][i] = new int[4];
            objectBounds[level][i][0] = GameScreen.readShortBE(currentData[level], offset + 10);
            objectBounds[level][i][1] = GameScreen.readShortBE(currentData[level], offset + 12);
            objectBounds[level][i][2] = GameScreen.readShortBE(currentData[level], offset + 14);
            objectBounds[level][i][3] = GameScreen.readShortBE(currentData[level], offset + 16);
            // Each record starts with a 16-bit length that excludes its own two bytes. A record of
            // length 20 at offset 2 puts the next one at 24.
            offset += GameScreen.readShortBE(currentData[level], offset) + 2;
        }
        // Returns the offset just past the last record.
        return offset;
    }

    public void clear()
    {
        final int level = GameScreen.currentLevel;
        if (spriteSheets != null) {
            for (int i = 0; i < spriteSheets.length; i++) {
                // Each sprite sheet lets go of its image; `restart` selects images again.
                spriteSheets[i].image = null;
            }
        }
        if (objects[level] != null) {
            for (int i = 0; i < objectCounts[level]; i++) {
                if (objects[level][i] != null && !objects[level][i].equals(player)
                        && !objects[level][i].equals(sharedActor)) {
                    objects[level][i] = null;
                }
            }
        }
        // Pool slots are marked free without a reset, since `allocate` resets an actor when it is
        // reused.
        for (int i = 0; i < 100; i++) {
            poolOwners[i] = -1;
            poolUsed[i] = false;
        }
    }

    public boolean isVisible(final int left, final int top, final int index)
    {
        final int level = GameScreen.currentLevel;
        // Inclusive overlap test between the object's bounds and a view SCREEN_WIDTH wide and 320
        // tall at (left, top).
        return left <= objectBounds[level][index][2] && top <= objectBounds[level][index][3]
                && left + GameScreen.SCREEN_WIDTH >= objectBounds[level][index][0] && top + 320 >= objectBounds[level][index][1];
    }

    public void restart()
    {
        final int level = GameScreen.currentLevel;
        for (int i = 0; i < spriteSheets.length; i++) {
            spriteSheets[i].selectImage();
        }
        // Both the live and checkpoint buffers return to the loaded state.
        System.arraycopy(initialData[level], 0, currentData[level], 0, initialData[level].length);
        System.arraycopy(initialData[level], 0, savedData[level], 0, initialData[level].length);
        sharedActor.reset();
        player.reset();
        player.clearState();
        for (int i = 0; i < objectCounts[level]; i++) {
            final Actor actor = objects[level][i];
            if (actor != null) {
                // Every actor still in a slot reloads from its record, including the player and
                // the shared actor.
                actor.readFrom(currentData[level], objectOffsets[level][i]);
            }
        }
        focusActor = null;
        // The camera snaps to the player before spawning, so visibility is judged at the restart
        // position.
        updateCamera(true);
        for (int i = 0; i < objectCounts[level]; i++) {
            if (isVisible(cameraX, cameraY, i) && objects[level][i] == null) {
                spawn(i);
            }
        }
        healthWidth = 0;
        energyWidth = 0;
        player.setActive(true);
    }

    public void draw()
    {
        final int level = GameScreen.currentLevel;
        for (int i = 0; i < objectCounts[level]; i++) {
            final Actor actor = objects[level][i];
            // Actors are drawn in index order, so higher indices are painted over lower ones.
            if (actor != null && actor.flags[3]) {
                actor.draw(cameraX, cameraY);
            }
        }
        // The clip is reset to the full view so the HUD draws over the actors.
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, 320);
        GameScreen.screenGraphics.clipRect(0, 0, GameScreen.SCREEN_WIDTH, 320);
        if (player != null && showHud) {
            drawHud();
        }
    }

    public void remove(final int index)
    {
        final int level = GameScreen.currentLevel;
        // State is written back before the actor returns to the pool, so a later spawn picks up
        // where it left off.
        objects[level][index].writeTo(currentData[level], objectOffsets[level][index]);
        if (focusActor != null && focusActor.equals(objects[level][index])) {
            focusActor = null;
        }
        objects[level][index] = null;
        release(index);
    }

    public void update()
    {
        final int level = GameScreen.currentLevel;
        // Slots are scanned from last to first, spawning objects that enter the view. An actor out
        // of view is removed unless flag 2 is set or it is the player or the shared actor.
        for (int i = objectCounts[level] - 1; i >= 0; i--) {
            Actor actor = objects[level][i];
            if (isVisible(cameraX, cameraY, i)) {
                if (actor == null) {
                    actor = spawn(i);
                }
            }
            else if (actor != null && !actor.flags[2] && !actor.equals(player) && !actor.equals(sharedActor)) {
                if (actor.kind == 7 && actor.companion != null) {
                    // A kind 7 actor clears its companion's link back to it before it is removed.
                    actor.companion.companion = null;
                }
                remove(i);
                continue;
            }
            if (actor != null) {
                actor.update(cameraX, cameraY);
            }
        }
        // The camera follows only after every actor has moved this frame.
        updateCamera(false);
    }
}
