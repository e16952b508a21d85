/**
 * A player actor driven by a per-step state machine in update. Each step copies state into
 * prevState and nextState, runs the branch for prevState to choose nextState, then calls setState
 * once if the two differ. Some branches call setState directly and set both fields to match, so
 * that final check skips them. The tile probes (tryWallLatch, findLedgeAbove, tryLedgeGrab) write
 * a target corner into limitX and limitY, and tryLedgeDrop and the latch branch move the player
 * there. Positions are fixed point with 8 fractional bits, so a value of 256 is one pixel. Health
 * and energy are rebuilt from the static abilities array by initState, which also records the
 * respawn point used when a death ends in state 12.
 */
public class Player2 extends Actor
{
    /**
     * Counted down once per update. It is set to 100 on respawn.
     */
    public int recoverTimer = 0;
    /**
     * nextState is decided during a step and applied at the end of update only when it differs
     * from prevState, the state at the start of that step.
     */
    public int nextState = 0, prevState = 0; //Used for setState
    /**
     * Energy regains 1 per update up to maxEnergy. The dash, at 6 per step, and the shockwave, at
     * 26, spend it through consumeEnergy.
     */
    public int energy = 0, maxEnergy = 0;
    public boolean climbing = false;
    public boolean savedFacing = false;
    public int deathCount = 0;

    /**
     * When set, the standing branch of update makes no state changes and ignores input.
     */
    public static boolean blocked = false;
    /**
     * Read by the camera code. Update sets X to plus or minus 60 and Y to plus or minus 53,
     * depending on facing, state and keys.
     */
    public static int cameraOffsetX = 0, cameraOffsetY = 0;
    public static boolean frameChanged = false;

    /**
     * Indexed by ability type. Entry 0 is a level of up to 4 that is added to maxHealth, and the
     * other entries are unlock flags. Being static, the array survives initState and clearState.
     */
    public static byte[] abilities = new byte[10];

    public void onEvent(int type, Actor origin)
    {
        switch (type)
        {
            case 1: //Companion contact
                {
                    // overlapsActor is called only when a different actor makes contact, so
                    // repeated contact events from the same companion do nothing.
                    if (companion == null || !(companion.equals(origin)))
                    {
                        companion = origin;
                        overlapsActor(companion);
                    }
                }
                break;

            case 2: //Companion contact ends, so a crate that broke or was left behind no longer blocks
                if (origin.equals(companion)) companion = null;
                break;

            case 3: //Hit
                {
                    // A non-zero timer acts as invulnerability after a hit. States 10 and 12 are
                    // the hurt and death states, so hits during them are ignored.
                    if (timer != 0 || state == 10 || state == 12) break;

                    GameScreen.hitCount++;

                    // A hit while hanging in state 7 first drops the player into the falling state
                    // 9, so the state checks below see 9.
                    if (state == 7)
                    {
                        knockBack();
                    }

                    // health is the remaining hit allowance. When it runs out the player goes
                    // to state 12, otherwise to state 10 with 30 steps of timer, during which draw
                    // blinks.
                    if (--health > 0)
                    {
                        if (state != 9)
                        {
                            setState(10, 1);
                        }

                        //Turn towards the attacker, depending on its kind
                        if (origin.kind == 3 || origin.kind == 4);
                        else if (origin.kind == 5 && origin.equals(MapScene.sharedActor))
                        {
                            if (state != 9 && state != 15 && state != 3) setFacing(posX > origin.posX);
                        }
                        else setFacing(posX > origin.posX);

                        timer = 30;
                    }
                    else
                    {
                        setState(12, 1);
                        holdFrame(false);
                    }
                }
                break;

            case 4: //Respawn point
                {
                    // leftBound and rightBound hold the respawn x and y. State 12 restores posX
                    // and posY from them, and savedFacing is restored with them.
                    leftBound = origin.posX;
                    rightBound = origin.posY;
                    savedFacing = flags[0];
                    MapScene.checkpoint(true);
                }
                break;
        }
    }

    /**
     * Type 0 only refills health. A known type of 6 or more tops it up, while any other known
     * type returns false with nothing changed. A new type 5 sets maxEnergy to 100, matching
     * initState's 60+40, and a new type of 6 or more adds to maxHealth and raises the level up to
     * 4.
     */
    public boolean unlockAbility(int type)
    {
        if (type == 0)
        {
            maxHealth = abilities[0] + 3;
            health = maxHealth;
            return true;
        }
        else if (abilities[type] > 0) //Unlocked, so check for extra if applicable
        {
            if (type >= 6 && health < maxHealth) health = maxHealth;
            else return false;
        }
        else
        {
            if (type == 5) //Capacity - increase energy meter
            {
                maxEnergy = 100;
                energy = maxEnergy;
            }
            else if (type >= 6)
            {
                maxHealth++;
                if (abilities[0] < 4) abilities[0]++;
            }

            health = maxHealth;
            // Marking the type here sends later calls for it into the known branch, where only
            // types of 6 or more can still refill health.
            abilities[type] = 1;
        }

        // Plays state 16 and clears the keys, so a key held while collecting does not carry into
        // the next step.
        setState(16, 1);
        GameScreen.resetKeys();

        return true;
    }

    public int consumeEnergy(int amount)
    {
        // Clamped at zero, so the result is the energy left. The dash branch treats a result of 0
        // as the signal to stop.
        energy -= amount;
        if (energy < 0) energy = 0;

        return energy;
    }

    @Override
    public void initState()
    {
        MapScene.showHud = true;
        // Each call raises deathCount, including the first one. State 12 ends the level once
        // deathCount is above 3, so a run that starts at 1 respawns three times and ends on the
        // fourth death.
        deathCount++;
        leftBound = posX;
        rightBound = posY;
        savedFacing = flags[0];

        // maxHealth is level + 3: 3 at level 0, up to 7 at level 4.
        maxHealth = abilities[0] + 3;
        health = maxHealth;

        // abilities[5] is 0 or 1, so maxEnergy is 60 or 100.
        maxEnergy = abilities[5] * 40 + 60;
        energy = maxEnergy;

        cameraOffsetX = 60;
        cameraOffsetY = -53;
        companion = null;
    }

    @Override
    public void draw(int x, int y)
    {
        //Blink while invulnerable
        if (timer % 2 == 1 && GameScreen.pendingTextIndex < 0)
        {
            nextFrame(false);
        }
        else
        {
            super.draw(x, y);
        }
    }

    private void knockBack()
    {
        byte[] hitbox = getHitbox();
        // The player is moved down by the full hitbox height of the current state before switching
        // to state 9.
        posY += (hitbox[3] - hitbox[1]) << 8;
        setState(9, 1);

        // Both fields are set to 9 so the end of update does not call setState again.
        nextState = 9;
        prevState = 9;

        //Move backwards
        hitbox = getHitbox();
        // The hitbox is read again after setState because it changes with the state. For example,
        // a width of 16 gives (8 + 4) << 8 = 3072, a push of 12 pixels.
        int moveAmount = ((hitbox[2] - hitbox[0]) / 2 + 4) << 8;
        posX += (flags[0] ? moveAmount : -moveAmount);

        // If probeVertical finds ground straight away, the fall is replaced with standing.
        if (probeVertical(1, true))
        {
            setState(0, 1);
            nextState = 0;
            prevState = 0;
        }
        else holdFrame(false);
    }

    private boolean tryWallLatch()
    {
        // The column probed is 15 pixels past the hitbox edge on the side picked by flags[0].
        // tileInfront is the column next to it, back towards the player.
        int gameX = (posX >> 8) + (flags[0] ? hitbox[0] - 15 : hitbox[2] + 15);
        int tileX = gameX / GameScreen.tileWidth; //Get tile

        int tileInfront = tileX + (flags[0] ? 1 : -1);
        int tileY = ((posY >> 8) + hitbox[3]) / GameScreen.tileHeight;
        int topY = ((posY >> 8) + hitbox[1]) / GameScreen.tileHeight;

        // The scan starts one body height above the head. For example, top row 4 and bottom row 6
        // scan rows 2 to 6.
        for (int i = topY - (tileY - topY); i <= tileY; i++)
        {
            if (GameScreen.getTileType(tileInfront, i) == 3)
                return false;

            // A solid probe tile latches only when its row lies from the top row down to just
            // above the feet row. Any other row fails, and so does a solid tile found earlier in
            // the front column.
            if (GameScreen.getTileType(tileX, i) == 3)
            {
                if (i < tileY && i >= topY)
                {
                    if (flags[0]) tileX++;

                    // limitX is the near edge of the tile, one pixel back when flags[0] is false,
                    // and limitY is one pixel above the tile's top.
                    limitX = (tileX * GameScreen.tileWidth) << 8;
                    if (!flags[0]) limitX -= 256;
                    limitY = (i * GameScreen.tileHeight - 1) << 8;

                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        //Check the companion
        if (companion != null)
        {
            //If aligned and adjoining...
            byte[] companionHit = companion.getHitbox();
            // A companion can serve as the wall only when it is at exactly the same height and
            // lies on the side that flags[0] selects. Its hitbox edge and top become the target.
            if (posY == companion.posY)
            {
                if (flags[0] && posX > companion.posX)
                {
                    limitX = (companion.posX + (companionHit[2] << 8));
                    limitY = companion.posY + (companionHit[1] << 8);
                    return true;
                }
                else if (!flags[0] && posX < companion.posX)
                {
                    limitX = companion.posX + (companionHit[0] << 8);
                    limitY = companion.posY + (companionHit[1] << 8);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean findLedgeAbove() //Above and to the sides
    {
        // Up to three columns are scanned, starting at the hitbox edge and moving in tileOffset's
        // direction. The two rows above the head row are checked, the nearer row first.
        int tileOffset = (flags[0] ? -1 : 1);
        byte[] hitbox = getHitbox();
        int tileX = ((posX >> 8) + (flags[0] ? hitbox[0] : hitbox[2])) / GameScreen.tileWidth;
        int tileY = ((posY >> 8) + hitbox[1]) / GameScreen.tileHeight;

        for (int i = tileY - 1; i >= tileY - 2; i--)
        {
            for (int t = 0; t < 3; t++) //Ranges over direction set by flags[0]
            {
                int column = tileX + (tileOffset * t);
                int tile = GameScreen.getTileType(column, i);
                // The first solid tile in a row decides that row. If the tile above it or the
                // column before it is solid, the scan moves up a row instead of searching further
                // along.
                if (tile == 3)
                {
                    //Make sure the tile above and the one behind are free too
                    if (GameScreen.getTileType(column, i - 1) != 3 &&
                            GameScreen.getTileType(column - tileOffset, i) != 3)
                    {
                        if (flags[0]) limitX = ((column + 1) * GameScreen.tileWidth) << 8;
                        else limitX = (column * GameScreen.tileWidth - 1) << 8;
                        limitY = (i * GameScreen.tileHeight - 1) << 8;

                        return true;
                    }
                    else break; //Blocked - try above
                }
            }
        }

        return false;
    }

    private boolean tryLedgeDrop()
    {
        boolean dropped = false;

        // The old position is kept so it can be restored if the drop point turns out to be
        // blocked.
        int tempX = posX;
        int tempY = posY;
        posX = limitX;
        posY = limitY;
        
        // Setting state 7 here only changes which hitbox is used. On failure, setState(prevState,
        // 0) puts the state back.
        setState(7, 0); //Allows us to get the right hitbox
        int tileX = ((posX >> 8) + ((hitbox[0] + hitbox[2]) / 2)) / GameScreen.tileWidth;
        int tileY = ((posY >> 8) + hitbox[3]) / GameScreen.tileHeight; 

        //Only drop if the tiles there are free
        if (GameScreen.getTileType(tileX, tileY) == 3 ||
            GameScreen.getTileType(tileX, tileY - 1) == 3)
        {
            posX = tempX;
            posY = tempY;
            setState(prevState, 0);
        }
        else
        {
            // On success the player stays at limitX and limitY, plus 2 pixels when flags[0] is
            // false, and nextState becomes the hanging state 7.
            if (!flags[0]) posX += 512;
            nextState = 7; //Drop
            dropped = true;
        }

        return dropped;
    }

    private boolean tryLedgeGrab()
    {
        // The probe point is 7 pixels past the hitbox edge and 3 pixels below the hitbox top.
        int gameX = (posX >> 8) + (flags[0] ? hitbox[0] - 7 : hitbox[2] + 7);
        int tileX = gameX / GameScreen.tileWidth; //Get tile
        int tileY = ((posY >> 8) + hitbox[1] + 3) / GameScreen.tileHeight;

        // A grab needs a solid tile with free space above it. The neighbouring column towards the
        // player must also be free in both rows.
        if (GameScreen.getTileType(tileX, tileY) == 3 &&
            GameScreen.getTileType(tileX, tileY - 1) != 3 &&
            GameScreen.getTileType(tileX - (flags[0] ? -1 : 1), tileY) != 3 &&
            GameScreen.getTileType(tileX - (flags[0] ? -1 : 1), tileY - 1) != 3)
        {
            if (flags[0]) tileX++;

            if (flags[0]) limitX = (tileX * GameScreen.tileWidth) << 8;
            else limitX = (tileX * GameScreen.tileWidth - 1) << 8;
            limitY = (tileY * GameScreen.tileHeight - 1) << 8;

            return true;
        }

        return false;
    }

    private boolean tryShockwave()
    {
        //Only if next to a switch
        if ((wallLeft == 4 && flags[0]) ||
            (wallRight == 4 && !flags[0]))
        {
            // The turn, the state change to 13 and the cost of 26 happen only with abilities[3]
            // and enough energy.
            if (abilities[3] > 0 && energy >= 26)
            {
                setFacing(!flags[0]);
                nextState = 13;
                consumeEnergy(26);
            }

            // Next to a wall of type 4, true is returned even if no shockwave started, so case 9
            // stops its checks for that step.
            return true;
        }

        return false;
    }

    private boolean tryDash()
    {
        if (abilities[4] > 0 &&
           (GameScreen.keyState[2] == 3 || GameScreen.keyState[3] == 3))
        {
            // Dashing needs energy above 12. Without enough energy, the key state 3 is lowered to
            // 2 so the same press does not retry each step.
            if (energy > 12)
            {
                nextState = 6;

                return true;
            }
            else
            {
                //Consume boost keys
                if (GameScreen.keyState[2] == 3) GameScreen.keyState[2] = 2;
                else GameScreen.keyState[3] = 2;
            }
        }

        // Any case that does not start a dash leaves nextState as 1. Callers may still override it
        // afterwards.
        nextState = 1;

        return false;
    }

    public boolean tryHeal()
    {
        if (health >= maxHealth)
        {
            return false;
        }

        setState(16, 1);
        GameScreen.resetKeys();
        health++;

        return true;
    }

    @Override
    public boolean update(int offsetX, int offsetY)
    {
        // frameChanged is cleared at the start of every update, even when the early return below
        // happens.
        frameChanged = false;

        //Powered down means no actual movement.
        if (!flags[3] || frame == -1) return false;

        super.update(offsetX, offsetY);

        //Constant energy restore
        if (energy < maxEnergy) { energy++; }

        if (timer > 0) timer--;
        if (recoverTimer > 0) recoverTimer--;
        // prevState holds the state at the start of the step. Any nextState different from it by
        // the end triggers setState.
        prevState = nextState = state;

        switch (prevState)
        {
            case 16:
                // State 16 falls into the standing logic, so movement and input can still replace
                // the 0 chosen when the animation ends.
                if (animEnd) nextState = 0;
                //fall through
            case 0:
                if (!blocked)
                {
                    if (floorHit < 2) nextState = 9;
                    else if (GameScreen.keyState[1] == 1 && floorHit == 3) //Down key is pushed too
                    {
                        //Test both directions and move if free
                        if (scanAhead(false) == 2 && !MapScene.isBlocked((limitY >> 8), (limitX >> 8), true))
                        {
                            // Each side is tried only if scanAhead returns 2 and
                            // MapScene.isBlocked, which takes the row first, reports the target as
                            // free. The right side is tried first. The player is then placed at
                            // the target and enters state 14.
                            setFacing(true);
                            posX = limitX;
                            posY = limitY;
                            nextState = 14;
                        }
                        else if (scanAhead(true) == 2 && !MapScene.isBlocked((limitY >> 8), (limitX >> 8), false))
                        {
                            setFacing(false);
                            posX = limitX;
                            posY = limitY;
                            nextState = 14;
                        }
                    }
                    else if (GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1)
                    {
                        if (GameScreen.keyState[0] == 1)
                        {
                            if (tryWallLatch())
                            {
                                //Note: no movement is done here or it'll get overwritten
                                posX = limitX;
                                posY = limitY;

                                // The latch state is applied now, not at the end, and both state
                                // fields are set to 8. The two nextFrame calls then advance its
                                // animation at once.
                                nextState = 8; //Update frame
                                prevState = 8;
                                setState(8, 1);
                                nextFrame(true);
                                nextFrame(true);
                            }
                            else if (findLedgeAbove())
                            {
                                // With no wall or ledge found, an up press gives state 3.
                                nextState = 2;
                            }
                            else nextState = 3;
                        }
                        else if (abilities[1] > 0 && GameScreen.keyState[4] == 1) //Don't do anything if not unlocked
                        {
                            nextState = 5;
                        }
                    }
                    else
                    {
                        setFacing(GameScreen.keyState[2] >= 1);
                        tryDash();
                    }
                }
                break;

            case 1:
                if (floorHit < 2) nextState = 9;
                else if (!tryDash())
                {
                    // The walk ends in standing when no direction is held, or when the held
                    // direction differs from the facing.
                    if (GameScreen.keyState[0] == 1) nextState = 3;
                    else if ((GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1) ||
                            flags[0] != (GameScreen.keyState[2] >= 1)) nextState = 0;
                }
                break;

            case 2:
                // Each step the horizontal speed is one sixteenth of the remaining distance to the
                // ledge target.
                velX = (limitX - posX) / 16;
                // The player stays in state 2 while still rising with no grab and no ceiling.
                // Otherwise a drop to the hanging state is tried, and if that fails the player
                // falls in state 9. tryLedgeDrop is skipped entirely in the first case.
                if (!(!tryLedgeGrab() && ceilingHit < 2 && velY < 0) && !tryLedgeDrop()) nextState = 9;
                break;

            case 3:
            case 15:
                // A stalled or too fast vertical speed, above 18 << 8, switches to falling at
                // once, then runs the falling checks in the same step.
                if (velY == 0 || velY > 4608)
                {
                    setState(9, 1);
                    nextState = 9;
                    prevState = 9;
                    holdFrame(false);
                }
                //fall through
            case 9:
                // climbing is set when dropping off a hang. It stops a fall from grabbing the same
                // ledge again until the player lands.
                if (tryLedgeGrab() && !climbing && tryLedgeDrop()) break;

                if (GameScreen.keyState[0] == 1 && tryShockwave())
                {
                    climbing = false;
                    break;
                }

                // Landing clears climbing. A ceiling hit of 3 or more while landing pushes the
                // player one tile away from the wall on the side opposite the facing, and state 4
                // is skipped.
                if (velY >= 0 && floorHit >= 2)
                {
                    climbing = false;
                    if (ceilingHit >= 3) //Shift away from the wall
                    {
                        if (!flags[0] && wallLeft >= 3) posX += GameScreen.tileWidth << 8;
                        else if (flags[0] && wallRight >= 3) posX -= GameScreen.tileWidth << 8;
                    }
                    else nextState = 4;
                }
                break;

            case 4:
            case 5:
            case 10:
                if (animEnd) nextState = 0;
                break;

            case 6:
                // Leaving the ground mid-dash lowers the player by half the hitbox height.
                if (floorHit < 2)
                {
                    nextState = 9;
                    byte[] hitbox = getHitbox();
                    posY += ((hitbox[3] - hitbox[1]) / 2) << 8;
                }
                else if (consumeEnergy(6) > 0 && (GameScreen.keyState[2] == 3 || GameScreen.keyState[3] == 3)); //Keep dashing
                else if (GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1) nextState = 0;
                else
                {
                    setFacing(GameScreen.keyState[2] >= 1);
                    nextState = 0;
                }
                break;

            case 7:
                // While hanging, up climbs in state 8 and down lets go through knockBack. Key 4
                // flips the vertical camera offset, which the camera code leaves as it is while in
                // state 7.
                if (GameScreen.keyState[0] == 1) nextState = 8;
                else if (GameScreen.keyState[1] == 1)
                {
                    climbing = true;
                    knockBack();
                }
                else if (GameScreen.keyState[4] == 1) cameraOffsetY = -cameraOffsetY;
                break;

            case 8:
                // animLengths is indexed by state, so this is the last frame of the current
                // animation.
                if (frameIndex >= anim.animLengths[state] - 1)
                {
                    // When the climb's last frame is reached, the player is nudged 2 pixels before
                    // standing.
                    posX += (flags[0] ? -2 : 2) << 8;
                    nextState = 0;
                }
                break;

            case 12:
                if (animEnd && velY == 0)
                {
                    // Respawn waits until the death animation ends and vertical speed is zero.
                    if (deathCount > 3)
                    {
                        MainMidlet.canvas.finishLevel(false);
                    }
                    else
                    {
                        MapScene.checkpoint(false);
                        posX = leftBound;
                        posY = rightBound;
                        setFacing(savedFacing);
                        // initState rebuilds health and energy and raises deathCount. The rest of
                        // this block settles the player on the ground, centres the camera and
                        // plays state 16.
                        initState();
                        recoverTimer = 100;
                        probeVertical(1, true); //Keep us on the ground
                        MapScene.updateCamera(true); //Center camera onto ourselves
                        setState(16, 1);
                    }
                }
                break;

            case 13:
                // With no energy left, the shockwave ends in falling. Otherwise it ends in state
                // 15, which shares the jump handling of state 3.
                if (animEnd) nextState = (energy == 0 ? 9 : 15);
                break;

            case 14:
               // At the last frame of the state-14 animation, the player drops to a hang if
               // possible and otherwise falls.
               if (frameIndex >= anim.animLengths[state] - 1 && !tryLedgeDrop())
               {
                   knockBack();
               }
               break;

            default:
                break;
        }

        if (prevState != nextState)
        {
            setState(nextState, 1);

            if (nextState != 5)
            {
                // State 5 gets no extra setup. Falling starts one pixel lower with half the
                // horizontal speed and a held frame, and standing applies velocity once.
                if (nextState == 9)
                {
                    posY += 1 << 8;
                    velX /= 2;

                    holdFrame(false);
                }
                else if (nextState == 0)
                {
                    moveByVelocity(true);
                }
                else if (nextState == 7 || nextState == 3)
                {
                    holdFrame(false);
                }
            }
        }

        //Set camera offset
        if (nextState == 14 || nextState == 9)
        {
            // In states 14 and 9 the camera looks down. Catching a ledge from a fall (9 to 7)
            // makes it look up.
            cameraOffsetY = 53;
        }
        else if (nextState == 7 && prevState == 9)
        {
            cameraOffsetY = -53;
        }
        else if (nextState != 7)
        {
            // In state 7 without that transition, the current offsets, including one flipped by
            // key 4, are left alone.
            if (flags[0]) cameraOffsetX = -60;
            else cameraOffsetX = 60;
            cameraOffsetY = -53;
        }

        //Switches take priority
        if (GameScreen.keyState[1] >= 1) cameraOffsetY = 53;
        else if (GameScreen.keyState[2] >= 1) cameraOffsetX = -60;
        else if (GameScreen.keyState[3] >= 1) cameraOffsetX = 60;


        // Reached only when the actor is powered and has a frame.
        return true;
    }

    public void clearState()
    {
        prevState = 0;
        nextState = 0;
        energy = 0;
        maxEnergy = 0;
        climbing = false;
        savedFacing = false;

        // abilities is static and is not touched here, so unlocked abilities survive clearState.
        deathCount = 0;
        recoverTimer = 0;
    }
}
