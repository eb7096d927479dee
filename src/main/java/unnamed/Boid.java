/*
 * Simulates a group of bodies in 16.16 fixed point. The public constructor builds a root body that
 * owns one kind-2 body in parent and ten kind-0 bodies in children, along with the speed tables
 * the children share, and it ends by calling applyInput. applyInput returns every body to its
 * start, places the parent on X from cx and removes the children whose seed bits are set. advance
 * moves one body by dt; kind-0 bodies also run a state machine that walks their speed tables and
 * steers. resolveCollision and applyRecoil, called on the root, use its scratch frames and vectors
 * to push two bodies apart and restart their motion through pursue and nudgeVelocity.
 */
package unnamed;

public final class Boid {
    /**
     * Selects the branch taken in advance, inverseMass, setActive, isActive, deactivate and
     * pursue; the constructors give the parent 2 and each child 0, and only kind 0 ties state to
     * activity.
     */
    public byte kind;
    public int posX;
    public int posY;
    public int posZ;
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Start position that restoreInitial returns to; setInitialState fills it while zeroing the
     * live position.
     */
    public int posX_initial;
    public int posY_initial;
    public int posZ_initial;
    public boolean flagActive;
    public boolean collided;
    /**
     * Children get their id from 1 to 10 and the parent gets 0; pursue negates the push before
     * taking its angle whenever the other body's value is non-zero.
     */
    public int orientation;
    public int radius;
    public GameObject roll;
    public Boid parent;
    public Boid[] children;
    /**
     * Speeds loaded one by one during the first part of state 2, one every initialInterval, until
     * stepIndex reaches cycleLength.
     */
    public int[] cycleTable;
    public short cycleLength;
    public short stepIndex;
    public int initialInterval;
    /**
     * Speeds loaded after cycleTable is used up, one every interval; thresholds[0] is also the
     * speed at which isLying turns true.
     */
    public int[] thresholds;
    public short thresholdCount;
    public short thresholdIndex;
    public int interval;
    public boolean tracking;
    public int stepTimer;
    public int speed;
    /**
     * Kind-0 values written here are 1 after resetState or a finished spin, 2 while moving, 4
     * during the spin started by pursue, 16 once velocity reaches zero, and 32 after deactivate.
     */
    public int state;
    public int angle;
    public int angularVel;
    public int phaseTimer;
    public boolean turning;
    public ObjectReader currentFrame;
    public ObjectReader savedFrame;
    public Vector3 force1;
    public Vector3 force2;
    public Vector3 forceTmp;
    public Vector3 tmpNormal;
    public Vector3 tmpDir;
    /**
     * Two points ahead of the body along its heading, set by steer while isLying holds and read by
     * isWithinRange and applyRecoil; resetState collapses both onto the body's position.
     */
    public int boundX1;
    public int boundY1;
    public int boundX2;
    public int boundY2;
    public boolean stopping;
    public boolean curveDisabled;

    private void steer(int dt) {
        // Spin decays first and then drives the angle; multiplying the two factors after shifting
        // each right by 8 stands in for a 16.16 multiply and keeps the product in int range, at
        // the cost of each factor's low 8 bits.
        this.angularVel = Engine.decay(65536, this.angularVel, dt);
        this.angle += (this.angularVel >> 8) * (dt >> 8);
        int angle = this.angle;
        // One subtraction or addition wraps the angle back into 0..411775, which is enough as long
        // as a single step moves it by less than 411775.
        if (angle > 411775) {
            this.angle = angle - 411775;
        } else if (angle < 0) {
            this.angle = angle + 411775;
        }
        // The bound points are refreshed only while speed is at least thresholds[0]; below that
        // they keep their last values.
        if (this.isLying()) {
            angle = this.angle;
            int col2 = angle;
            int sign = 1;
            int PI = 205887;
            int HALF_PI = PI >> 1;
            // Folds the angle into 0..HALF_PI and records the sign; e.g. 300000 lies between PI
            // and PI+HALF_PI, so it becomes 300000-205887 = 94113 with sign -1.
            while (col2 > 2 * PI) {
                col2 -= 2 * PI;
            }
            while (col2 < 0) {
                col2 += 2 * PI;
            }
            if (col2 > HALF_PI && col2 <= PI) {
                col2 = PI - col2;
            } else if (col2 > PI && col2 <= PI + HALF_PI) {
                col2 -= PI;
                sign = -1;
            } else if (col2 > PI + HALF_PI) {
                col2 = 2 * PI - col2;
                sign = -1;
            }
            // polynomial sine approximation in 16.16 fixed point
            int term1 = (int)(((long)col2 * (long)col2) >> 16);
            // Odd polynomial in col2, evaluated by Horner's rule in term1 = col2 squared, with
            // each product scaled back by 16 bits; it is then multiplied by -sign, so Sres is the
            // negated sine.
            int Sres = (int)((long)((int)((long)term1 * ((int)((long)term1 * 498 >> 16) - 10882) >> 16) + 65536) * col2 >> 16);
            Sres *= -sign;
            int Cos = Engine.fixedCos(16, angle);
            // The far point lies 20742 along (Cos, Sres) from (posX, posZ) and the near point
            // 14499; at angle 0 Sres is 0, so both points share the body's Z.
            this.boundX1 = (int)((long)20742 * Cos >> 16) + this.posX;
            this.boundY1 = (int)((long)20742 * Sres >> 16) + this.posZ;
            this.boundX2 = this.posX + (int)((long)14499 * Cos >> 16);
            this.boundY2 = (int)((long)14499 * Sres >> 16) + this.posZ;
        }
    }

    /**
     * Zeroes only velX and leaves velZ and state alone; advance zeroes all velocity later, once
     * stopping is set and the cycleTable is used up.
     */
    public final void setStopping(boolean value) {
        this.stopping = value;
        if (value) {
            this.velX = 0;
        }
    }

    /**
     * Also zeroes velZ; velY and state are left unchanged.
     */
    public final void setStoppingAndHalt(boolean value) {
        this.stopping = value;
        if (value) {
            this.velX = 0;
            this.velZ = 0;
        }
    }

    /**
     * Needs thresholds to be set, which for a child happens only after the private constructor
     * returns.
     */
    public final boolean isLying() {
        return this.speed >= this.thresholds[0];
    }

    public final void setVelocity(int x, int y, int z) {
        this.velX = x;
        this.velY = y;
        this.velZ = z;
        // Activity follows whether the new vector is all zero, so for kind 0 this also moves state
        // to 2 or 16.
        if (x == 0 && y == 0 && z == 0) {
            this.setActive(false);
        } else {
            this.setActive(true);
        }
    }

    /**
     * Keeps posX, moves Y and Z to fixed values and, through setVelocity, marks the body inactive.
     */
    private void reset() {
        this.collided = false;
        this.setVelocity(0, 0, 0);
        this.posY = 1310720;
        this.posZ = -6553600;
    }

    /**
     * Activity is judged on the summed velocity, so a push that exactly cancels the current motion
     * makes the body inactive.
     */
    private void addVelocity(int x, int y, int z) {
        this.velX += x;
        this.velY += y;
        this.velZ += z;
        if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.setActive(false);
        } else {
            this.setActive(true);
        }
    }

    /**
     * Must be called on a body from the public constructor, since only that constructor sets
     * parent, children and roll.
     */
    public final void applyInput(int cx, short seed) {
        // The parent is kind 2 and takes the short restore; kind-0 children get the full
        // resetState.
        if (this.parent.kind != 0) {
            this.parent.restoreInitial();
        } else {
            this.parent.resetState();
        }
        for (int i = 0; i < 10; i++) {
            Boid child = this.children[i];
            if (child.kind != 0) {
                child.restoreInitial();
                continue;
            }
            child.resetState();
        }
        // Scales cx by 69075 in 16.16; e.g. the constructor's 34537 gives 34537*69075>>16 = 36402.
        this.parent.posX = 0 + (int)((long)cx * 69075 >> 16);
        // remaining children keep tracking only when bits 0..5 are all set
        // and bits 6..9 form one of three patterns
        boolean noRedistribute = true;
        for (int i = 0; i < 6; i++) {
            if (!Engine.testBit(seed, i)) {
                noRedistribute = false;
                break;
            }
        }
        if (noRedistribute) {
            noRedistribute = !Engine.testBit(seed, 6) && Engine.testBit(seed, 7) && Engine.testBit(seed, 8) && !Engine.testBit(seed, 9)
                    || !Engine.testBit(seed, 6) && Engine.testBit(seed, 7) && !Engine.testBit(seed, 8) && Engine.testBit(seed, 9)
                    || Engine.testBit(seed, 6) && !Engine.testBit(seed, 7) && Engine.testBit(seed, 8) && !Engine.testBit(seed, 9);
        }
        // Deactivates each child whose bit is set and gives the rest the shared flag; e.g. seed
        // 447 sets bits 0..5, 7 and 8, which matches the first pattern, so children 6 and 9 keep
        // tracking and the other eight are deactivated.
        for (int i = 0; i < 10; i++) {
            Boid child = this.children[i];
            if (Engine.testBit(seed, i)) {
                child.deactivate();
                continue;
            }
            child.tracking = noRedistribute;
        }
        // After roll is flushed, the root's own collision flag, activity and timer are cleared so
        // the next step starts fresh.
        this.roll.flush();
        this.collided = false;
        this.flagActive = false;
        this.stepTimer = 0;
    }

    /**
     * Leaves state and timers alone but sets collided to true; setVelocity runs first, so activity
     * is switched off before the position moves.
     */
    private void restoreInitial() {
        this.setVelocity(0, 0, 0);
        this.posX = this.posX_initial;
        this.posY = this.posY_initial;
        this.posZ = this.posZ_initial;
        this.collided = true;
        this.stopping = false;
        this.curveDisabled = false;
    }

    /**
     * restoreInitial comes first because, through setActive(false), it writes state 16 and clears
     * the spin for kind 0; the assignment of 1 below overrides that.
     */
    private void resetState() {
        this.restoreInitial();
        this.state = 1;
        this.stepIndex = 0;
        this.thresholdIndex = 0;
        this.stepTimer = 0;
        this.speed = 0;
        this.angle = 0;
        this.angularVel = 0;
        this.radius = 4227;
        this.phaseTimer = 0;
        this.turning = false;
        this.tracking = false;
        this.boundX1 = this.posX;
        this.boundY1 = this.posZ;
        this.boundX2 = this.posX;
        this.boundY2 = this.posZ;
    }

    /**
     * Inclusive square test of half-width rz around (c, d) that passes if either bound point is
     * inside; e.g. boundX1 100 with c 90 and rz 10 passes on X because 100 <= 100.
     */
    public final boolean isWithinRange(int c, int d, int rz) {
        if (this.boundX1 <= c + rz && this.boundX1 >= c - rz && this.boundY1 <= d + rz && this.boundY1 >= d - rz) {
            return true;
        }
        return this.boundX2 <= c + rz && this.boundX2 >= c - rz && this.boundY2 <= d + rz && this.boundY2 >= d - rz;
    }

    /**
     * Writes velocity directly instead of going through setActive, so flagActive and state are not
     * touched here.
     */
    private void setInitialState(int o, int x, int y, int z) {
        this.orientation = o;
        this.posX_initial = x;
        this.posY_initial = y;
        this.posZ_initial = z;
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
        this.posX = 0;
        this.posY = 0;
        this.posZ = 0;
    }

    /**
     * For kind 0, only states 2 and 4 count as active; states 1, 16 and 32 do not.
     */
    public final boolean isActive() {
        if (this.kind != 0) {
            return this.flagActive;
        }
        if ((this.state & 6) != 0) {
            return true;
        }
        return false;
    }

    /**
     * For kind 0 the flag also drives state: true gives 2, and false gives 16 and stops any spin.
     */
    private void setActive(boolean value) {
        if (this.kind != 0) {
            this.flagActive = value;
        } else {
            this.flagActive = value;
            if (value) {
                this.state = 2;
            } else {
                this.state = 16;
                this.angularVel = 0;
            }
        }
    }

    /**
     * Kind 0 ends in state 32 instead of the 16 that reset leaves, which keeps it out of both
     * isActive and pursue.
     */
    public final void deactivate() {
        if (this.kind != 0) {
            this.reset();
        } else {
            this.reset();
            this.state = 32;
        }
    }

    /**
     * The tables and children must exist before the final applyInput, which reads them.
     */
    public Boid(int kind) {
        this.kind = (byte)kind;
        this.children = new Boid[10];
        this.thresholds = null;
        this.cycleTable = null;
        this.stepTimer = 0;
        this.currentFrame = new ObjectReader(2);
        this.savedFrame = new ObjectReader(2);
        this.force1 = new Vector3();
        this.force2 = new Vector3();
        this.forceTmp = new Vector3();
        this.tmpNormal = new Vector3();
        this.tmpDir = new Vector3();
        for (int i = 0; i < 10; ++i) {
            this.children[i] = null;
        }
        this.roll = new GameObject(50, this, 17);
        int x = 34537;
        int z = -1198522;
        int id = 1;
        // The parent starts at X 34537, Z 0, with orientation 0 and kind 2.
        this.parent = new Boid(0, 34537, 0, 2);
        int rowStartX = 34537;
        this.thresholds = Engine.newArray(10);
        int _freq = 3276;
        // Evaluates to 205887, the value steer uses as PI, so the cosine argument starts at
        // 205887*3276>>16 = 10291 and grows by about that much per entry.
        int freq = (int)(((long)(205887 * 2) << 16) / 131072);
        for (int i = 0; i < 10; ++i) {
            this.thresholds[i] = Engine.toFixed((int)((long)5898240 * (65536 - Engine.fixedCos(16, (int)((long)freq * _freq >> 16))) >> 16));
            _freq += 3276;
        }
        // Entry 0 is replaced after the loop; on the root this is the value isLying compares
        // against.
        this.thresholds[0] = Engine.toFixed(196608);
        this.cycleTable = Engine.newArray(10);
        this.cycleTable[0] = Engine.toFixed(5242880);
        this.cycleTable[1] = Engine.toFixed(5898240);
        this.cycleTable[2] = Engine.toFixed(5570560);
        this.cycleTable[3] = Engine.toFixed(5898240);
        this.cycleTable[4] = Engine.toFixed(5701632);
        this.cycleTable[5] = Engine.toFixed(5898240);
        this.cycleTable[6] = Engine.toFixed(5767168);
        this.cycleTable[7] = Engine.toFixed(5898240);
        this.cycleTable[8] = Engine.toFixed(5832704);
        this.cycleTable[9] = Engine.toFixed(5898240);
        for (int i = 0; i < 10; ++i) {
            // Child i gets orientation i+1 and kind 0. The root's tables are handed over with
            // roles swapped: the root's thresholds become the child's cycleTable, and the root's
            // cycleTable becomes its thresholds.
            this.children[i] = new Boid(id++, x, z, 0);
            this.children[i].cycleTable = this.thresholds;
            this.children[i].cycleLength = 10;
            this.children[i].stepIndex = 0;
            this.children[i].initialInterval = 3276;
            this.children[i].thresholds = this.cycleTable;
            this.children[i].thresholdCount = 10;
            this.children[i].thresholdIndex = 0;
            this.children[i].interval = 13107;
            // children are laid out in rows of 1, 2, 3 and 4
            if (i + 1 == 1 || i + 1 == 3 || i + 1 == 6 || i + 1 == 10) {
                x = rowStartX -= 9961;
                z -= 17302;
                continue;
            }
            x += 19922;
        }
        this.currentFrame.setPrecision(16);
        this.savedFrame.setPrecision(16);
        // Seed 0 keeps all ten children in play, with tracking off.
        this.applyInput(34537, (short)0);
    }

    /**
     * Kind 2 gets start Y 7078 and is restored at once. Any other kind gets start Y 4227 and only
     * zeroed fields, leaving parent, children, roll, the frames and the force vectors null, so
     * such a body cannot receive applyInput or resolveCollision.
     */
    private Boid(int orientation, int x, int z, int kind) {
        this.kind = (byte)kind;
        if (kind != 2) {
            this.setInitialState(orientation, x, 4227, z);
            this.cycleTable = null;
            this.thresholds = null;
            this.radius = 4227;
            this.initialInterval = 0;
            this.interval = 0;
            this.stepTimer = 0;
            this.speed = 0;
            this.angle = 0;
            new ObjectReader(3);
            this.angularVel = 0;
            this.phaseTimer = 0;
            this.boundX1 = 0;
            this.boundY1 = 0;
            this.boundX2 = 0;
            this.boundY2 = 0;
            new Vector3();
            return;
        }
        this.setInitialState(orientation, x, 7078, z);
        this.stepTimer = 0;
        if (this.kind != 0) {
            this.restoreInitial();
            return;
        }
        this.resetState();
    }

    /**
     * resolveCollision uses this as each body's share of the impulse. Kind 3 gets 0 and so takes
     * no velocity change. The two shares are summed as a divisor, so at least one must be
     * non-zero.
     */
    private int inverseMass() {
        switch (this.kind) {
            case 2: {
                return 9015;
            }
            case 3: {
                return 0;
            }
        }
        return 42834;
    }

    public final void advance(int dt) {
        switch (this.kind) {
            case 2: {
                int g;
                // Below Z -805306, a kind-2 body adds stepTimer-scaled drift to velX unless
                // curveDisabled is set; with stepTimer 0 the drift is 0.
                if (this.posZ > -805306) {
                    g = 0;
                } else {
                    g = 51118;
                }
                if (g != 0 && !this.curveDisabled) {
                    this.velX = (int)((long)(int)((long)this.stepTimer * g >> 16) * dt >> 16) + this.velX;
                }
                // Kinds 2 and 3 have no drag and no state machine, only this shifted-factor
                // integration.
                this.posX += (this.velX >> 8) * (dt >> 8);
                this.posZ += (this.velZ >> 8) * (dt >> 8);
                return;
            }
            case 3: {
                this.posX += (this.velX >> 8) * (dt >> 8);
                this.posZ += (this.velZ >> 8) * (dt >> 8);
                return;
            }
        }
        // Other kinds clamp each horizontal axis to a magnitude of 72090, keeping its sign through
        // Engine.sign, before moving.
        int ax = this.velX;
        if (ax < 0) {
            ax = -ax;
        }
        if (ax > 72090) {
            this.velX = 72090 * Engine.sign(this.velX);
        }
        ax = this.velZ;
        if (ax < 0) {
            ax = -ax;
        }
        if (ax > 72090) {
            this.velZ = 72090 * Engine.sign(this.velZ);
        }
        // Uses full long multiplies here and then applies drag through Engine.decay; velY is
        // neither moved nor decayed.
        this.posX += (int)((long)this.velX * (long)dt >> 16);
        this.posZ += (int)((long)this.velZ * (long)dt >> 16);
        this.velX = Engine.decay(19661, this.velX, dt);
        this.velZ = Engine.decay(19661, this.velZ, dt);
        // The timer restarts at 0 instead of keeping the overshoot; e.g. with dt 2000 and
        // initialInterval 3276, the second call reaches 4000, loads cycleTable[0] and resets the
        // timer.
        if (this.state == 2) {
            if (this.stepIndex < this.cycleLength) {
                this.stepTimer += dt;
                if (this.stepTimer > this.initialInterval) {
                    this.stepTimer = 0;
                    this.speed = this.cycleTable[this.stepIndex++];
                }
                this.steer(dt);
            } else {
                if (this.thresholdIndex < this.thresholdCount) {
                    this.stepTimer += dt;
                    if (this.stepTimer > this.interval) {
                        this.stepTimer = 0;
                        this.speed = this.thresholds[this.thresholdIndex++];
                    }
                }
                // Once the cycle is done, a body with both axes under 1311 and no spin is stopped
                // through setVelocity, which for kind 0 moves it to state 16.
                if ((this.velX < 0 ? -this.velX : this.velX) < 1311 && (this.velZ < 0 ? -this.velZ : this.velZ) < 1311 && this.angularVel == 0) {
                    this.setVelocity(0, 0, 0);
                } else {
                    this.steer(dt);
                }
            }
            // Checked after the table walk, so stopping only acts on steps where stepIndex has
            // reached cycleLength.
            if (this.stopping && this.stepIndex == this.cycleLength) {
                this.setVelocity(0, 0, 0);
            }
            int _radius = this.speed;
            // Picks one of three radii from speed; e.g. speed 50000 is above 34079 but not above
            // 68813, which gives 5917.
            this.radius = _radius > 68813 ? 7185 : (_radius > 34079 ? 5917 : 4227);
        } else if (this.state == 4) {
            this.phaseTimer += dt;
            // A turning body resumes state 2 from stepIndex 2 on its first step past 262144. A
            // non-turning body holds cycleTable[0] while its spin decays, and past 353894 it stops
            // in state 1.
            if (this.phaseTimer > 353894 && !this.turning) {
                this.speed = 0;
                this.angularVel = 0;
                this.state = 1;
            } else if (this.phaseTimer > 262144) {
                if (this.turning) {
                    this.state = 2;
                    this.stepTimer = 0;
                    this.stepIndex = 2;
                    this.speed = this.cycleTable[this.stepIndex];
                    this.angularVel = 98304 * Engine.sign(this.angularVel);
                } else {
                    this.speed = this.cycleTable[0];
                    this.angularVel = Engine.decay(65536, this.angularVel, dt);
                }
            }
            this.angle += (this.angularVel >> 8) * (dt >> 8);
            int angle = this.angle;
            if (angle > 411775) {
                this.angle = angle - 411775;
            } else if (angle < 0) {
                this.angle = angle + 411775;
            }
        }
    }

    /**
     * Acts only on kind 0 in state 1 or 4; a body in state 2, 16 or 32 ignores it, which is why
     * callers run pursue before nudgeVelocity.
     */
    private void pursue(Boid other, int ax, int az, int range) {
        if (this.kind != 0) {
            return;
        }
        if ((this.state & 5) != 0) {
            if (this.tracking) {
                // Tracking ends once the two bodies are within 4227 of each other on X.
                int d = other.posX - this.posX;
                if ((d < 0 ? -d : d) < 4227) {
                    this.tracking = false;
                }
            }
            // A zero push starts the spin: the angle follows the other body's velocity, and the
            // spin is 411775 signed by that body's velX+velZ, left unsigned when the sum is 0.
            // turning is set when range is below 96993.
            if (ax == 0 && az == 0) {
                this.state = 4;
                this.speed = this.cycleTable[1];
                this.angle = Engine.atan2Fixed(other.velX, other.velZ);
                this.angularVel = 411775;
                int sign = Engine.sign(other.velX + other.velZ);
                if (sign != 0) {
                    this.angularVel *= sign;
                }
                this.phaseTimer = 0;
                this.turning = range < 96993;
            } else {
                this.state = 2;
                // A non-zero push sets state 2 facing the push and spins at ax+az, raised to a
                // magnitude of at least 98304.
                this.angle = other.orientation != 0 ? Engine.atan2Fixed(-ax, -az) : Engine.atan2Fixed(ax, az);
                this.angularVel = ax + az;
                int checkZero = this.angularVel;
                if (checkZero < 0) {
                    checkZero = -checkZero;
                }
                if (checkZero < 98304) {
                    this.angularVel = 98304 * Engine.sign(this.angularVel);
                }
            }
        }
    }

    /**
     * If from spins faster than 131072, this body gets state 2 and an angle taken from the negated
     * velocity of from's far bound point (from's own velocity plus the spin term). Otherwise it
     * starts a non-turning spin, since 96993 is not below 96993. In both cases from keeps half its
     * spin.
     */
    public final void applyRecoil(Boid from) {
        int width = from.angularVel;
        if (width < 0) {
            width = -width;
        }
        if (width > 131072) {
            int angularVelX = (int)((long)from.angularVel * (long)(from.boundY1 - from.posZ) >> 16) - 0;
            int angularVelZ = 0 - (int)((long)from.angularVel * (long)(from.boundX1 - from.posX) >> 16) + from.velZ;
            this.state = 2;
            this.angle = Engine.atan2Fixed(-(angularVelX + from.velX), -angularVelZ);
        } else {
            this.pursue(from, 0, 0, 96993);
        }
        from.angularVel /= 2;
    }

    /**
     * Called on the root, whose frames and vectors serve as scratch; the two bodies' positions are
     * not written, only their velocities and states.
     */
    public final void resolveCollision(Boid newChild, Boid A, int range) {
        Boid B;
        Boid other;
        int vx;
        int vz;
        int px;
        int pz;
        int vrx;
        int vrz;
        // The active body is the mover; if both are active, newChild is chosen.
        if (newChild.isActive()) {
            other = newChild;
            B = A;
            vx = newChild.velX;
            vz = newChild.velZ;
            px = newChild.posX;
            pz = newChild.posZ;
            vrx = A.posX;
            vrz = A.posZ;
        } else {
            other = A;
            B = newChild;
            vx = A.velX;
            vz = A.velZ;
            px = A.posX;
            pz = A.posZ;
            vrx = newChild.posX;
            vrz = newChild.posZ;
        }
        int sp = Engine.sqrtFixed(16, (int)((long)vx * (long)vx >> 16) + (int)((long)vz * (long)vz >> 16));
        // At 3277 or less, B only starts a turning spin, because range 0 is below 96993.
        if (3277 >= sp) {
            B.pursue(other, 0, 0, 0);
            return;
        }
        int nx = (int)(((long)vx << 16) / sp);
        int nz = (int)(((long)vz << 16) / sp);
        int dx;
        int dz;
        int d2;
        // step the moving one back along its direction until the two are far enough apart
        do {
            // range is compared with the squared distance d2, so it is a squared separation; the
            // backed-off position lives only in px and pz.
            px -= (int)((long)nx * 328 >> 16);
            pz -= (int)((long)nz * 328 >> 16);
            dx = vrx - px;
            dz = vrz - pz;
            d2 = (int)((long)dx * (long)dx >> 16) + (int)((long)dz * (long)dz >> 16);
        } while (d2 < range);
        // coef and sinsq form the unit normal from the backed-off mover toward B; x6,z6 and x7,z7
        // are the offsets of the midpoint from each body.
        int d = Engine.sqrtFixed(16, d2);
        int coef = (int)(((long)dx << 16) / d);
        int sinsq = (int)(((long)dz << 16) / d);
        this.currentFrame.setPrecision(16);
        int x5 = px + (dx >> 1);
        int x6 = x5 - px;
        int z5 = pz + (dz >> 1);
        int z6 = z5 - pz;
        int x7 = x5 - vrx;
        int z7 = z5 - vrz;
        // The third row of currentFrame holds that normal, with index as its Y part.
        this.currentFrame.depth = coef;
        this.currentFrame.index = 0;
        this.currentFrame.offsetA = sinsq;
        int vxx = other.velX - 0;
        int vyy = other.velY - 0;
        int vzz = other.velZ - 0;
        // d1 is the mover's velocity along the normal, with Y weighted 0; xr is the cosine between
        // velocity and normal. denom cannot be 0 because sp passed the check above.
        int d1 = (int)((long)vxx * (long)coef >> 16);
        d1 += (int)((long)vyy * 0L >> 16);
        d1 += (int)((long)vzz * (long)sinsq >> 16);
        int denom = Engine.sqrtFixed(16, (int)((long)vxx * (long)vxx >> 16) + (int)((long)vyy * (long)vyy >> 16) + (int)((long)vzz * (long)vzz >> 16));
        int xr = (int)(((long)d1 << 16) / denom);
        int x8 = xr < 0 ? -xr : xr;
        // The angle is estimated only when |xr| is under one half. Above 91095 the hit counts as
        // glancing: B gets a spin with range term1, and no impulse is applied.
        if (x8 < 32768) {
            int v = 65536 - x8;
            int sqrtRes = Engine.sqrtFixed(16, v);
            // polynomial arc-cosine approximation
            int term1 = (int)((long)sqrtRes * ((int)((long)((int)((long)((int)((long)-1228 * x8 >> 16) + 4866) * x8 >> 16) - 13901) * x8 >> 16) + 102939) >> 16);
            if (term1 > 91095) {
                B.pursue(other, 0, 0, term1);
                return;
            }
        }
        // u1..u3 are the velocity with its normal part removed, and u is the length of that slip.
        int u1 = vxx;
        int u2 = vyy;
        int u3 = vzz;
        int t = (int)((long)d1 * (long)coef >> 16);
        u1 -= t;
        t = (int)((long)d1 * 0L >> 16);
        u2 -= t;
        t = (int)((long)d1 * (long)sinsq >> 16);
        u3 -= t;
        int u = Engine.sqrtFixed(16, (int)((long)u1 * (long)u1 >> 16) + (int)((long)u2 * (long)u2 >> 16) + (int)((long)u3 * (long)u3 >> 16));
        // With almost no slip, the tangent is built perpendicular to the normal instead. In
        // tmpDir, tmpNormal and forceTmp, the z field holds the X-axis value and the y field the
        // Z-axis value, matching how forceTmp is read below.
        if (u < 10) {
            this.tmpDir.z = coef;
            this.tmpDir.x = 0;
            this.tmpDir.y = sinsq;
            Vector3 norm = this.tmpDir;
            Vector3 perp = this.tmpNormal;
            int vnz = norm.z;
            int vnx = norm.y;
            int normal = Engine.sqrtFixed(16, (int)((long)vnz * (long)vnz >> 16) + (int)((long)vnx * (long)vnx >> 16));
            if (normal < 10) {
                perp.z = 65536;
                perp.x = 0;
                perp.y = 0;
            } else {
                // 2^62/normal shifted down by 30 equals 2^32/normal, the reciprocal of normal in
                // 16.16.
                int k = (int)(4611686018427387904L / (long)normal >> 30);
                perp.z = (int)((long)k * (long)vnx >> 16);
                perp.x = 0;
                perp.y = -((int)((long)k * (long)vnz >> 16));
            }
            this.currentFrame.scaleC = this.tmpNormal.z;
            this.currentFrame.scaleM = this.tmpNormal.x;
            this.currentFrame.cursor = this.tmpNormal.y;
        } else {
            this.currentFrame.scaleC = (int)(((long)u1 << 16) / u);
            this.currentFrame.scaleM = (int)(((long)u2 << 16) / u);
            this.currentFrame.cursor = (int)(((long)u3 << 16) / u);
        }
        // countE, scaleD and sCounter form the cross product of the normal with the tangent, so
        // the rows of currentFrame are the tangent, that product and the normal.
        this.currentFrame.countE = (int)((long)this.currentFrame.cursor * 0L >> 16);
        this.currentFrame.countE -= (int)((long)this.currentFrame.scaleM * (long)sinsq >> 16);
        this.currentFrame.scaleD = (int)((long)this.currentFrame.scaleC * (long)sinsq >> 16);
        this.currentFrame.scaleD -= (int)((long)this.currentFrame.cursor * (long)coef >> 16);
        this.currentFrame.sCounter = (int)((long)this.currentFrame.scaleM * (long)coef >> 16);
        this.currentFrame.sCounter -= (int)((long)this.currentFrame.scaleC * 0L >> 16);
        // The two midpoint offsets are passed through currentFrame into force1 and force2.
        this.currentFrame.transform(this.force1, x6, 0, z6, 16);
        this.currentFrame.transform(this.force2, x7, 0, z7, 16);
        int hx = other.inverseMass();
        int bx = B.inverseMass();
        int fx = hx + bx;
        // The target normal speed after contact is d1 scaled by -45875, held at no more than -655.
        // E.g. d1 65536 between two kind-0 bodies (fx 85668) gives ftotal -45875 and an impulse of
        // about -85229.
        int ftotal = (int)((long)d1 * -45875 >> 16);
        if (ftotal > -655) {
            ftotal = -655;
        }
        int impulse = (int)(((long)(ftotal - d1) << 16) / fx);
        // The tangential part is impulse*655>>16, about -852 in that example, and is never allowed
        // below -u/fx.
        int friction = (int)((long)impulse * 655 >> 16);
        int minFriction = (int)(((long)-u << 16) / fx);
        if (friction < minFriction) {
            friction = minFriction;
        }
        // savedFrame gets currentFrame with rows and columns swapped, keeping scaleC, scaleD and
        // offsetA on the diagonal, and turns (friction, 0, impulse) into forceTmp.
        this.savedFrame.scaleC = this.currentFrame.scaleC;
        this.savedFrame.scaleM = this.currentFrame.countE;
        this.savedFrame.cursor = this.currentFrame.depth;
        this.savedFrame.countE = this.currentFrame.scaleM;
        this.savedFrame.scaleD = this.currentFrame.scaleD;
        this.savedFrame.sCounter = this.currentFrame.index;
        this.savedFrame.depth = this.currentFrame.cursor;
        this.savedFrame.index = this.currentFrame.sCounter;
        this.savedFrame.offsetA = this.currentFrame.offsetA;
        this.savedFrame.transform(this.forceTmp, friction, 0, impulse, 16);
        // The mover gets forceTmp times its share and B the opposite times its own share; each
        // pursue runs before its nudge because the nudge sets state 2, which pursue ignores.
        px = (int)((long)this.forceTmp.z * (long)hx >> 16);
        pz = (int)((long)this.forceTmp.y * (long)hx >> 16);
        other.pursue(B, px, pz, 0);
        other.nudgeVelocity(px, 0, pz);
        int fpx = (int)((long)(-this.forceTmp.z) * (long)bx >> 16);
        int fpz = (int)((long)(-this.forceTmp.y) * (long)bx >> 16);
        B.pursue(other, fpx, fpz, 0);
        B.nudgeVelocity(fpx, 0, fpz);
        this.collided = true;
        // Adds three times the mover's speed to roll.elapsed.
        this.roll.elapsed += sp * 3;
    }

    /**
     * A tracking kind-0 body drops velZ only after addVelocity has judged activity on the unzeroed
     * sum.
     */
    private void nudgeVelocity(int vx, int vy, int vz) {
        if (this.kind != 0) {
            this.addVelocity(vx, vy, vz);
        } else {
            this.addVelocity(vx, vy, vz);
            if (this.tracking) {
                this.velZ = 0;
            }
        }
    }
}
