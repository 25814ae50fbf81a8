/*
 * Runs one match of a two-team ball game on a pitch of 20 by 36 tiles. It loads sprites, the map
 * and data tables, then each frame steps the ball, 18 units, two medic actors and three pickup
 * tokens, and draws the map, actors, HUD and a message strip. World coordinates are twice map
 * pixels, so the 640 by 1152 world fills a 320 by 576 map seen through a 128 by 112 view. loadData
 * and one of the static team setups must run before the constructor, which copies stats from
 * teamAData and teamBData and reads the loaded animation tables. The shared flags word gates play:
 * while bit 0x80 is set, the clocks, scoring and tokens pause and finishSetPiece and updateIntro
 * run the restart.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /** 游戏屏幕控制者 */
   private GameScreen2 host;

   /**
    * Mode set by the static setups: 6 from initTeams, 4 from initFixedTeams, 0 from initTeamsFor.
    * setupRound gives stage 4 a 20-tick half that starts at phase 1 and hides units 9 to 17 in
    * stage 6; showMessage and paintField also leave out the right side's name and icon in stage 6.
    */
   public static int stage;

   /**
    * Lines that paintMessage cycles through, one every 10 paints; null shows nothing.
    */
   private String[] messageLines;
   /**
    * paintMessage draws only type 2; callMedic passes 1 with null text, which clears the strip.
    */
   private int messageType;
   private Sprite[] digitFont;
   private int fontWidth;
   private int fontHeight;

   /**
    * 16 by 16 tiles indexed by mapData bytes; paintMap draws bytes 88 to 96 as plain lines instead
    * of tiles.
    */
   private Sprite[] tiles;

   /** 地图数据（20 x 36，每个格子存一个 tile 编号） */
   private byte[] mapData;

   /** 当前地图焦点的坐标 */
   public int cameraX = 96;
   /**
    * Top-left of the 128 by 112 view in map pixels. The ball's centre spot at world (320, 576)
    * halves to (160, 288), and 160 - 64 = 96 and 288 - 56 = 232 centre the view on it.
    * finishSetPiece waits for cameraY to be back at 232.
    */
   public int cameraY = 232;

   /**
    * Per-team stat tables read by loadData. fillTeamTableFrom reads entries 0 to 31 of one table,
    * so each must hold at least 32 values.
    */
   private static short[] lookupTable1;
   private static short[] lookupTable2;
   private static short[] lookupTable3;
   private static short[] lookupTable4;
   private static short[] lookupTable5;
   private static short[] lookupTable6;
   private static short[] lookupTable7;
   private static short[] lookupTable8;
   private static short[] lookupTable9;
   private static short[] lookupTable10;
   private static short[] lookupTable11;
   private static short[] lookupTable12;
   private static short[] lookupTable13;
   private static short[] lookupTable14;
   private static short[] lookupTable15;
   /**
    * Holds the fifteen tables at indexes 1 to 15 so a team number indexes it directly; index 0 is
    * null, so team 0 must go through fillTeamTable.
    */
   private static short[][] teamTables;

   /**
    * Per-frame copies of playerFrames used by units 0 to 8, so the two sides do not share Sprite
    * objects; units 9 to 17 draw playerFrames itself.
    */
   public Sprite[] playerSprites;
   public Sprite[] playerFrames;
   public Sprite[] ballSprites;
   /**
    * Swapped in for ballSprites between ticks 11 and 21 of the restart drop in updateIntro.
    */
   public Sprite[] ballBigSprites;
   /**
    * Twelve icons: indexes 0 to 5 mark the right side's active unit and 6 to 11 the left side's,
    * chosen in paintField.
    */
   public Sprite[] iconSprites;

   /** 球员数组，索引 0~8 为一方，9~17 为另一方 */
   public Unit[] units;

   /** 按纵坐标排序后绘制的对象：18 名球员和两名担架员 */
   public Actor[] drawables;

   /** 球 */
   public Actor ball;

   /** 左方队伍编号（0 ~ 15） */
   public static int leftTeam;

   /** 右方队伍编号（0 ~ 15） */
   public static int rightTeam;
   /** 队伍选择画面的己方光标 */
   public static int leftChoice;
   /** 队伍选择画面的对方光标 */
   public static int rightChoice;

   /** 左方队伍 12 名球员的数据 */
   public static short[][] teamAData;

   /** 右方队伍 12 名球员的数据 */
   public static short[][] teamBData;

   /**
    * Ball start values passed to the Actor constructor; every reset in this class puts the ball
    * back at world (320, 576).
    */
   private static final int[] spawnPoint = new int[]{320, 576, 0, 128};
   /**
    * One row of 11 values per unit index, handed to the Unit constructor; rows 0 to 8 pair with
    * teamAData and rows 9 to 17 with teamBData.
    */
   private static final int[][] unitSpawnTable = new int[][]{{320, 672, 0, 8, 320, 1104, 160, 480, 960, 1104, 0}, {272, 636, 0, 8, 213, 992, 32, 320, 768, 1104, 1}, {368, 636, 0, 8, 426, 992, 320, 608, 768, 1104, 1}, {224, 622, 0, 8, 213, 768, 32, 213, 384, 768, 2}, {416, 622, 0, 8, 426, 768, 426, 608, 384, 768, 2}, {320, 640, 0, 8, 320, 800, 213, 426, 384, 768, 2}, {176, 608, 0, 8, 106, 576, 32, 213, 48, 384, 4}, {464, 608, 0, 8, 426, 576, 426, 608, 48, 384, 4}, {320, 608, 0, 8, 320, 640, 213, 426, 48, 384, 3}, {320, 480, 4, 0, 320, 48, 160, 480, 48, 192, 0}, {272, 516, 4, 0, 426, 160, 320, 608, 48, 384, 1}, {368, 516, 4, 0, 213, 160, 32, 320, 48, 384, 1}, {416, 530, 4, 0, 426, 384, 426, 608, 384, 768, 2}, {224, 530, 4, 0, 213, 384, 32, 213, 384, 768, 2}, {320, 512, 4, 0, 320, 352, 213, 426, 384, 768, 2}, {464, 544, 4, 0, 533, 576, 426, 608, 768, 1104, 4}, {176, 544, 4, 0, 213, 576, 32, 213, 768, 1104, 4}, {320, 544, 4, 0, 320, 512, 213, 426, 768, 1104, 3}};

   /**
    * Frames left before updateCorners puts both corner tiles back to rest; lightCorner arms it at
    * 2.
    */
   public int alertTimer;

   /**
    * Frames of the centre-tile flicker: a positive count runs down on cells 189, 190, 209 and 210,
    * and a negative count runs up on cells 509, 510, 529 and 530.
    */
   private int shakeCount;
   private Sprite[] markers;
   /**
    * waypointIndex moves one step through waypoints per updateScene; markerIndex is the launcher
    * frame drawn from it, and 999 means no marker.
    */
   private int waypointIndex;
   private int markerIndex;
   private static short[] waypoints;

   /**
    * Set by setSpeed to about 7/16 of a speed stat.
    */
   public int moveSpeed;
   private static short[] offsetTable;
   public static short[] animStand;
   public static short[] animRun;
   public static short[] animHit;
   public static short[] animIdle;
   public static short[] animFall;
   public static short[] animDown;
   private static short[] pathLeft;
   private static short[] pathRight;
   /**
    * pathSide 0 runs activePath as stored from the left lane and 1 mirrors it for the right lane.
    * pathStep indexes x,y pairs, and pathOriginX and pathOriginY give the lane corner the pairs
    * are relative to.
    */
   private int pathSide;
   private short[] activePath;
   private int pathStep;
   private int pathOriginX;
   private int pathOriginY;
   /**
    * Unit being carried off by the medics; set in callMedic and cleared in stepHandFinish.
    */
   private Unit draggedUnit;
   private Sprite[] medicSprites;
   /**
    * The two medic actors, kept as the last two drawables and hidden with flag 0x80 when no carry
    * is running.
    */
   private Actor handLeft;
   private Actor handRight;
   /**
    * Step 0 to 3 of the carry-off sequence, dispatched by updateHandState.
    */
   private int swingState;
   /**
    * Slot 0 to 8 of draggedUnit within its side, used for its name message and for the bench swap
    * in replaceUnit.
    */
   private int selectedSlot;
   /**
    * Single-frame sequences; seqTable orders them so that directions 0 to 7 pick frames 6, 7, 0,
    * 1, 2, 3, 4 and 5.
    */
   private static final short[] frame6Seq = new short[]{6, -1};
   private static final short[] frame7Seq = new short[]{7, -1};
   private static final short[] frame1Seq = new short[]{1, -1};
   private static final short[] frame2Seq = new short[]{2, -1};
   private static final short[] frame3Seq = new short[]{3, -1};
   private static final short[] frame5Seq = new short[]{5, -1};
   private static final short[] frame0Seq = new short[]{0, -1};
   private static final short[] frame4Seq = new short[]{4, -1};
   /**
    * Carry sequences for the two medics; stepHandReturn gives each medic the one the other does
    * not use.
    */
   private static final short[] carrySeqA = new short[]{0, 0, 8, -2};
   private static final short[] carrySeqB = new short[]{4, 4, 9, -2};
   private static final short[][] seqTable = new short[][]{frame6Seq, frame7Seq, frame0Seq, frame1Seq, frame2Seq, frame3Seq, frame4Seq, frame5Seq};
   /**
    * handTargetX and handTargetY are where handRight walks; handOffsetX (plus or minus 26) and
    * handY place handLeft beside draggedUnit.
    */
   private int handOffsetX;
   private int handTargetX;
   private int handY;
   private int handTargetY;
   /**
    * tokenTwo and tokenThree are effect tokens placed in the upper and lower halves; tokenOne
    * carries a stat boost with frames 24 to 31.
    */
   private Sprite[] tokenSprites;
   private Actor tokenOne;
   private Actor tokenTwo;
   private Actor tokenThree;
   /**
    * pendingKind is the frame of the boost token still on the pitch and is 0 once it is picked up;
    * pendingCount counts the pickups left before a new boost token is placed.
    */
   private int pendingKind;
   private int pendingCount;
   /**
    * Ticks left for pendingAction, the effect-token kind in force (-1 for none), which belongs to
    * actionUnit's side.
    */
   private int actionDelay;
   public int pendingAction;
   public Unit actionUnit;
   /**
    * Counts down from 1000 by 60 per frame, so a round tick fires every 17 frames.
    */
   private int tickTimer;
   /**
    * Ticks per half: 20 in stage 4 and 90 otherwise.
    */
   private static int roundLength;
   private int roundTimer;
   /**
    * Ticks the ball spent in each half, counted by tallyPossession.
    */
   public static int scoreLeft;
   public static int scoreRight;
   /**
    * frameCounter value when phase reached 2, used for the 20-frame wait in finishSetPiece.
    */
   public int matchEndFrame;
   /**
    * Team points shown on the HUD; they can drop below zero when star cells are taken back.
    */
   public static int leftPoints;
   public static int rightPoints;
   /**
    * Two distinct Integer objects compared with ==. leftKey and rightKey always hold one each and
    * swap with the halves, and they decide which side a goal or star row credits.
    */
   private static final Integer keyLeftTag = new Integer(1);
   private static final Integer keyRightTag = new Integer(2);
   private Integer leftKey;
   private Integer rightKey;

   /**
    * Bonus awarded next to points by addPoints: 4 per award and per level step while the ball is
    * visible.
    */
   public static int leftBonus;
   public static int rightBonus;

   public static int leftFouls;
   public static int rightFouls;

   /**
    * Raised in stepHandFinish when a unit carried off is replaced.
    */
   public static int leftInjuries;
   public static int rightInjuries;

   /**
    * Ticks in which a unit of that side held the ball, counted by tallyPossession.
    */
   public static int leftSteals;
   public static int rightSteals;

   public static int leftMisses;
   public static int rightMisses;

   /**
    * Goals credited in checkGoalBounds to the side of selectedUnit.
    */
   public static int leftGoals;
   public static int rightGoals;

   /**
    * Multiplier level from 0 to 2, moved by updateMultiplier; addPoints adds half again at level 1
    * and doubles at level 2.
    */
   public int leftLevel;
   public int rightLevel;
   /**
    * Bits 0 to 4 mark the lit cells of each side's five-cell star row; 31 means the row is full.
    */
   private int leftMask;
   private int rightMask;
   /**
    * mapData index of the top cell of each star row: 240 is column 0, row 12 and 399 is column 19,
    * row 19. Adding 20 moves one row down.
    */
   private int leftRow;
   private int rightRow;
   /**
    * Shared state bits read with hasFlag. 0x80 pauses clocks and scoring for a restart, 0x20 runs
    * the restart intro, 8 is set while medics carry a unit and 4 while the ball follows a lane
    * path.
    */
   public static int flags;
   public int menuIndex;
   /**
    * Half counter advanced by tickRound; reaching 2 ends the match.
    */
   public int phase;
   /**
    * Orientation wanted at setupRound; the teams swap ends when it differs from unit 0's home
    * direction.
    */
   public static int seed;
   public static final int[] pushTimes = new int[]{16, 16, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 8};
   public static final int[] hitRows = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
   public static final int[] hitColumns = new int[]{8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12};
   public static final int[] hitShifts = new int[]{32, 24, 16, 8, 0, 8, 16, 24, 0, 0, 0, 0, 0, 0, 0, 0};
   public static short[] homeXTable;
   public static short[] homeYTable;
   /**
    * Maps directionBetween bits (1 for negative y, 2 for positive y, 4 for negative x, 8 for
    * positive x) to directions: 1→0, 9→1, 8→2, 10→3, 2→4, 6→5, 4→6, 5→7. Empty or opposing
    * combinations give -1.
    */
   private static final int[] directionCodes = new int[]{-1, 0, 4, -1, 6, 7, 5, -1, 2, 1, 3, -1, -1, -1, -1, -1};
   /**
    * Active unit of each side, re-picked by updateCooldowns as the one nearest the ball.
    * controlledUnit holds the ball and is null when it is loose. selectedUnit's side receives
    * star, centre and goal awards, and its stat 3 sets the ball's speed.
    */
   public static Unit leftUnit;
   public static Unit rightUnit;
   public static Unit selectedUnit;
   public static Unit controlledUnit;
   /**
    * True while a restart or carry-off runs; the ball is then not pinned to controlledUnit and the
    * camera follows the ball.
    */
   public static boolean busy;
   private int messageTimer;
   private int messageIndex;
   /**
    * Frames during which a side's active unit is not re-picked.
    */
   public int leftCooldown;
   public int rightCooldown;

   /**
    * Requires loadData and one of the static team setups first; the resource root is set before
    * loadSprites reads any file.
    */
   public GameScreen(GameScreen2 host) {
      this.host = host;
      GameScreen2.setResourceRoot("/res_0.bin");
      this.loadSprites();
      this.setupRound();
   }

   /**
    * Builds every sprite and actor. drawables receives the units in index order plus the two
    * medics at 18 and 19, and flag 0x80 is set at the end so a match opens with the restart
    * sequence.
    */
   private void loadSprites() {
      this.loadMap("amap");
      this.ballSprites = new Sprite("ball.png").splitGrid(8, 8);
      this.ballBigSprites = new Sprite("ballbig.png").splitGrid(16, 16);
      this.digitFont = new Sprite("font1.png").splitStrip(10);
      this.iconSprites = new Sprite("icons.png").splitStrip(12);
      this.markers = new Sprite("launcher.png").splitGrid(16, 16);
      this.medicSprites = new Sprite("medic.png").splitGrid(16, 16);
      // Units 0 to 8 get their own Sprite copy of each frame, while units 9 to 17 share the loaded
      // frames.
      byte[] sdata = GameScreen2.readResource("player.png");
      this.playerFrames = new Sprite(sdata, "r").splitGrid(16, 16);
      this.playerSprites = new Sprite[this.playerFrames.length];

      for(int i = 0; i < this.playerFrames.length; ++i) {
         this.playerSprites[i] = new Sprite(this.playerFrames[i]);
      }

      this.tiles = new Sprite("tiles.png").splitGrid(16, 16);
      this.tokenSprites = new Sprite("tokens.png").splitGrid(8, 8);
      this.units = new Unit[18];

      for(int i = 0; i < this.units.length; ++i) {
         short[] p;
         // Units 0 and 9 get the keeper poses; units 1 to 8 and unit 14 get startPoseA, and the
         // rest get startPoseB.
         if (i == 0) {
            p = Unit.keeperPoseA;
         } else if (i == 9) {
            p = Unit.keeperPoseB;
         } else if (i < 9 || i == 14) {
            p = Unit.startPoseA;
         } else {
            p = Unit.startPoseB;
         }

         short[] stats = new short[8];
         // A unit's eight stats are columns 2 to 9 of its team row; rows 9 to 11 stay on the bench
         // for replaceUnit.
         System.arraycopy(i < 9 ? teamAData[i] : teamBData[i - 9], 2, stats, 0, stats.length);
         this.units[i] = new Unit(this, i < 9 ? this.playerSprites : this.playerFrames, unitSpawnTable[i], p, stats);
         this.units[i].initialize();
         this.units[i].recover();
      }

      // Medics start hidden (flag 0x80) and stay so until callMedic.
      this.handLeft = new Actor(this, this.medicSprites, null, carrySeqA);
      this.handRight = new Actor(this, this.medicSprites, null, carrySeqA);
      this.handLeft.flags |= 0x80;
      this.handRight.flags |= 0x80;
      this.drawables = new Actor[20];

      for(int i = 0; i < 18; ++i) {
         this.drawables[i] = this.units[i];
      }

      this.drawables[this.drawables.length - 2] = this.handLeft;
      this.drawables[this.drawables.length - 1] = this.handRight;
      // The ball starts from spawnPoint with the loose-ball sequence animIdle.
      this.ball = new Actor(this, this.ballSprites, spawnPoint, animIdle);
      this.ball.initialize();
      this.tokenTwo = new Actor(this, this.tokenSprites, null, null);
      this.tokenThree = new Actor(this, this.tokenSprites, null, null);
      this.tokenOne = new Actor(this, this.tokenSprites, null, null);
      this.fontWidth = this.digitFont[0].width;
      this.fontHeight = this.digitFont[0].height;
      this.menuIndex = 0;
      this.alertTimer = 0;
      this.moveSpeed = 0;
      this.rightMask = 0;
      this.leftMask = 0;
      // Star rows start at column 0 for the left side and column 19 for the right; swapTeams
      // exchanges them.
      this.leftRow = 240;
      this.rightRow = 399;
      this.leftKey = keyLeftTag;
      this.rightKey = keyRightTag;
      flags |= 0x80;
      this.pendingAction = -1;
      // 999 means no launcher marker is drawn.
      this.markerIndex = 999;
      this.shakeCount = 0;
   }

   /**
    * Stage 6 gives both sides the default all-100 table; teamBData is the same array, so bench
    * swaps made by replaceUnit affect both sides.
    */
   public static final void initTeams() {
      stage = 6;
      flags = 0;
      teamAData = new short[12][];
      leftTeam = 0;
      fillTeamTable(teamAData);
      teamBData = teamAData;
      seed = 0;
   }

   /**
    * Stage 4 with teams 15 and 14 from teamTables, and flags 19 (bits 1, 2 and 16).
    */
   public static final void initFixedTeams() {
      stage = 4;
      flags = 19;
      teamAData = new short[12][];
      teamBData = new short[12][];
      leftTeam = 15;
      rightTeam = 14;
      fillTeamTableFrom(teamAData, leftTeam);
      fillTeamTableFrom(teamBData, rightTeam);
      seed = 0;
   }

   /**
    * 开始新对局
    * @param leftIndex 左方队伍编号
    * @param rightIndex 右方队伍编号
    */
   public static final void initTeamsFor(int leftIndex, int rightIndex) {
      stage = 0;
      flags = 2;
      teamAData = new short[12][];
      teamBData = new short[12][];
      leftTeam = leftIndex;
      rightTeam = rightIndex;
      // Team 0 has no teamTables entry, so it takes the default all-100 table.
      if (leftTeam == 0) {
         fillTeamTable(teamAData);
      } else {
         fillTeamTableFrom(teamAData, leftTeam);
      }

      if (rightTeam == 0) {
         fillTeamTable(teamBData);
      } else {
         fillTeamTableFrom(teamBData, rightTeam);
      }

      // Random orientation; setupRound swaps ends when it does not match unit 0.
      seed = GameScreen2.randomInt(2);
   }

   /**
    * Resets every per-match counter, the star rows, tokens and the clock, and orients the teams by
    * seed. Stage 4 starts at phase 1, so its first half ends the match.
    */
   private void setupRound() {
      if (stage == 6) {
         this.phase = 3;

         for(int i = 9; i < 18; ++i) {
            this.units[i].flags |= 0x80;
         }
      }

      if (stage == 4) {
         this.phase = 1;
         roundLength = 20;
      } else {
         roundLength = 90;
      }

      this.rightCooldown = 0;
      this.leftCooldown = 0;
      // Swapping ends here also resets both star rows and hides the ball at the centre spot.
      if (seed != this.units[0].homeDirection) {
         this.swapTeams();
      }

      // Kick-off text naming both teams.
      this.showMessage(2, Main.strings[9]);
      this.endPendingAction();
      this.resetTokenKind(this.tokenTwo);
      this.resetTokenKind(this.tokenThree);
      this.startToken(this.tokenOne);
      rightPoints = 0;
      leftPoints = 0;
      scoreRight = 0;
      scoreLeft = 0;
      rightBonus = 0;
      leftBonus = 0;
      this.rightLevel = 0;
      this.leftLevel = 0;
      rightSteals = 0;
      leftSteals = 0;
      rightFouls = 0;
      leftFouls = 0;
      rightInjuries = 0;
      leftInjuries = 0;
      rightMisses = 0;
      leftMisses = 0;
      rightGoals = 0;
      leftGoals = 0;
      this.resetLeftRow();
      this.resetRightRow();
      this.roundTimer = roundLength;
      this.tickTimer = 1000;
      this.updateUnitPositions();
   }

   /**
    * Each area centre is the midpoint rounded down to an even number: left 213 and right 426 give
    * 639 >> 1 = 319, which the mask turns into 318.
    */
   private void updateUnitPositions() {
      for(int i = 0; i < 18; ++i) {
         Unit unit = this.units[i];
         unit.areaCenterX = unit.areaLeft + unit.areaRight >> 1 & 0xfffe;
         unit.areaCenterY = unit.areaTop + unit.areaBottom >> 1 & 0xfffe;
      }
   }

   /**
    * 填入默认队伍数据，各项能力均为 100
    *
    * @param table 队伍数据
    */
   private static void fillTeamTable(short[][] table) {
      for(int i = 0; i < 12; ++i) {
         table[i] = new short[10];
         short[] row = table[i];
         // Column 0 holds the slot number and column 1 its group: 1 for slots 0 to 2, 2 for 3 to 5
         // and 3 for 6 to 11.
         row[0] = (short)(0 + i);
         if (i < 3) {
            row[1] = 1;
         } else if (i < 6) {
            row[1] = 2;
         } else {
            row[1] = 3;
         }

         for(int j = 2; j < row.length; ++j) {
            row[j] = 100;
         }
      }

   }

   /**
    * Copies eight stats per row from the team's table: slots 0 to 2 take entries 0 to 7, slots 3
    * to 5 take 8 to 15, slots 6 to 8 take 16 to 23 and bench slots 9 to 11 take 24 to 31. Columns
    * 0 and 1 are zero.
    */
   private static void fillTeamTableFrom(short[][] table, int teamIndex) {
      for(int i = 0; i < 12; ++i) {
         table[i] = new short[10];
         short[] row = table[i];
         row[0] = 0;
         row[1] = 0;
         int offset;
         if (i < 3) {
            offset = 0;
         } else if (i < 6) {
            offset = 8;
         } else if (i < 9) {
            offset = 16;
         } else {
            offset = 24;
         }

         for(int j = 0; j < 8; ++j) {
            row[j + 2] = teamTables[teamIndex][j + offset];
         }
      }

   }

   /**
    * In stage 1 with flag 1 set, holding key bit 32 or 4096 resets a negative spareCounter to 5;
    * the frame logic then runs.
    */
   public final void update() {
      if (stage == 1 && hasFlag(1) && (GameScreen2.isKeyHeld(32) || GameScreen2.isKeyHeld(4096)) && GameScreen2.spareCounter < 0) {
         GameScreen2.spareCounter = 5;
      }

      this.updateFrame();
   }

   /**
    * Map first, then actors, then the HUD over the bottom 16 rows, with the message strip drawn
    * last so it sits on top.
    */
   public final void paint(Graphics g) {
      this.paintMap(g, this.cameraX, this.cameraY);
      this.paintField(g);
      this.paintHud(g);
      this.paintMessage(g);
   }

   /**
    * Chooses lines by comparing text by reference with Main.strings entries, so callers must pass
    * the array element itself. Null clears the lines. Any other text resets the timer but keeps
    * the previous lines.
    */
   private void showMessage(int type, String text) {
      this.messageType = type;
      if (text == null) {
         this.messageLines = null;
      } else {
         this.messageTimer = 10;
         this.messageIndex = 0;
         if (text == Main.strings[7]) {
            // On screenState 2 every message gets strings[0] as an extra first line.
            if (GameScreen2.screenState == 2) {
               this.messageLines = new String[]{Main.strings[0], Main.strings[7]};
            } else {
               this.messageLines = new String[]{Main.strings[7]};
            }

         } else if (text == Main.strings[8]) {
            // strings[8] must contain a newline. The half that is exactly %U, or otherwise the
            // second half, is replaced by the name of selectedUnit's team, taken from strings[28 +
            // team].
            int split = Main.strings[8].indexOf("\n");
            String[] parts = new String[2];
            parts[0] = Main.strings[8].substring(0, split);
            parts[1] = Main.strings[8].substring(split + 1, Main.strings[8].length());
            if (parts[0].equals("%U")) {
               parts[0] = Main.strings[28 + (selectedUnit.hasFlag(8) ? leftTeam : rightTeam)];
            } else {
               parts[1] = Main.strings[28 + (selectedUnit.hasFlag(8) ? leftTeam : rightTeam)];
            }

            if (GameScreen2.screenState == 2) {
               this.messageLines = new String[]{Main.strings[0], parts[0], parts[1]};
            } else {
               this.messageLines = new String[]{parts[0], parts[1]};
            }

         } else {
            if (text == Main.strings[9]) {
               // Kick-off lines: left team name, text, then the right team name, which is empty in
               // stage 6.
               this.messageLines = new String[]{Main.strings[28 + leftTeam], Main.strings[9], stage != 6 ? Main.strings[28 + rightTeam] : ""};
            } else {
               if (text == Main.strings[6]) {
                  // Carry-off notice: the slot's name from strings[50 + selectedSlot], then the
                  // text.
                  this.messageLines = new String[]{Main.strings[50 + this.selectedSlot], Main.strings[6]};
                  return;
               }

               // Round-end texts: the text, then strings[2], then both point totals padded to
               // three digits through Main.format pattern 3.
               if (text == Main.strings[4] || text == Main.strings[1]) {
                  this.messageLines = new String[3];
                  this.messageLines[0] = text;
                  this.messageLines[1] = Main.strings[2];
                  this.messageLines[2] = Main.format(3, new String[]{formatThreeDigits(leftPoints), formatThreeDigits(rightPoints)});
                  return;
               }
            }

         }
      }
   }

   /**
    * Drawn only while flag 0x80 is set. One line at a time appears in a 10-pixel strip at the top,
    * centred with anchor 17 (HCENTER plus TOP), and the line advances every 10 paints and wraps to
    * the first.
    */
   private void paintMessage(Graphics g) {
      if (hasFlag(128)) {
         if (this.messageType != -1) {
            if (this.messageType == 2 && this.messageLines != null) {
               g.setColor(2184530);
               g.fillRect(0, 0, 128, 10);
               g.setFont(BaseCanvas.font);
               g.setColor(16759552);
               g.drawString(this.messageLines[this.messageIndex], 64, 1, 17);
               --this.messageTimer;
               if (this.messageTimer == 0) {
                  this.messageTimer = 10;
                  ++this.messageIndex;
                  if (this.messageIndex >= this.messageLines.length) {
                     this.messageIndex = 0;
                  }
               }
            }

         }
      }
   }

   /**
    * 画场地用
    * @param g 绘图设备
    */
   private void paintField(Graphics g) {
      int x;
      int y;
      // Launcher marker at the fixed map point (152, 280).
      if (this.markerIndex != 999) {
         x = 152 - this.cameraX;
         y = 280 - this.cameraY;
         this.markers[this.markerIndex].draw(g, x, y);
      }

      // Tokens are drawn before all actors, so they always lie underneath.
      this.tokenTwo.draw(g, this.cameraX, this.cameraY);
      this.tokenThree.draw(g, this.cameraX, this.cameraY);
      this.tokenOne.draw(g, this.cameraX, this.cameraY);
      this.sortSprites();
      // Ball and player order: a held ball goes over the players when the holder faces direction 3
      // to 5 (towards positive y) and under them otherwise. A loose ball on frames 0 to 2 goes
      // over them when grounded and under them when not; higher frames go over.
      if (!busy && controlledUnit != null) {
         if (controlledUnit.hasFlag(2)) {
            if (controlledUnit.direction >= 3 && controlledUnit.direction <= 5) {
               this.paintSprites(g);
               this.paintBall(g);
            } else {
               this.paintBall(g);
               this.paintSprites(g);
            }
         } else {
            this.paintSprites(g);
            this.paintBall(g);
         }
      } else if (this.ball.frameIndex <= 2) {
         if (this.ball.isGrounded()) {
            this.paintSprites(g);
            this.paintBall(g);
         } else {
            this.paintBall(g);
            this.paintSprites(g);
         }
      } else {
         this.paintSprites(g);
         this.paintBall(g);
      }

      // Icons over the active units blink with bit value 4 of frameCounter (four frames on, four
      // off) and appear only outside restarts; each is centred on its unit above offsetY.
      if (!hasFlag(128) && (GameScreen2.frameCounter & 4) != 0) {
         int unitX = leftUnit.posX;
         int unitY = leftUnit.posY;
         int halfX = unitX >> 1;
         int halfY = unitY >> 1;
         x = halfX - this.cameraX - (this.iconSprites[0].width >> 1);
         y = halfY + leftUnit.offsetY - 8 - this.iconSprites[0].height - this.cameraY - 2;
         // Index 5 marks an active unit that does not hold the ball.
         int iconIndex = leftUnit == controlledUnit ? leftUnit.iconIndex : 5;
         this.iconSprites[iconIndex + 6].draw(g, x, y);
         // In stage 6 the right side has no icon.
         if (stage != 6) {
            unitX = rightUnit.posX;
            unitY = rightUnit.posY;
            halfX = unitX >> 1;
            halfY = unitY >> 1;
            x = halfX - this.cameraX - (this.iconSprites[0].width >> 1);
            y = halfY + rightUnit.offsetY - 8 - this.iconSprites[0].height - this.cameraY - 2;
            iconIndex = rightUnit == controlledUnit ? rightUnit.iconIndex : 5;
            this.iconSprites[iconIndex].draw(g, x, y);
         }
      }

   }

   /**
    * A ball with flag 8, set by a corner rebound, draws frame + 11, and the index is then restored
    * so the logic never sees the shift.
    */
   private void paintBall(Graphics g) {
      if (this.ball.hasFlag(8)) {
         this.ball.frameIndex += 11;
         this.ball.draw(g, this.cameraX, this.cameraY);
         this.ball.frameIndex -= 11;
      } else {
         this.ball.draw(g, this.cameraX, this.cameraY);
      }

   }

   /**
    * Draws all 20 drawables in their sorted order, so later entries cover earlier ones.
    */
   private void paintSprites(Graphics g) {
      for(int i = 0; i < 20; ++i) {
         this.drawables[i].draw(g, this.cameraX, this.cameraY);
      }

   }

   /**
    * Bubble sort by posY so actors further down the pitch draw on top; an actor with flag 16 sorts
    * as if 16 higher. Swaps happen only on a strict greater, so equal keys keep their order.
    */
   private void sortSprites() {
      boolean changed;
      do {
         changed = false;

         for(int i = 0; i < 19; ++i) {
            Actor first = this.drawables[i];
            Actor second = this.drawables[i + 1];
            int v1 = first.posY;
            if (first.hasFlag(16)) {
               v1 -= 16;
            }

            int v2 = second.posY;
            if (second.hasFlag(16)) {
               v2 -= 16;
            }

            if (v1 > v2) {
               this.drawables[i] = second;
               this.drawables[i + 1] = first;
               changed = true;
            } else {
               this.drawables[i] = first;
               this.drawables[i + 1] = second;
            }
         }
      } while(changed);

   }

   /**
    * 逻辑循环 - 游戏用
    */
   private void updateFrame() {
      // During a restart the set piece and the intro run first.
      if (hasFlag(128)) {
         this.finishSetPiece();
         this.updateIntro();
      }

      // Ball rules run only while the ball itself is visible: lane paths, warps, stars, centre
      // spots, corners, distances to the ball and active-unit picks.
      if (!this.ball.hasFlag(128)) {
         this.ball.step();
         this.checkSideSwitch();
         this.followPath();
         this.checkWarp();
         this.checkStars();
         this.checkMidfield();
         this.updateCorners();
         this.updatePathing();
         this.updateCooldowns();
      }

      // From here everything runs every frame, restarts included.
      this.updateHandState();
      this.computeDistances();
      this.updateScene();
      this.checkGoalBounds();
      this.updateBalls();
      Actor focus;
      if (controlledUnit != null && !busy) {
         if (!hasFlag(128)) {
            // 持球时球跟随球员，按当前帧的偏移表放置
            this.ball.posX = controlledUnit.posX;
            this.ball.posY = controlledUnit.posY;
            this.ball.velX = controlledUnit.velX;
            this.ball.velY = controlledUnit.velY;
            // offsetTable holds an x,y pair per unit frame. With offsetX and offsetY 0, entry (12,
            // 10) and ball frame 1, the ball sits 4 right and 2 down of the unit; ball frame 0
            // shifts it a further 4 up and left.
            int offsetIndex = controlledUnit.frameIndex << 1;
            int dx = controlledUnit.offsetX + offsetTable[offsetIndex] - 8;
            int dy = controlledUnit.offsetY + offsetTable[offsetIndex + 1] - 8;
            if (this.ball.frameIndex == 0) {
               dx -= 4;
               dy -= 4;
            }

            this.ball.posX += dx;
            this.ball.posY += dy;
         }

         // The camera follows the holder, or the ball when it is loose or during a restart.
         focus = controlledUnit;
      } else {
         focus = this.ball;
      }

      this.updateCamera(focus);
      this.tickRound();
   }

   /**
    * Runs once every 17 frames: 1000 drops to 40 after 16 frames and to -20 on the 17th, and it
    * then refills to 1000.
    */
   private void tickRound() {
      this.tickTimer -= 60;
      if (this.tickTimer > 0) {
         return;
      }

      this.tickTimer = 1000;
      // Full star rows are cashed even during a restart.
      this.checkStarRows();
      if (!hasFlag(128)) {
         --this.roundTimer;
         this.tallyPossession();
      }

      // A token effect lasts actionDelay ticks and is then undone.
      if (this.pendingAction != -1 && --this.actionDelay == 0) {
         this.endPendingAction();
      }

      if (!hasFlag(128) && this.roundTimer == 0) {
         if (this.roundTimer == 0) {
            // A half ends: the teams swap ends, play stops for a restart and the clock refills.
            // Phase 2 records the frame, clears keys and shows the final text.
            this.swapTeams();
            ++this.phase;
            this.roundTimer = roundLength;
            flags |= 0x80;
            if (this.phase == 2) {
               this.matchEndFrame = GameScreen2.frameCounter;
               GameScreen2.clearKeys();
               this.showMessage(2, Main.strings[4]);
               return;
            }

            this.showMessage(2, Main.strings[1]);
         }
      }
   }

   /**
    * Exchanges every placement field between unit i and unit i + 9, then swaps star rows and goal
    * keys, which also clears both star masks. Stats, sprites and flags stay with their units.
    */
   private void swapTeams() {
      int i = 9;
      while (i-- != 0) {
         Unit home = this.units[0 + i];
         Unit away = this.units[9 + i];
         int areaLeft = home.areaLeft;
         home.areaLeft = away.areaLeft;
         away.areaLeft = areaLeft;
         int areaRight = home.areaRight;
         home.areaRight = away.areaRight;
         away.areaRight = areaRight;
         int areaTop = home.areaTop;
         home.areaTop = away.areaTop;
         away.areaTop = areaTop;
         int areaBottom = home.areaBottom;
         home.areaBottom = away.areaBottom;
         away.areaBottom = areaBottom;
         int anchorX = home.anchorX;
         home.anchorX = away.anchorX;
         away.anchorX = anchorX;
         int anchorY = home.anchorY;
         home.anchorY = away.anchorY;
         away.anchorY = anchorY;
         int homeX = home.homeX;
         home.homeX = away.homeX;
         away.homeX = homeX;
         int homeY = home.homeY;
         home.homeY = away.homeY;
         away.homeY = homeY;
         int homeDirection = home.homeDirection;
         home.homeDirection = away.homeDirection;
         away.homeDirection = homeDirection;
      }

      this.updateUnitPositions();
      int row = this.leftRow;
      this.leftRow = this.rightRow;
      this.rightRow = row;
      Integer key = this.leftKey;
      this.leftKey = this.rightKey;
      this.rightKey = key;
      this.resetLeftRow();
      this.resetRightRow();
      // The ball is hidden at the centre spot until the restart shows it again.
      this.ball.flags |= 0x80;
      this.ball.posX = 320;
      this.ball.posY = 576;
   }

   /**
    * Counts one tick for the side whose half holds the ball: while unit 0's home direction is 0,
    * posY above 576 counts for the right and anything else for the left, and this reverses after a
    * swap.
    */
   private void tallyPossession() {
      if (this.ball.posY > 576) {
         if (units[0].homeDirection == 0) {
            ++scoreRight;
         } else {
            ++scoreLeft;
         }
      } else if (units[0].homeDirection == 0) {
         ++scoreLeft;
      } else {
         ++scoreRight;
      }

      // The side holding the ball this tick also gains a count.
      if (controlledUnit != null) {
         if (controlledUnit.hasFlag(8)) {
            ++leftSteals;
         } else {
            ++rightSteals;
         }
      }

   }

   /**
    * Restart driver, run every frame while flag 0x80 is set and until it sets 0x20.
    */
   private void finishSetPiece() {
      if (!hasFlag(32)) {
         if (controlledUnit != null) {
            // A holder still flagged 1 postpones the restart.
            if (controlledUnit.hasFlag(1)) {
               return;
            }

            // With no message showing, the kick-off text returns (except during a carry) and any
            // token effect ends.
            if (this.messageLines == null) {
               if (!hasFlag(8)) {
                  this.showMessage(2, Main.strings[9]);
               }

               this.endPendingAction();
            }
         }

         busy = true;
         // Nothing proceeds until the camera has settled back on the centre spot (cameraY 232).
         if (this.cameraY == 232) {
            this.ball.flags |= 0x80;
            // After the final half, any key on screenState 3 ends the match; otherwise screenState
            // 3 starts 20 frames after the end unless a carry is running.
            if (this.phase == 2) {
               if (GameScreen2.screenState == 3) {
                  if (GameScreen2.consumeAnyKey()) {
                     this.host.endMatch(false);
                     return;
                  }
               } else if (Math.abs(GameScreen2.frameCounter - this.matchEndFrame) > 20 && !hasFlag(8)) {
                  GameScreen2.clearKeys();
                  GameScreen2.screenState = 3;
               }
            }

            // 所有球员回到初始位置后才开球
            for(int i = 0; i < 18; ++i) {
               // Every unit not hidden by flag 0x80 must be at its home position and facing its
               // home direction.
               Unit unit;
               if (!(unit = this.units[i]).hasFlag(128) && (unit.posX != unit.homeX || unit.posY != unit.homeY || unit.direction != unit.homeDirection)) {
                  return;
               }
            }

            // Starts the intro: the marker walk from waypoint 0, flag 0x20, the ball hidden and
            // still at the centre spot, and any lane path cancelled.
            this.waypointIndex = 0;
            this.markerIndex = waypoints[this.waypointIndex];
            busy = false;
            controlledUnit = null;
            flags |= 32;
            this.ball.flags |= 0x80;
            this.ball.posX = 320;
            this.ball.posY = 576;
            this.ball.velY = 0;
            this.ball.velX = 0;
            flags &= ~4;
            BaseCanvas.playSound(3);
            GameScreen2.clearHeldDirections();
         }

      }
   }

   /**
    * Waits until the marker walk reaches waypoint 19, then drops the ball with animDown, draws big
    * frames from tick 11 until tick 21, and then ends the restart. After phase 2 flag 0x80 stays
    * set, so play does not resume.
    */
   private void updateIntro() {
      if (hasFlag(32)) {
         if (this.waypointIndex < 19) {
            return;
         }

         if (this.waypointIndex == 19) {
            this.ball.flags &= ~0x80;
            this.ball.sequence = animDown;
            this.ball.tick = 0;
         }

         if (this.ball.tick < 11) {
            return;
         }

         if (this.ball.tick == 11) {
            this.ball.sprites = this.ballBigSprites;
            return;
         }

         if (this.ball.tick == 21) {
            this.ball.sprites = this.ballSprites;
            if (this.phase != 2) {
               flags &= ~0x80;
            }

            flags &= ~0x20;
            GameScreen2.clearKeys();
            this.markerIndex = 999;
         }
      }

   }

   /**
    * A loose ball not on a lane path moves at 24 on frames above 2 and 32 otherwise; a held ball
    * is placed by updateFrame instead. Units and medics always pass 48.
    */
   private void updateBalls() {
      if (controlledUnit == null && !hasFlag(4)) {
         if (this.ball.frameIndex > 2) {
            this.ball.move(24);
         } else {
            this.ball.move(32);
         }
      }

      for(int i = 0; i < 18; ++i) {
         this.units[i].move(48);
      }

      this.handLeft.move(48);
      this.handRight.move(48);
   }

   /**
    * Fills a 9 by 9 table mirrored into both sides' distances arrays. Both counters advance even
    * for units flagged 64, so such a unit's entries keep their last values.
    */
   private void computeDistances() {
      if (!hasFlag(128)) {
         int homeIndex = 0;

         for(int i = 0; i < 9; ++i) {
            Unit home;
            if (!(home = this.units[i]).hasFlag(64)) {
               int awayIndex = 0;

               for(int m = 9; m < 18; ++m) {
                  Unit away;
                  if (!(away = this.units[m]).hasFlag(64)) {
                     short distance = (short)home.distanceTo(away.posX, away.posY);
                     home.distances[awayIndex] = distance;
                     away.distances[homeIndex] = distance;
                  }

                  ++awayIndex;
               }
            }

            ++homeIndex;
         }

      }
   }

   /**
    * ballDistance measures each unit's distance to the holder, or to the loose ball, for
    * nearestUnit.
    */
   private void updatePathing() {
      if (!hasFlag(128)) {
         int targetX;
         int targetY;
         if (controlledUnit != null) {
            targetX = controlledUnit.posX;
            targetY = controlledUnit.posY;
         } else {
            targetX = this.ball.posX;
            targetY = this.ball.posY;
         }

         for(int i = 0; i < 18; ++i) {
            this.units[i].ballDistance = this.units[i].distanceTo(targetX, targetY);
            this.units[i].updateVisibility(this.cameraX, this.cameraY);
         }

      }
   }

   /**
    * Cooldowns tick down every frame; re-picking happens only outside restarts.
    */
   private void updateCooldowns() {
      if (this.leftCooldown > 0) {
         --this.leftCooldown;
      }

      if (this.rightCooldown > 0) {
         --this.rightCooldown;
      }

      if (!hasFlag(128)) {
         Unit previousLeft = leftUnit;
         Unit previousRight = rightUnit;
         // A side is re-picked only when its cooldown is 0 and its current active unit is not
         // holding the ball.
         if (this.leftCooldown == 0 && (controlledUnit == null || controlledUnit != leftUnit)) {
            leftUnit = this.nearestUnit(0);
         }

         if (this.rightCooldown == 0 && (controlledUnit == null || controlledUnit != rightUnit)) {
            rightUnit = this.nearestUnit(9);
         }

         // A new pick starts a 10-frame lock unless flag 1 (left) or 2 (right) is set or the pick
         // is selectedUnit; only a left change clears held directions.
         if (leftUnit != previousLeft) {
            if (!hasFlag(1) && leftUnit != selectedUnit) {
               this.leftCooldown = 10;
            }

            GameScreen2.clearHeldDirections();
         }

         if (rightUnit != previousRight) {
            if (!hasFlag(2) && rightUnit != selectedUnit) {
               this.rightCooldown = 10;
            }

         }
      }
   }

   /**
    * Scans the nine units from first. Using <= lets later units win ties, and since every distance
    * is at most Integer.MAX_VALUE it never returns null.
    */
   private Unit nearestUnit(int first) {
      int end = first + 9;
      int best = Integer.MAX_VALUE;
      Unit nearest = null;

      for(int i = first; i < end; ++i) {
         if (this.units[i].ballDistance <= best) {
            best = this.units[i].ballDistance;
            nearest = this.units[i];
         }
      }

      return nearest;
   }

   /**
    * Updates units alternately across the sides (0, 9, 1, 10 and so on), then advances the marker,
    * runs the centre flicker, updates tokens and animates the ball and medics.
    */
   private void updateScene() {
      int tile;
      for(tile = 0; tile < 9; ++tile) {
         this.units[0 + tile].update();
         this.units[9 + tile].update();
      }

      // The marker advances one waypoint per frame and stays on the last one.
      if (this.markerIndex != 999) {
         if (this.waypointIndex < waypoints.length - 1) {
            ++this.waypointIndex;
         }

         this.markerIndex = waypoints[this.waypointIndex];
      }

      if (this.shakeCount != 0) {
         // A count of 3 shows tiles 124 to 127 for two frames, then 120 to 123 on the frame where
         // the magnitude is 1, which ends the flicker.
         tile = Math.abs(this.shakeCount) == 1 ? 120 : 124;
         if (this.shakeCount > 0) {
            this.setMapCell(189, tile++);
            this.setMapCell(190, tile++);
            this.setMapCell(209, tile++);
            this.setMapCell(210, tile);
            --this.shakeCount;
         } else {
            this.setMapCell(509, tile++);
            this.setMapCell(510, tile++);
            this.setMapCell(529, tile++);
            this.setMapCell(530, tile);
            ++this.shakeCount;
         }
      }

      this.updateToken(this.tokenTwo);
      this.updateToken(this.tokenThree);
      this.updateTokenTimer(this.tokenOne);
      this.ball.animate();
      this.handLeft.animate();
      this.handRight.animate();
   }

   /**
    * Halves world coordinates and tests them against the 128 by 112 view, edges included: world
    * (400, 500) with camera (96, 232) gives (104, 18), which is on screen.
    */
   public final boolean isOnScreen(int u, int v) {
      int halfX = u >> 1;
      int halfY = v >> 1;
      int sy;
      if ((sy = halfY - this.cameraY) >= 0 && sy <= 112) {
         int sx;
         if ((sx = halfX - this.cameraX) >= 0 && sx <= 128) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Only the low four bits are used; see directionCodes for the mapping.
    */
   public final int directionCode(int bits) {
      return directionCodes[bits & 15];
   }

   /**
    * An axis counts only when it exceeds half of the other. dx 10, dy 3 gives only bit 8, which is
    * direction 2; dx 10, dy 6 gives bits 2 and 8, which is direction 3. Equal points give 0.
    */
   public final int directionBetween(int x1, int y1, int x2, int y2) {
      int code = 0;
      int dx = x2 - x1;
      int dy = y2 - y1;
      int halfDx = Math.abs(dx) >> 1;
      int halfDy = Math.abs(dy) >> 1;
      if (dy > halfDx) {
         code = 2;
      } else if (dy < -halfDx) {
         code = 1;
      }

      if (dx > halfDy) {
         code |= 8;
      } else if (dx < -halfDy) {
         code |= 4;
      }

      return code;
   }

   /**
    * True when key equals either 16-bit half of component; the upper half is read without sign.
    */
   public final boolean hasComponent(int component, int key) {
      if (key != (component & 0xffff)) {
         if (key == (component >> 16 & 0xffff)) {
            return true;
         }
      } else {
         return true;
      }

      return false;
   }

   /**
    * Exchanges the two 16-bit halves: 0x00010002 becomes 0x00020001.
    */
   public final int swapHalves(int value) {
      return (value & 0xffff) << 16 | value >> 16 & 0xffff;
   }

   /**
    * A loose ball on frames 0 to 2 that passes a side edge within y 355 to 385 or 767 to 797
    * reappears at the other edge (x below 32 goes to 608, above 608 goes to 32). Its speed resets
    * from selectedUnit's stat 3, and directions 0 and 4 also get a fresh velocity.
    */
   private void checkWarp() {
      if (controlledUnit != null || this.ball.frameIndex > 2) {
         return;
      }

      if ((this.ball.posY < 355 || this.ball.posY > 385) && (this.ball.posY < 767 || this.ball.posY > 797)) {
         return;
      }

      if (this.ball.posX < 32) {
         this.ball.posX = 608;
      } else {
         if (this.ball.posX <= 608) {
            return;
         }

         this.ball.posX = 32;
      }

      this.setSpeed(selectedUnit.stats[3]);
      if ((this.ball.direction & 3) == 0) {
         this.ball.velX = Actor.vectors[128 + (this.ball.direction << 1)];
         this.ball.velY = Actor.vectors[128 + (this.ball.direction << 1) + 1];
      }

      BaseCanvas.playSound(3);
   }

   /**
    * counter gets half the stat and moveSpeed gets 1/4 + 1/8 + 1/16 of it: stat 100 gives counter
    * 50 and 25 + 12 + 6 = 43.
    */
   public final void setSpeed(int speed) {
      this.ball.counter = speed >> 1;
      this.moveSpeed = (speed >> 2) + (speed >> 3) + (speed >> 4);
   }

   private void updateCorners() {
      if (this.alertTimer != 0) {
         --this.alertTimer;
         if (this.alertTimer == 0) {
            this.lightCorner(540, false);
            this.lightCorner(179, false);
         }
      }

      // Corners react to a loose ball on frames 0 to 2, or to one held by a unit in mode 1.
      if (controlledUnit == null || controlledUnit.mode == 1) {
         if (this.ball.frameIndex <= 2) {
            this.checkCorner(540);
            this.checkCorner(179);
         }
      }
   }

   /**
    * Cell 540 (column 0, row 27) pairs with world corner (20, 880), and cell 179 (column 19, row
    * 8) with (620, 272). Halving a corner gives its tile: (20, 880) is pixel (10, 440), which is
    * column 0, row 27.
    */
   private void checkCorner(int cell) {
      int cornerX;
      int cornerY;
      if (cell == 540) {
         cornerX = 20;
         cornerY = 880;
      } else {
         cornerX = 620;
         cornerY = 272;
      }

      // The ball must lie within 15 of the corner on both axes.
      if (this.isFarther(cornerX, cornerY, this.ball.posX, this.ball.posY, 15)) {
         return;
      }

      this.lightCorner(cell, true);
      int dir;
      // The ball rebounds in the direction from the corner towards it, snapped to x 32 or 608 and
      // drawn with the shifted frames (flag 8). The sound plays even when the ball sits exactly on
      // the corner.
      if ((dir = this.directionBetween(cornerX, cornerY, this.ball.posX, this.ball.posY)) != 0) {
         this.ball.posX = this.ball.posX <= 320 ? 32 : 608;
         this.ball.flags |= 8;
         this.ball.direction = this.directionCode(dir);
         this.ball.velX = Actor.vectors[128 + (this.ball.direction << 1)];
         this.ball.velY = Actor.vectors[128 + (this.ball.direction << 1) + 1];
         this.ball.tick = 0;
         this.setSpeed(selectedUnit.stats[3]);
      }

      BaseCanvas.playSound(3);
   }

   /**
    * Uses tile 70 or 68 for cell 540 and 71 or 69 for the other corner, and arms the 2-frame
    * reset.
    */
   private void lightCorner(int cell, boolean active) {
      if (cell == 540) {
         this.setMapCell(cell, active ? 70 : 68);
      } else {
         this.setMapCell(cell, active ? 71 : 69);
      }

      this.alertTimer = 2;
   }

   /**
    * Handles the two side lanes: the left lane covers x 24 to 63 and y 576 to 640, the right lane
    * x 577 to 616 and y 512 to 576.
    */
   private void checkSideSwitch() {
      if (controlledUnit != null || hasFlag(4) || this.ball.frameIndex > 2) {
         return;
      }

      if (this.ball.posX < 24 || this.ball.posX > 616) {
         return;
      }

      int backX;
      int backY;
      if (this.ball.posX < 64) {
         if (this.ball.posY > 640 || this.ball.posY < 576) {
            return;
         }

         // 球径直滚入侧面通道时沿预设路径移动
         if (this.ball.posX >= 48 && (this.ball.direction == 0 || this.ball.direction == 4)) {
            flags |= 4;
            // Path mode uses origin (0, 576); direction 0 takes pathLeft and direction 4 takes
            // pathRight, and the right lane reverses this choice.
            this.activePath = this.ball.direction == 0 ? pathLeft : pathRight;
            this.ball.sequence = animFall;
            this.ball.tick = 0;
            this.pathStep = 0;
            this.pathOriginX = 0;
            this.pathOriginY = 576;
            this.pathSide = 0;
            return;
         }

         // Otherwise the ball bounces. The point two velocity steps back shows where it came from:
         // coming from x 64 or more reverses x, and coming from outside y 576 to 640 reverses y.
         backX = this.ball.posX - (this.ball.velX << 1);
         backY = this.ball.posY - (this.ball.velY << 1);
         if (backX >= 64) {
            this.ball.velX = -this.ball.velX;
            this.ball.direction = Actor.mirrorX[this.ball.direction];
         }

         if (backY >= 576 && backY <= 640) {
            return;
         }

         this.ball.velY = -this.ball.velY;
         this.ball.direction = Actor.mirrorY[this.ball.direction];
      } else {
         if (this.ball.posX <= 576) {
            return;
         }

         if (this.ball.posY > 576 || this.ball.posY < 512) {
            return;
         }

         // Right-lane path mode uses origin (640, 512) and pathSide 1, so followPath mirrors the
         // pairs.
         if (this.ball.posX <= 592 && (this.ball.direction == 0 || this.ball.direction == 4)) {
            flags |= 4;
            this.activePath = this.ball.direction == 0 ? pathRight : pathLeft;
            this.ball.sequence = animFall;
            this.ball.tick = 0;
            this.pathStep = 0;
            this.pathOriginX = 640;
            this.pathOriginY = 512;
            this.pathSide = 1;
            return;
         }

         // Same bounce test for the right lane, against x 576 and the band y 512 to 576.
         backX = this.ball.posX - (this.ball.velX << 1);
         backY = this.ball.posY - (this.ball.velY << 1);
         if (backX <= 576) {
            this.ball.velX = -this.ball.velX;
            this.ball.direction = Actor.mirrorX[this.ball.direction];
         }

         if (backY < 512 || backY > 576) {
            this.ball.velY = -this.ball.velY;
            this.ball.direction = Actor.mirrorY[this.ball.direction];
            return;
         }
      }

   }

   /**
    * Walks activePath as x,y offsets from the lane origin, one pair per frame, until a (0, 0)
    * pair. On the right side x is negated and y mirrored in the 64-unit band, so pair (10, 20)
    * lands at (630, 556).
    */
   private void followPath() {
      if (hasFlag(4)) {
         int stepX = this.activePath[this.pathStep];
         int stepY = this.activePath[this.pathStep + 1];
         // Leaving the path restores the loose-ball sequence and speed and sends the ball on at
         // vertical speed 8, keeping its previous sign.
         if (stepX == 0 && stepY == 0) {
            this.setSpeed(selectedUnit.stats[3]);
            flags &= ~4;
            this.ball.sequence = animIdle;
            this.ball.tick = 0;
            this.ball.velY = this.ball.velY < 0 ? -8 : 8;
         } else {
            this.pathStep += 2;
            if (this.pathSide == 1) {
               stepX = -stepX;
               stepY = 64 - stepY;
            }

            this.ball.posX = stepX + this.pathOriginX;
            this.ball.posY = stepY + this.pathOriginY;
            // pathStep 44 is reached after the 22nd pair; it plays a sound and shifts the
            // multiplier.
            if (this.pathStep == 44) {
               BaseCanvas.playSound(5);
               this.updateMultiplier();
            }
         }

      }
   }

   /**
    * Tug of war in favour of selectedUnit's side: it first lowers the other side's level to 0,
    * then raises its own up to 2. From left 0 and right 2, four passes by the left give right 1,
    * right 0, left 1, left 2.
    */
   private void updateMultiplier() {
      if (selectedUnit.hasFlag(8)) {
         if (rightLevel != 0) {
            --rightLevel;
            showMultiplier(2, rightLevel);
         } else if (this.leftLevel < 2) {
            ++this.leftLevel;
            showMultiplier(1, this.leftLevel);
         }
      } else if (this.leftLevel != 0) {
         --this.leftLevel;
         showMultiplier(1, this.leftLevel);
      } else if (this.rightLevel < 2) {
         ++this.rightLevel;
         showMultiplier(2, this.rightLevel);
      }

   }

   /**
    * Shows level 0 to 2 with a tile pair: cells 360 and 359 for side 1, cells 380 and 339 for side
    * 2.
    */
   private void showMultiplier(int side, int level) {
      if (side == 1) {
         if (level == 0) {
            this.setMapCell(360, 60);
            this.setMapCell(359, 67);
         } else if (level == 1) {
            this.setMapCell(360, 80);
            this.setMapCell(359, 76);
         } else {
            this.setMapCell(360, 81);
            this.setMapCell(359, 77);
         }
      } else if (level == 0) {
         this.setMapCell(380, 62);
         this.setMapCell(339, 65);
      } else if (level == 1) {
         this.setMapCell(380, 82);
         this.setMapCell(339, 78);
      } else {
         this.setMapCell(380, 83);
         this.setMapCell(339, 79);
      }

   }

   /**
    * Called once per tick; a full row (mask 31, all five cells) is reset for 10 points. Only one
    * side can cash in per tick, and the left is checked first.
    */
   private void checkStarRows() {
      if (this.leftMask == 31) {
         this.resetLeftRow();
         this.addPoints(keyLeftTag, 10);
      } else if (this.rightMask == 31) {
         this.resetRightRow();
         this.addPoints(keyRightTag, 10);
      }

   }

   private void resetLeftRow() {
      for(int i = 0; i < 5; ++i) {
         // The unlit tile depends on which column the row is in: 72 at column 0 and 85 at column
         // 19.
         this.setMapCell(this.leftRow + i * 20, this.leftRow == 240 ? 72 : 85);
      }

      this.leftMask = 0;
   }

   private void resetRightRow() {
      for(int i = 0; i < 5; ++i) {
         // Same for the right row, with unlit tiles 74 and 87.
         this.setMapCell(this.rightRow + i * 20, this.rightRow == 240 ? 74 : 87);
      }

      this.rightMask = 0;
   }

   /**
    * A ball at the left edge (x 32 or less, y 384 to 543) or the right edge (x 608 or more, y 608
    * to 767) picks slot (y - base) >> 5: y 450 gives 66 >> 5 = 2, the third cell.
    */
   private void checkStars() {
      if (controlledUnit == null || controlledUnit.mode == 1) {
         int slot;
         int tileBase;
         if (this.ball.posX <= 32) {
            if (this.ball.posY < 384 || this.ball.posY >= 544) {
               return;
            }

            slot = this.ball.posY - 384 >> 5;
            tileBase = 240;
         } else {
            if (this.ball.posX < 608) {
               return;
            }

            if (this.ball.posY < 608 || this.ball.posY >= 768) {
               return;
            }

            slot = this.ball.posY - 608 >> 5;
            tileBase = 399;
         }

         // Touching its own side's row lights the cell for 2 points, once per cell. Touching the
         // other row unlights a lit opposing cell and takes 2 points directly, with no multiplier
         // or bonus.
         if (selectedUnit.hasFlag(8)) {
            if (tileBase == this.leftRow) {
               if ((this.leftMask & 1 << slot) == 0) {
                  this.leftMask |= 1 << slot;
                  this.setMapCell(tileBase + slot * 20, this.ball.posX < 320 ? 73 : 84);
                  this.addPoints(keyLeftTag, 2);
               }
            } else if ((this.rightMask & 1 << slot) != 0) {
               this.rightMask &= ~(1 << slot);
               this.setMapCell(tileBase + slot * 20, this.ball.posX < 320 ? 74 : 87);
               rightPoints -= 2;
               BaseCanvas.playSound(3);
            }
         } else if (tileBase == this.rightRow) {
            if ((this.rightMask & 1 << slot) == 0) {
               this.rightMask |= 1 << slot;
               this.setMapCell(tileBase + slot * 20, this.ball.posX < 320 ? 75 : 86);
               this.addPoints(keyRightTag, 2);
            }
         } else if ((this.leftMask & 1 << slot) != 0) {
            this.leftMask &= ~(1 << slot);
            this.setMapCell(tileBase + slot * 20, this.ball.posX < 320 ? 72 : 85);
            leftPoints -= 2;
            BaseCanvas.playSound(3);
         }

      }
   }

   /**
    * Adds points plus a bonus of 4, or 0 while the ball is hidden. Level 1 adds half the points
    * again and level 2 adds them twice, so 10 points give 15 or 20, 2 points at level 1 give 3,
    * and the bonus grows to 8.
    */
   private void addPoints(Integer key, int points) {
      int bonus = this.ball.hasFlag(128) ? 0 : 4;
      // Keys are compared by identity, so only keyLeftTag and keyRightTag themselves match.
      if (key == keyLeftTag) {
         leftPoints += points;
         leftBonus += bonus;
         if (this.leftLevel == 1) {
            leftPoints += points >> 1;
            leftBonus += bonus;
         } else if (this.leftLevel == 2) {
            leftPoints += points;
            leftBonus += bonus;
         }
      } else if (key == keyRightTag) {
         rightPoints += points;
         rightBonus += bonus;
         if (this.rightLevel == 1) {
            rightPoints += points >> 1;
            rightBonus += bonus;
         } else if (this.rightLevel == 2) {
            rightPoints += points;
            rightBonus += bonus;
         }
      }

   }

   /**
    * A loose ball on frames 0 to 2 between x 272 and 368 scores when it passes y 32 moving up
    * (leftKey's goal) or y 1120 moving down (rightKey's goal), unless token action 8 shuts that
    * goal.
    */
   private void checkGoalBounds() {
      if (controlledUnit != null || hasFlag(128) || this.ball.frameIndex > 2) {
         return;
      }

      if (this.ball.posX < 272 || this.ball.posX > 368) {
         return;
      }

      Integer goalKey;
      if (this.ball.posY < 32 && this.ball.velY < 0) {
         goalKey = this.leftKey;
      } else {
         if (this.ball.posY <= 1120 || this.ball.velY <= 0) {
            return;
         }

         goalKey = this.rightKey;
      }

      if (this.isGoalShut(goalKey)) {
         return;
      }

      BaseCanvas.playSound(7);
      // A goal into the end keyed to the other side's tag hands selectedUnit to the other side's
      // active unit and shows strings[7]; the other end shows strings[8]. The goal count goes to
      // the scoring selectedUnit's side either way.
      if (selectedUnit.hasFlag(8)) {
         if (keyLeftTag != goalKey) {
            selectedUnit = rightUnit;
            this.showMessage(2, Main.strings[7]);
         } else {
            this.showMessage(2, Main.strings[8]);
         }
         leftGoals++;
      } else {
         if (keyRightTag != goalKey) {
            selectedUnit = leftUnit;
            this.showMessage(2, Main.strings[7]);
         } else {
            this.showMessage(2, Main.strings[8]);
         }
         rightGoals++;
      }

      // Hiding the ball before addPoints makes the goal's bonus 0; the ball then waits, still, at
      // the centre spot.
      this.ball.flags |= 0x80;
      this.addPoints(goalKey, 10);
      this.ball.posX = 320;
      this.ball.posY = 576;
      this.ball.velY = 0;
      this.ball.velX = 0;
      // Outside screenState 2, selectedUnit's side lines up for the restart with selectedUnit
      // taking the throw.
      if (GameScreen2.screenState != 2) {
         this.attachTeam(selectedUnit);
         flags |= 128;
      }

   }

   /**
    * Sets up a restart for the nine units on target's side (0 to 8 when target has flag 8, else 9
    * to 17), skipping units flagged 16 or 128. Each gets flag 1 and mode 0; target throws and the
    * others idle.
    */
   private void attachTeam(Unit target) {
      int end;
      int i = end = target.hasFlag(8) ? 0 : 9;

      for(end += 9; i < end; ++i) {
         Unit unit;
         if (!(unit = this.units[i]).hasFlag(16) && !unit.hasFlag(128)) {
            unit.flags |= 1;
            unit.tick = 0;
            if (unit == target) {
               // XOR with 4 turns direction 0 into 4 and 4 into 0, facing away from home.
               unit.direction = unit.homeDirection ^ 4;
               unit.setSequence(Unit.throwPose, 80);
               unit.mode = 0;
               if (controlledUnit == null) {
                  controlledUnit = unit;
               }
            } else {
               // Masking with 4 snaps every direction to 0 or 4.
               unit.direction &= 4;
               unit.setSequence(Unit.idlePose, 0);
               unit.mode = 0;
            }
         }
      }

      // Ensures a holder even when target was skipped in the loop.
      if (controlledUnit == null) {
         controlledUnit = target;
      }

   }

   /**
    * A loose ball on frames 0 to 2 within 16 of a centre spot at (320, 320) or (320, 832) rebounds
    * away from it, starts the tile flicker and earns 2 points for selectedUnit's side.
    */
   private void checkMidfield() {
      if (controlledUnit != null || this.ball.frameIndex > 2) {
         return;
      }

      if (Math.abs(this.ball.posX - 320) > 16) {
         return;
      }

      int centerY;
      if (Math.abs(this.ball.posY - 320) < 16) {
         centerY = 320;
      } else {
         if (Math.abs(this.ball.posY - 832) >= 16) {
            return;
         }

         centerY = 832;
      }

      // The box checks above narrow the case before distanceTo decides.
      if (this.ball.distanceTo(320, centerY) > 16) {
         return;
      }

      // Upper spot flickers the upper tile block (positive count), lower spot the lower one.
      this.shakeCount = centerY == 320 ? 3 : -3;
      int dir;
      if ((dir = this.directionBetween(320, centerY, this.ball.posX, this.ball.posY)) != 0) {
         this.ball.direction = this.directionCode(dir);
         this.ball.velX = Actor.vectors[128 + (this.ball.direction << 1)];
         this.ball.velY = Actor.vectors[128 + (this.ball.direction << 1) + 1];
         this.ball.tick = 0;
         this.setSpeed(selectedUnit.stats[3]);
         this.addPoints(selectedUnit.hasFlag(8) ? keyLeftTag : keyRightTag, 2);
         BaseCanvas.playSound(4);
      }

   }

   /**
    * True when either axis differs by more than distance, a square test: (0, 0) against (10, 16)
    * with distance 15 is farther.
    */
   public final boolean isFarther(int x1, int y1, int x2, int y2, int distance) {
      if (Math.abs(x1 - x2) > distance) {
         return true;
      } else if (Math.abs(y1 - y2) > distance) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hides the token for 128 to 255 frames. Kind is |(bits >> 8) % 11 + 1|, which is 0 to 11; kind
    * 1 is rerolled outside stage 5 as (1 + r) % 11 + 1, so r = 3 gives 5.
    */
   private void resetTokenKind(Actor token) {
      int bits = GameScreen2.random.nextInt();
      this.randomizeToken(token);
      token.flags |= 0x80;
      token.counter = (bits | 128) & 255;
      int kind;
      if ((kind = Math.abs((bits >> 8) % 11 + 1)) == 1 && stage != 5) {
         kind = (kind + GameScreen2.randomInt(10)) % 11 + 1;
      }

      token.frameIndex = kind;
   }

   /**
    * x is a multiple of 32 from 0 to 480 plus 80, giving 80 to 560; tokenTwo's y uses the same
    * range and tokenThree's y is moved down 512 into the lower half.
    */
   private void randomizeToken(Actor token) {
      token.posX = (GameScreen2.random.nextInt() & 480) + 64 + 16;
      token.posY = (GameScreen2.random.nextInt() & 480) + 64 + 16 + (token == this.tokenTwo ? 0 : 512);
   }

   /**
    * A token stays hidden until its counter runs out. It then shows, and the first active unit
    * within 16 of it (the left one checked first) triggers its kind.
    */
   private void updateToken(Actor token) {
      if (!hasFlag(128)) {
         if (token.counter > 0) {
            --token.counter;
         }

         if (token.counter == 0) {
            token.flags &= ~0x80;
            Unit receiver = null;
            if (leftUnit.distanceToActor(token) <= 16) {
               receiver = leftUnit;
               BaseCanvas.playSound(6);
            } else if (rightUnit.distanceToActor(token) <= 16) {
               receiver = rightUnit;
               BaseCanvas.playSound(6);
            }

            if (receiver != null) {
               // Kinds 0, 1, 8 and 9 only start a timed action, whose effect elsewhere is the HUD
               // icon and, for kind 8, a shut goal.
               switch (token.frameIndex) {
                  case 0:
                     this.launchToken(receiver, 0);
                     break;
                  case 1:
                     this.launchToken(receiver, 1);
                     break;
                  case 2:
                     this.launchToken(receiver, 2);
                     // Kind 2 applies 100 to the receiver's opponents, kind 3 applies 250 to the
                     // receiver's own side and kind 4 applies 250 to both; endPendingAction undoes
                     // each.
                     this.applyTeamEffect(receiver.hasFlag(8) ? 9 : 0, 100);
                     break;
                  case 3:
                     this.launchToken(receiver, 3);
                     this.applyTeamEffect(receiver.hasFlag(8) ? 0 : 9, 250);
                     break;
                  case 4:
                     this.launchToken(receiver, 4);
                     this.applyTeamEffect(0, 250);
                     this.applyTeamEffect(9, 250);
                     break;
                  case 5:
                     this.launchToken(receiver, 5);
                     // Kind 5 freezes the opponents until the action ends.
                     this.stopUnits(receiver.hasFlag(8) ? 9 : 0);
                     break;
                  case 6:
                     // Kind 6 hands the ball to the receiver at once and cancels any lane path.
                     controlledUnit = receiver;
                     this.ball.sequence = animIdle;
                     this.ball.tick = 0;
                     flags &= ~4;
                     break;
                  case 7:
                     // Kind 7 gives the ball to slot 8 of the receiver's side unless that unit is
                     // flagged 16.
                     this.switchToUnit(receiver);
                     break;
                  case 8:
                     this.launchToken(receiver, 8);
                     break;
                  case 9:
                     this.launchToken(receiver, 9);
                     break;
                  case 10:
                     // Kind 10 restores the receiver and kind 11 knocks down every opponent that
                     // is still standing.
                     receiver.recover();
                     break;
                  case 11:
                     this.knockDownTeam(receiver);
                     break;
                  default:
                     break;
               }

               // Only a collected token is rerolled; one nobody reaches stays visible where it is.
               this.resetTokenKind(token);
            }
         }

      }
   }

   /**
    * Undoes the effect of the active token kind for actionUnit's side, reached through that side's
    * current active unit. Kinds 0, 1, 8 and 9 have nothing to undo.
    */
   private void endPendingAction() {
      if (this.pendingAction == -1) {
         return;
      }

      Unit owner;
      if (this.actionUnit.hasFlag(8)) {
         owner = leftUnit;
      } else {
         owner = rightUnit;
      }

      switch (this.pendingAction) {
         case 2:
            this.clearTeamEffect(owner.hasFlag(8) ? 9 : 0);
            break;
         case 3:
            this.clearTeamEffect(owner.hasFlag(8) ? 0 : 9);
            break;
         case 4:
            this.clearTeamEffect(0);
            this.clearTeamEffect(9);
            break;
         case 5:
            this.releaseUnits(owner.hasFlag(8) ? 9 : 0);
            break;
         default:
            break;
      }

      this.pendingAction = -1;
   }

   /**
    * Ends any earlier action first. Six ticks of 17 frames keep the new one for about 102 frames.
    */
   private void launchToken(Unit unit, int action) {
      this.endPendingAction();
      this.actionDelay = 6;
      this.pendingAction = action;
      this.actionUnit = unit;
   }

   private void switchToUnit(Unit unit) {
      Unit target;
      if (!(target = unit.hasFlag(8) ? this.units[8] : this.units[17]).hasFlag(16)) {
         controlledUnit = target;
         this.ball.sequence = animIdle;
         this.ball.tick = 0;
         flags &= ~4;
      }
   }

   /**
    * Every opponent of unit that is not flagged 64, not down and not flagged 16 is tackled, gets
    * flags 1 and 16, and falls for 64 ticks (48 if airborne). A holder among them loses the ball.
    */
   private void knockDownTeam(Unit unit) {
      int first;
      for(int i = first = unit.hasFlag(8) ? 9 : 0; i < first + 9; ++i) {
         Unit other;
         if (!(other = this.units[i]).hasFlag(64) && !other.isDown() && !other.hasFlag(16)) {
            unit.tackle(other);
            other.tick = 0;
            other.flags |= 0x11;
            other.mode = 0;
            other.setSequence(Unit.fallPose, 64 - (other.isGrounded() ? 0 : 16));
            if (controlledUnit == other) {
               controlledUnit = null;
            }
         }
      }
   }

   /**
    * With action 8 active, shuts the goal keyed rightKey when actionUnit's home direction is 0 and
    * the one keyed leftKey otherwise; any other action shuts nothing.
    */
   private boolean isGoalShut(Integer key) {
      if (this.pendingAction == 8) {
         if (this.actionUnit.homeDirection == 0) {
            if (key == this.rightKey) {
               return true;
            }

            return false;
         }

         if (key == this.leftKey) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * first is 0 for units 0 to 8 or 9 for units 9 to 17; clearTeamEffect undoes this for the same
    * nine units.
    */
   private void applyTeamEffect(int first, int value) {
      for(int i = first; i < first + 9; ++i) {
         this.units[i].applyEffect(value);
      }
   }

   private void clearTeamEffect(int first) {
      for(int i = first; i < first + 9; ++i) {
         this.units[i].clearEffect();
      }
   }

   /**
    * freeze here and unfreeze in releaseUnits pair up for token kind 5.
    */
   private void stopUnits(int first) {
      for(int i = first; i < first + 9; ++i) {
         this.units[i].freeze();
      }
   }

   private void releaseUnits(int first) {
      for(int i = first; i < first + 9; ++i) {
         this.units[i].unfreeze();
      }
   }

   /**
    * Returns the first token colliding with unit, checked in the order tokenTwo, tokenThree,
    * tokenOne, or null.
    */
   public final Actor tokenAt(Unit unit) {
      if (this.tokenTwo.collidesWith(unit)) {
         return this.tokenTwo;
      }

      if (this.tokenThree.collidesWith(unit)) {
         return this.tokenThree;
      }

      if (this.tokenOne.collidesWith(unit)) {
         return this.tokenOne;
      }

      return null;
   }

   /**
    * Places the boost token anywhere, hidden for 0 to 255 frames, with a kind of 24 to 31 (stat 0
    * to 7) and two pickups allowed before a new token replaces it.
    */
   private void startToken(Actor token) {
      int bits = GameScreen2.random.nextInt();
      this.placeTokenAnywhere(token);
      token.flags |= 0x80;
      token.counter = bits & 0xff;
      this.pendingKind = 24 + (bits >> 8 & 7);
      token.frameIndex = this.pendingKind;
      this.pendingCount = 2;
   }

   /**
    * x runs from 80 to 560 and y from 80 to 1072, both in steps of 32.
    */
   private void placeTokenAnywhere(Actor token) {
      token.posX = (GameScreen2.random.nextInt() & 0x1e0) + 64 + 16;
      token.posY = (GameScreen2.random.nextInt() & 0x3e0) + 64 + 16;
   }

   /**
    * Same reveal and pickup rule as updateToken, but only while a boost token is on the pitch
    * (pendingKind not 0).
    */
   private void updateTokenTimer(Actor token) {
      if (this.pendingKind != 0 && !hasFlag(128)) {
         if (token.counter > 0) {
            --token.counter;
         }

         if (token.counter == 0) {
            token.flags &= ~0x80;
            if (leftUnit.distanceToActor(token) <= 16) {
               this.pickUp(leftUnit, token);
               BaseCanvas.playSound(6);
            } else if (rightUnit.distanceToActor(token) <= 16) {
               this.pickUp(rightUnit, token);
               BaseCanvas.playSound(6);
            }
         }

      }
   }

   /**
    * Sets the stat to 250 while the unit carries the boost and saves what releaseToken needs. With
    * no cap (0), the old stat goes to boostValue; with a cap, the old stat goes to boostBackup,
    * the old cap to boostValue, and the cap becomes 250.
    */
   private void pickUp(Unit unit, Actor token) {
      token.flags |= 0x80;
      this.pendingKind = 0;
      unit.boostStat = token.frameIndex - 24;
      int stat = unit.boostStat;
      if (unit.statCaps[stat] == 0) {
         unit.boostValue = unit.stats[stat];
      } else {
         unit.boostBackup = unit.stats[stat];
         unit.boostValue = unit.statCaps[stat];
         unit.statCaps[stat] = 250;
      }

      unit.stats[stat] = 250;
      --this.pendingCount;
   }

   /**
    * Drops the boost at the centre of the holder's 32-unit cell (posX 345 becomes 320 + 16 = 336)
    * and restores the saved stat and cap. Once both pickups are used, a fresh token is placed
    * instead.
    */
   public final void releaseToken(Unit unit) {
      if (unit.boostStat >= 0) {
         this.tokenOne.flags &= ~0x80;
         this.tokenOne.posX = (unit.posX & 4064) + 16;
         this.tokenOne.posY = (unit.posY & 4064) + 16;
         this.pendingKind = 24 + unit.boostStat;
         int stat = unit.boostStat;
         if (unit.statCaps[stat] == 0) {
            unit.stats[stat] = (short)unit.boostValue;
         } else {
            unit.stats[stat] = (short)unit.boostBackup;
            unit.statCaps[stat] = (short)unit.boostValue;
         }

         unit.boostStat = -1;
         unit.boostValue = 0;
         if (this.pendingCount == 0) {
            this.startToken(this.tokenOne);
         }

      }
   }

   /**
    * 担架员把倒地球员抬出场
    */
   public final void callMedic(Unit unit) {
      // Ignored while the unit being carried is still flagged 1.
      if (draggedUnit == null || !draggedUnit.hasFlag(1)) {
         if (unit.hasFlag(8)) {
            leftUnit = unit;
         } else {
            rightUnit = unit;
         }

         unit.sequence = Unit.liftedPose;
         unit.tick = 0;
         // Clears bits 0 and 16 of posX so it is even, then clamps the unit into x 48 to 592 and y
         // 48 to 1104.
         unit.posX &= ~0x10001;
         if (unit.posX > 592) {
            unit.posX = 592;
         } else if (unit.posX < 48) {
            unit.posX = 48;
         }

         if (unit.posY < 48) {
            unit.posY = 48;
         } else if (unit.posY > 1104) {
            unit.posY = 1104;
         }

         draggedUnit = unit;
         busy = true;
         int first;
         // Finds the unit's slot within its side for the name message and the bench swap.
         for(int i = first = draggedUnit.hasFlag(8) ? 0 : 9; i < first + 9; ++i) {
            if (draggedUnit == this.units[i]) {
               this.selectedSlot = i - first;
               break;
            }
         }

         // The ball is hidden on the unit for the whole carry.
         this.ball.flags |= 0x80;
         int startX = unit.posX;
         this.ball.posX = startX;
         this.handOffsetX = startX;
         this.handTargetX = startX;
         int startY = unit.posY;
         this.ball.posY = startY;
         this.handY = startY;
         this.handTargetY = startY;
         this.swingState = 0;
         this.handRight.posY = this.handLeft.posY = unit.posY;
         // For a unit in the right half the medics enter at x 48 and 80 and handRight aims 32 left
         // of the unit; otherwise they enter at 560 and 592 and aim 32 right of it.
         if (unit.posX > 320) {
            this.handRight.posX = 48;
            this.handLeft.posX = 80;
            this.handOffsetX = 26;
            this.handTargetX -= 32;
         } else {
            this.handRight.posX = 592;
            this.handLeft.posX = 560;
            this.handOffsetX = -26;
            this.handTargetX += 32;
         }

         // handY starts 32 towards the centre line from the unit.
         if (unit.posY > 576) {
            this.handY -= 32;
         } else {
            this.handY += 32;
         }

         // Sets 0x80 to stop play and 8 to mark the carry; the other side earns 10 points.
         flags |= 0x88;
         this.handLeft.flags &= ~0x80;
         this.handRight.flags &= ~0x80;
         this.addPoints(unit.hasFlag(8) ? keyRightTag : keyLeftTag, 10);
         this.showMessage(1, null);
      }
   }

   private void updateHandState() {
      if (!this.handLeft.hasFlag(128)) {
         switch(this.swingState) {
         case 0:
            this.stepHandStart();
            break;
         case 1:
            this.stepHandAdvance();
            break;
         case 2:
            this.stepHandReturn();
            break;
         case 3:
            this.stepHandFinish();
            break;
         default:
            break;
         }

      }
   }

   /**
    * handRight walks to its target while handLeft tracks a point 26 beside the unit at handY.
    * moveTowards returns 0 on arrival and directionCode(0) is -1, which stops handLeft. On arrival
    * the target closes in by 4 at the unit's y and the next step runs in the same frame.
    */
   private void stepHandStart() {
      int dir;
      if ((dir = this.handRight.moveTowards(this.handTargetX, this.handTargetY)) != 0) {
         this.handRight.direction = this.directionCode(dir);
         this.handRight.setDirectionalSequence(seqTable, 32);
         this.handRight.tick = 0;
         int leftDir;
         if ((leftDir = this.directionCode(this.handLeft.moveTowards(this.handOffsetX + draggedUnit.posX, this.handY))) == -1) {
            this.handLeft.velY = 0;
            this.handLeft.velX = 0;
         } else {
            this.handLeft.direction = leftDir;
            this.handLeft.setDirectionalSequence(seqTable, 32);
            this.handLeft.tick = 0;
         }

      } else {
         this.handTargetY = draggedUnit.posY;
         if (draggedUnit.posX > 320) {
            this.handOffsetX = 26;
            this.handTargetX += 4;
         } else {
            this.handOffsetX = -26;
            this.handTargetX -= 4;
         }

         ++this.swingState;
         this.stepHandAdvance();
      }
   }

   /**
    * Same walk without restarting the animation tick; on arrival the carry begins.
    */
   private void stepHandAdvance() {
      int dir;
      if ((dir = this.handRight.moveTowards(this.handTargetX, this.handTargetY)) != 0) {
         this.handRight.direction = this.directionCode(dir);
         this.handRight.setDirectionalSequence(seqTable, 32);
         int leftDir;
         if ((leftDir = this.directionCode(this.handLeft.moveTowards(this.handOffsetX + draggedUnit.posX, this.handY))) == -1) {
            this.handLeft.velY = 0;
            this.handLeft.velX = 0;
         } else {
            this.handLeft.direction = leftDir;
            this.handLeft.setDirectionalSequence(seqTable, 32);
         }

      } else {
         // The carry shows the unit's name and moves unit and handRight at speed 2 towards edge x
         // 48 or 592.
         this.showMessage(2, Main.strings[6]);
         this.handRight.velY = 0;
         this.handY = this.handTargetY;
         if (draggedUnit.posX > 320) {
            draggedUnit.velX = -2;
            this.handRight.velX = -2;
            this.handRight.sequence = frame0Seq;
            this.handTargetX = 48;
         } else {
            draggedUnit.velX = 2;
            this.handRight.velX = 2;
            this.handRight.sequence = frame4Seq;
            this.handTargetX = 592;
         }

         ++this.swingState;
         this.stepHandReturn();
      }
   }

   /**
    * handLeft closes in on handY, and Math.max keeps a -1 code from becoming a direction. Once
    * level, the unit takes draggedPose and the medics take opposite carry sequences.
    */
   private void stepHandReturn() {
      int dir = this.handLeft.moveTowards(this.handOffsetX + draggedUnit.posX, this.handY);
      if (this.handY != this.handLeft.posY) {
         int code = this.directionCode(dir);
         this.handLeft.direction = Math.max(0, code);
         this.handLeft.setDirectionalSequence(seqTable, 32);
      } else {
         draggedUnit.sequence = Unit.draggedPose;
         if (this.handRight.sequence == frame0Seq) {
            this.handRight.sequence = carrySeqA;
            this.handLeft.sequence = carrySeqB;
         } else {
            this.handRight.sequence = carrySeqB;
            this.handLeft.sequence = carrySeqA;
         }

         ++this.swingState;
         this.stepHandFinish();
      }
   }

   /**
    * The medics move together until handLeft's (posX + 16) / 2 leaves cameraX to cameraX + 160;
    * the unit is then replaced and re-enters.
    */
   private void stepHandFinish() {
      this.handLeft.velX = this.handRight.velX;
      this.handLeft.velY = this.handRight.velY;
      int half = this.handLeft.posX + 16 >> 1;
      // 担架员仍在屏幕内时继续走
      if (half >= this.cameraX && half - 160 <= this.cameraX) {
         return;
      }

      flags &= ~8;
      // replaceUnit returns draggedUnit itself, since selectedSlot was found by identity; it now
      // holds the bench row's stats.
      Unit substitute = this.replaceUnit();
      this.showMessage(2, Main.strings[9]);
      substitute.recover();
      if (substitute.hasFlag(8)) {
         ++leftInjuries;
      } else {
         ++rightInjuries;
      }

      substitute.counter = 25;
      substitute.targetX = 320;
      substitute.targetY = 576;
      substitute.flags &= ~1;
      // Re-entry at the edge the carry went to, 32 from the centre line on the unit's
      // home-direction side, heading for the centre spot.
      substitute.posX = draggedUnit.posX > 320 ? 592 : 48;
      substitute.posY = 576 + (draggedUnit.homeDirection == 0 ? 32 : -32);
      substitute.placeOnField();
      draggedUnit = null;
      busy = false;
      this.handLeft.flags |= 0x80;
      this.handRight.flags |= 0x80;
      this.ball.posX = 320;
      this.ball.posY = 576;
   }

   /**
    * 把抬下场的球员换到替补席末位，返回换上场的球员
    */
   private Unit replaceUnit() {
      int base = draggedUnit.hasFlag(8) ? 0 : 9;

      for(int i = 0; i < draggedUnit.stats.length; ++i) {
         // Stats are rounded down to tens before going to the bench: 87 becomes 80.
         draggedUnit.stats[i] = (short)(draggedUnit.stats[i] / 10 * 10);
      }

      short[][] table = draggedUnit.hasFlag(8) ? teamAData : teamBData;
      int length = table[0].length;
      short[] temp = new short[length];
      // Rotates the bench: for slot 4, rows 4, 9, 10 and 11 become old 9, old 10, old 11 and old
      // 4, and row 11 then receives the rounded stats.
      System.arraycopy(table[this.selectedSlot], 0, temp, 0, length);
      System.arraycopy(table[9], 0, table[this.selectedSlot], 0, length);
      System.arraycopy(table[10], 0, table[9], 0, length);
      System.arraycopy(table[11], 0, table[10], 0, length);
      System.arraycopy(temp, 0, table[11], 0, length);
      System.arraycopy(draggedUnit.stats, 0, table[11], 2, draggedUnit.stats.length);
      // The unit's baseStats take the stats of the row now in its slot.
      System.arraycopy(table[this.selectedSlot], 2, this.units[this.selectedSlot + base].baseStats, 0, draggedUnit.stats.length);
      // Rows with column 0 below 12 get the group number of the slot they now occupy.
      if (table[this.selectedSlot][0] < 12) {
         if (this.selectedSlot < 3) {
            table[this.selectedSlot][1] = 1;
         } else if (this.selectedSlot < 6) {
            table[this.selectedSlot][1] = 2;
         } else {
            table[this.selectedSlot][1] = 3;
         }
      }

      return this.units[this.selectedSlot + base];
   }

   /**
    * Eases the view towards centring focus. Each axis moves min(|diff| / 8 + 1, 16) pixels without
    * overshoot and is clamped to 0 to 192 and 0 to 464, so the view stays inside the 320 by 576
    * map. A target of 200 from 100 moves 13, to 113.
    */
   private void updateCamera(Actor focus) {
      int posX = focus.posX;
      int posY = focus.posY;
      int halfX = posX >> 1;
      int halfY = posY >> 1;
      int target = halfX - 64;
      int cur = this.cameraX;
      int step = this.cameraStep(target, cur);
      if (this.phase == 2 || step >= 1) {
         if (target < cur) {
            cur -= step;
            if (target > cur) {
               cur = target;
            }

            if (cur < 0) {
               cur = 0;
            }
         } else if (target > cur) {
            cur += step;
            if (target < cur) {
               cur = target;
            }

            if (cur > 192) {
               cur = 192;
            }
         }
      }

      this.cameraX = cur;
      target = halfY - 56;
      cur = this.cameraY;
      step = this.cameraStep(target, cur);
      if (target < cur) {
         cur -= step;
         if (target > cur) {
            cur = target;
         }

         if (cur < 0) {
            cur = 0;
         }
      } else if (target > cur) {
         cur += step;
         if (target < cur) {
            cur = target;
         }

         if (cur > 464) {
            cur = 464;
         }
      }

      this.cameraY = cur;
   }

   /**
    * Never below 1, so any gap always closes, and capped at 16 pixels per frame.
    */
   private int cameraStep(int target, int current) {
      return Math.min((Math.abs(target - current) >> 3) + 1, 16);
   }

   /**
    * Skips an 8-byte header, then reads 720 bytes column by column into a row-major array (cell =
    * column + row * 20). A read error leaves the remaining cells 0 and is not reported.
    */
   private void loadMap(String fileName) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(GameScreen2.readResource(fileName));
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readInt();
         input.readInt();
         this.mapData = new byte[720];

         for(int j = 0; j < 20; ++j) {
            for(int i = 0; i < 36; ++i) {
               this.mapData[j + i * 20] = input.readByte();
            }
         }

         input.close();
      } catch (Exception e) {
      }

   }

   /**
    * Fills the background, then draws the tiles under the view from a negative remainder offset:
    * cameraX 100 starts at column 6, drawn at x -4. The clamps in updateCamera keep the indexes
    * within columns 0 to 19 and rows 0 to 35.
    */
   private void paintMap(Graphics g, int pixelX, int pixelY) {
      g.setColor(6982300);
      g.fillRect(0, 0, 128, 112);
      g.setColor(11189196);
      int startColumn = pixelX / 16;
      int startRow = pixelY / 16;
      int offsetX = -(pixelX % 16);
      int offsetY = -(pixelY % 16);

      int i = startRow;

      for(int ty = offsetY; ty < 112; ty += 16) {
         int j = startColumn;

         for(int tx = offsetX; tx < 128; tx += 16) {
            int tile;
            // 88~96 号格子只画场地线
            if ((tile = this.mapData[j + i * 20] & 255) >= 88 && tile <= 96) {
               int line;
               if ((line = tile - 88) != 1 && line != 3 || j <= 2) {
                  if (line == 4 || line == 7 || line == 8) {
                     if (i > 2) {
                        g.fillRect(tx, ty, 16, 1);
                     }

                     if (line == 8 && j > 2) {
                        g.fillRect(tx, ty, 1, 16);
                     }
                  }
               } else {
                  g.fillRect(tx, ty, 1, 16);
               }
            } else {
               this.tiles[tile].draw(g, tx, ty);
            }

            ++j;
         }

         ++i;
      }

   }

   private void setMapCell(int cell, int index) {
      this.mapData[cell] = (byte)index;
   }

   public static final boolean hasFlag(int mask) {
      if ((flags & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws a 16-pixel strip at y 112 with the origin moved there, undone at the end. Power bars
    * are power >> 3 pixels wide, so power 100 gives 12.
    */
   private void paintHud(Graphics g) {
      g.setColor(4482662);
      g.fillRect(0, 112, 128, 16);
      g.setColor(0);
      g.fillRect(0, 112, 128, 1);
      g.setColor(6719659);
      g.fillRect(0, 113, 128, 1);
      g.translate(0, 112);
      g.setColor(0);
      g.fillRect(35, 8, 18, 5);
      g.fillRect(75, 8, 18, 5);
      g.fillRect(56, 0, (this.fontWidth << 1) + 2 + 6, 16);
      g.fillRect(8, 3, this.fontWidth * 3 + 4 + 2, this.fontHeight + 2);
      g.fillRect(102, 3, this.fontWidth * 3 + 4 + 2, this.fontHeight + 2);
      g.setColor(6719659);
      g.fillRect(35, 13, 18, 1);
      g.fillRect(75, 13, 18, 1);
      g.fillRect(8, 3 + this.fontHeight + 2, this.fontWidth * 3 + 4 + 2, 1);
      g.fillRect(102, 3 + this.fontHeight + 2, this.fontWidth * 3 + 4 + 2, 1);
      int leftPower = leftUnit != null ? leftUnit.power >> 2 : 0;
      int leftWidth = leftPower >> 1;
      g.setColor(2258892);
      g.fillRect(36, 9, leftWidth, 3);
      int rightPower = rightUnit != null ? rightUnit.power >> 2 : 0;
      int rightWidth = rightPower >> 1;
      g.setColor(13391155);
      g.fillRect(76, 9, rightWidth, 3);
      // Icon of the active token action, shown on the side of actionUnit.
      if (this.pendingAction != -1) {
         if (this.actionUnit.hasFlag(8)) {
            this.tokenSprites[this.pendingAction].draw(g, 27, 4);
         } else {
            this.tokenSprites[this.pendingAction].draw(g, 94, 4);
         }
      }

      // Points at the two ends and the two-digit round clock in the middle.
      this.drawDigits(g, formatThreeDigits(leftPoints), 9, 4, 20);
      this.drawDigits(g, formatThreeDigits(rightPoints), 103, 4, 20);
      this.drawDigits(g, formatTwoDigits(this.roundTimer), 59, 4, 20);
      g.translate(0, -112);
   }

   /**
    * Pads values below 10 with one zero: 5 gives 05 and 123 stays 123; a negative value also gets
    * the zero, so -3 gives 0-3.
    */
   private static String formatTwoDigits(int value) {
      StringBuffer buffer = new StringBuffer(2);
      if (value < 10) {
         buffer.append('0');
      }

      buffer.append(value);
      return buffer.toString();
   }

   /**
    * 格式化为 3 位，少于 3 位的前位补零
    * @param value 数字
    * @return 3 位数字组成的字符串
    */
   public static final String formatThreeDigits(int value) {
      StringBuffer buffer = new StringBuffer(3);
      // 7 gives 007, 42 gives 042 and 1234 stays 1234; -2 gives 00-2.
      if (value < 10) {
         buffer.append('0');
         buffer.append('0');
      } else if (value < 100) {
         buffer.append('0');
      }

      buffer.append(value);
      return buffer.toString();
   }

   /**
    * Bit 8 of flags right-aligns the text at x; the callers here pass 20, which lacks it.
    * Characters outside 0 to 9 draw nothing but still take a slot, and each slot is fontWidth + 2
    * wide.
    */
   private void drawDigits(Graphics g, String value, int x, int y, int flags) {
      char[] chars = value.toCharArray();
      if ((flags & 8) != 0) {
         x -= chars.length * (this.fontWidth + 2);
      }

      for (int i = 0; i < chars.length; ++i) {
         char ch;
         if ((ch = chars[i]) > '/' && ch < ':') {
            this.digitFont[ch - 48].draw(g, x, y);
         }

         x += this.fontWidth + 2;
      }

   }

   /**
    * 重置游戏会话，清除当前选中和控制的球员
    */
   public static final void resetSession() {
      GameScreen2.spareCounter = 0;
      leftUnit = null;
      rightUnit = null;
      controlledUnit = null;
      selectedUnit = null;
   }

   /**
    * 加载各种游戏数据
    */
   public static final void loadData() {
      // Arrays must be read in exactly this order, because the stream carries no names; the one
      // after animTable56 is read and dropped only to keep the position. An exception leaves all
      // later tables unset.
      try {
         DataInputStream stream;
         stream = new DataInputStream(new ByteArrayInputStream(GameScreen2.readResource("adata")));
         lookupTable1 = readShortArray(stream);
         lookupTable2 = readShortArray(stream);
         lookupTable3 = readShortArray(stream);
         lookupTable4 = readShortArray(stream);
         lookupTable5 = readShortArray(stream);
         lookupTable6 = readShortArray(stream);
         lookupTable7 = readShortArray(stream);
         lookupTable8 = readShortArray(stream);
         lookupTable9 = readShortArray(stream);
         lookupTable10 = readShortArray(stream);
         lookupTable11 = readShortArray(stream);
         lookupTable12 = readShortArray(stream);
         lookupTable13 = readShortArray(stream);
         lookupTable14 = readShortArray(stream);
         lookupTable15 = readShortArray(stream);
         // Index 0 is null so team numbers 1 to 15 index their tables directly.
         teamTables = new short[][]{null, lookupTable1, lookupTable2, lookupTable3, lookupTable4, lookupTable5, lookupTable6, lookupTable7, lookupTable8, lookupTable9, lookupTable10, lookupTable11, lookupTable12, lookupTable13, lookupTable14, lookupTable15};
         waypoints = readShortArray(stream);
         offsetTable = readShortArray(stream);
         animStand = readShortArray(stream);
         animRun = readShortArray(stream);
         animHit = readShortArray(stream);
         animIdle = readShortArray(stream);
         animFall = readShortArray(stream);
         animDown = readShortArray(stream);
         pathLeft = readShortArray(stream);
         pathRight = readShortArray(stream);
         homeXTable = readShortArray(stream);
         homeYTable = readShortArray(stream);
         Actor.vectors = readShortArray(stream);
         Unit.animTable1 = readShortArray(stream);
         Unit.startPoseA = readShortArray(stream);
         Unit.animTable2 = readShortArray(stream);
         Unit.animTable3 = readShortArray(stream);
         Unit.animTable4 = readShortArray(stream);
         Unit.startPoseB = readShortArray(stream);
         Unit.animTable5 = readShortArray(stream);
         Unit.animTable6 = readShortArray(stream);
         Unit.animTable7 = readShortArray(stream);
         Unit.animTable8 = readShortArray(stream);
         Unit.animTable9 = readShortArray(stream);
         Unit.animTable10 = readShortArray(stream);
         Unit.animTable11 = readShortArray(stream);
         Unit.animTable12 = readShortArray(stream);
         Unit.animTable13 = readShortArray(stream);
         Unit.animTable14 = readShortArray(stream);
         Unit.animTable15 = readShortArray(stream);
         Unit.animTable16 = readShortArray(stream);
         Unit.animTable17 = readShortArray(stream);
         Unit.animTable18 = readShortArray(stream);
         Unit.animTable19 = readShortArray(stream);
         Unit.animTable20 = readShortArray(stream);
         Unit.animTable21 = readShortArray(stream);
         Unit.animTable22 = readShortArray(stream);
         Unit.animTable23 = readShortArray(stream);
         Unit.animTable24 = readShortArray(stream);
         Unit.animTable25 = readShortArray(stream);
         Unit.animTable26 = readShortArray(stream);
         Unit.animTable27 = readShortArray(stream);
         Unit.animTable28 = readShortArray(stream);
         Unit.animTable29 = readShortArray(stream);
         Unit.animTable30 = readShortArray(stream);
         Unit.animTable31 = readShortArray(stream);
         Unit.animTable32 = readShortArray(stream);
         Unit.animTable33 = readShortArray(stream);
         Unit.animTable34 = readShortArray(stream);
         Unit.animTable35 = readShortArray(stream);
         Unit.animTable36 = readShortArray(stream);
         Unit.animTable37 = readShortArray(stream);
         Unit.animTable38 = readShortArray(stream);
         Unit.animTable39 = readShortArray(stream);
         Unit.animTable40 = readShortArray(stream);
         Unit.animTable41 = readShortArray(stream);
         Unit.animTable42 = readShortArray(stream);
         Unit.animTable43 = readShortArray(stream);
         Unit.animTable44 = readShortArray(stream);
         Unit.animTable45 = readShortArray(stream);
         Unit.animTable46 = readShortArray(stream);
         Unit.animTable47 = readShortArray(stream);
         Unit.animTable48 = readShortArray(stream);
         Unit.animTable49 = readShortArray(stream);
         Unit.animTable50 = readShortArray(stream);
         Unit.animTable51 = readShortArray(stream);
         Unit.animTable52 = readShortArray(stream);
         Unit.animTable53 = readShortArray(stream);
         Unit.animTable54 = readShortArray(stream);
         Unit.animTable55 = readShortArray(stream);
         Unit.animTable56 = readShortArray(stream);
         readShortArray(stream);
         Unit.liftedPose = readShortArray(stream);
         Unit.draggedPose = readShortArray(stream);
         Unit.animTable57 = readShortArray(stream);
         Unit.animTable58 = readShortArray(stream);
         Unit.animTable59 = readShortArray(stream);
         Unit.animTable60 = readShortArray(stream);
         Unit.animTable61 = readShortArray(stream);
         Unit.animTable62 = readShortArray(stream);
         Unit.animTable63 = readShortArray(stream);
         Unit.animTable64 = readShortArray(stream);
         Unit.keeperPoseA = readShortArray(stream);
         Unit.animTable65 = readShortArray(stream);
         Unit.animTable66 = readShortArray(stream);
         Unit.keeperPoseB = readShortArray(stream);
         Unit.animTable67 = readShortArray(stream);
         Unit.animTable68 = readShortArray(stream);
         Unit.animTable69 = readShortArray(stream);
         Unit.animTable70 = readShortArray(stream);
         // Runs after every Unit table above is loaded.
         Unit.initTables();
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Each array starts with a count byte (0 to 255) and a kind byte: 0 reads unsigned bytes, 5
    * signed bytes and 10 big-endian shorts. Any other kind reads no element data and returns
    * zeros, and a read error returns null.
    */
   private static short[] readShortArray(DataInputStream input) {
      try {
         int count = input.readUnsignedByte();
         int kind = input.readUnsignedByte();
         short[] result = new short[count];

         for(int i = 0; i < count; ++i) {
            if (kind == 0) {
               result[i] = (short)(input.readByte() & 255);
            } else if (kind == 5) {
               result[i] = (short)input.readByte();
            } else if (kind == 10) {
               result[i] = input.readShort();
            }
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

}
