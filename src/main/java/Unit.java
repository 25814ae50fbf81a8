/**
 * 一名球员：玩家操作、电脑控制、铲球、守门
 */
public final class Unit extends Actor {
   public static short[] keeperPoseA;
   public static short[] keeperPoseB;
   public static short[] startPoseA;
   public static short[] startPoseB;
   /**
    * When a unit's sequence is liftedPose or draggedPose, update only advances its animation and
    * skips velocity reset, knock-down timing and play, so such a unit keeps whatever position
    * other code gives it.
    */
   public static short[] liftedPose;
   public static short[] draggedPose;

   /** 庆祝进球 */
   public static short[] throwPose;

   /** 队友庆祝时站立 */
   public static short[] idlePose;

   /** 被铲倒 */
   public static short[] fallPose;

   /** 爬起来 */
   private static short[] riseSeq;

   /** 体力耗尽倒地 */
   private static short[] injuredSeq;

   /** 替补上场 */
   private static short[] enterSeq;

   /** 按方向排列的动画序列 */
   private static short[][] standSeqs;
   /**
    * Like standSeqs, each of these tables holds eight sequences indexed by the direction 0 to 7,
    * built by initTables from consecutive animTable fields.
    */
   private static short[][] runSeqs;
   private static short[][] carrySeqs;
   private static short[][] throwSeqs;
   private static short[][] tackleSeqs;
   private static short[][] keeperSeqs;
   /**
    * stand picks these for a goalkeeper (role 0) who holds the ball; think throws once the
    * sequence is the hold one and its tick has passed 20.
    */
   private static short[][] keeperHoldSeqs;
   /**
    * While flag 4 is set by freeze, update shows the sequence for the current direction instead of
    * calling play, so a frozen unit neither moves nor acts.
    */
   private static short[][] frozenSeqs;

   /**
    * initTables copies these references into groups of eight: 1 to 8 stand, 9 to 16 run, 17 to 24
    * carry, 25 to 32 throw, 33 to 40 tackle, 41 to 48 keeper, 49 to 56 keeper holding, 57 to 64
    * frozen, and 65 to 70 single poses. Reassigning a field after initTables does not change the
    * groups.
    */
   public static short[] animTable1;
   public static short[] animTable2;
   public static short[] animTable3;
   public static short[] animTable4;
   public static short[] animTable5;
   public static short[] animTable6;
   public static short[] animTable7;
   public static short[] animTable8;
   public static short[] animTable9;
   public static short[] animTable10;
   public static short[] animTable11;
   public static short[] animTable12;
   public static short[] animTable13;
   public static short[] animTable14;
   public static short[] animTable15;
   public static short[] animTable16;
   public static short[] animTable17;
   public static short[] animTable18;
   public static short[] animTable19;
   public static short[] animTable20;
   public static short[] animTable21;
   public static short[] animTable22;
   public static short[] animTable23;
   public static short[] animTable24;
   public static short[] animTable25;
   public static short[] animTable26;
   public static short[] animTable27;
   public static short[] animTable28;
   public static short[] animTable29;
   public static short[] animTable30;
   public static short[] animTable31;
   public static short[] animTable32;
   public static short[] animTable33;
   public static short[] animTable34;
   public static short[] animTable35;
   public static short[] animTable36;
   public static short[] animTable37;
   public static short[] animTable38;
   public static short[] animTable39;
   public static short[] animTable40;
   public static short[] animTable41;
   public static short[] animTable42;
   public static short[] animTable43;
   public static short[] animTable44;
   public static short[] animTable45;
   public static short[] animTable46;
   public static short[] animTable47;
   public static short[] animTable48;
   public static short[] animTable49;
   public static short[] animTable50;
   public static short[] animTable51;
   public static short[] animTable52;
   public static short[] animTable53;
   public static short[] animTable54;
   public static short[] animTable55;
   public static short[] animTable56;
   public static short[] animTable57;
   public static short[] animTable58;
   public static short[] animTable59;
   public static short[] animTable60;
   public static short[] animTable61;
   public static short[] animTable62;
   public static short[] animTable63;
   public static short[] animTable64;
   public static short[] animTable65;
   public static short[] animTable66;
   public static short[] animTable67;
   public static short[] animTable68;
   public static short[] animTable69;
   public static short[] animTable70;

   /** 满体力 */
   private static final int FULL_POWER = 128;

   /** 铲球和抢断的距离（半像素） */
   private static final int REACH = 32;

   /** 8 项能力：0 速度 1 铲球 2 抗铲 3 传射 4 守门，5~7 备用 */
   public short[] stats;

   /** 本位置球员的原始能力，recover 时恢复 */
   public short[] baseStats;

   /** 道具效果替换掉的能力值，0 表示没有效果 */
   public short[] statCaps = new short[8];
   /** 身上加成道具的能力序号，-1 表示没有 */
   public int boostStat = -1;
   /**
    * recover stores the freshly restored base value of the boosted stat here before overwriting
    * that stat with 250.
    */
   public int boostValue;
   public int boostBackup;

   /**
    * Set to FULL_POWER by recover and lowered by tackles and by a charged ball; at 0 or below the
    * unit counts as down and knockDown gives it the injured sequence.
    */
   public int power;

   /** 0 普通，1 持球跑动（球仍能触发场边机关） */
   public int mode;

   /** 持球时头顶图标 0~4（体力档） */
   public int iconIndex;
   /**
    * Kickoff spot and facing, read from spawn entries 4, 5 and 2; walkHome returns here, and a
    * homeDirection of 0 makes think attack the goal at y 0, any other value the goal at y 1152.
    */
   public int homeX;
   public int homeY;
   public int homeDirection;
   /**
    * Bounds used to clamp the goalkeeper's position and to scale the formation anchor in think.
    */
   public int areaLeft;
   public int areaRight;
   public int areaTop;
   public int areaBottom;
   public int areaCenterX;
   public int areaCenterY;

   /** 阵型中随球移动的站位 */
   public int anchorX;
   public int anchorY;

   /** 0 门将 1 后卫 2 中场 3、4 前锋 */
   public int role;

   /** 到对方 9 名球员的距离 */
   public short[] distances = new short[9];

   /** 到球（或持球者）的距离 */
   public int ballDistance;

   /** 替补上场时先走向的位置 */
   public int targetX;
   /**
    * walkHome heads here only while counter is above 0, counting it down each frame, and then
    * heads home.
    */
   public int targetY;

   /** 是否在屏幕内，屏幕外的铲球不出声 */
   private boolean visible;

   /**
    * baseStats keeps the caller's array; stats is a new array of the same length that stays all
    * zero until recover copies the base values in.
    */
   public Unit(GameScreen game, Sprite[] sprites, int[] spawn, short[] sequence, short[] stats) {
      super(game, sprites, spawn, sequence);
      this.baseStats = stats;
      this.stats = new short[stats.length];
   }

   /**
    * 把读入的动画表按用途分组
    */
   public static final void initTables() {
      // Must run after every animTable field has been assigned, since it copies the references as
      // they are at that moment.
      standSeqs = new short[][]{animTable1, animTable2, animTable3, animTable4, animTable5, animTable6, animTable7, animTable8};
      runSeqs = new short[][]{animTable9, animTable10, animTable11, animTable12, animTable13, animTable14, animTable15, animTable16};
      carrySeqs = new short[][]{animTable17, animTable18, animTable19, animTable20, animTable21, animTable22, animTable23, animTable24};
      throwSeqs = new short[][]{animTable25, animTable26, animTable27, animTable28, animTable29, animTable30, animTable31, animTable32};
      tackleSeqs = new short[][]{animTable33, animTable34, animTable35, animTable36, animTable37, animTable38, animTable39, animTable40};
      keeperSeqs = new short[][]{animTable41, animTable42, animTable43, animTable44, animTable45, animTable46, animTable47, animTable48};
      keeperHoldSeqs = new short[][]{animTable49, animTable50, animTable51, animTable52, animTable53, animTable54, animTable55, animTable56};
      frozenSeqs = new short[][]{animTable57, animTable58, animTable59, animTable60, animTable61, animTable62, animTable63, animTable64};
      throwPose = animTable65;
      idlePose = animTable66;
      fallPose = animTable67;
      riseSeq = animTable68;
      injuredSeq = animTable69;
      enterSeq = animTable70;
   }

   /**
    * 出生点数据：x, y, 方向, 标志, 开球位置 x, y, 区域左右上下, 角色
    */
   public final void initialize() {
      super.initialize();
      this.homeX = this.spawn[4];
      this.homeY = this.spawn[5];
      this.homeDirection = this.spawn[2];
      this.areaLeft = this.spawn[6];
      this.areaRight = this.spawn[7];
      this.areaTop = this.spawn[8];
      this.areaBottom = this.spawn[9];
      this.role = this.spawn[10];
      // Starting the anchor at the kickoff spot gives the unit a formation position before think
      // first recomputes it.
      this.anchorX = this.homeX;
      this.anchorY = this.homeY;
   }

   /**
    * 恢复原始能力和满体力
    */
   public final void recover() {
      System.arraycopy(this.baseStats, 0, this.stats, 0, this.stats.length);
      for(int i = 0; i < this.statCaps.length; ++i) {
         this.statCaps[i] = 0;
      }

      // 身上的加成道具仍然有效
      if (this.boostStat >= 0) {
         // Example: boostStat 0 with base speed 96 gives boostValue 96 and stats[0] 250.
         this.boostValue = this.stats[this.boostStat];
         this.stats[this.boostStat] = 250;
      }

      this.power = FULL_POWER;
   }

   /**
    * Resets the animation to its first tick; counter is the number of frames update counts down
    * while flag 1 is set, and 0 means the pose ends with the ball holder's.
    */
   public final void setSequence(short[] sequence, int time) {
      this.sequence = sequence;
      this.tick = 0;
      this.counter = time;
   }

   /**
    * 道具效果：全部能力暂时改为 value
    */
   public final void applyEffect(int value) {
      // A stat is saved into statCaps only when its slot is still 0, so stacked effects keep the
      // value from before the first one and clearEffect restores that.
      for(int i = 0; i < this.stats.length; ++i) {
         if (this.statCaps[i] == 0) {
            this.statCaps[i] = this.stats[i];
         }

         this.stats[i] = (short)value;
      }
   }

   /**
    * Slots holding 0 are skipped, so stats with no saved value keep their current value.
    */
   public final void clearEffect() {
      for(int i = 0; i < this.stats.length; ++i) {
         if (this.statCaps[i] != 0) {
            this.stats[i] = this.statCaps[i];
            this.statCaps[i] = 0;
         }
      }
   }

   public final void freeze() {
      // A unit that is off the field (flag 128) is never frozen.
      if (!this.hasFlag(128)) {
         this.flags |= 4;
      }
   }

   public final void unfreeze() {
      this.flags &= ~4;
   }

   /**
    * 不在场上：隐藏或体力耗尽
    */
   public final boolean isDown() {
      return this.hasFlag(128) || this.power <= 0;
   }

   /**
    * 铲倒对方：对方丢球、损失体力，倒地后掉下加成道具
    */
   public final void tackle(Unit other) {
      // Tackle strength against resistance, each divided by 16: a tackler with 160 against a
      // defender with 96 deals 20 + 10 - 6 = 24, and the loss is never below 2.
      int damage = 20 + (this.stats[1] >> 4) - (other.stats[2] >> 4);
      other.power -= Math.max(2, damage);
      // Tackling the ball holder frees the ball: it rolls in the tackler's direction with the run
      // animation at speed 64.
      if (GameScreen.controlledUnit == other) {
         GameScreen.controlledUnit = null;
         Actor ball = this.game.ball;
         ball.direction = this.direction;
         ball.sequence = GameScreen.animRun;
         ball.tick = 0;
         this.game.setSpeed(64);
      }

      other.knockDown();
      // visible comes from the last updateVisibility, so a tackle off screen makes no sound.
      if (this.visible) {
         BaseCanvas.playSound(3);
      }
   }

   /**
    * 倒地一段时间，抗铲能力越高越快爬起；体力耗尽时躺着等担架
    */
   private void knockDown() {
      this.velX = 0;
      this.velY = 0;
      // Clears the holding flag 2 and sets flags 1 and 16, which update uses to time the fall and
      // then start the rise.
      this.flags = this.flags & ~2 | 0x11;
      this.mode = 0;
      if (this.power <= 0) {
         this.flags |= 64;
         this.setSequence(injuredSeq, 40);
      } else {
         // The fall lasts four times pushTimes at index resistance / 16, so resistance 96 uses
         // pushTimes[6] * 4 frames; stats up to 255 give indexes 0 to 15.
         this.setSequence(fallPose, GameScreen.pushTimes[this.stats[2] >> 4] << 2);
      }
   }

   /**
    * 替补上场：站起来、可见、重新参与比赛
    */
   public final void placeOnField() {
      // 0xd6 clears flags 128, 64, 16, 4 and 2 (off field, injured, down, frozen, holding); flags
      // 1 and 8 are kept.
      this.flags &= ~0xd6;
      this.mode = 0;
      this.velX = 0;
      this.velY = 0;
      // 320 is the middle of the 640-wide field: a unit on the right half faces direction 6,
      // otherwise 2.
      this.direction = this.posX > 320 ? 6 : 2;
      this.sequence = enterSeq;
      this.tick = 0;
   }

   /**
    * 记下是否在屏幕内；倒地的球员不算离球近，本方改由别人控制
    */
   public final void updateVisibility(int cameraX, int cameraY) {
      this.visible = this.game.isOnScreen(this.posX, this.posY);
      if (this.hasFlag(16)) {
         // 0x7fff is the largest short value, so a downed unit is farther from the ball than any
         // standing one.
         this.ballDistance = 0x7fff;
      }
   }

   /**
    * 移动并限制在场内
    */
   public final void move(int margin) {
      if (this.hasFlag(128)) {
         return;
      }

      // Example: with margin 16, x stays within 16 to 624 and y within 16 to 1136.
      this.posX = Math.max(margin, Math.min(640 - margin, this.posX + this.velX));
      this.posY = Math.max(margin, Math.min(1152 - margin, this.posY + this.velY));
   }

   /**
    * 每帧逻辑
    */
   public final void update() {
      if (this.hasFlag(128)) {
         // 不在场上：放到场外角落，碰不到道具
         this.posX = 0;
         this.posY = 0;
         return;
      }

      if (this.sequence == liftedPose || this.sequence == draggedPose) {
         this.animate();
         return;
      }

      // Velocity is cleared each frame and set again only by runTo, so a unit that does not run
      // this frame stays where it is.
      this.velX = 0;
      this.velY = 0;
      if (this.hasFlag(1)) {
         // 倒地时掉下加成道具
         if (this.hasFlag(16) && this.boostStat >= 0) {
            this.game.releaseToken(this);
         }

         // 没给时间的姿势随持球者的姿势一起结束（队友陪进球者庆祝）
         Unit holder = GameScreen.controlledUnit;
         // A timed pose with counter 3 ends on the third frame; an untimed one ends once no one
         // holds the ball, this unit holds it, or the holder's own flag 1 pose is over.
         if (this.counter > 0 ? --this.counter == 0 : holder == null || holder == this || !holder.hasFlag(1)) {
            if (this.power <= 0) {
               this.game.callMedic(this);
            } else if (this.hasFlag(16)) {
               this.flags &= ~16;
               // A downed unit first rises for 8 frames; when that timed pose ends, the next pass
               // clears flag 1 and the unit plays again.
               this.setSequence(riseSeq, 8);
            } else {
               this.flags &= ~1;
               this.mode = 0;
            }
         }
      } else if (this.hasFlag(4)) {
         this.sequence = frozenSeqs[this.direction];
      } else if (GameScreen.hasFlag(128)) {
         // 终场后原地站着，不再等开球
         if (this.game.phase != 2) {
            this.walkHome();
         }
      } else {
         this.play();
      }

      this.animate();
   }

   /**
    * 停赛时走回开球位置，面向进攻方向；替补先走向 targetX, targetY
    */
   private void walkHome() {
      this.flags &= ~2;
      int x = this.homeX;
      int y = this.homeY;
      if (this.counter > 0) {
         --this.counter;
         x = this.targetX;
         y = this.targetY;
      }

      // runTo returns false on arrival, and only then does the unit turn to its kickoff facing.
      if (!this.runTo(x, y, this.speedStep())) {
         this.direction = this.homeDirection;
         this.sequence = standSeqs[this.direction];
      }
   }

   private int speedStep() {
      // Speed 3 plus speed stat / 64, one less while carrying the ball: a stat of 128 gives 5, or
      // 4 with the ball.
      return 3 + (this.stats[0] >> 6) - (GameScreen.controlledUnit == this ? 1 : 0);
   }

   /**
    * 朝目标跑一步，到达时返回 false
    */
   private boolean runTo(int x, int y, int speed) {
      // 差距在一步之内的轴直接对齐
      this.velX = speed;
      this.velY = speed;
      int bits = this.moveTowards(x, y);
      // No direction bits from moveTowards means the target is reached, and the caller picks a
      // standing pose.
      if (bits == 0) {
         return false;
      }

      this.run(this.game.directionCode(bits), speed);
      return true;
   }

   private void run(int dir, int speed) {
      this.direction = dir;
      this.setDirectionalSequence(GameScreen.controlledUnit == this ? carrySeqs : runSeqs, speed << 4);
   }

   private void stand(int dir) {
      this.direction = dir;
      // The tick is reset only when the table entry changes, so calling stand every frame does not
      // restart the animation; think depends on that when it waits for tick 20 of the hold pose.
      short[][] table = this.role == 0 ? (GameScreen.controlledUnit == this ? keeperHoldSeqs : keeperSeqs) : standSeqs;
      if (this.sequence != table[dir]) {
         this.sequence = table[dir];
         this.tick = 0;
      }
   }

   /**
    * 面向某点的方向；正好在该点上时不变
    */
   private int facing(int x, int y) {
      int bits = this.game.directionBetween(this.posX, this.posY, x, y);
      return bits != 0 ? this.game.directionCode(bits) : this.direction;
   }

   /**
    * 比赛进行中：捡球，然后由玩家或电脑控制
    */
   private void play() {
      Actor ball = this.game.ball;
      // A ball is picked up only when no one holds it, it is within 16 and its frameIndex is at
      // most 2; a goalkeeper can also take frames up to 10.
      if (GameScreen.controlledUnit == null && !ball.hasFlag(128) && !GameScreen.hasFlag(4)
            && (ball.frameIndex <= 2 || this.role == 0 && ball.frameIndex < 11)
            && !this.game.isFarther(this.posX, this.posY, ball.posX, ball.posY, 16)) {
         // Units with flag 64 are not hit; for others the 16 power lost can bring power to 0, and
         // knockDown then gives the injured pose.
         if (ball.hasFlag(8) && !this.hasFlag(64)) {
            // 带电的球电倒碰到它的球员，电也随之放掉
            ball.flags &= ~8;
            this.power -= 16;
            this.knockDown();
            return;
         }

         GameScreen.controlledUnit = this;
         ball.sequence = GameScreen.animIdle;
         ball.tick = 0;
         ball.counter = 0;
      }

      if (GameScreen.controlledUnit == this) {
         // Only on the first frame of holding: flag 2 and mode 1 are set and the unit becomes
         // selectedUnit.
         if (!this.hasFlag(2)) {
            this.flags |= 2;
            this.mode = 1;
            GameScreen.selectedUnit = this;
         }

         // Power / 32 capped at 4: full power 128 gives 4, 100 gives 3.
         this.iconIndex = Math.min(4, this.power >> 5);
      } else {
         this.flags &= ~2;
      }

      if (this == GameScreen.leftUnit && !GameScreen.hasFlag(1)) {
         this.control();
      } else {
         this.think();
      }
   }

   /**
    * 玩家控制：方向键跑动，开火键持球时传射、无球时铲球
    */
   private void control() {
      // A negative code means no direction is held, and the unit keeps its facing and stands.
      int dir = this.game.directionCode(GameScreen2.heldKeys);
      if (GameScreen2.consumeKey(32)) {
         if (GameScreen.controlledUnit == this) {
            this.throwBall(this.direction);
            return;
         }

         if (this.tryTackle()) {
            return;
         }
      }

      if (dir >= 0) {
         this.run(dir, this.speedStep());
      } else {
         this.stand(this.direction);
      }
   }

   /**
    * 电脑控制：门将守门线，活动球员抢球或带球进攻，其余按阵型站位
    */
   private void think() {
      Unit holder = GameScreen.controlledUnit;
      Actor ball = this.game.ball;
      int ballX = holder != null ? holder.posX : ball.posX;
      int ballY = holder != null ? holder.posY : ball.posY;
      int goalY = this.homeDirection == 0 ? 0 : 1152;
      // Flag 8 marks this unit's team; the active unit of that team is leftUnit, of the other
      // rightUnit.
      boolean active = this == (this.hasFlag(8) ? GameScreen.leftUnit : GameScreen.rightUnit);
      if (holder == this) {
         if (this.role == 0) {
            // 门将抱球片刻后把球抛向前场
            if (this.sequence == keeperHoldSeqs[this.direction] && this.tick > 20) {
               // & 7 wraps the direction into 0 to 7, so homeDirection 0 minus 1 becomes 7.
               this.throwBall(this.homeDirection + GameScreen2.randomInt(3) - 1 & 7);
            } else {
               this.stand(this.homeDirection);
            }

            return;
         }

         // 带球跑到球门一侧的射门线上，再直线射门
         int laneY = goalY == 0 ? 320 : 832;
         int aimX = this.posX < 320 ? 288 : 352;
         if (Math.abs(this.posX - aimX) <= 8 && Math.abs(this.posY - goalY) <= 200 + this.stats[3]
               || !this.runTo(aimX, Math.abs(this.posY - goalY) > Math.abs(laneY - goalY) ? laneY : this.posY, this.speedStep())) {
            this.throwBall(this.homeDirection);
         }

         return;
      }

      if (this.role == 0) {
         // 门将守在球门中间附近，随球左右移动
         int x = Math.max(this.areaLeft, Math.min(this.areaRight, 320 + (ballX - 320 >> 2))) & ~1;
         int y = active ? Math.max(this.areaTop, Math.min(this.areaBottom, ballY)) & ~1 : this.homeY;
         // Goalkeeping stat / 128 adds at most 1, so the keeper moves at 2 or 3.
         if (!this.runTo(x, y, 2 + (this.stats[4] >> 7))) {
            this.stand(this.homeDirection);
         }

         return;
      }

      if (active) {
         // Only an opposing holder within REACH can be tackled, and only when the random draw is
         // below tackle stat / 8, for example 16 at a stat of 128.
         if (holder != null && holder.hasFlag(8) != this.hasFlag(8) && !this.game.isFarther(this.posX, this.posY, holder.posX, holder.posY, REACH)
               && GameScreen2.randomInt(64) < this.stats[1] >> 3 && this.tryTackle()) {
            return;
         }

         // A loose ball or one held by the other team is chased; when a teammate holds it, the
         // active unit takes its formation spot.
         if (holder == null || holder.hasFlag(8) != this.hasFlag(8)) {
            if (!this.runTo(ballX, ballY, this.speedStep())) {
               this.stand(this.direction);
            }

            return;
         }
      }

      // The anchor is a fraction of the area, table value / 256, picked by ball column ballX / 80
      // capped at 7 and ball row ballY / 128 capped at 8; the & ~1 applies to the whole sum. Area
      // 100 to 300 with table value 128 gives 200.
      this.anchorX = this.areaLeft + ((this.areaRight - this.areaLeft) * GameScreen.homeXTable[Math.min(7, ballX / 80)] >> 8) & ~1;
      this.anchorY = this.areaTop + ((this.areaBottom - this.areaTop) * GameScreen.homeYTable[Math.min(8, ballY >> 7)] >> 8) & ~1;
      if (!this.runTo(this.anchorX, this.anchorY, this.speedStep())) {
         this.stand(this.facing(ballX, ballY));
      }
   }

   /**
    * 铲离得最近、够得着的对方球员
    */
   private boolean tryTackle() {
      // Opponents are units 9 to 17 for a team flag 8 unit, otherwise 0 to 8, matching the order
      // of distances.
      int first = this.hasFlag(8) ? 9 : 0;
      Unit target = null;
      // Starting at REACH + 1 allows only targets within 32; the strict comparison keeps the first
      // of equally near targets.
      int best = REACH + 1;
      for(int i = 0; i < 9; ++i) {
         Unit other = this.game.units[first + i];
         if (this.distances[i] < best && !other.isDown() && !other.hasFlag(17)) {
            best = this.distances[i];
            target = other;
         }
      }

      if (target == null) {
         return false;
      }

      this.direction = this.facing(target.posX, target.posY);
      this.tackle(target);
      this.flags |= 1;
      // The tackler is busy for pushTimes at index tackle stat / 16 frames.
      this.setSequence(tackleSeqs[this.direction], GameScreen.pushTimes[this.stats[1] >> 4]);
      return true;
   }

   /**
    * 向某方向传球或射门，力量取决于能力 3
    */
   private void throwBall(int dir) {
      Actor ball = this.game.ball;
      GameScreen.controlledUnit = null;
      GameScreen.selectedUnit = this;
      // Flag 1 with a 6-frame throw pose keeps update from calling play, so the thrower cannot
      // pick the ball straight back up.
      this.flags = this.flags & ~2 | 1;
      this.mode = 0;
      this.direction = dir;
      ball.direction = dir;
      ball.sequence = GameScreen.animHit;
      ball.tick = 0;
      // The passing stat sets the ball's speed.
      this.game.setSpeed(this.stats[3]);
      this.setSequence(throwSeqs[dir], 6);
   }
}
