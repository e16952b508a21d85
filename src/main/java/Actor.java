/**
 * Simulates one map object: position, velocity and acceleration are ints with 8 fractional bits
 * (value >> 8 gives pixels), and a per-kind state machine drives it. Each tick, update moves it,
 * with tile collision through moveByVelocity for kinds 2, 5 and 6 or freely for kind 3, then adds
 * acceleration, caps downward speed and calls the kind's handler; draw renders the frame and
 * advances the animation through nextFrame. setState restarts a state's animation and can load its
 * starting motion from the sprite sheet, while hitboxes come from per-frame offsets mirrored by
 * facing. readFrom and writeTo load and save a byte record, and the handlers share the MapScene
 * and GameScreen statics.
 */
public class Actor
{
    /**
     * Tile type found under the hitbox by probeVertical, where 3 blocks movement; moveByVelocity
     * sets it to -1 before probing, and overlapsActor sets 2 when this actor stands on another
     * actor.
     */
    public byte floorHit;
    /**
     * Same as floorHit for the edge above: the tile type from probeVertical, -1 while unprobed, or
     * 2 after bumping into another actor from below.
     */
    public byte ceilingHit;
    /**
     * Tile type at the right edge from probeHorizontal: 3 for a blocking tile, 4 when the tile
     * above it also blocks, 2 when overlapsActor pushed this actor left, and -1 while unprobed.
     */
    public byte wallRight;
    /**
     * Left-edge counterpart of wallRight, with the same values.
     */
    public byte wallLeft;
    /**
     * Bit flags saved as bits 1, 2, 4 and 8: flags[0] faces left (mirrors boxes and x motion),
     * flags[1] flips y motion and is passed to drawFrame, flags[2] is set and cleared by the
     * handlers, and flags[3] makes the actor active.
     */
    public boolean[] flags = new boolean[4];
    /**
     * Up to four record bytes whose use depends on kind, such as patrol distances, hint text
     * indices, an object index or a respawn switch.
     */
    public byte[] params = new byte[4];
    /**
     * Left, top, right and bottom in pixels relative to posX >> 8 and posY >> 8; refilled in place
     * by updateHitbox on every frame or facing change.
     */
    public byte[] hitbox = new byte[4];
    /**
     * Same layout as hitbox, rebuilt in place on every getAttackBox call, so the returned array
     * changes on the next call.
     */
    public byte[] attackBox = new byte[4];
    /**
     * Must be set before setState, nextFrame or any box call, since they all read it; readFrom
     * takes it from MapScene.spriteSheets by kind.
     */
    public SpriteSheet anim;
    /**
     * Selects the sprite sheet in readFrom, the movement and handler in update, and how collisions
     * and saving treat the actor.
     */
    public int kind;
    public int state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Ledge position written by scanAhead when it returns 2, in the same fixed point as posX.
     */
    public int limitX;
    /**
     * Vertical part of the ledge from scanAhead: the last pixel row above the scanned tile row,
     * shifted left by 8.
     */
    public int limitY;
    /**
     * Sprite frame shown now, taken from getStepFrame; -1 hides the actor and makes update and
     * nextFrame do nothing.
     */
    public int frame;
    /**
     * Position within the current state's step list, from 0 to animLengths[state] - 1.
     */
    public int frameIndex;
    /**
     * Ticks spent on the current step; a negative value freezes the animation until something sets
     * it back to 0 or calls setState.
     */
    public byte frameTime;
    /**
     * Set when the step index runs past the end, whether it wraps or holds; only setState and the
     * turn-around code clear it.
     */
    public boolean animEnd;
    /**
     * When true the animation stops on its last step instead of looping; setState clears it.
     */
    public boolean holdLastFrame;
    /**
     * Second actor tied to this one: kind 5 launches it as its projectile, and moveByVelocity
     * resolves overlaps against it as a solid.
     */
    public Actor companion;
    public int health;
    /**
     * Meaning depends on kind: lower patrol limit for kind 3, start y for kind 2, home x for kind
     * 5 (0 meaning none), and launch x for a projectile.
     */
    public int leftBound;
    /**
     * Upper patrol limit for kind 3, respawn y for kind 2, and for kind 5 a non-zero value that
     * makes chaseHero hold position.
     */
    public int rightBound;
    public int maxHealth;
    /**
     * Set to 45 when a kind 5 is defeated; updateAi flips it with 1 - timer, and kind 8 clears it
     * after waking.
     */
    public int timer;

    public Actor()
    {
    }

    /**
     * Puts every field back to its default so the instance can be reused; the four arrays are
     * cleared in place, so the same array objects stay in use.
     */
    public void reset()
    {
        this.anim = null;
        this.kind = 0;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.limitX = 0;
        this.limitY = 0;

        // The arrays always hold four entries, matching the four flag bits and four box edges.
        for (int i = 0; i < 4; i++)
        {
            this.flags[i] = false;
            this.params[i] = 0;
            this.hitbox[i] = 0;
            this.attackBox[i] = 0;
        }

        this.wallLeft = 0;
        this.ceilingHit = 0;
        this.wallRight = 0;
        this.floorHit = 0;
        this.frame = this.state = this.frameIndex = this.frameTime = 0;
        this.holdLastFrame = this.animEnd = false;
        this.companion = null;
        this.health = this.maxHealth = this.leftBound = this.rightBound = this.timer = 0;
    }

    public void draw(int drawX, int drawY)
    {
        // Converts fixed-point world position to screen pixels by subtracting the camera; e.g.
        // posX 25600 (100 px) with drawX 40 draws at x 60.
        drawX = (this.posX >> 8) - drawX;
        drawY = (this.posY >> 8) - drawY;
        this.anim.drawFrame(drawX, drawY, this.flags[0], this.flags[1], this.frame);

        // A pending resumeFlag is consumed here and skips one animation step; the animation also
        // pauses while a hint text is pending or gameState is non-zero, so frame timing follows
        // draw calls.
        if (GameScreen.resumeFlag)
        {
            GameScreen.resumeFlag = false;
        }
        else if (GameScreen.pendingTextIndex < 0 && GameScreen.gameState == 0)
        {
            this.nextFrame(false);
        }
    }

    /**
     * Returns false without moving when the actor is inactive or has no frame. Motion uses the
     * current velocity first and acceleration is added afterwards, so a new acceleration shows in
     * position only on the next tick.
     */
    public boolean update(int offsetX, int offsetY)
    {
        if (!this.flags[3])
        {
            return false;
        }
        else if (this.frame == -1)
        {
            return false;
        }
        else
        {
            // Kinds 2, 5 and 6 move with tile and companion collision; other kinds only move when
            // their handlers change posX or posY.
            switch (this.kind)
            {
                case 2:
                case 5:
                case 6:
                    this.moveByVelocity(false);
                    break;

                case 3:
                    // moves freely, without tile collision
                    this.posX += this.velX;
                    this.posY += this.velY;
                    break;

                default:
                    break;
            }

            this.velX += this.accelX;
            this.velY += this.accelY;

            // Caps downward speed at 4096, i.e. 16 px per tick; upward speed has no cap here.
            if (this.velY > 4096)
            {
                this.velY = 4096;
            }

            // Kind 6 has no handler and kind 4 only hurts the hero; each handler runs after the
            // movement above, so it sees this tick's collision fields.
            switch (this.kind)
            {
                case 1:
                    this.updateToggle();
                    break;

                case 2:
                    this.updateFallingBlock();
                    break;

                case 3:
                    this.updatePatrol();
                    break;

                case 4:
                    this.onTouchedByHero();
                    break;

                case 5:
                    this.updateAi();
                    break;

                case 7:
                    this.updateCrate();
                    break;

                case 8:
                    this.updateFlyer();
                    break;

                case 9:
                    this.updateTrigger();
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    /**
     * With advance false, this waits out the current frame's duration from getStepDuration; with
     * true it steps at once. Returns the shown frame, or -1 when there is none or the animation is frozen
     * (frameTime below 0).
     */
    public int nextFrame(boolean advance)
    {
        if (this.frame == -1)
        {
            return -1;
        }
        else if (this.frameTime < 0)
        {
            return -1;
        }
        else
        {
            if (!advance)
            {
                // frameTime counts up to the step's duration; with duration 3 the frame stays for
                // two calls and the third call steps, so each frame shows for 3 calls.
                ++this.frameTime;

                if (this.frameTime < this.anim.getStepDuration(this.state, this.frameIndex))
                {
                    return this.frame;
                }
            }

            ++this.frameIndex;

            // Past the end the index either wraps to 0 or stays on the last step; e.g. with 4
            // steps, index 4 becomes 0, or 3 when holdLastFrame is set.
            if (this.frameIndex >= this.anim.animLengths[this.state])
            {
                if (this.holdLastFrame)
                {
                    --this.frameIndex;
                }
                else
                {
                    this.frameIndex = 0;
                }

                this.animEnd = true;
            }

            this.frame = this.anim.getStepFrame(this.state, this.frameIndex);
            // Box offsets are stored per frame, so the hitbox must be rebuilt whenever the frame
            // changes.
            this.updateHitbox();
            this.frameTime = 0;
            return this.frame;
        }
    }

    /**
     * true freezes the current frame by making frameTime negative; false lets the animation run
     * but stops it on its last step. Neither undoes the other, and setState undoes both.
     */
    public void holdFrame(boolean hold)
    {
        if (hold)
        {
            this.frameTime = -1;
        }
        else
        {
            this.holdLastFrame = true;
        }
    }

    /**
     * Sets flags[3], the flag that makes the actor update, draw and collide.
     */
    public void setActive(boolean active)
    {
        this.flags[3] = active;
    }

    /**
     * Returns the cached hitbox, rebuilding it only when the array is null; it does not recompute
     * for a new frame, which updateHitbox handles.
     */
    public byte[] getHitbox()
    {
        if (this.hitbox == null)
        {
            this.updateHitbox();
        }

        return this.hitbox;
    }

    /**
     * frameOffsets holds 8 bytes per frame: hitbox left, top, right, bottom, then the attack box
     * in the same order. Clearing first means a hidden frame or a sheet without offsets gives an
     * all-zero box, which overlaps treats as empty.
     */
    public byte[] updateHitbox()
    {
        int i;

        for (i = 0; i < 4; ++i)
        {
            this.hitbox[i] = 0;
        }

        byte[] off = this.anim.frameOffsets;

        if (this.frame == -1 || off == null)
        {
            return this.hitbox;
        }
        else
        {
            this.hitbox[1] = off[this.frame * 8 + 1];
            this.hitbox[3] = off[this.frame * 8 + 3];

            // Facing left mirrors horizontally: the new left is minus the stored right and vice
            // versa, so {-4, y, 10, y} becomes {-10, y, 4, y}; top and bottom are unchanged.
            if (this.flags[0])
            {
                this.hitbox[0] = (byte) (-off[this.frame * 8 + 2]);
                this.hitbox[2] = (byte) (-off[this.frame * 8 + 0]);
            }
            else
            {
                this.hitbox[0] = off[this.frame * 8 + 0];
                this.hitbox[2] = off[this.frame * 8 + 2];
            }

            return this.hitbox;
        }
    }

    public byte[] getAttackBox()
    {
        // Reads bytes 4 to 7 of the frame's entry and mirrors them the same way as updateHitbox.
        byte[] off = this.anim.frameOffsets;
        int i;

        for (i = 0; i < 4; ++i)
        {
            this.attackBox[i] = 0;
        }

        if (this.frame != -1 && off != null)
        {
            this.attackBox[1] = off[this.frame * 8 + 4 + 1];
            this.attackBox[3] = off[this.frame * 8 + 4 + 3];

            if (this.flags[0])
            {
                this.attackBox[0] = (byte) (-off[this.frame * 8 + 4 + 2]);
                this.attackBox[2] = (byte) (-off[this.frame * 8 + 4 + 0]);
            }
            else
            {
                this.attackBox[0] = off[this.frame * 8 + 4 + 0];
                this.attackBox[2] = off[this.frame * 8 + 4 + 2];
            }

            // Kinds other than 5 and 6 store their attack box at half scale, so it is doubled
            // here: an offset of 6 becomes 12. The byte cast keeps only the low 8 bits, so a
            // stored 70 becomes 140 and reads back as -116.
            if (this.kind != 6 && this.kind != 5)
            {
                this.attackBox[0] = (byte) (this.attackBox[0] << 1);
                this.attackBox[1] = (byte) (this.attackBox[1] << 1);
                this.attackBox[2] = (byte) (this.attackBox[2] << 1);
                this.attackBox[3] = (byte) (this.attackBox[3] << 1);
            }
        }

        return this.attackBox;
    }

    /**
     * Reports a hit on any colliding actor except kind 6; a kind 6 only turns this actor to face
     * away from it, since toLeft is true when the other is to the right.
     */
    public boolean bumpTarget()
    {
        Actor t = MapScene.findCollision(this);

        if (t == null)
        {
            return false;
        }
        else if (t.kind == 6)
        {
            this.setFacing(t.posX > this.posX);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Projectiles (kind 5) and kind 6 cost one point of health; any other kind empties it. Returns
     * true when a hit was taken.
     */
    public boolean updateHits()
    {
        Actor a = MapScene.findCollision(this);

        if (a == null)
        {
            return false;
        }
        else
        {
            switch (a.kind)
            {
                case 5:
                    // only a projectile flying towards this actor counts
                    if (a.state != 10 || a.posX > this.posX != a.velX < 0)
                    {
                        return false;
                    }

                    // The projectile is switched to state 11 so it cannot count again on the next
                    // tick.
                    a.setState(11, 1);
                    --this.health;
                    break;

                case 6:
                    --this.health;
                    break;

                default:
                    this.health = 0;
            }

            // States below 6 react with 4 (defeat) or 13 (hurt), states 6 and up with 8 or 12;
            // e.g. health 1 hit by kind 6 drops to 0 and goes to 4 or 8 with timer 45.
            if (this.state < 6)
            {
                if (this.health <= 0)
                {
                    this.timer = 45;
                    this.setState(4, 1);
                }
                else
                {
                    this.setState(13, 1);
                }
            }
            else if (this.health <= 0)
            {
                this.timer = 45;
                this.setState(8, 1);
            }
            else
            {
                this.setState(12, 1);
            }

            return true;
        }
    }

    /**
     * Tests the box hbox placed at (x, y) against this actor's hitbox grown by inflate pixels on
     * every side; edges that only touch count as overlapping. A box with equal left and right,
     * such as an all-zero one, never overlaps.
     */
    public boolean overlaps(int x, int y, byte[] hbox, int inflate)
    {
        if (hbox[0] == hbox[2])
        {
            return false;
        }
        else
        {
            byte[] hbox2 = this.getHitbox();
            // Subtraction binds before the shift, so this is the other origin's offset in whole
            // pixels: (x - posX) >> 8.
            int left2 = x - this.posX >> 8;
            int top2 = y - this.posY >> 8;
            // Example: other origin 10 px right with box -4 to 4, this box -8 to 8: -4 + 10 = 6 <=
            // 8 and 4 + 10 = 14 >= -8, so the x ranges overlap.
            return hbox[0] + left2 <= hbox2[2] + inflate && hbox[1] + top2 <= hbox2[3] + inflate && hbox[2] + left2 >= hbox2[0] - inflate && hbox[3] + top2 >= hbox2[1] - inflate;
        }
    }

    public boolean overlapsHitbox(Actor a)
    {
        // The argument's hitbox is tested against this actor's hitbox with no margin.
        return this.overlaps(a.posX, a.posY, a.getHitbox(), 0);
    }

    public boolean overlapsAttack(Actor a)
    {
        // Tests the argument's attack box against this actor's hitbox, so hero.overlapsAttack(a)
        // asks whether a's attack reaches the hero.
        return this.overlaps(a.posX, a.posY, a.getAttackBox(), 0);
    }

    // Resolves an overlap with the given actor by pushing this actor out of it.
    public boolean overlapsActor(Actor a)
    {
        // Uses this.hitbox directly and a's through getHitbox; offsets are whole pixels of this
        // origin relative to a's.
        int left1 = this.posX - a.posX >> 8;
        int top1 = this.posY - a.posY >> 8;
        byte[] hbox2 = a.getHitbox();

        if (this.hitbox[0] + left1 <= hbox2[2] && this.hitbox[2] + left1 >= hbox2[0])
        {
            if (this.hitbox[1] + top1 <= hbox2[3] && this.hitbox[3] + top1 >= hbox2[1])
            {
                // Falling: landing happens only when the overlap depth fits within this tick's
                // fall, so an actor already deep inside is not lifted onto the top. E.g. top1 -10,
                // bottom 12, other's top -1 give depth 3 px (768); with velY at least 768 it moves
                // up 768 and stops.
                if (this.velY > 0)
                {
                    if (this.hitbox[3] + top1 >= hbox2[1])
                    {
                        int depth = top1 + this.hitbox[3] - hbox2[1] << 8;

                        if (depth <= this.velY)
                        {
                            this.posY -= depth;
                            this.floorHit = 2;
                            // Landing clears both velocities and the y acceleration, so the actor
                            // rests until setState loads new motion.
                            this.velX = 0;
                            this.velY = 0;
                            this.accelY = 0;
                            return true;
                        }
                    }
                }
                else if (this.velY < 0)
                {
                    // Rising: the matching test for the head, pushing the actor down by a negative
                    // depth and recording ceilingHit 2.
                    if (this.hitbox[1] + top1 <= hbox2[3])
                    {
                        int depth = top1 + this.hitbox[1] - hbox2[3] << 8;

                        if (depth >= this.velY)
                        {
                            this.posY -= depth;
                            this.ceilingHit = 2;
                            this.velY = 0;
                            return true;
                        }
                    }
                }
                else if (top1 + this.hitbox[3] == hbox2[1])
                {
                    this.floorHit = 2;
                    return true;
                }

                // Otherwise the side is chosen: sticking out past the other's left edge means it
                // sits to the left (wallRight) unless its origin is already past the other's right
                // edge; the mirrored rule holds on the right, and when fully inside, facing
                // decides.
                if (this.hitbox[0] + left1 < hbox2[0])
                {
                    if (left1 > hbox2[2])
                    {
                        this.wallLeft = 2;
                    }
                    else
                    {
                        this.wallRight = 2;
                    }
                }
                else if (this.hitbox[2] + left1 > hbox2[2])
                {
                    if (left1 < hbox2[0])
                    {
                        this.wallRight = 2;
                    }
                    else
                    {
                        this.wallLeft = 2;
                    }
                }
                else if (this.flags[0])
                {
                    this.wallLeft = 2;
                }
                else
                {
                    this.wallRight = 2;
                }

                // Moves the actor horizontally by the overlap so its left edge meets the other's
                // right edge, or its right edge meets the other's left edge.
                if (this.wallLeft == 2)
                {
                    if (this.wallRight <= 2)
                    {
                        this.posX -= left1 + this.hitbox[0] - hbox2[2] << 8;
                    }
                }
                else if (this.wallRight == 2 && this.wallLeft <= 2)
                {
                    this.posX -= left1 + this.hitbox[2] - hbox2[0] << 8;
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * True when the hero is on the side this actor faces, less than 200 px away (51200 >> 8) and
     * overlapping it vertically.
     */
    public boolean isNearHero()
    {
        return (this.posX > MapScene.player.posX) == this.flags[0] && Math.abs(this.posX - MapScene.player.posX) < 51200 && this.overlapsHeroVertically();
    }

    /**
     * Returns false when there is no home x (leftBound 0). With rightBound set it stays in state 1
     * facing the hero; away from home it walks back in state 3 facing home; at home it takes state
     * 2 facing the hero.
     */
    public boolean chaseHero()
    {
        if (this.leftBound != 0)
        {
            if (this.rightBound != 0)
            {
                this.setState(1, 1);
                this.setFacing(MapScene.player.posX < this.posX);
            }
            else if (this.leftBound != this.posX)
            {
                // Already walking home: returning false leaves the caller's state-3 logic in
                // charge.
                if (this.state == 3)
                {
                    return false;
                }

                this.setState(3, 1);
                this.setFacing(this.leftBound < this.posX);
            }
            else
            {
                this.setState(2, 1);
                this.setFacing(MapScene.player.posX < this.posX);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public void updateAi()
    {
        // Checked once per tick and reused by the projectile state, so the hero is told with event
        // 3 as soon as this actor's attack box reaches it.
        boolean heroWithinHitbox = MapScene.player.overlapsAttack(this);

        if (heroWithinHitbox)
        {
            MapScene.player.onEvent(3, this);
        }

        switch (this.state)
        {
            case 0:
            case 1:
                this.pushApart();

                if (!this.updateHits())
                {
                    // While the last step of state 0 shows, the screen shake grows by 2 on each
                    // tick.
                    if (this.state == 0 && this.frameIndex == this.anim.animLengths[this.state] - 1)
                    {
                        MapScene.shakeTime += 2;
                    }

                    if (this.animEnd)
                    {
                        if (this.isNearHero())
                        {
                            // Within 50 px (12800 >> 8) it switches to state 0; farther away but
                            // in sight it walks or holds position according to its bounds.
                            if (Math.abs(this.posX - MapScene.player.posX) <= 12800)
                            {
                                if (this.leftBound != 0)
                                {
                                    this.timer = 1 - this.timer;
                                }

                                this.setState(0, 1);
                            }
                            else if (this.leftBound != 0 && this.rightBound != 0)
                            {
                                this.setState(1, 1);
                            }
                            else
                            {
                                this.setState(3, 1);
                            }
                        }
                        else if (!this.chaseHero())
                        {
                            this.setState(3, 1);
                        }
                    }
                }

                break;

            case 2:
                this.pushApart();

                if (!this.updateHits() && this.isNearHero())
                {
                    this.setState(1, 1);
                }

                break;

            case 3:
                this.pushApart();

                if (!this.updateHits())
                {
                    if (this.isNearHero())
                    {
                        if (Math.abs(this.posX - MapScene.player.posX) <= 12800)
                        {
                            this.setFacing(this.posX > MapScene.player.posX);
                            this.setState(0, 1);
                            break;
                        }
                    }
                    else if (this.chaseHero())
                    {
                        break;
                    }

                    // Turns around when scanAhead reports a step or ledge, or the wall on the side
                    // it faces is a blocking tile (3 or 4).
                    if (this.scanAhead(this.flags[0]) > 0 || this.flags[0] && this.wallLeft >= 3 || !this.flags[0] && this.wallRight >= 3)
                    {
                        this.setFacing(!this.flags[0]);
                    }
                }

                break;

            case 4:
                if (this.animEnd)
                {
                    // The hint index comes from params[0]; showHint ignores negative indices.
                    this.showHint(this.params[0]);

                    // With hintSetting 0, showHint shows nothing, and clearing the index to -1
                    // keeps it skipped later as well.
                    if (GameScreen.hintSetting == 0)
                    {
                        this.params[0] = -1;
                    }

                    this.setState(5, 1);
                }

                break;

            case 5:
            case 9:
                if (this.animEnd)
                {
                    // When the animation ends the hero is returned to state 0 and this actor is
                    // deactivated.
                    MapScene.player.setState(0, 1);

                    if (this.animEnd)
                    {
                        this.flags[3] = false;
                    }
                }

                break;

            case 6:
                this.pushApart();
                // Makes the animation stop on its last step, and since setState clears the
                // setting, it is renewed each tick.
                this.holdFrame(false);

                if (!this.updateHits() && Math.abs(this.posY - MapScene.player.posY) <= 12800)
                {
                    this.setFacing(this.posX > MapScene.player.posX);

                    // A throw starts only when the projectile companion exists and is inactive, so
                    // one projectile is out at a time.
                    if (this.isNearHero() && this.companion != null && !this.companion.flags[3])
                    {
                        this.setState(7, 1);
                    }
                }

                break;

            case 7:
                this.pushApart();

                // The throw happens only while the last step shows; once the animation has ended
                // it returns to the previous state.
                if (!this.updateHits() && this.frameIndex >= this.anim.animLengths[this.state] - 1)
                {
                    if (this.animEnd)
                    {
                        this.setState(this.state - 1, 1);
                    }
                    else if (!this.companion.flags[3])
                    {
                        // Launched once, 6 px (1536) in front plus its own velX, at hitbox top + 9 px.
                        // leftBound records the thrower's x for the range check in state 10.
                        this.companion.flags[3] = true;
                        this.companion.setFacing(this.flags[0]);
                        this.companion.posX = this.posX + this.companion.velX + (this.flags[0] ? -1536 : 1536);
                        this.companion.leftBound = this.posX;
                        this.companion.posY = this.posY + (this.getHitbox()[1] + 9 << 8);
                        this.companion.setState(10, 1);
                    }
                }

                break;

            case 8:
                if (this.animEnd)
                {
                    this.showHint(this.params[0]);

                    if (GameScreen.hintSetting == 0)
                    {
                        this.params[0] = -1;
                    }

                    this.setState(9, 1);
                }

                break;

            case 10:
                // The projectile ends on a tile wall, on reaching the hero or another actor, or
                // once it is more than 240 px from leftBound, either way.
                if (this.wallLeft >= 3 || this.wallRight >= 3 || heroWithinHitbox || this.bumpTarget() || Math.abs(this.posX - this.leftBound) >> 8 > 240)
                {
                    this.setState(11, 1);
                }

                break;

            case 11:
                if (this.animEnd)
                {
                    this.flags[3] = false;
                }

                break;

            case 12:
                this.pushApart();

                // Once the animation ends, a turn to face the hero clears animEnd so the animation
                // must run through again before the next state is chosen.
                if (this.animEnd)
                {
                    if (this.flags[0] != this.posX > MapScene.player.posX)
                    {
                        this.setFacing(!this.flags[0]);
                        this.animEnd = false;
                    }
                    else
                    {
                        this.setState(7, 1);
                    }
                }

                break;

            case 13:
                this.pushApart();

                if (this.animEnd)
                {
                    if (this.flags[0] != this.posX > MapScene.player.posX)
                    {
                        this.setFacing(!this.flags[0]);
                        this.animEnd = false;
                    }
                    else
                    {
                        this.setState(0, 1);
                    }
                }
        }

        // Stops horizontal motion in state 13 when scanAhead, looking away from the facing side,
        // reports a step or ledge.
        if (this.state == 13 && this.scanAhead(!this.flags[0]) > 0)
        {
            this.velX = 0;
        }
    }

    public void updateFlyer()
    {
        int targetY;

        switch (this.state)
        {
            case 0:
            case 1:
            case 6:
                // The first kind 8 actor to run claims focusActor and releases it when defeated.
                if (MapScene.focusActor == null)
                {
                    MapScene.focusActor = this;
                }

                // Moves 3 px per tick (768) in state 0 and 6 px (1536) in states 1 and 6.
                int speed = this.state == 0 ? 768 : 1536;

                // State 6 moves straight along its facing until its animation ends, then goes back
                // to state 0.
                if (this.state == 6)
                {
                    if (this.flags[0])
                    {
                        this.posX -= speed;
                    }
                    else
                    {
                        this.posX += speed;
                    }

                    if (this.animEnd)
                    {
                        this.setState(0, 1);
                        break;
                    }
                }
                else
                {
                    this.setFacing(this.posX > MapScene.player.posX);

                    if (this.posX > MapScene.player.posX)
                    {
                        this.posX -= speed;
                    }
                    else
                    {
                        this.posX += speed;
                    }

                    // Target height is the hero's hitbox middle: (top + bottom) << 7 equals half
                    // the sum in fixed point, e.g. top -20 and bottom 0 give -2560, i.e. 10 px
                    // above the hero's origin.
                    targetY = MapScene.player.posY + ((MapScene.player.getHitbox()[1] + MapScene.player.getHitbox()[3]) << 7);

                    if (this.posY > targetY)
                    {
                        this.posY -= speed;

                        // Snapping to the target keeps the step from overshooting it.
                        if (this.posY < targetY)
                        {
                            this.posY = targetY;
                        }
                    }
                    else
                    {
                        this.posY += speed;

                        if (this.posY > targetY)
                        {
                            this.posY = targetY;
                        }
                    }
                }

                // Touching the hero with its attack box sends event 3 and the dash state 6;
                // otherwise the hero's attack box costs one health, going to state 2 while health
                // remains and to state 5 at 0.
                if (MapScene.player.overlapsAttack(this))
                {
                    MapScene.player.onEvent(3, this);
                    this.setState(6, 1);
                }
                else if (this.overlapsAttack(MapScene.player))
                {
                    --this.health;

                    if (this.health > 0)
                    {
                        this.setState(2, 1);
                    }
                    else
                    {
                        this.setState(5, 1);

                        if (MapScene.focusActor.equals(this))
                        {
                            MapScene.focusActor = null;
                        }
                    }
                }

                break;

            // Recoil: moves 4 px per tick away from the hero horizontally and 2 px per tick away
            // from the target height, until the animation ends.
            case 2:
                if (this.posX > MapScene.player.posX)
                {
                    this.posX += 1024;
                }
                else
                {
                    this.posX -= 1024;
                }

                targetY = MapScene.player.posY + ((MapScene.player.getHitbox()[1] + MapScene.player.getHitbox()[3]) << 7);

                if (this.posY > targetY)
                {
                    this.posY += 512;
                }
                else
                {
                    this.posY -= 512;
                }

                if (this.animEnd)
                {
                    this.setState(1, 1);
                }

                break;

            case 3:
                // Wakes when the hero is within 160 px horizontally (40960) and 90 px vertically
                // (23040), then plays state 4 before chasing.
                if (Math.abs(this.posX - MapScene.player.posX) < 40960 && Math.abs(this.posY - MapScene.player.posY) < 23040)
                {
                    this.flags[2] = true;
                    this.setState(4, 1);
                    this.setFacing(this.posX > MapScene.player.posX);
                }

                break;

            case 4:
                if (this.animEnd)
                {
                    this.setState(0, 1);
                    this.timer = 0;
                }

                break;

            case 5:
                // After the final animation it clears flags[2] and deactivates.
                if (this.animEnd)
                {
                    this.flags[2] = false;
                    this.flags[3] = false;
                }
        }
    }

    /**
     * Pressed (state 1) while anything overlaps it, released (state 0) otherwise. Option 0 leaves
     * motion untouched. Pressing returns the actor at objects index params[0] from state 2 to
     * state 0.
     */
    public void updateToggle()
    {
        // The level index selects the row of MapScene.objects that params[0] indexes.
        int level = GameScreen.currentLevel;

        switch (this.state)
        {
            case 0:
                if (MapScene.isSupported(this))
                {
                    // Options 0 switch animation without loading motion; the null check runs
                    // before the state check.
                    this.setState(1, 0);

                    if (MapScene.objects[level][this.params[0]] != null && MapScene.objects[level][this.params[0]].state == 2)
                    {
                        MapScene.objects[level][this.params[0]].setState(0, 1);
                    }
                }

                break;

            case 1:
                if (!MapScene.isSupported(this))
                {
                    this.setState(0, 0);
                }
        }
    }

    public void updateFallingBlock()
    {
        // States run 0 then 3, falling and hurting the hero until floorHit reports a blocking
        // tile, then 1; at its end it either respawns in state 2 or deactivates.
        switch (this.state)
        {
            case 0:
                if (this.animEnd)
                {
                    this.setState(3, 1);
                }

                break;

            case 1:
                if (this.animEnd)
                {
                    // A positive params[0] makes the block reappear at the start height kept in
                    // rightBound by initState, clearing floorHit so the next fall starts fresh.
                    if (this.params[0] > 0)
                    {
                        // respawn at the starting height
                        this.posY = this.rightBound;
                        this.setState(2, 1);
                        this.floorHit = 0;
                        break;
                    }

                    this.flags[3] = false;
                }

                break;

            case 2:
                // Pinned to its start height each tick, which cancels any motion, until another
                // caller such as updateToggle changes its state.
                this.posY = this.rightBound;
                break;

            case 3:
                if (MapScene.player.overlapsAttack(this))
                {
                    MapScene.player.onEvent(3, this);
                }

                if (this.floorHit >= 3)
                {
                    this.setState(1, 1);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Moves freely from its velocity; states 0 and 1 reverse at the x bounds and 2 and 3 at the y
     * bounds that initState set from params, each switch loading the new state's motion.
     */
    public void updatePatrol()
    {
        if (MapScene.player.overlapsAttack(this))
        {
            MapScene.player.onEvent(3, this);
        }

        switch (this.state)
        {
            case 0:
                if (this.leftBound >= this.posX)
                {
                    this.setState(1, 1);
                }

                break;

            case 1:
                if (this.rightBound <= this.posX)
                {
                    this.setState(0, 1);
                }

                break;

            case 2:
                if (this.leftBound >= this.posY)
                {
                    this.setState(3, 1);
                }

                break;

            case 3:
                if (this.rightBound <= this.posY)
                {
                    this.setState(2, 1);
                }

                break;

            // State 4 is set by tryInteract on contact; the actor vanishes when its animation
            // ends.
            case 4:
                if (this.animEnd)
                {
                    this.flags[3] = false;
                }

                break;

            default:
                break;
        }
    }

    public void updateCrate()
    {
        int level = GameScreen.currentLevel;

        switch (this.state)
        {
            case 0:
                // The crate is held still horizontally every tick while in state 0.
                this.velX = 0;

                if (this.tryInteract())
                {
                    // A negative params[2] spawns nothing; otherwise params[3], when not negative,
                    // is used on even currentTime values instead of params[2].
                    if (this.params[2] >= 0)
                    {
                        byte spawnIndex = this.params[this.params[3] >= 0 && GameScreen.currentTime % 2L == 0L ? 3 : 2];

                        // The spawned object is created on first use and reused afterwards.
                        if (MapScene.objects[level][spawnIndex] == null)
                        {
                            MapScene.objects[level][spawnIndex] = MapScene.spawn(spawnIndex);
                        }

                        Actor spawned = MapScene.objects[level][spawnIndex];
                        spawned.flags[3] = true;
                        spawned.flags[2] = true;
                        // Placed at the crate's hitbox middle: (left + right) << 7, e.g. -8 and 16
                        // give 1024, 4 px right of posX.
                        spawned.posX = this.posX + (this.getHitbox()[0] + this.getHitbox()[2] << 7);
                        spawned.posY = this.posY;
                    }

                    MapScene.player.onEvent(2, this);
                    // Moves two states on (to 2) with options 0, so velocity and acceleration keep
                    // their values.
                    this.setState(this.state + 2, 0);
                    break;
                }

                // With floorHit below 2, neither an actor nor a blocking tile is recorded beneath,
                // and the crate moves to the next state with its motion loaded.
                if (this.floorHit < 2)
                {
                    MapScene.player.onEvent(2, this);
                    this.setState(this.state + 1, 1);
                    break;
                }

                // Event 1 when the hero is within 16 px of the crate's hitbox, event 2 otherwise.
                if (MapScene.player.overlaps(this.posX, this.posY, this.getHitbox(), 16))
                {
                    MapScene.player.onEvent(1, this);
                    break;
                }

                MapScene.player.onEvent(2, this);
                break;

            case 2:
                if (this.animEnd)
                {
                    this.flags[3] = false;
                }

                break;

            default:
                break;
        }
    }

    public void updateTrigger()
    {
        // Reacts only while the hero's hitbox overlaps this trigger's hitbox.
        if (MapScene.player.overlapsHitbox(this))
        {
            switch (this.state)
            {
                case 0:
                    // Once its animation has played it vanishes and shows text params[1], only
                    // when hintSetting is non-zero.
                    if (GameScreen.hintSetting != 0 && this.animEnd)
                    {
                        this.flags[3] = false;
                        this.showHint(this.params[1]);
                    }

                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Unfreezes an animation that holdFrame froze, only when hints are enabled.
                    if (GameScreen.hintSetting != 0 && this.frameTime < 0)
                    {
                        this.frameTime = 0;
                    }

                    break;

                case 6:
                    MainMidlet.canvas.finishLevel(true);
                    break;

                case 7:
                    if (MapScene.player.tryHeal())
                    {
                        this.flags[3] = false;
                    }

                    break;

                case 8:
                {
                    byte item = this.params[0];
                    // Recorded before unlocking, so the hint shows only when the ability count was
                    // 0 or below beforehand.
                    boolean wasEmpty = Player2.abilities[item] <= 0;

                    if (MapScene.player.unlockAbility(item))
                    {
                        this.flags[3] = false;

                        if (wasEmpty)
                        {
                            this.showHint(this.params[1]);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * A negative index, or hintSetting 0 or below, does nothing. Otherwise the text starts from
     * its first line, the cooldown is set 200 ahead of currentTime, the hero is stopped and the
     * keys are cleared.
     */
    public void showHint(byte index)
    {
        if (index >= 0 && GameScreen.hintSetting > 0)
        {
            // A pending index at 0 or above also pauses animation in draw until it is cleared.
            GameScreen.pendingTextIndex = index;
            GameScreen.textLineOffset = 0;
            GameScreen.cooldownTime = GameScreen.currentTime + 200L;
            MapScene.player.setState(0, 1);
            GameScreen.resetKeys();
        }
    }

    /**
     * Record layout from offs: 2 skipped bytes, kind, state, flag bits, parameter count, x and y
     * as 16-bit pixel values, 8 skipped bytes, then the parameters. E.g. x bytes 0x01 0x23 give
     * 291 px, stored as 74496.
     */
    public void readFrom(byte[] data, int offs)
    {
        offs += 2;
        this.kind = data[offs++];
        // anim must be set before setState below, which reads the sprite sheet.
        this.anim = MapScene.spriteSheets[this.kind];
        this.state = data[offs++];
        int flagBits = data[offs++];
        this.flags[0] = (flagBits & 1) != 0;
        this.flags[1] = (flagBits & 2) != 0;
        this.flags[2] = (flagBits & 4) != 0;
        this.flags[3] = (flagBits & 8) != 0;
        int paramCount = data[offs++];
        this.posX = GameScreen.readShortBE(data, offs) << 8;
        offs += 2;
        this.posY = GameScreen.readShortBE(data, offs) << 8;
        offs += 2;
        offs += 8;

        // paramCount must be 0 to 4, since a larger count makes arraycopy throw
        // IndexOutOfBoundsException; with 0 the previous params are kept.
        if (paramCount > 0)
        {
            for (int i = 0; i < 4; ++i)
            {
                this.params[i] = 0;
            }

            System.arraycopy(data, offs, this.params, 0, paramCount);
        }

        // setState with options 1 loads the state's starting motion; initState runs after it
        // because it derives bounds from the loaded position and params.
        this.setState(this.state, 1);
        this.initState();
    }

    public void initState()
    {
        switch (this.kind)
        {
            case 2:
                // Both bounds keep the start y that updateFallingBlock restores on respawn.
                this.leftBound = this.rightBound = this.posY;
                break;

            case 3:
                switch (this.state)
                {
                    case 0:
                    case 1:
                        // Params are read as unsigned pixel distances: a stored byte -128 means
                        // 128 px, so leftBound is posX - 32768.
                        this.leftBound = this.posX - ((this.params[0] & 255) << 8);
                        this.rightBound = this.posX + ((this.params[1] & 255) << 8);
                        return;

                    default:
                        this.leftBound = this.posY - ((this.params[0] & 255) << 8);
                        this.rightBound = this.posY + ((this.params[1] & 255) << 8);
                        return;
                }

            case 5:
                // Health is 4 when currentLevel is below 3 and 6 otherwise.
                this.maxHealth = this.health = GameScreen.currentLevel < 3 ? 4 : 6;
                this.timer = 0;

                // Starting in state 1 sets both bounds to its x, so chaseHero holds position;
                // state 2 sets only leftBound, so it walks home to that x.
                if (this.state == 1)
                {
                    this.leftBound = this.rightBound = this.posX;
                }
                else if (this.state == 2)
                {
                    this.leftBound = this.posX;
                }

                break;

            case 8:
                this.maxHealth = this.health = 2;
                break;

            case 9:
                break;

            default:
                break;
        }
    }

    public void writeTo(byte[] data, int offs)
    {
        // Skips to the state byte of the layout readFrom uses; kinds 2 and 3 keep the stored
        // state.
        offs += 3;

        if (this.kind != 3 && this.kind != 2)
        {
            if (this.kind == 5)
            {
                // A kind 5 saved in state 9 is written as 3 or 1 depending on its bounds, and one
                // in state 5 is deactivated before its flags are written; this changes the live
                // actor too.
                if (this.state == 9)
                {
                    if (this.leftBound == 0 || this.rightBound == 0)
                    {
                        this.state = 3;
                    }
                    else
                    {
                        this.state = 1;
                    }
                }
                else if (this.state == 5)
                {
                    this.flags[3] = false;
                }

                data[offs] = (byte) this.state;
            }
            else if (this.kind == 8)
            {
                // Kind 8 is always saved in state 3, the state in which it waits for the hero.
                data[offs] = 3;
            }
            else
            {
                data[offs] = (byte) this.state;
            }
        }

        ++offs;
        byte flagBits = 0;

        if (this.flags[0])
        {
            ++flagBits;
        }

        if (this.flags[1])
        {
            flagBits += 2;
        }

        if (this.flags[2])
        {
            flagBits += 4;
        }

        if (this.flags[3])
        {
            flagBits += 8;
        }

        // The flag bits match the masks readFrom decodes.
        data[offs++] = flagBits;

        // Position is saved high byte first in whole pixels, after skipping the parameter count;
        // e.g. posX 74496 (291 px) writes 0x01 then 0x23. Kinds 2, 3 and 8 keep their stored
        // position.
        if (this.kind != 3 && this.kind != 2 && this.kind != 8)
        {
            // skip the parameter count byte
            ++offs;
            int x = this.posX >> 8;
            data[offs++] = (byte) (x >> 8);
            data[offs++] = (byte) x;
            x = this.posY >> 8;
            data[offs++] = (byte) (x >> 8);
            data[offs++] = (byte) x;
        }
    }

    /**
     * Always clears animEnd. State -1 hides the actor (frame -1), which also stops update and
     * nextFrame; any other state restarts its animation at step 0, unfreezing and clearing
     * holdLastFrame.
     */
    public void setState(int state, int options)
    {
        this.animEnd = false;
        this.state = state;

        if (this.state == -1)
        {
            this.frame = -1;
            this.frameIndex = -1;
            this.updateHitbox();
        }
        else
        {
            this.frameIndex = 0;
            this.frameTime = 0;
            this.frame = this.anim.getStepFrame(this.state, this.frameIndex);
            this.holdLastFrame = false;
            this.updateHitbox();

            // bit 0: load the state's initial velocity and acceleration
            if ((options & 1) > 0)
            {
                // Bits 1, 2, 4 and 8 of motionFlags pick which of velX, velY, accelX and accelY
                // load from the state's four motionValues; unpicked ones keep their values. x
                // values are negated when facing left, y values when flags[1] is set, e.g. 512
                // becomes -512.
                byte motion = this.anim.motionFlags[this.state];

                if ((motion & 1) != 0)
                {
                    this.velX = this.anim.motionValues[this.state * 4 + 0];

                    if (this.flags[0])
                    {
                        this.velX = -this.velX;
                    }
                }

                if ((motion & 2) != 0)
                {
                    this.velY = this.anim.motionValues[this.state * 4 + 1];

                    if (this.flags[1])
                    {
                        this.velY = -this.velY;
                    }
                }

                if ((motion & 4) != 0)
                {
                    this.accelX = this.anim.motionValues[this.state * 4 + 2];

                    if (this.flags[0])
                    {
                        this.accelX = -this.accelX;
                    }
                }

                if ((motion & 8) != 0)
                {
                    this.accelY = this.anim.motionValues[this.state * 4 + 3];

                    if (this.flags[1])
                    {
                        this.accelY = -this.accelY;
                    }
                }
            }
        }
    }

    /**
     * Turning negates x velocity and acceleration so motion stays relative to facing, and rebuilds
     * the mirrored hitbox; facing the same way changes nothing.
     */
    public void setFacing(boolean toLeft)
    {
        if (this.flags[0] != toLeft)
        {
            this.flags[0] = toLeft;
            this.velX = -this.velX;
            this.accelX = -this.accelX;
            this.updateHitbox();
        }
    }

    /**
     * Returns true for contact with kinds 2, 3 or 4, with kind 5 or 6 only when params[1] is
     * positive, and false otherwise; a kind 3 is also sent to state 4, where updatePatrol removes
     * it.
     */
    public boolean tryInteract()
    {
        Actor a = MapScene.findCollision(this);

        if (a == null)
        {
            return false;
        }
        else
        {
            switch (a.kind)
            {
                case 2:
                case 4:
                    break;

                case 3:
                    a.setState(4, 1);
                    break;

                case 5:
                case 6:
                    return this.params[1] > 0;

                default:
                    return false;
            }

            return true;
        }
    }

    /**
     * Only effect: the hero gets event 3 while this actor's attack box reaches it.
     */
    public void onTouchedByHero()
    {
        if (MapScene.player.overlapsAttack(this))
        {
            MapScene.player.onEvent(3, this);
        }
    }

    // Scans the tiles below the hitbox for a gap followed by solid ground;
    // stores the ledge position in limitX/limitY.
    public int scanAhead(boolean scanRight)
    {
        byte bottom = this.hitbox[3];
        byte endEdge;
        byte startEdge;
        int step;

        if (scanRight)
        {
            startEdge = this.hitbox[0];
            endEdge = this.hitbox[2];
            step = 1;
        }
        else
        {
            startEdge = this.hitbox[2];
            endEdge = this.hitbox[0];
            step = -1;
        }

        // Scans the tile row just under the feet, from the column of one hitbox edge through the
        // column of the other; endCol is one past the last column.
        int col = (startEdge + (this.posX >> 8)) / GameScreen.tileWidth;
        int endCol = (endEdge + (this.posX >> 8)) / GameScreen.tileWidth + step;
        int row = (bottom + (this.posY >> 8) + 1) / GameScreen.tileHeight;
        // last starts as blocking, so a blocking first column ends the scan with 0, as does a row
        // with no blocking tile.
        byte last = 3;

        while (col != endCol)
        {
            byte hit = GameScreen.getTileType(col, row);

            if (hit != 3)
            {
                col += step;
                last = hit;
                continue;
            }

            if (last != 3)
            {
                int edgeCol = col - step;

                // Runs once, for the row below the last open column: a blocking tile there returns
                // 1.
                for (int r = row + 1; r > row; --r)
                {
                    if (GameScreen.getTileType(edgeCol, r) == 3)
                    {
                        return 1;
                    }
                }

                // ledgeCol is the blocking column; limitX becomes the pixel on the open side next
                // to it, e.g. with tileWidth 16 and scanning right onto column 5 it is 79 px.
                int ledgeCol = step + edgeCol;

                if (scanRight)
                {
                    this.limitX = ledgeCol * GameScreen.tileWidth - 1 << 8;
                }
                else
                {
                    ++ledgeCol;
                    this.limitX = ledgeCol * GameScreen.tileWidth << 8;
                }

                this.limitY = row * GameScreen.tileHeight - 1 << 8;
                return 2;
            }

            break;
        }

        return 0;
    }

    /**
     * dir -1 probes the top edge and any other value the bottom. probeHitbox true looks one pixel
     * past the edge and always records the tile type; false checks the edge row and records only
     * on a hit.
     */
    public boolean probeVertical(int dir, boolean probeHitbox)
    {
        int left = ((this.posX >> 8) + this.hitbox[0]) / GameScreen.tileWidth;
        int right = ((this.posX >> 8) + this.hitbox[2]) / GameScreen.tileWidth;
        int top;

        int col;

        if (dir == -1)
        {
            top = (this.posY >> 8) + this.hitbox[1];
            if (probeHitbox)
            {
                --top;
            }
        }
        else
        {
            top = (this.posY >> 8) + this.hitbox[3];
            if (probeHitbox)
            {
                ++top;
            }
        }

        top /= GameScreen.tileHeight;
        byte hit = 0;

        for (col = left; col <= right; ++col)
        {
            hit = GameScreen.getTileType(col, top);

            // A blocking tile snaps the actor clear: e.g. tileHeight 16, going down into row 10
            // with hitbox bottom 12 puts posY at (160 - 1 - 12) px, 147 px.
            if (hit == 3)
            {
                if (dir == -1)
                {
                    this.posY = (top + 1) * GameScreen.tileHeight - this.hitbox[1] << 8;
                }
                else
                {
                    this.posY = top * GameScreen.tileHeight - 1 - this.hitbox[3] << 8;
                }

                probeHitbox = true;
                break;
            }
        }

        // Without a hit, the recorded type is that of the last column checked.
        if (probeHitbox)
        {
            if (dir == -1)
            {
                this.ceilingHit = hit;
            }
            else
            {
                this.floorHit = hit;
            }
        }

        return hit == 3;
    }

    /**
     * dir -1 probes the left edge, 1 the right and 0 the origin column; probeHitbox true looks one
     * pixel further out. Returns true for tile types 3 and 4.
     */
    public boolean probeHorizontal(int dir, boolean probeHitbox)
    {
        int left = this.posX >> 8;

        if (dir == -1)
        {
            left += this.hitbox[0];
            if (probeHitbox)
            {
                --left;
            }
        }
        else if (dir == 1)
        {
            left += this.hitbox[2];
            if (probeHitbox)
            {
                ++left;
            }
        }

        // Negative pixels map to column -1, since integer division would round them toward zero
        // into column 0.
        if (left < 0)
        {
            left = -1;
        }
        else
        {
            left /= GameScreen.tileWidth;
        }

        // Rows are checked from the bottom up, stopping one pixel below the top edge.
        int top = ((this.posY >> 8) + this.hitbox[1] + 1) / GameScreen.tileHeight;
        int bottom = ((this.posY >> 8) + this.hitbox[3]) / GameScreen.tileHeight;
        byte hit = 0;

        while (bottom >= top)
        {
            hit = GameScreen.getTileType(left, bottom);

            if (hit == 3)
            {
                // Type 4 marks a blocking tile with another blocking tile right above it.
                hit = bottom != top && GameScreen.getTileType(left, bottom - 1) == 3 ? 4 : hit;

                // Moving right, or dir 0 while facing right, puts the right edge on the last pixel
                // before the tile; otherwise the left edge goes to the first pixel after it.
                if (dir != -1 && (dir != 0 || !this.flags[0]))
                {
                    this.posX = left * GameScreen.tileWidth - 1 - this.hitbox[2] << 8;
                }
                else
                {
                    ++left;
                    this.posX = left * GameScreen.tileWidth - this.hitbox[0] << 8;
                }

                probeHitbox = true;
                break;
            }

            --bottom;
        }

        // dir 0 only snaps position and never records a wall.
        if (probeHitbox)
        {
            if (dir == -1)
            {
                this.wallLeft = hit;
            }
            else if (dir == 1)
            {
                this.wallRight = hit;
            }
        }

        return hit >= 3;
    }

    /**
     * anyway forces collision work for an actor at rest. Returns false only when it skipped
     * everything.
     */
    public boolean moveByVelocity(boolean anyway)
    {
        if (!anyway && this.velX == 0 && this.velY == 0)
        {
            return false;
        }
        else
        {
            boolean zeroX = this.velX == 0;
            boolean zeroY = this.velY == 0;
            // Splits the move into sub-steps of at most about one tile: e.g. velX 4096 with
            // tileWidth 16 gives 4096 / 16 = 256, >> 8 = 1, plus 1 = 2 steps of 2048 (8 px).
            int distance = Math.max(Math.abs(this.velX / GameScreen.tileWidth) >> 8, Math.abs(this.velY / GameScreen.tileHeight) >> 8) + 1;
            int dx = this.velX / distance;
            int dy = this.velY / distance;
            // -1 marks edges not yet probed, so the final probes can fill them in.
            this.wallLeft = -1;
            this.wallRight = -1;
            this.ceilingHit = -1;
            this.floorHit = -1;

            // With no vertical speed the actor is first snapped out of any tile at its origin
            // column.
            if (zeroY)
            {
                this.probeHorizontal(0, false);
            }

            // Both sides are checked before moving, the facing side first, and dx is zeroed when
            // the wall is on the side it is moving toward.
            if (this.flags[0])
            {
                if (this.probeHorizontal(-1, false) && dx < 0)
                {
                    dx = 0;
                }

                if (this.probeHorizontal(1, false) && dx > 0)
                {
                    dx = 0;
                }
            }
            else
            {
                if (this.probeHorizontal(1, false) && dx > 0)
                {
                    dx = 0;
                }

                if (this.probeHorizontal(-1, false) && dx < 0)
                {
                    dx = 0;
                }
            }

            for (int i = 0; i < distance; ++i)
            {
                // x moves and is probed before y in each sub-step, so corners resolve horizontally
                // first.
                this.posX += dx;

                if (this.velX != 0 && (this.velX > 0 ? this.probeHorizontal(1, false) : this.probeHorizontal(-1, false)))
                {
                    dx = 0;
                }

                this.posY += dy;

                if (this.velY != 0 && (this.velY > 0 ? this.probeVertical(1, false) : this.probeVertical(-1, false)))
                {
                    dy = 0;
                }

                // The companion acts as a solid, and a stop it causes cancels a sub-step only on
                // an axis whose velocity is 0.
                if (this.companion != null && this.overlapsActor(this.companion))
                {
                    if (this.velX == 0)
                    {
                        dx = 0;
                    }

                    if (this.velY == 0)
                    {
                        dy = 0;
                    }
                }
            }

            // Vertical motion blocked: velY is cleared, and after a downward move accelY too, so
            // gravity starts again only when setState reloads it.
            if (dy == 0)
            {
                if (this.velY > 0)
                {
                    this.accelY = 0;
                }

                this.velY = 0;
            }

            // Edges that were never hit are probed one pixel out so the fields show what is
            // adjacent after the move.
            if (this.wallLeft == -1)
            {
                this.probeHorizontal(-1, true);
            }

            if (this.wallRight == -1)
            {
                this.probeHorizontal(1, true);
            }

            if (this.ceilingHit == -1)
            {
                this.probeVertical(-1, true);
            }

            if (this.floorHit == -1)
            {
                this.probeVertical(1, true);
            }

            return true;
        }
    }

    /**
     * Keeps the hero out of this actor horizontally; does nothing while the hero is in state 12.
     */
    public void pushApart()
    {
        if (MapScene.player.state != 12)
        {
            // A standing hero, not in state 7, is first resolved against this actor when it is in
            // state 0 or 3, which can land the hero on top.
            if (MapScene.player.velX == 0 && MapScene.player.state != 7 && (this.state == 3 || this.state == 0))
            {
                MapScene.player.overlapsActor(this);
            }

            int x = MapScene.player.posX;

            // Horizontal pushing applies only when the vertical gap is within this actor's hitbox
            // height.
            if (Math.abs(this.posY - MapScene.player.posY) <= (this.hitbox[3] - this.hitbox[1]) << 8)
            {
                int dist;

                if (this.posX > MapScene.player.posX)
                {
                    // dist is the hero x at which the boxes just touch: e.g. this at 100 px, its
                    // left -8 and the hero's right 8 give 84 px, so a hero at 86 px is snapped
                    // back to 84.
                    dist = this.posX + ((this.hitbox[0] - MapScene.player.getHitbox()[2]) << 8);

                    if (MapScene.player.posX > dist)
                    {
                        // In state 7 with both facing the same way, this actor is moved against
                        // the hero instead of the hero being pushed.
                        if (MapScene.player.state == 7)
                        {
                            if (this.flags[0] && MapScene.player.flags[0])
                            {
                                this.posX = MapScene.player.posX + ((MapScene.player.getHitbox()[2] - this.hitbox[0]) << 8);
                            }
                        }
                        else if (MapScene.player.wallLeft >= 2)
                        {
                            this.overlapsActor(MapScene.player);
                        }
                        else if (MapScene.player.posX - dist > 2048)
                        {
                            MapScene.player.posX -= MapScene.player.velX + 2048;
                        }
                        else
                        {
                            MapScene.player.posX = dist;
                        }
                    }
                }
                else
                {
                    dist = this.posX + ((this.hitbox[2] - MapScene.player.getHitbox()[0]) << 8);

                    if (MapScene.player.posX < dist)
                    {
                        if (MapScene.player.state == 7)
                        {
                            if (!this.flags[0] && !MapScene.player.flags[0])
                            {
                                this.posX = MapScene.player.posX + ((MapScene.player.getHitbox()[0] - this.hitbox[2]) << 8);
                            }
                        }
                        else if (MapScene.player.wallRight >= 2)
                        {
                            this.overlapsActor(MapScene.player);
                        }
                        else if (dist - MapScene.player.posX > 2048)
                        {
                            MapScene.player.posX += 2048 - MapScene.player.velX;
                        }
                        else
                        {
                            MapScene.player.posX = dist;
                        }
                    }
                }

                // frameChanged tells Player2 that the hero's position changed here.
                if (x != MapScene.player.posX)
                {
                    Player2.frameChanged = true;
                }
            }
        }
    }

    /**
     * False while hero state is 12. Otherwise true when the hero's bottom is not above this
     * actor's top and the hero's top is above this actor's bottom.
     */
    public boolean overlapsHeroVertically()
    {
        byte[] hbox2 = MapScene.player.getHitbox();

        // Example: hero feet at 100 px and top at 70, this actor from 90 to 120: 100 >= 90 and 70
        // < 120, so true.
        return MapScene.player.state != 12 && (MapScene.player.posY >> 8) + hbox2[3] >= (this.posY >> 8) + this.getHitbox()[1] && (MapScene.player.posY >> 8) + hbox2[1] < (this.posY >> 8) + this.getHitbox()[3];
    }
}
