/*
 * A Rect that carries its amount over the path board and rates how well that went. updateWith
 * splits half the amount between sides 1 and 2 and moves it along found paths into the free room
 * of each side's target rectangles. It then turns what arrived into percent, boost and a count of
 * stalls. adjustSpeed later reads those fields, together with the session's limit, to pick one
 * change to the amount. The renderer's blocked flag is shared between the two passes and between
 * calls.
 */
package unnamed;

public final class Unit extends Rect {
   private int percent;
   private int stalls;
   public int boost;
   public int bonus;
   public int morale;

   public final void updateWith(BoardRenderer renderer) {
      super.updateWith(renderer);
      int total = 0;
      int amount = this.amount;
      ActionProcessor.clearList(false, renderer);
      if(amount > 0) {
         FillState fill = renderer.fill;
         fill.x = this.right;
         fill.y = this.bottom;

         // Pass 1 uses side index 0 with limit computeVolumeScale(amount). Pass 2 uses index 1
         // with whatever remains of half the amount, so the two limits together make half the
         // amount.
         for(int pass = 1; pass <= 2; ++pass) {
            int before = total;
            int side = (byte)pass;
            int moved = 0;
            int half = amount * 50 / 100;
            int limit = CityFileWriter.computeVolumeScale(amount);
            if(side != 1) {
               limit = half - limit;
            }

            Zone src = renderer.sources[--side];
            Walker walker = renderer.sinks[side];
            CityFileWriter.prepareFill(renderer.fill, src);
            walker.current = null;
            walker.next = walker.list.head;

            while(CityFileWriter.walkerHasNext(walker) && moved < limit) {
               Rect dst;
               if(CityFileWriter.allPositive(dst = (Rect)CityFileWriter.nextValue(walker))) {
                  // The request is capped at the target's free room, and a target with no room is
                  // passed over without moving anything.
                  int want = limit - moved;
                  int movedBefore = moved;
                  int got = 0;
                  int maxCarry = CityFileWriter.countFree(dst);
                  if(want > maxCarry) {
                     want = maxCarry;
                  }

                  int remaining = want;
                  if(maxCarry > 0) {
                     int sx = this.right - this.width / 2;
                     int sy = this.bottom - this.height / 2;
                     int dx = dst.right - dst.width / 2;
                     int dy = dst.bottom - dst.height / 2;
                     int step;

                     // move in steps until the target is full or nothing more can pass
                     do {
                        int result;
                        // A negative result moves nothing, and -1 also marks the renderer blocked.
                        // The loop ends once the target is full, a step moves nothing, or the
                        // request is met.
                        step = result = CityFileWriter.findPath((byte)0, sx, sy, dx, dy, remaining, renderer);
                        if(result < 0) {
                           step = 0;
                        }

                        if(result == -1) {
                           renderer.blocked = true;
                        }

                        CityFileWriter.moveBy(step, dst);
                        remaining -= step;
                        got += step;
                     } while(CityFileWriter.countFree(dst) > 0 && step > 0 && remaining > 0);
                  }

                  moved = movedBefore + got;
               }
            }

            // A pass that meets its limit clears blocked, so a -1 from an earlier pass is
            // forgotten once a later pass meets its limit.
            if(moved >= limit) {
               renderer.blocked = false;
            }

            total = before + moved;
         }
      }

      boolean blocked = renderer.blocked;
      int current;
      int half;
      // half is kept at least 1 so the division cannot fail. For example, amount 40 gives half 20,
      // and 15 delivered gives percent 75; amount 0 gives half 1 and percent 0.
      if((half = (current = this.amount) * 50 / 100) == 0) {
         half = 1;
      }

      this.percent = total * 100 / half;
      // boost follows percent only while the renderer is blocked; otherwise it is 100.
      if(blocked) {
         this.boost = this.percent;
      } else {
         this.boost = 100;
      }

      // stalls counts consecutive updates that delivered under 100% of a non-zero amount, and any
      // other update resets it to 0.
      if(this.percent < 100 && current > 0) {
         ++this.stalls;
      } else {
         this.stalls = 0;
      }

   }

   public final int adjustSpeed(int bonus) {
      int extraPay;
      Route active;
      // extraPay is 100 when there is no valid session. Otherwise it is how far this unit's bonus
      // field exceeds the session's limit, never below 0.
      if(!(active = ((GameMenu)CityFileWriter.gameState.currentScreen).script.controller.session).valid) {
         extraPay = 100;
      } else {
         int value = this.bonus - active.info.limit;
         int positive = 0;
         if(value > 0) {
            positive = value;
         }

         extraPay = positive;
      }

      // Only the first matching case applies: three stalls hand back the undelivered share, three
      // idle turns hand back 5%, and a small extraPay hands back up to 10%. For example, extraPay
      // 25 leaves a gap of 5, so an amount of 200 gets applyDelta(10).
      if(this.stalls >= 3) {
         CityFileWriter.applyDelta(this.amount * (100 - this.percent) / 100, this);
         this.stalls = 0;
      } else if(this.idleTurns >= 3) {
         CityFileWriter.applyDelta(this.amount * 5 / 100, this);
      } else if(extraPay < 30) {
         int gap = 30 - extraPay;
         int ok = 10;
         if(gap < 10) {
            ok = gap;
         }

         CityFileWriter.applyDelta(this.amount * ok / 100, this);
      } else if(bonus > 0) {
         int free;
         if(bonus < (free = CityFileWriter.countFree(this))) {
            free = bonus;
         }

         // free is the smaller of bonus and the unit's free room. The integer steps run left to
         // right: extraPay 50 and free 40 give 50 * 10 / 100 = 5, then 5 * 40 / 100 = 2.
         CityFileWriter.moveBy(extraPay * 10 / 100 * free / 100, this);
      }

      return this.amount;
   }

   public Unit(byte kind, int amount, int tier, int edge, int side) {
      super(0, kind, amount, tier, edge, side);
      this.speed = 5;
   }

   // The unit's step speed as a pane's unit is tested by (6: the fast setting; a unit starts at 5,
   // as a cursor does).
   public byte speed;

   // The unit's column, -1 while it is not placed (ActionProcessor reads it as the pane unit's
   // position).
   public final int getWidth() {
      return this.x;
   }

   // Moves the unit's corner to (x, y): 1 when it moved, 0 when it already stood there.
   public final int move(int x, int y) {
      if(this.x == x && this.y == y) {
         return 0;
      }
      this.place(x, y);
      return 1;
   }

   /**
    * Tier 0 gives 180 and tier 2 gives 540.
    */
   public final int getDelay() {
      return (this.tier + 1) * 180;
   }
}
