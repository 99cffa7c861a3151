/*
 * Each game object's state and per-frame behaviour lives here: position and heading in 16.16 fixed
 * point, a row of type parameters (params), bit flags, and an animation state with its timer.
 * update branches on type: the keyboard-driven type 1, AI-driven type 2, route-following type 7,
 * projectile type 10, emitter type 11, pickup type 16, and the boss variants of type 15. Movement
 * runs in a fixed order: savePrevPos, moveForward along the heading, applyPhysics, then
 * resolveCollision, which sweeps from prevPos to pos against tiles and other objects and slides
 * along an axis. setState resets timer, and paint picks frames from the animation row
 * params[1]+state. Static fields are shared by every instance and hold player data (ammo reserve,
 * rage, the held unit, health regeneration) and boss-fight data.
 */
import javax.microedition.lcdui.Graphics;

final class BattleUnit
{

    /**
     * Scratch vectors shared by all instances. Many methods overwrite them, so no value survives
     * from one call to the next; resolveCollision uses tmpVec1 to tmpVec4 while the sweep it calls
     * uses tmpVec5.
     */
    private static int[] tmpVec1 = new int[3];
    private static int[] tmpVec2 = new int[3];
    private static int[] tmpVec3 = new int[2];
    private static int[] tmpVec4 = new int[2];
    private static int[] tmpVec5 = new int[2];
    int objectIndex;
    int type;
    int typeId;
    int[] params;
    int screenX;
    int screenY;
    /**
     * [0] x and [1] y in 16.16 fixed point, [2] heading angle. pos[1] sits params[4] above the
     * foot line, so screenY = (pos[1]+params[4])>>16 is where the feet are drawn.
     */
    int[] pos = new int[3];
    /**
     * Position saved before this frame's movement; resolveCollision sweeps from here to pos, so
     * savePrevPos must run before any movement step.
     */
    private int[] prevPos = new int[3];
    /**
     * Index into GameCanvas.routes; -1 means the unit has no route, and startPath then refuses to
     * start.
     */
    int pathIndex;
    private int[][] path;
    /**
     * Distance travelled along path, grown by speed each frame and passed to routeAngle and
     * moveAlongRoute.
     */
    private int pathOffset;
    /**
     * Bit 1 hides and freezes the unit (see setFlag/isActive); bit 2 marks it dead (die); 0x10,
     * 0x20 and 0x40 drive the launch sequence in updateAI; 0x80 lifts the range cutoff; 0x100
     * clamps x to the arena bounds; 0x200 zeroes incoming damage.
     */
    int flags;
    private int state;
    /**
     * Time in deltaTime units since the current state was entered; frame selection and every
     * end-of-animation check read it.
     */
    private int timer;
    int health;
    int speed;
    /**
     * Multi-purpose counter: reload or cooldown time for AI units, the emitter row for type 11, an
     * x value read by touchesPlayer for type 7, and phase timers for bosses.
     */
    int delay;
    /**
     * Jump phase 0 to 4 for state 2; paint also uses it directly as the frame index while in state
     * 2.
     */
    private int subState;
    /**
     * Minimum gap between shots in unlimited-shot mode; each such shot sets it to 600 and update
     * counts it down to 0.
     */
    private static int spawnCooldown;
    /**
     * Ammo for ranged shots. Pickup 33 adds 12 up to a cap of 96 (90 becomes 96, not 102).
     */
    static int reserve;
    static BattleUnit heldUnit;
    /**
     * Health regeneration works in 16.16 so that fractional gains add up across frames; health is
     * its integer part.
     */
    private static int healthAccum;
    /**
     * Pause after a hit before regeneration starts; takeDamage sets it to 5000.
     */
    private static int healthTimer;
    /**
     * Accumulates damage taken, shifted left 16. Rage mode starts when it reaches 131072000, which
     * is 2000<<16, then drains at 100<<16 per 1024 time units.
     */
    static int rage;
    static boolean rageMode;
    int[] velocity = new int[2];
    boolean onGround;
    /**
     * 160<<16 = 10485760: beyond this Chebyshev distance from the player, updateAI does nothing
     * unless flag 0x80 is set.
     */
    private static final int MAX_RANGE = Math.max(128, 160) << 16;
    private int[] config;
    /**
     * Result of the latest sampled step in sweepMoveDistance: 0 no hit, 1 tile, 2 object.
     * resolveCollision returns whatever the last sweep it ran left here.
     */
    private static int collisionResult;
    /**
     * Unit vectors in 16.16 along +x, -x, +y and -y, tried in this order when sliding after a
     * blocked move.
     */
    private static int[][] directions = {
        {
            0x10000, 0
        }, {
            -0x10000, 0
        }, {
            0, 0x10000
        }, {
            0, -0x10000
        }
    };
    /**
     * Set by onSpawn and cleared by initState for type 15; every type 15 unit skips its update
     * until a boss has been spawned.
     */
    static boolean bossFight;
    /**
     * Fixed-point spawn point of the typeId 12 boss. Its y is the line it rises above and sinks
     * below, and paint clips at it.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Lets each rise of the typeId 12 boss damage the player at most once; beginCharge resets it.
     */
    private static boolean hitDone;
    /**
     * Companion object found by kind 25, shown while the typeId 12 boss is rising or sinking and
     * hidden otherwise.
     */
    private static BattleUnit boss;
    private static int burstTimer;
    private static boolean enraged;
    /**
     * typeIds the typeId 15 boss can respawn; spawns holds the matching objects that onSpawn
     * collects, one per slot.
     */
    private static int spawnTypes[] = {
        7, 7, 10
    };
    private static BattleUnit spawns[] = new BattleUnit[spawnTypes.length];

    /**
     * Only type is set here; params, screenX and screenY must be assigned before initState, which
     * reads params[2] and params[4] and rebuilds pos from screen coordinates.
     */
    BattleUnit(int type1)
    {
        type = type1;
    }

    final void restart()
    {
        initState();
    }

    /**
     * Puts the unit back to its starting condition: rebuilt position, full health, state 0, no
     * route, then per-type setup.
     */
    final void initState()
    {
        onGround = true;
        // screenX/screenY hold the last integer foot position, so this rebuilds pos from them.
        // With screenY 100 and params[4] = 10<<16, pos[1] becomes 90<<16.
        setTilePosition(screenX, screenY);
        savePrevPos();
        // Every unit starts hidden and inactive, with all other flag bits cleared; it stays
        // skipped by update and paint until setFlag(true), except type 17, whose bit is flipped
        // back below.
        flags = 1;
        state = 0;
        timer = 0;
        delay = 0;
        subState = 0;
        health = params[2];
        speed = 0;
        path = null;
        pathOffset = 0;
        switch(type)
        {
        case 1: // '\001'
            // Type 1 owns the shared player statics, so resetting it also clears the shot
            // cooldown, the held unit and rage.
            spawnCooldown = 0;
            heldUnit = null;
            rage = 0;
            rageMode = false;
            break;

        case 2: // '\002'
            initType();
            break;

        case 7: // '\007'
            // Type 7 starts on its route at once. delay keeps pos[0] minus the x part of a polar
            // offset of twice the radius along the route's first heading; touchesPlayer tests the
            // player's x against this value.
            flags |= 8;
            startPath();
            int angle = GameCanvas.routeAngle(GameCanvas.routes[pathIndex], 0, 0);
            GameCanvas.computeSinCos(angle, params[3] << 1);
            delay = pos[0] - GameCanvas.polarX;
            break;

        case 10: // '\n'
            flags |= 8;
            break;

        case 11: // '\013'
            // Searches emitterTypes for the row whose first entry equals typeId and stores its
            // index in delay. If no row matches, delay keeps the 0 set above, so row 0 is used.
            int i = 0;
            do
            {
                if(i >= GameCanvas.emitterTypes.length)
                    break;
                if(GameCanvas.emitterTypes[i][0] == typeId)
                {
                    delay = i;
                    break;
                }
                i++;
            } while(true);
            break;

        case 15: // '\017'
            bossFight = false;
            initType();
            switch(typeId)
            {
            case 12: // '\f'
                anchorX = screenX << 16;
                anchorY = screenY << 16;
                break;

            case 13: // '\r'
                burstTimer = 0;
                enraged = false;
                break;
            }
            break;

        case 17: // '\021'
            // XOR on the 1 just set clears bit 1, so type 17 units start visible and active.
            flags ^= 1;
            break;
        }
    }

    /**
     * Drops static links that point at this unit or its companions, so shared fields do not keep
     * stale objects after removal.
     */
    final void release()
    {
        switch(type)
        {
        case 1: // '\001'
            heldUnit = null;
            break;

        case 15: // '\017'
            switch(typeId)
            {
            case 12: // '\f'
                boss = null;
                break;

            case 15: // '\017'
                for(int i = 0; i < spawns.length; i++)
                    spawns[i] = null;

                break;
            }
            break;
        }
    }

    /**
     * Inactive units (bit 1 set) do nothing. timer advances before any branch so that
     * end-of-animation checks see this frame's time.
     */
    final void update(int deltaTime)
    {
        if((flags & 1) != 0)
            return;
        timer += deltaTime;
        switch(type)
        {
        case 1: // '\001'
            // Runs the transitions due when the current state's animation row has played for its
            // full duration.
            if(timer >= GameCanvas.animDurations[params[1] + state])
                switch(state)
                {
                case -1: 
                    // State -1 is the throw started when fire is pressed while holding a unit; the
                    // release happens when its animation ends, then the fall-through returns to
                    // state 0.
                    dropHeld(false);
                    // fall through

                case -2: 
                case 4: // '\004'
                case 6: // '\006'
                case 10: // '\n'
                case 12: // '\f'
                case 14: // '\016'
                case 21: // '\025'
                    setState(0);
                    break;

                case 16: // '\020'
                    // At the end of each state 16 loop, the standing box (objectTypes[0]) is
                    // tested at the same foot line. If tiles block it, the timer wraps so the loop
                    // repeats; otherwise the unit stops and goes back to crouch state 3.
                    int standParams[] = GameCanvas.objectTypes[0];
                    if(GameCanvas.sweepTileCollision(pos[0], (pos[1] + params[4]) - standParams[4], standParams[3], standParams[4]))
                    {
                        timer %= GameCanvas.animDurations[params[1] + state];
                    } else
                    {
                        speed = 0;
                        setState(3);
                    }
                    break;

                case 8: // '\b'
                    setState(0);
                    break;

                case 9: // '\t'
                    setState(3);
                    break;

                case 18: // '\022'
                    GameCanvas.exitActivity();
                    break;

                case 5: // '\005'
                case 11: // '\013'
                case 13: // '\r'
                case 15: // '\017'
                    speed = 0;
                    setState(3);
                    break;
                }
            if(spawnCooldown > 0)
                spawnCooldown = Math.max(0, spawnCooldown - deltaTime);
            if(rageMode)
            {
                // Drains 100<<16 per 1024 time units; from the full 2000<<16 rage lasts 20480
                // units.
                rage -= (deltaTime * 6553600) >> 10;
                if(rage < 0)
                {
                    rage = 0;
                    rageMode = false;
                }
            }
            // Health regenerates once the pause after the last hit has run out
            if(health < params[2])
            {
                boolean waiting = false;
                // takeDamage sets healthTimer to 5000. When it runs out, the accumulator is
                // reseeded from current health so regeneration starts from the damaged value.
                if(healthTimer > 0)
                {
                    healthTimer -= deltaTime;
                    if(healthTimer > 0)
                        waiting = true;
                    else
                        healthAccum = health << 16;
                }
                if(!waiting)
                {
                    // 3276800 is 50<<16, i.e. 50 health per 1024 units. With deltaTime 32 this
                    // adds 102400, or 1.5625 health in 16.16.
                    healthAccum += (deltaTime * 3276800) >> 10;
                    health = healthAccum >> 16;
                    if(health > params[2])
                        health = params[2];
                }
            }
            switch(state)
            {
            // States 17 and 18 freeze all control and movement; state 7 is the death pose handled
            // by updateIdle.
            case 17: // '\021'
            case 18: // '\022'
                break;

            case 7: // '\007'
                updateIdle(deltaTime);
                break;

            default:
                // While an aimAt route is active, followPath moves the unit and the rest of the
                // frame (input, physics, collision) is skipped. When the route ends, the unit
                // stops in state 0 and normal control resumes the same frame.
                if(path != null)
                {
                    if(followPath(deltaTime))
                        return;
                    speed = 0;
                    setState(0);
                }
                // keysDown[4] is read only when the border is hidden and activity is -1 or 5; the
                // comparison with true just unwraps the boolean.
                if((!GameCanvas.borderShown && (GameCanvas.activity == -1 || GameCanvas.activity == 5) ? GameCanvas.keysDown[4] : false) == true)
                    switch(state)
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                        // With nothing held, takes the first type 2 or 15 object that is active
                        // and alive (flags & 3 == 0) within 2621440, which is 40<<16, on both
                        // axes.
                        if(null == heldUnit)
                        {
                            BattleUnit obj = null;
                            for(int i = 0; i < GameCanvas.objects.length; i++)
                            {
                                BattleUnit o = GameCanvas.objects[i];
                                if((o.type == 2 || o.type == 15) && (o.flags & 3) == 0 && distanceTo(o) < 2621440)
                                {
                                    obj = o;
                                    break;
                                }
                            }

                            if(obj == null && !rageMode)
                            {
                                // Unlimited mode fires bullet type 3 and spends no ammo, but only
                                // when the 600 cooldown has run out.
                                if(GameCanvas.unlimitedShots)
                                {
                                    speed = 0;
                                    if(spawnCooldown <= 0)
                                    {
                                        // A heading strictly between 102944 and 308832 surrounds
                                        // 205888, the heading faceToward gives for targets at
                                        // lower x, so the muzzle moves 30<<16 to -x; otherwise it
                                        // moves to +x. Crouching lowers the muzzle to 8<<16 above
                                        // pos instead of 13<<16.
                                        int offsetX = pos[2] > 102944 && pos[2] < 308832 ? -1966080 : 1966080;
                                        int offsetY = isCrouching() ? -524288 : -851968;
                                        GameCanvas.spawnBullet(3, pos[0] + offsetX, pos[1] + offsetY, pos[2], objectIndex);
                                        setState(isCrouching() ? 15 : 14);
                                        spawnCooldown = 600;
                                    }
                                } else
                                if(0 < reserve)
                                {
                                    // Screen 12 does not use up ammo; elsewhere each shot costs
                                    // one reserve.
                                    if(12 != GameCanvas.currentScreen)
                                        reserve--;
                                    int offsetX = pos[2] > 102944 && pos[2] < 308832 ? -2949120 : 2949120;
                                    int offsetY = isCrouching() ? -524288 : -851968;
                                    GameCanvas.spawnBullet(2, pos[0] + offsetX, pos[1] + offsetY, pos[2], objectIndex);
                                    speed = 0;
                                    setState(isCrouching() ? 9 : 8);
                                    GameCanvas.requestSound(5);
                                }
                            } else
                            if(obj == null)
                            {
                                // In rage mode with no target close by, only the melee animation
                                // plays and nothing is spawned.
                                setState(isCrouching() ? 11 : 10);
                            } else
                            {
                                speed = 0;
                                // A target carrying 0x10 is launched rather than struck: it gets
                                // flag 0x20 and 250<<16 x velocity along its own facing, and
                                // updateAI kills it when it lands again.
                                if((obj.flags & 0x10) != 0)
                                {
                                    obj.flags |= 0x20;
                                    obj.velocity[0] = obj.pos[2] == 0 ? 16384000 : -16384000;
                                    obj.setState(3);
                                    setState(isCrouching() ? 11 : 10);
                                } else
                                {
                                    // Otherwise a melee bullet is spawned aimed at the target:
                                    // type 1 in rage mode, type 0 otherwise.
                                    GameCanvas.spawnBullet(rageMode ? 1 : 0, pos[0], pos[1], GameCanvas.atan2Fixed(obj.pos[0] - pos[0], obj.pos[1] - pos[1]), objectIndex);
                                    setState(isCrouching() ? 11 : 10);
                                    GameCanvas.startShake(200, 10);
                                    GameCanvas.requestSound(6);
                                }
                            }
                        } else
                        {
                            // Holding a unit, fire starts the throw state -1; clearKeys stops the
                            // same press being read again next frame.
                            setState(-1);
                            GameCanvas.clearKeys();
                            speed = 0;
                        }
                        break;
                    }
                // Saved after the action code and before any movement, so resolveCollision sweeps
                // exactly this frame's motion.
                savePrevPos();
                if(!isCarrying())
                    switch(state)
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                        if(onGround)
                            if(isJumpPressed())
                            {
                                // Negative y is up: gravity in applyPhysics adds positive y. The
                                // jump starts at 255<<16 upward.
                                velocity[1] = -16711680;
                                onGround = false;
                                setState(2);
                                subState = 0;
                            } else
                            if(!GameCanvas.borderShown && GameCanvas.keysDown[2])
                            {
                                crouch();
                                speed = 0;
                            }
                        break;

                    case 2: // '\002'
                        // Jump phases: 0 lasts 50 units after takeoff, 1 lasts until vertical
                        // speed turns non-negative at the apex, 2 lasts 50, 3 lasts until landing,
                        // 4 lasts 50 and then returns to state 0. subState doubles as the frame
                        // index.
                        switch(subState)
                        {
                        case 0: // '\0'
                            if(timer > 50)
                                subState = 1;
                            break;

                        case 1: // '\001'
                            if(velocity[1] >= 0)
                            {
                                subState = 2;
                                timer = 0;
                            }
                            break;

                        case 2: // '\002'
                            if(timer > 50)
                                subState = 3;
                            break;

                        case 3: // '\003'
                            if(onGround)
                            {
                                subState = 4;
                                timer = 0;
                            }
                            break;

                        case 4: // '\004'
                            if(timer > 50)
                            {
                                setState(0);
                                speed = 0;
                            }
                            break;
                        }
                        break;

                    case 3: // '\003'
                        if(isJumpPressed())
                        {
                            standUp();
                            GameCanvas.clearKeys();
                        }
                        break;
                    }
                // onGround here reflects last frame's collision. In a ground state without
                // support, the tile one tileHeight below the feet is checked; if it is not solid,
                // the unit stands up, drops what it holds, and falls in jump phase 2.
                if(!onGround)
                    switch(state)
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 3: // '\003'
                    case 16: // '\020'
                        if(!GameCanvas.isSolidTile(pos[0] >> GameCanvas.tileShiftX, ((pos[1] + params[4]) + GameCanvas.tileHeight) >> GameCanvas.tileShiftY))
                        {
                            if(isCrouching())
                                standUp();
                            if(isCarrying())
                                dropHeld(true);
                            setState(2);
                            subState = 2;
                        }
                        break;
                    }
                // keysDown[1] gives heading 0 and wins over keysDown[3], which gives 205888.
                // 0x80000000 is the no-direction value, also used while the border is shown.
                int angle = GameCanvas.borderShown ? 0x80000000 : GameCanvas.keysDown[1] ? 0 : GameCanvas.keysDown[3] ? 205888 : 0x80000000;
                switch(state)
                {
                case 0: // '\0'
                    if(angle != 0x80000000)
                    {
                        pos[2] = angle;
                        // Carrying halves walking speed: 0x320000 is 50<<16 against 100<<16.
                        speed = isCarrying() ? 0x320000 : 0x640000;
                        setState(1);
                    }
                    break;

                case 1: // '\001'
                    if(angle == 0x80000000)
                    {
                        speed = 0;
                        setState(0);
                    } else
                    {
                        pos[2] = angle;
                    }
                    break;

                case 2: // '\002'
                    // In the air a direction key steers at full speed; releasing it stops
                    // horizontal key-driven motion, but velocity from physics continues.
                    if(angle == 0x80000000)
                    {
                        speed = 0;
                    } else
                    {
                        pos[2] = angle;
                        speed = 0x640000;
                    }
                    break;

                case 3: // '\003'
                    if(angle != 0x80000000)
                    {
                        pos[2] = angle;
                        speed = 0x640000;
                        setState(16);
                    }
                    break;
                }
                // Order matters: heading motion, then velocity and gravity, then collision against
                // the position saved in prevPos.
                moveForward(deltaTime);
                applyPhysics(deltaTime);
                resolveCollision();
                // With flag 0x100, x stays inside the arena bounds shrunk by the half width
                // params[3]; onSpawn for typeId 12 sets these bounds.
                if((flags & 0x100) != 0)
                    pos[0] = Math.max(GameCanvas.boundsLeft + params[3], Math.min(GameCanvas.boundsRight - params[3], pos[0]));
                updateScreenPos();
                return;
            }
            break;

        case 2: // '\002'
            updateAI(deltaTime);
            break;

        case 7: // '\007'
            switch(state)
            {
            case 2: // '\002'
                if(timer >= GameCanvas.animDurations[params[1] + state])
                    setFlag(false);
                break;

            case 1: // '\001'
                // The route hazard moves along its path and kills every other active, alive object
                // it touches, from index 1 upward; damage equal to the target's health empties it
                // in one call unless the target has flag 0x200.
                followPath(deltaTime);
                for(int i = 1; i < GameCanvas.objects.length; i++)
                {
                    BattleUnit other = GameCanvas.objects[i];
                    if(other != this && (other.flags & 3) == 0 && distanceTo(other) <= params[3] + other.params[3])
                    {
                        other.takeDamage(other.health);
                        touchEffect(other);
                    }
                }
                break;
            }
            break;

        case 10: // '\n'
            switch(state)
            {
            case 2: // '\002'
                if(timer >= GameCanvas.animDurations[params[1] + state])
                    setFlag(false);
                break;

            case 1: // '\001'
                // Projectiles use physics but no resolveCollision; tiles are checked after the
                // object scan by sweepTileCollision at the current position.
                applyPhysics(deltaTime);
                updateScreenPos();
                for(int i = 1; i < GameCanvas.objects.length; i++)
                {
                    BattleUnit other = GameCanvas.objects[i];
                    // Skips itself by objectIndex, inactive objects, and anything beyond the sum
                    // of the two radii on either axis.
                    if(other.objectIndex == objectIndex || !other.isActive() || distanceTo(other) > params[3] + other.params[3])
                        continue;
                    // Targets with a positive params[5] are pushed by this projectile's velocity
                    // scaled by its own params[5] and divided by the target's.
                    if(other.params[5] > 0)
                    {
                        GameCanvas.scaleVec2(tmpVec1, velocity, params[5]);
                        GameCanvas.divVec2(tmpVec1, tmpVec1, other.params[5]);
                        other.velocity[0] += tmpVec1[0];
                        other.velocity[1] += tmpVec1[1];
                    }
                    other.takeDamage(2000);
                    touchEffect(other);
                    // One hit ends the projectile: it dies and the frame returns, so at most one
                    // object is struck.
                    die();
                    return;
                }

                if(GameCanvas.sweepTileCollision(pos[0], pos[1], params[3], params[4]))
                    die();
                break;
            }
            break;

        case 11: // '\013'
            // Emitters work only within 128 x and 160 y of the view. The timer keeps running while
            // off view, so an emitter fires as soon as it comes back into range.
            if(Math.abs(screenX - GameCanvas.viewX) <= 128 && Math.abs(screenY - GameCanvas.viewY) <= 160)
            {
                int effect[] = GameCanvas.emitterTypes[delay];
                if(timer > effect[2])
                {
                    GameCanvas.spawnEffect(effect[1], pos, null);
                    timer = 0;
                }
            }
            break;

        case 16: // '\020'
            // Pickups act on overlap with the player's box. Each pickup plays sound 20 and hides
            // itself, whichever typeId it has.
            if(GameCanvas.player.overlaps(pos[0], pos[1], params[3], params[4]))
            {
                switch(typeId)
                {
                case 33:
                    GameCanvas.stats[1]++;
                    reserve = Math.min(12 + reserve, 96);
                    break;

                case 34:
                    GameCanvas.stats[3]++;
                    break;
                }
                GameCanvas.requestSound(20);
                setFlag(false);
            }
            break;

        case 15: // '\017'
            if(!bossFight)
                break;
            switch(typeId)
            {
            // typeId 12 cycles: rise from below the anchor (5), attack above it (0, with shot
            // states 1 and 2), sink (3), wait hidden (4) and rise again through beginCharge. State
            // 6 is death.
            case 12: // '\f'
                if(timer >= GameCanvas.animDurations[params[1] + state])
                    switch(state)
                    {
                    default:
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                        setState(0);
                        break;

                    case 4: // '\004'
                        beginCharge();
                        break;

                    case 6: // '\006'
                        setFlag(false);
                        return;
                    }
                switch(state)
                {
                default:
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    // delay keeps growing during shot animations so they count toward the time
                    // spent above the anchor.
                    delay += deltaTime;
                    break;

                case 3: // '\003'
                    // Sinks at config[0] per 1024 units. Once fully below the anchor, it reappears
                    // at a random x within 150<<16 minus its half width of anchorX, and the
                    // companion is hidden.
                    pos[1] += (config[0] * deltaTime) >> 10;
                    if(pos[1] >= anchorY + params[4])
                    {
                        setState(4);
                        int offset = 150 * 0x10000 - params[3];
                        pos[0] = anchorX + GameCanvas.fairRand(offset << 1) - offset;
                        boss.setFlag(false);
                    }
                    updateScreenPos();
                    break;

                case 0: // '\0'
                    faceToward(GameCanvas.player);
                    // The time spent above the anchor shrinks with health: 15000 at full health,
                    // 8250 at half, 1500 at zero.
                    int threshold = 1500 + ((13500 * health) / params[2]);
                    if(delay > threshold)
                    {
                        setState(3);
                        GameCanvas.vibrate(2000);
                        GameCanvas.startShake(2000, 5);
                        boss.setFlag(true);
                        GameCanvas.requestSound(17);
                        break;
                    }
                    // Fires whenever timer passes config[6]. Within config[2] horizontally it uses
                    // bullet config[1] (state 1), otherwise config[3] (state 2). The new state
                    // resets timer, which spaces out the shots.
                    if(timer > config[6])
                    {
                        boolean inRange = Math.abs(pos[0] - GameCanvas.player.pos[0]) <= config[2];
                        int originX = pos[0] + (pos[2] == 0 ? config[4] : -config[4]);
                        int originY = pos[1] + config[5];
                        GameCanvas.spawnBullet(inRange ? config[1] : config[3], originX, originY, GameCanvas.atan2Fixed(GameCanvas.player.pos[0] - originX, GameCanvas.player.pos[1] - originY), objectIndex);
                        if(inRange)
                        {
                            setState(1);
                        } else
                        {
                            setState(2);
                            GameCanvas.requestSound(11);
                        }
                    }
                    delay += deltaTime;
                    break;

                case 5: // '\005'
                    // beginCharge sets delay to 1200; the boss waits below the anchor that long
                    // before rising, and timer restarts when the wait ends.
                    if(delay > 0)
                    {
                        delay -= deltaTime;
                        if(delay <= 0)
                            timer = 0;
                        break;
                    }
                    pos[1] -= (config[0] * deltaTime) >> 10;
                    // hitDone limits contact damage to one 200-point hit per rise.
                    if(!hitDone && GameCanvas.player.overlaps(pos[0], pos[1], params[3], params[4]))
                    {
                        GameCanvas.player.takeDamage(200);
                        hitDone = true;
                    }
                    // Snaps to just above the anchor line, then starts attacking with delay
                    // cleared.
                    if(pos[1] <= anchorY - params[4])
                    {
                        pos[1] = anchorY - params[4];
                        setState(0);
                        boss.setFlag(false);
                        delay = 0;
                    }
                    updateScreenPos();
                    break;
                }
                break;

            // typeId 13 walks toward the player, shoots, and every 6000 units performs a slam
            // (state 4), first teleporting (states 6, 7, 8) once enraged.
            case 13: // '\r'
                if(timer >= GameCanvas.animDurations[params[1] + state])
                    switch(state)
                    {
                    default:
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 5: // '\005'
                        setState(0);
                        break;

                    case 8: // '\b'
                        setState(4);
                        break;

                    case 4: // '\004'
                        // The slam damages only a grounded player, or any player while activity is
                        // 1.
                        if(GameCanvas.player.onGround || GameCanvas.activity == 1)
                            GameCanvas.player.hurt(120);
                        GameCanvas.startShake(400, 15);
                        setState(5);
                        break;

                    case 9: // '\t'
                        setFlag(false);
                        return;

                    case 6: // '\006'
                        GameCanvas.spawnEffect(4, pos, null);
                        // Parks the boss at fixed coordinates (-params[3], -params[4]) during the
                        // teleport animation.
                        setPixelPos(-params[3], -params[4]);
                        GameCanvas.requestSound(19);
                        setState(7);
                        break;

                    case 7: // '\007'
                        // Picks a random route point other than index 0, moves there, and swaps it
                        // into slot 0, so the spot just used is left out of the next draw.
                        int idx = 1 + GameCanvas.fairRand(GameCanvas.routes[pathIndex].length - 1);
                        int newPos[] = GameCanvas.routes[pathIndex][idx];
                        setTilePosition(newPos[0] >> 16, newPos[1] >> 16);
                        GameCanvas.routes[pathIndex][idx] = GameCanvas.routes[pathIndex][0];
                        GameCanvas.routes[pathIndex][0] = newPos;
                        GameCanvas.spawnEffect(4, pos, null);
                        setState(8);
                        break;
                    }
                burstTimer += deltaTime;
                if(state == 0 || state == 1)
                {
                    // The health term is multiplied by 0, so the threshold is 6000 at any health.
                    int max = 6000 + ((0 * health) / params[2]);
                    if(burstTimer > max)
                    {
                        // Before enrage the burst is a direct slam; after it, a teleport that ends
                        // in the slam through 8 to 4.
                        setState(!enraged ? 4 : 6);
                        speed = 0;
                        burstTimer = 0;
                    }
                }
                faceToward(GameCanvas.player);
                if(!enraged)
                    switch(state)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        if(config[2] < Math.abs(GameCanvas.player.pos[0] - pos[0]))
                        {
                            speed = config[0];
                            setState(1);
                        }
                        break;

                    case 1: // '\001'
                        if(config[2] >= Math.abs(GameCanvas.player.pos[0] - pos[0]))
                        {
                            speed = 0;
                            setState(0);
                        }
                        break;
                    }
                // Shot timer. In state 0, once delay goes negative, the boss fires near bullet
                // config[1] if the player is in range; when enraged it fires far bullet config[3]
                // from any distance. delay resets to config[6] whether or not it fired.
                delay -= deltaTime;
                if(delay < 0 && state == 0)
                {
                    boolean inRange = distanceTo(GameCanvas.player) <= config[2];
                    if(inRange || enraged)
                    {
                        int originX = pos[0] + (pos[2] == 0 ? config[4] : -config[4]);
                        int originY = pos[1] + config[5];
                        GameCanvas.spawnBullet(inRange ? config[1] : config[3], originX, originY, GameCanvas.atan2Fixed(GameCanvas.player.pos[0] - originX, GameCanvas.player.pos[1] - originY), objectIndex);
                        setState(inRange ? 2 : 3);
                    }
                    delay = config[6];
                }
                savePrevPos();
                moveForward(deltaTime);
                applyPhysics(deltaTime);
                resolveCollision();
                updateScreenPos();
                break;

            case 14: // '\016'
                // While delay is positive (the cooldown set by startCooldown after death) and in
                // most other cases, typeId 14 falls back to the generic updateAI.
                if(delay > 0)
                {
                    updateAI(deltaTime);
                    break;
                }
                BattleUnit player = GameCanvas.player;
                if((player.flags & 2) == 0)
                {
                    int d = distanceTo(player);
                    if(d > 6553600)
                    {
                        updateAI(deltaTime);
                        break;
                    }
                    switch(state)
                    {
                    case 0: // '\0'
                        faceToward(player);
                        // Within 6553600 (100<<16) of the player, the heading is set opposite to
                        // the one faceToward just chose, so the unit runs away from the player; it
                        // stops once the player is at least that far again.
                        if(d < 6553600)
                        {
                            speed = config[0];
                            setState(5);
                            pos[2] = player.pos[0] - pos[0] > 0 ? 205888 : 0;
                        }
                        break;

                    case 5: // '\005'
                        if(d >= 6553600)
                        {
                            speed = 0;
                            setState(0);
                        }
                        break;

                    default:
                        updateAI(deltaTime);
                        return;
                    }
                    moveForward(deltaTime);
                    applyPhysics(deltaTime);
                    // A blocked move flips the heading between 0 and 205888.
                    if(0 != resolveCollision())
                        pos[2] = pos[2] == 0 ? 205888 : 0;
                    updateScreenPos();
                }
                break;

            case 15: // '\017'
                // flag marks the frame when the state 2 animation ends; that frame knocks the
                // player back and respawns one minion.
                boolean flag = false;
                if(timer >= GameCanvas.animDurations[params[1] + state])
                    switch(state)
                    {
                    default:
                        setState(0);
                        break;

                    case 1: // '\001'
                        setState(2);
                        break;

                    case 2: // '\002'
                        flag = true;
                        setState(0);
                        break;

                    case 3: // '\003'
                        setFlag(false);
                        break;
                    }
                if(!flag)
                {
                    if(0 == state)
                    {
                        // Checks whether any spawn slot holds an active, alive object. Only when
                        // none does does the boss start the 1 to 2 sequence.
                        boolean enough = false;
                        for(int i = 0; i < spawnTypes.length; i++)
                        {
                            if(0 == (spawns[i].flags & 3))
                            {
                                enough = true;
                                break;
                            }
                        }

                        if(!enough)
                            setState(1);
                    }
                    break;
                }
                // Zero damage still triggers the player's hit reaction through hurt; the player is
                // then pushed 200<<16 horizontally away from the boss, and upward too if grounded.
                GameCanvas.player.hurt(0);
                GameCanvas.subVec2(tmpVec1, GameCanvas.player.pos, pos);
                GameCanvas.player.velocity[0] = GameCanvas.sign(tmpVec1[0]) * 0xc80000;
                if(GameCanvas.player.onGround)
                    GameCanvas.player.velocity[1] = -0xc80000;
                BattleUnit spawn = spawns[GameCanvas.fairRand(spawnTypes.length)];
                int idx = GameCanvas.fairRand(GameCanvas.routes[pathIndex].length - 1) + 1;
                int rand[] = GameCanvas.routes[pathIndex][idx];
                // The tile position is set before initState because initState rebuilds pos from
                // screenX/screenY; initState hides the unit and setFlag(true) shows it again.
                spawn.setTilePosition(rand[0] >> 16, rand[1] >> 16);
                spawn.initState();
                GameCanvas.subVec2(tmpVec1, GameCanvas.player.pos, spawn.pos);
                spawn.setAngle(GameCanvas.atan2Fixed(tmpVec1[0], tmpVec1[1]));
                spawn.setFlag(true);
                GameCanvas.spawnEffect(4, spawn.pos, null);
                GameCanvas.requestSound(15);
                break;
            }
            break;
        }
    }

    /**
     * Hidden units draw nothing. Each branch chooses an animation row and frame from state,
     * heading and timer.
     */
    final void paint(Graphics g)
    {
        if((flags & 1) != 0)
            return;
        switch(type)
        {
        case 1: // '\001'
            if(null != heldUnit)
            {
                // While holding a unit, an extra layer comes from the held unit's row offset by 5.
                // If the border appears, the reference is dropped and the standing row restored
                // without a throw.
                int animIdx = heldUnit.params[1] + 5 + state;
                short maxFrame = GameCanvas.animDurations[animIdx];
                short frames[][] = GameCanvas.animFrames[animIdx];
                short frame[] = frames[GameCanvas.modFixed(pos[2], frames.length, false)];
                GameCanvas.drawIfVisible(g, frame[((timer * frame.length) / maxFrame) % frame.length], screenX, screenY);
                if(null != heldUnit && GameCanvas.borderShown)
                {
                    heldUnit = null;
                    setType(0);
                    setState(0);
                }
            }
            if(state == 2)
            {
                short frames[][] = GameCanvas.animFrames[params[1] + state];
                // Jump frames are picked by subState, not by time.
                GameCanvas.drawIfVisible(g, frames[GameCanvas.modFixed(pos[2], frames.length, false)][subState], screenX, screenY);
            } else
            {
                drawSelf(g);
            }
            if(rageMode)
            {
                // The rage overlay uses row 26+params[1]+state with the same frame rule; a frame
                // value of -1 means nothing is drawn for it.
                int idx = 26 + params[1] + state;
                short frames[][] = GameCanvas.animFrames[idx];
                short frame[] = frames[GameCanvas.modFixed(pos[2], frames.length, false)];
                short f = state != 2 ? frame[((timer * frame.length) / GameCanvas.animDurations[idx]) % frame.length] : frame[subState];
                if(f != -1)
                    GameCanvas.drawIfVisible(g, f, screenX, screenY);
            }
            break;

        case 14: // '\016'
            break;

        case 15: // '\017'
            switch(typeId)
            {
            case 12: // '\f'
                // Saves the clip so it can be restored after drawing the boss cut off at the
                // anchor line.
                int clip[] = {
                    g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
                };
                int clipH = anchorY >> 16;
                // Hide the part below the anchor line while drawing the unit
                g.setClip(clip[0], clip[1], clip[2], clipH - clip[1]);
                drawSelf(g);
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                if(state != 4)
                    GameCanvas.drawIfVisible(g, 168, screenX, clipH);
                break;

            default:
                drawSelf(g);
                break;
            }
            break;

        case 17: // '\021'
            // Type 17 uses state as the frame index in the first direction row of its animation.
            GameCanvas.drawIfVisible(g, GameCanvas.animFrames[params[1]][0][state], screenX, screenY);
            break;

        default:
            drawSelf(g);
            break;
        }
    }

    /**
     * Takes integer coordinates and puts the feet at tileZ. tileX 5, tileZ 20, params[4] 8<<16
     * gives pos (5<<16, 12<<16).
     */
    final void setTilePosition(int tileX, int tileZ)
    {
        pos[0] = tileX << 16;
        pos[1] = (tileZ << 16) - params[4];
        updateScreenPos();
    }

    /**
     * Inverse of setTilePosition. Every direct change to pos needs this before paint, or the unit
     * is drawn at the old place.
     */
    final void updateScreenPos()
    {
        screenX = pos[0] >> 16;
        screenY = (pos[1] + params[4]) >> 16;
    }

    /**
     * Arguments are stored as given, so callers pass 16.16 values, not pixels.
     */
    final void setPixelPos(int x, int z)
    {
        pos[0] = x;
        pos[1] = z;
        updateScreenPos();
    }

    final void setAngle(int angle)
    {
        pos[2] = GameCanvas.normalizeAngle(angle);
    }

    /**
     * Chebyshev distance in 16.16: dx 30<<16 and dy 50<<16 give 50<<16. Every range check in this
     * class uses it.
     */
    private int distanceTo(BattleUnit unit)
    {
        return Math.max(Math.abs(unit.pos[0] - pos[0]), Math.abs(unit.pos[1] - pos[1]));
    }

    private void savePrevPos()
    {
        prevPos[0] = pos[0];
        prevPos[1] = pos[1];
        prevPos[2] = pos[2];
    }

    /**
     * speed is distance per 1024 time units. At 100<<16 and deltaTime 32 the step is 3.125 pixels.
     * The int product stays in range for deltaTime up to 327 at that speed.
     */
    private void moveForward(int deltaTime)
    {
        if(speed != 0)
        {
            int movement = (speed * deltaTime) >> 10;
            pos[0] += GameCanvas.mulFixed(movement, GameCanvas.cosFixed(pos[2]));
            pos[1] += GameCanvas.mulFixed(movement, GameCanvas.sinFixed(pos[2]));
        }
    }

    private void setPath(int route[][])
    {
        path = route;
        pathOffset = 0;
    }

    /**
     * Returns false and leaves path untouched when pathIndex is -1.
     */
    private boolean startPath()
    {
        if(-1 == pathIndex)
            return false;

        setPath(GameCanvas.routes[pathIndex]);
        return true;
    }

    /**
     * Arrival (reached true) triggers the per-type finish; false only drops the route.
     */
    private void endPath(boolean reached)
    {
        path = null;
        if(!reached)
            return;
        switch(type)
        {
        case 7: // '\007'
            speed = 0;
            // The route hazard dies on arrival, shows its end animation, and emits an effect
            // chosen by typeId.
            setState(2);
            die();
            switch(typeId)
            {
            case 16: // '\020'
                GameCanvas.spawnEffect(10, pos, null);
                break;

            case 18: // '\022'
                GameCanvas.spawnEffect(10, pos, null);
                break;

            case 17: // '\021'
                GameCanvas.spawnEffect(9, pos, null);
                break;
            }
            break;

        case 2: // '\002'
            speed = 0;
            setState(0);
            break;
        }
    }

    /**
     * Returns true while still moving along the route. When routeAngle signals the end with
     * 0x80000000, endPath(true) runs and false is returned.
     */
    private boolean followPath(int deltaTime)
    {
        if(null == path)
            return false;
        pathOffset += (speed * deltaTime) >> 10;
        int angle = GameCanvas.routeAngle(path, pathOffset, 0);
        if(angle == 0x80000000)
        {
            endPath(true);
            return false;
        } else
        {
            pos[2] = angle;
            GameCanvas.moveAlongRoute(pos, path, pathOffset);
            updateScreenPos();
            return true;
        }
    }

    /**
     * Box test with half extents: it passes when, on each axis, the centres are strictly closer
     * than the sum of the half sizes.
     */
    final boolean overlaps(int x, int z, int rX, int rY)
    {
        return Math.abs(x - pos[0]) < rX + params[3] && Math.abs(z - pos[1]) < rY + params[4];
    }

    /**
     * Slab test of the segment posS to posE against this unit's box (half extents params[3],
     * params[4]). A box with zero extent never hits, and a segment whose bounding box misses is
     * rejected early.
     */
    final boolean sweepAgainst(int posS[], int posE[], int resultFrom[])
    {
        if(0 == params[3] || 0 == params[4])
            return false;
        int minX = Math.max(pos[0] - params[3], Math.min(posS[0], posE[0]));
        int minY = Math.max(pos[1] - params[4], Math.min(posS[1], posE[1]));
        int maxX = Math.min(pos[0] + params[3], Math.max(posS[0], posE[0]));
        int maxY = Math.min(pos[1] + params[4], Math.max(posS[1], posE[1]));
        if(minX > maxX || minY > maxY)
            return false;
        int tMin = 0x80000000;
        int tMax = 0x7fffffff;
        GameCanvas.subVec2(tmpVec5, posE, posS);
        int len = GameCanvas.lengthVec2(tmpVec5);
        GameCanvas.divVec2(tmpVec4, tmpVec5, len);
        // For each axis with a non-zero direction, the box's entry and exit distances are
        // intersected into [tMin, tMax]; an empty or fully behind range means a miss. A
        // zero-direction axis must already lie within the slab.
        for(int i = 0; i <= 1; i++)
            if(tmpVec4[i + 0] != 0)
            {
                int t1 = GameCanvas.divFixed(pos[i + 0] - params[i + 3] - posS[i + 0], tmpVec4[i + 0]);
                int t2 = GameCanvas.divFixed(pos[i + 0] + params[i + 3] - posS[i + 0], tmpVec4[i + 0]);
                if(t1 > t2)
                {
                    int swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                if(t1 > tMin)
                    tMin = t1;
                if(t2 < tMax)
                    tMax = t2;
                if(tMin > tMax || tMax < 0)
                    return false;
            } else
            if(posS[i + 0] > pos[i + 0] + params[i + 3] || posS[i + 0] < pos[i + 0] - params[i + 3])
                return false;

        if(resultFrom == null)
        {
            return true;
        } else
        {
            // A start inside the box gives tMin < 0, so the exit point tMax is reported instead.
            GameCanvas.scaleVec2(tmpVec5, tmpVec4, tMin < 0 ? tMax : tMin);
            GameCanvas.addVec2(resultFrom, posS, tmpVec5);
            return true;
        }
    }

    /**
     * The skill argument is not used; the result is the duration of animation row params[1]+18.
     */
    final int getCooldown(int skill)
    {
        return GameCanvas.animDurations[params[1] + 18];
    }

    private void drawSelf(Graphics g)
    {
        // params[1] == -1 marks a type without graphics; empty rows are also skipped.
        if(-1 == params[1])
            return;
        int animIdx = params[1] + state;
        short maxFrame = GameCanvas.animDurations[animIdx];
        short frames[][] = GameCanvas.animFrames[animIdx];
        if(frames.length == 0)
            return;
        short frame[] = frames[GameCanvas.modFixed(pos[2], frames.length, false)];
        if(frame.length == 0)
            return;
        // The frame index scales timer into the frame count. 4 frames over 400 units at timer 250
        // gives 1000/400 = frame 2.
        short f = frame[((timer * frame.length) / maxFrame) % frame.length];
        GameCanvas.drawIfVisible(g, f, screenX, screenY);
    }

    /**
     * true clears bit 1 (active and drawn); false sets it (hidden and frozen). It does not touch
     * the dead bit 2.
     */
    final void setFlag(boolean v)
    {
        if(v)
            flags &= ~1;
        else
            flags |= 1;
    }

    final boolean isActive()
    {
        return 0 == (flags & 1);
    }

    /**
     * Swaps the params row while keeping the foot line fixed: going from half height 20<<16 to
     * 12<<16 moves pos[1] down by 8<<16. prevPos[1] follows so the next sweep does not treat the
     * shift as motion.
     */
    final void setType(int type1)
    {
        int h = params[4];
        typeId = type1;
        params = GameCanvas.objectTypes[typeId];
        pos[1] += h - params[4];
        prevPos[1] = pos[1];
    }

    /**
     * Setting the current state again leaves timer alone, so repeated calls do not restart the
     * animation.
     */
    final void setState(int s)
    {
        if(s == state)
        {
            return;
        } else
        {
            state = s;
            timer = 0;
            return;
        }
    }

    /**
     * The result is used as an effect id by touchEffect and updateAI; -1 means no effect.
     */
    final int getKind()
    {
        switch(type)
        {
        case 1: // '\001'
            return 2;

        case 2: // '\002'
        case 15: // '\017'
            return typeId != 7 ? 2 : 3;
        }
        return -1;
    }

    /**
     * A unit with health 0 ignores further damage, which stops die running twice. Flag 0x200
     * zeroes the amount, but the hit reaction below still runs.
     */
    final void takeDamage(int amount)
    {
        if(health == 0)
            return;
        if((flags & 0x200) != 0)
            amount = 0;
        health -= amount;
        switch(type)
        {
        case 1: // '\001'
            if(isCarrying())
                dropHeld(true);
            switch(state)
            {
            case 17: // '\021'
            case 18: // '\022'
                GameCanvas.endActivityPhase();
                break;
            }
            speed = 0;
            setState(isCrouching() ? 5 : 4);
            GameCanvas.requestSound(7);
            GameCanvas.vibrate(500);
            healthTimer = 5000;
            // In rage mode the damage is given back, so health does not drop. Otherwise rage
            // grows: 1500 then 600 damage gives 2100 ≥ 2000, which starts rage mode just below the
            // threshold.
            if(rageMode)
                health += amount;
            else
            if((rage += amount << 16) >= 131072000)
            {
                rage = 131071999;
                rageMode = true;
                if(isCrouching())
                    standUp();
                setState(21);
                GameCanvas.vibrate(500);
                GameCanvas.requestSound(1);
            }
            break;

        case 2: // '\002'
            // An AI unit on a route abandons it without arrival handling, leaves 0x10 mode, and
            // plays hit state 3.
            if(path != null)
                endPath(false);
            flags &= ~0x10;
            speed = 0;
            setState(3);
            switch(typeId)
            {
            case 8: // '\b'
                GameCanvas.requestSound(9);
                break;
            }
            break;

        case 15: // '\017'
            switch(typeId)
            {
            case 13: // '\r'
                // typeId 13 enrages once health is at or below half its maximum, which also stops
                // an ongoing walk.
                if(!enraged && health <= params[2] >> 1)
                {
                    enraged = true;
                    if(state == 1)
                    {
                        setState(0);
                        speed = 0;
                    }
                }
                break;
            }
            break;
        }
        if(health <= 0)
        {
            health = 0;
            die();
        }
    }

    /**
     * GameCanvas is told first. Bit 2 marks the unit dead while it stays active, so the per-type
     * death states below still update and animate until they hide the unit.
     */
    private void die()
    {
        GameCanvas.onObjectDied(objectIndex);
        flags |= 2;
        switch(type)
        {
        case 2: // '\002'
            startCooldown();
            break;

        case 1: // '\001'
            if(isCrouching())
                standUp();
            // The player keeps the state 7 pose; updateIdle hides it 2000 units after the
            // animation ends.
            delay = 2000;
            setState(7);
            GameCanvas.setActivity(-1);
            break;

        case 15: // '\017'
            switch(typeId)
            {
            case 12: // '\f'
                // The typeId 12 boss dies standing just above its anchor line and drops its
                // companion for good.
                setPixelPos(pos[0], anchorY - params[4]);
                setState(6);
                boss.setFlag(false);
                boss = null;
                break;

            case 13: // '\r'
                setState(9);
                speed = 0;
                break;

            case 15: // '\017'
                setState(3);
                break;

            case 14: // '\016'
                startCooldown();
                GameCanvas.requestSound(9);
                break;
            }
            break;

        case 10: // '\n'
            setState(2);
            switch(typeId)
            {
            case 23: // '\027'
            case 21: // '\025'
                GameCanvas.spawnEffect(8, pos, null);
                GameCanvas.requestSound(12);
                break;

            case 22: // '\026'
                GameCanvas.spawnEffect(9, pos, null);
                break;
            }
            break;
        }
    }

    private static boolean isJumpPressed()
    {
        // Jump is keysDown[0], ignored while the border is shown or activity is 5.
        return (GameCanvas.borderShown ? false : GameCanvas.activity != 5 ? GameCanvas.keysDown[0] : false) == true;
    }

    /**
     * typeId 0, 1 and 2 are the standing, crouching and carrying rows of type 1; setType switches
     * between them.
     */
    private boolean isCarrying()
    {
        return typeId == 2;
    }

    final boolean isCrouching()
    {
        return typeId == 1;
    }

    final void crouch()
    {
        setType(1);
        setState(3);
    }

    final void standUp()
    {
        setType(0);
        setState(0);
    }

    /**
     * Builds a two-point route from the current position to the given tile with feet aligned, lets
     * computeRouteDistances fill the extra columns, and starts walking at 100<<16; the path branch
     * of update then drives it.
     */
    final void aimAt(int tileX, int tileZ)
    {
        int route[][] = new int[2][5];
        route[0][0] = pos[0];
        route[0][1] = pos[1];
        route[1][0] = tileX << 16;
        route[1][1] = (tileZ << 16) - params[4];
        GameCanvas.computeRouteDistances(route);
        speed = 0x640000;
        setState(1);
        setPath(route);
    }

    /**
     * After the damage, a unit that is still alive is stood up and put in hit state 6, replacing
     * the state takeDamage chose.
     */
    private void hurt(int amount)
    {
        takeDamage(amount);
        if((flags & 2) != 0)
            return;
        if(isCrouching())
            standUp();
        setState(6);
    }

    /**
     * The carrier switches to the carrying row and grab state -2; the target gets flag 4, loses
     * flag 8 and is hidden until dropHeld shows it again.
     */
    final void grab(BattleUnit target)
    {
        if(isCrouching())
            standUp();
        speed = 0;
        setType(2);
        setState(-2);
        heldUnit = target;
        target.flags |= 4;
        target.flags &= 0xfffffff7;
        heldUnit.setFlag(false);
    }

    /**
     * setType(0) runs first, so params[4] below is the standing row's. The held unit is placed
     * 33<<16 ahead on the facing side and 46<<16 above the feet.
     */
    private void dropHeld(boolean dropped)
    {
        setType(0);
        boolean facingLeft = pos[2] > 102944 && pos[2] < 308832;
        heldUnit.pos[0] = pos[0] + (facingLeft ? -1 * (33 * 0x10000) : 33 * 0x10000);
        heldUnit.pos[1] = pos[1] + params[4] - (46 * 0x10000);
        heldUnit.updateScreenPos();
        // A throw moves at 260<<16 horizontally and 10<<16 downward; a drop caused by a hit or a
        // fall keeps a third of the horizontal speed.
        heldUnit.velocity[0] = facingLeft ? -0x1040000 : 0x1040000;
        heldUnit.velocity[1] = 655360;
        if(dropped)
            heldUnit.velocity[0] /= 3;
        heldUnit.setFlag(true);
        heldUnit.setState(1);
        heldUnit = null;
    }

    private void applyPhysics(int delta)
    {
        // Zero time changes nothing, not even onGround.
        if(0 == delta)
            return;
        // On the ground, velocity is reduced by params[6] through scaleVec2. In the air only x is
        // damped, by an eighth of that. onGround is cleared here and only resolveCollision sets it
        // again.
        if(onGround)
        {
            GameCanvas.scaleVec2(tmpVec1, velocity, -params[6]);
            GameCanvas.addVec2(velocity, velocity, tmpVec1);
            onGround = false;
        } else
        {
            velocity[0] += GameCanvas.mulFixed(velocity[0], -params[6] >> 3);
        }
        // Gravity adds 500<<16 per 1024 units, computed in long, and vertical speed is capped at
        // 320<<16.
        velocity[1] = (int)(velocity[1] + ((32768000L * delta) >> 10));
        if(velocity[1] > 0x1400000)
            velocity[1] = 0x1400000;
        pos[0] += (velocity[0] * delta) >> 10;
        pos[1] += (velocity[1] * delta) >> 10;
    }

    private void initType()
    {
        // config row is enemyTypes[typeId-7], so this requires typeId ≥ 7. By use: [0] speed, [1]
        // near bullet, [2] attack range, [3] far bullet or -1, [4] and [5] muzzle offsets, [6]
        // reload delay.
        config = GameCanvas.enemyTypes[0 + typeId - 7];
        switch(typeId)
        {
        case 9: // '\t'
            // typeId 9 starts on its route in state 6 if it has one.
            if(startPath())
            {
                speed = 0x640000;
                setState(6);
            }
            break;
        }
    }

    private void updateAI(int deltaTime)
    {
        // Far units are skipped entirely, including updateScreenPos, unless flag 0x80 is set.
        if(distanceTo(GameCanvas.player) > MAX_RANGE && 0 == (flags & 0x80))
            return;
        switch(state)
        {
        case 4: // '\004'
            updateIdle(deltaTime);
            return;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            if(timer >= GameCanvas.animDurations[params[1] + state])
                setState(0);
            break;
        }
        int tile = GameCanvas.tileAt(pos[0] >> GameCanvas.tileShiftX, pos[1] >> GameCanvas.tileShiftY);
        // Standing on tile value 50 starts the cooldown and stops horizontal motion immediately.
        if(tile == 50)
        {
            startCooldown();
            velocity[0] = 0;
            return;
        }
        if(path != null)
        {
            followPath(deltaTime);
            // A route-walking unit drops the route and attacks once the player is within
            // config[2].
            if(distanceTo(GameCanvas.player) < config[2])
            {
                speed = 0;
                endPath(false);
                chaseTarget(GameCanvas.player);
            }
        } else
        {
            savePrevPos();
            if((flags & 0x10) != 0)
            {
                boolean bStop = true;
                // 0x10 mode stays on only while the player is at least half of config[2] away and
                // either the heading does not match the player's side or sweepMove between the two
                // positions returns true; otherwise the unit leaves this mode.
                if(distanceTo(GameCanvas.player) >= config[2] >> 1 && ((pos[2] == 0) ^ (pos[0] < GameCanvas.player.pos[0]) || GameCanvas.sweepMove(pos, GameCanvas.player.pos, null)))
                    bStop = false;
                if(bStop)
                    flags &= 0xffffffef;
            } else
            if(delay > 0)
                delay -= deltaTime;
            else
            {
                BattleUnit player = GameCanvas.player;
                if((player.flags & 2) == 0)
                {
                    // typeId 7 hops: after landing it waits 1000 units in state 5, then jumps with
                    // 200<<16 upward speed.
                    if(typeId == 7)
                        switch(state)
                        {
                        case 6: // '\006'
                            if(onGround)
                                setState(5);
                            break;

                        case 5: // '\005'
                            if(timer > 1000 && onGround)
                            {
                                velocity[1] = -13107200;
                                onGround = false;
                                setState(6);
                            }
                            break;
                        }
                    int dist = distanceTo(player);
                    int distX = Math.abs(pos[0] - player.pos[0]);
                    // Units with positive config[0] walk toward the player until the horizontal
                    // gap is within config[2], then stop in state 0.
                    if(config[0] > 0)
                        switch(state)
                        {
                        case 0: // '\0'
                            faceToward(player);
                            if(distX > config[2])
                            {
                                speed = config[0];
                                setState(5);
                            }
                            break;

                        case 5: // '\005'
                            faceToward(player);
                            if(distX <= config[2])
                            {
                                speed = 0;
                                setState(0);
                            }
                            break;
                        }
                    moveForward(deltaTime);
                    switch(state)
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 6: // '\006'
                        if(dist < config[2])
                        {
                            chaseTarget(player);
                            break;
                        }
                        // Beyond near range but within 96<<16 plus its own half width, a unit with
                        // a far bullet fires straight along its heading, but only if its muzzle
                        // height is within twice the player's half height of the player's y.
                        if(dist < 6291456 + params[3] && config[3] != -1)
                        {
                            faceToward(player);
                            if(Math.abs((pos[1] + config[5]) - player.pos[1]) <= player.params[4] << 1)
                            {
                                int originX = pos[0] + (pos[2] == 0 ? config[4] : -config[4]);
                                GameCanvas.spawnBullet(config[3], originX, pos[1] + config[5], pos[2], objectIndex);
                                delay = config[6];
                                setState(2);
                                switch(typeId)
                                {
                                case 8: // '\b'
                                    GameCanvas.requestSound(8);
                                    break;

                                case 11: // '\013'
                                    GameCanvas.requestSound(11);
                                    break;

                                case 14: // '\016'
                                    GameCanvas.requestSound(14);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            applyPhysics(deltaTime);
            resolveCollision();
        }
        updateScreenPos();
        // A launched unit dies when it lands again after having left the ground
        if((flags & 0x20) != 0)
        {
            // 0x40 is set on the first airborne frame after launch; the next landing deals the
            // unit's full health as damage and spawns the effect for its kind.
            if((flags & 0x40) != 0)
            {
                if(onGround)
                {
                    takeDamage(health);
                    GameCanvas.spawnEffect(getKind(), pos, null);
                }
            } else
            if(!onGround)
                flags |= 0x40;
        }
    }

    private void faceToward(BattleUnit p)
    {
        // Heading 0 faces +x; any target not to the right gives 205888.
        pos[2] = p.pos[0] > pos[0] ? 0 : 205888;
    }

    private void chaseTarget(BattleUnit unit)
    {
        faceToward(unit);
        // Fires the near bullet config[1] aimed at the unit, starts the reload delay and enters
        // shot state 1.
        GameCanvas.spawnBullet(config[1], pos[0], pos[1], GameCanvas.atan2Fixed(unit.pos[0] - pos[0], unit.pos[1] - pos[1]), objectIndex);
        delay = config[6];
        setState(1);
        switch(typeId)
        {
        case 10: // '\n'
            GameCanvas.requestSound(10);
            break;
        }
    }

    /**
     * Death and cooldown pose: physics still run, the last frame is held at max-1, and delay then
     * counts down; below 0 the unit hides. With delay 2000 it vanishes 2000 units after the
     * animation ends.
     */
    private void updateIdle(int deltaTime)
    {
        savePrevPos();
        applyPhysics(deltaTime);
        resolveCollision();
        updateScreenPos();
        int max = GameCanvas.animDurations[params[1] + state];
        if(timer >= max)
        {
            timer = max - 1;
            delay -= deltaTime;
            if(delay < 0)
                setFlag(false);
        }
    }

    private void startCooldown()
    {
        delay = 2000;
        setState(4);
        switch(typeId)
        {
        case 11: // '\013'
        case 8: // '\b'
            // typeIds 8 and 11 get an extra 200<<16 of horizontal speed in the direction they are
            // already moving.
            velocity[0] += 13107200 * GameCanvas.sign(velocity[0]);
            break;
        }
        switch(typeId)
        {
        case 10: // '\n'
            GameCanvas.requestSound(10);
            break;
        }
    }

    final boolean touchesPlayer()
    {
        BattleUnit player = GameCanvas.player;
        // Uses delay as the x coordinate, which initState sets for type 7, with the player's half
        // extents as the tolerance.
        if(Math.abs(delay - player.pos[0]) >= player.params[3] || Math.abs(pos[1] - player.pos[1]) >= player.params[4])
            return false;
        else
            return true;
    }

    private void touchEffect(BattleUnit other)
    {
        int effect = other.getKind();
        if(effect == -1)
        {
            return;
        } else
        {
            // The effect is placed at the midpoint between the two units.
            tmpVec1[0] = (other.pos[0] + pos[0]) >> 1;
            tmpVec1[1] = (other.pos[1] + pos[1]) >> 1;
            tmpVec1[2] = 0;
            GameCanvas.spawnEffect(effect, tmpVec1, null);
            return;
        }
    }

    /**
     * Sets flag 4, clears flag 8, makes the unit airborne and starts it moving at 100<<16 in state
     * 1.
     */
    final void enableChase()
    {
        flags |= 4;
        flags &= 0xfffffff7;
        onGround = false;
        speed = 0x640000;
        setState(1);
    }

    final boolean isPlayerInRange()
    {
        BattleUnit player;
        // Horizontal overlap of the two half widths, then the player's top edge within this unit's
        // half width of its y.
        if(Math.abs((player = GameCanvas.player).pos[0] - pos[0]) > player.params[3] + params[3])
            return false;
        if(Math.abs((player.pos[1] - player.params[4]) - pos[1]) > params[3])
            return false;
        int matchAngle = 0;
        switch(typeId)
        {
        case 19: // '\023'
            matchAngle = 0;
            break;

        case 20: // '\024'
            matchAngle = 205888;
            break;
        }
        // typeId 19 requires a player heading within 102944 of 0, typeId 20 within 102944 of
        // 205888; other typeIds compare against 0.
        return GameCanvas.angleDelta(GameCanvas.player.pos[2], matchAngle) < 102944;
    }

    final boolean isPlayerNear()
    {
        // The reach is the player's half width plus one and a half times this unit's.
        if(distanceTo(GameCanvas.player) < GameCanvas.player.params[3] + ((3 * params[3]) / 2))
            return true;
        else
            return false;
    }

    final int resolveCollision()
    {
        // dist is the blocked remainder of the move; 0 means the move was free and nothing is
        // changed.
        int dist = sweepMoveDistance(prevPos, pos, tmpVec1);
        if(dist <= 0)
            return 0;
        int originY = pos[1];
        // The unit moves to the last free point and tmpVec2 keeps the unmade part of the move.
        GameCanvas.subVec2(tmpVec2, pos, tmpVec1);
        GameCanvas.copyVec2(pos, tmpVec1);
        int bestDist = 0x7fffffff;
        // Try to slide along each axis direction for the remaining movement
        for(int d = 0; d < directions.length; d++)
        {
            // Each axis with a positive share of the remainder is tried as a slide. The slide
            // leaving the smallest blocked remainder wins, and a fully free slide stops the
            // search.
            int proj = GameCanvas.dotVec2(directions[d], tmpVec2);
            if(proj <= 0)
                continue;
            GameCanvas.scaleVec2(tmpVec3, directions[d], proj);
            GameCanvas.addVec2(tmpVec4, tmpVec1, tmpVec3);
            int d2 = sweepMoveDistance(tmpVec1, tmpVec4, tmpVec3);
            if(d2 < proj && d2 < bestDist)
            {
                GameCanvas.copyVec2(pos, tmpVec3);
                bestDist = d2;
                if(0 == bestDist)
                    break;
            }
        }

        // Any vertical correction stops vertical speed. Being pushed upward (final y above the
        // intended y) counts as landing; being pushed down, as from a ceiling, leaves the unit
        // airborne.
        if(originY != pos[1])
        {
            boolean landed = originY > pos[1];
            velocity[1] = 0;
            onGround = landed;
        }
        return collisionResult;
    }

    private int sweepMoveDistance(int posStart[], int posEnd[], int resultFrom[])
    {
        if(posStart[0] == posEnd[0] && posStart[1] == posEnd[1])
            return 0;
        // The path is sampled in steps of one tile-size, then refined in quarter steps after a
        // hit. 40 pixels with 16-pixel tiles gives steps 12 and coarse checks at 4, 8 and 12; a
        // hit at 8 backs up to 4 and retries 5, 6 and so on.
        int dist = GameCanvas.approxHypot(posStart[0] - posEnd[0], posStart[1] - posEnd[1]);
        int stepCount = 4;
        int stepDist = Math.min(GameCanvas.tileWidth, GameCanvas.tileHeight);
        int steps = ((dist + stepDist - 1) / stepDist) << 2;
        if(null != resultFrom)
            GameCanvas.copyVec2(resultFrom, posStart);
        int rX = params[3];
        for(int i = 4; i <= steps; i += stepCount)
        {
            GameCanvas.lerpVec2(tmpVec5, posStart, posEnd, 0, steps, i);
            collisionResult = 0;
            if(GameCanvas.sweepTileCollision(tmpVec5[0], tmpVec5[1], rX, params[4]))
                collisionResult = 1;
            if(0 == collisionResult)
            {
                // Bit 0x80000000 is raised only for the findObjectAt call, whose mask 0x80000003
                // includes it, and is cleared right after.
                flags |= 0x80000000;
                BattleUnit obj = GameCanvas.findObjectAt(tmpVec5[0], tmpVec5[1], rX, params[4], 8, 0x80000003);
                flags &= 0x7fffffff;
                if(null != obj)
                    collisionResult = 2;
            }
            if(0 != collisionResult)
            {
                if(stepCount == 1)
                    return dist - ((i - 1) * dist) / steps;
                i -= stepCount;
                stepCount = 1;
                continue;
            }
            // resultFrom follows each free sample, so it ends at the last reachable point.
            if(null != resultFrom)
                GameCanvas.copyVec2(resultFrom, tmpVec5);
        }

        return 0;
    }

    /**
     * Activates the boss and starts the fight. typeId 12 limits the arena to 250<<16 either side
     * of its x, binds the kind 25 companion and rises at once; typeId 15 gathers its minions.
     */
    final void onSpawn()
    {
        setFlag(true);
        bossFight = true;
        switch(typeId)
        {
        case 12: // '\f'
            GameCanvas.boundsLeft = pos[0] - 250 * 0x10000;
            GameCanvas.boundsRight = pos[0] + 250 * 0x10000;
            boss = GameCanvas.findObjectByKind(25);
            GameCanvas.requestSound(16);
            beginCharge();
            break;

        case 13: // '\r'
            GameCanvas.requestSound(18);
            break;

        case 15: // '\017'
            for(int i = 0; i < GameCanvas.objects.length; i++)
            {
                BattleUnit obj = GameCanvas.objects[i];
                // Only hidden, not-dead objects are taken, and each goes into every slot whose
                // typeId it matches.
                if((obj.flags & 1) == 0 || (obj.flags & 2) != 0)
                    continue;
                for(int j = 0; j < spawnTypes.length; j++)
                    if(spawnTypes[j] == obj.typeId)
                        spawns[j] = obj;

            }

            break;
        }
    }

    /**
     * Puts the boss just below its anchor line with a 1200-unit wait before rising, shows the
     * companion at the anchor, and starts 3200 units of shake and vibration.
     */
    private void beginCharge()
    {
        delay = 1200;
        setState(5);
        setPixelPos(pos[0], anchorY + params[4]);
        hitDone = false;
        GameCanvas.vibrate(3200);
        GameCanvas.startShake(3200, 5);
        boss.setFlag(true);
        boss.setPixelPos(pos[0], anchorY);
        GameCanvas.requestSound(17);
    }

    final boolean isInRange()
    {
        if(distanceTo(GameCanvas.player) < GameCanvas.player.params[3] + params[3])
            return true;
        else
            return false;
    }

    /**
     * Unlike setState, this does not reset timer.
     */
    final void activate()
    {
        state = 1;
    }

}
