/*
 * Actor keeps a position in half-pixels, a velocity, one of eight directions and an animation
 * state, and draws its current frame relative to a camera. Each frame, step or
 * setDirectionalSequence sets the velocity from the vectors table, move applies it and bounces off
 * the walls, and animate picks the next frame. step reads the frameIndex that the previous animate
 * set. Flag 128 hides the actor: move also cancels its counter, draw skips it, and collidesWith
 * returns false for it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场上的活动对象：球、担架员、道具，也是球员的基类
 */
public class Actor {
   /** 速度表：每档 16 个值，按方向存 (vx, vy) */
   public static short[] vectors;

   /** 方向碰到左右墙后的反射方向 */
   public static final int[] mirrorX = new int[]{0, 7, 6, 5, 4, 3, 2, 1};

   /** 方向碰到两端墙后的反射方向 */
   public static final int[] mirrorY = new int[]{4, 3, 2, 1, 0, 7, 6, 5};

   public GameScreen game;
   public Sprite[] sprites;
   /** 出生点数据 */
   protected int[] spawn;

   /** 坐标，单位半像素 */
   public int posX;
   public int posY;
   public int velX;
   public int velY;

   /** 方向 0~7，从上开始顺时针 */
   public int direction;
   public int flags;
   public int frameIndex;

   /** 当前动画序列，以 -1（停在末帧）或 -2（循环）结束 */
   public short[] sequence;

   /** 当前序列已播放的帧数 */
   public int tick;
   public int counter;

   /** 绘制偏移（像素） */
   public int offsetX;
   public int offsetY;

   public Actor(GameScreen game, Sprite[] sprites, int[] spawn, short[] sequence) {
      this.game = game;
      this.sprites = sprites;
      this.spawn = spawn;
      this.sequence = sequence;
   }

   /**
    * 按出生点数据放置：x, y, 方向, 标志
    */
   public void initialize() {
      this.posX = this.spawn[0];
      this.posY = this.spawn[1];
      this.direction = this.spawn[2];
      this.flags = this.spawn[3];
      this.velX = 0;
      this.velY = 0;
      this.counter = 0;
      this.tick = 0;
   }

   public final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   /**
    * 是否贴在地面上（没有被抬高绘制）
    */
   public final boolean isGrounded() {
      return this.offsetY == 0;
   }

   /**
    * 球的每帧逻辑：按剩余冲程减速，冲程用完后停下；落地后滚动，停下后静止；在空中时画得高一些
    */
   public final void step() {
      if (this.counter > 0) {
         --this.counter;
         // counter is decremented first, then scaled by moveSpeed/128 and capped at 8. For
         // example, counter 20 and moveSpeed 64 give 1280 >> 7 = 10, which is capped to 8. Each
         // speed row holds 16 shorts, a (vx, vy) pair for each direction, so vectors needs at
         // least 144 entries.
         int speed = Math.min(8, this.counter * this.game.moveSpeed >> 7);
         this.velX = vectors[(speed << 4) + (this.direction << 1)];
         this.velY = vectors[(speed << 4) + (this.direction << 1) + 1];
         // The hit sequence switches to running once it has played at least one tick and its frame
         // is still 0 to 2.
         if (this.sequence == GameScreen.animHit && this.frameIndex <= 2 && this.tick > 0) {
            this.sequence = GameScreen.animRun;
            this.tick = 0;
         }
      } else {
         this.velX = 0;
         this.velY = 0;
         if (this.sequence == GameScreen.animRun) {
            this.sequence = GameScreen.animStand;
            this.tick = 0;
         }
      }

      // Frames 3 to 10 lift the sprite by frameIndex - 2 pixels; for example, frame 5 gives
      // offsetY -3. Every other frame stays on the ground.
      this.offsetY = this.frameIndex > 2 && this.frameIndex < 11 ? 2 - this.frameIndex : 0;
   }

   /**
    * 按速度移动，碰墙反弹；球门口和传送通道处的墙留有缺口。隐藏（出场）时不动，球剩下的冲程也作废
    * @param margin 离墙的最小距离
    */
   public void move(int margin) {
      if (this.hasFlag(128)) {
         this.counter = 0;
         return;
      }

      this.posX += this.velX;
      this.posY += this.velY;
      // The side walls get half the margin in the two posY bands, and the end walls get half in
      // the posX band. With margin 20 at posY 370, posX 12 is past the reduced limit of 10, so it
      // does not bounce.
      int side = margin;
      if (this.posY >= 355 && this.posY <= 385 || this.posY >= 767 && this.posY <= 797) {
         side = margin >> 1;
      }

      int end = this.posX >= 272 && this.posX <= 368 ? margin >> 1 : margin;
      // Clamping to the wall before negating stops the actor from staying outside it and flipping
      // back on the next frame.
      if (this.posX < side || this.posX > 640 - side) {
         this.posX = this.posX < side ? side : 640 - side;
         this.velX = -this.velX;
         this.direction = mirrorX[this.direction];
      }

      if (this.posY < end || this.posY > 1152 - end) {
         this.posY = this.posY < end ? end : 1152 - end;
         this.velY = -this.velY;
         this.direction = mirrorY[this.direction];
      }
   }

   /**
    * 播放动画序列一帧
    */
   public final void animate() {
      if (this.sequence == null) {
         return;
      }

      int last = this.sequence.length - 1;
      int index = this.tick;
      if (index >= last) {
         // A -1 terminator holds the last real frame. Any other terminator wraps around: for
         // length 5, last is 4 and tick 6 plays index 2.
         index = this.sequence[last] == -1 ? last - 1 : index % last;
      }

      this.frameIndex = this.sequence[index];
      ++this.tick;
   }

   public void draw(Graphics g, int cameraX, int cameraY) {
      if (this.hasFlag(128)) {
         return;
      }

      Sprite sprite = this.sprites[this.frameIndex];
      // posX >> 1 turns half-pixels into pixels, and subtracting half the sprite size centres it
      // on the position.
      sprite.draw(g, (this.posX >> 1) - cameraX - (sprite.width >> 1) + this.offsetX, (this.posY >> 1) - cameraY - (sprite.height >> 1) + this.offsetY);
   }

   /**
    * 到某点的距离（两轴中较大的一个）
    */
   public final int distanceTo(int x, int y) {
      return Math.max(Math.abs(this.posX - x), Math.abs(this.posY - y));
   }

   public final int distanceToActor(Actor other) {
      return this.distanceTo(other.posX, other.posY);
   }

   public final boolean collidesWith(Actor other) {
      // Only this actor's hidden flag is checked, not the other actor's.
      return !this.hasFlag(128) && !this.game.isFarther(this.posX, this.posY, other.posX, other.posY, 16);
   }

   /**
    * 朝目标走一步的方向：某一轴已到（差距不超过一步）就对齐并停下这一轴，两轴都到时返回 0
    * @return 方向键位（1 上 2 下 4 左 8 右）
    */
   public final int moveTowards(int x, int y) {
      // An axis snaps once it is within one step plus 2. For example, velX 6 with posX 100 and
      // target 107 gives a gap of 7, which is within 8, so it snaps.
      if (Math.abs(x - this.posX) <= Math.abs(this.velX) + 2) {
         this.posX = x;
         this.velX = 0;
      }

      if (Math.abs(y - this.posY) <= Math.abs(this.velY) + 2) {
         this.posY = y;
         this.velY = 0;
      }

      return this.game.directionBetween(this.posX, this.posY, x, y);
   }

   /**
    * 按方向取动画序列，并按速度档设置速度
    * @param table 8 个方向的序列
    * @param speedOffset 速度表中的档位偏移（每档 16）
    */
   public final void setDirectionalSequence(short[][] table, int speedOffset) {
      // tick resets only when the sequence actually changes, so calling this every frame does not
      // restart a running animation.
      if (this.sequence != table[this.direction]) {
         this.sequence = table[this.direction];
         this.tick = 0;
      }

      this.velX = vectors[speedOffset + (this.direction << 1)];
      this.velY = vectors[speedOffset + (this.direction << 1) + 1];
   }
}
