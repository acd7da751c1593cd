/*
 * Holds one grid tile's type, position, facing, state and timers, and draws it. paint takes one of
 * two paths chosen by Game.phase: in phase 0 it draws a tinted tile (or sprite 47 for types 22 to
 * 24) with flash and mark overlays. In any other phase it draws an animation frame from tileInfo,
 * clipping half cells, and for type 9 a countdown and a sprite from Game.policeFrames. reset
 * restarts the countdowns or clears the overlays, and drawProgress shows a countdown as a pie
 * slice.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One cell on the level grid: a tile with its facing, state and the two
 * countdown timers that drive its animation.
 */
public final class GridCell implements GameTables {
    public byte variant;
    public final byte side;
    public short flashTimer;
    /**
     * Index 0 starts at 120 and index 1 at 8; the constructor overwrites index 0.
     */
    public final byte[] timers = {120, 8};
    public short markTimer;
    public final byte type;
    public byte state;
    public final byte gridX;
    public final byte gridY;


    public GridCell(byte tileType, byte x, byte y, byte facing, byte active,
             byte cellState, byte cellVariant) {
        type = tileType;
        gridX = x;
        gridY = y;
        side = facing;
        state = cellState;
        variant = cellVariant;
        // A nonzero active value sets timers[0] to 0, so outside phase 0 the tile shows its second
        // frame at once.
        timers[0] = (byte) (active == 0 ? 120 : 0);
    }


    /**
     * With isBonus true only the overlay timers are cleared and the countdowns are kept; with
     * false both countdowns restart and the overlays are untouched.
     */
    public final void reset(boolean isBonus) {
        if (isBonus) {
            markTimer = flashTimer = 0;
            return;
        }
        timers[0] = 120;

        timers[1] = 8;
    }


    public final void paint(Graphics g) {
        if (Game.phase == 0) {
            // levelData is indexed by currentLevel - 1, so currentLevel must be at least 1 here.
            if (type == 6 && (Game.lasersOff > 0 || (Game.levelData[GameScreen.currentLevel - 1][25] == 32))) return;
            if (type == 4 && (Game.levelData[GameScreen.currentLevel - 1][25] == 32)) return;
            if (type == 22 || type == 23 || type == 24) {
                Draw.drawSprite(g, (byte) 47, 0, Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);
            } else {
                int col = 0;
                if (type == 6)
                    col = variant == 0 ? 0xff0000 : variant == 1 ? 0x04cf04 : 0x0000ff;
                else {
                    col = variant > 0 ? 0xB80066 : 0x000000;
                    // Flag 5 overrides the variant tint with grey; otherwise a positive loot count
                    // for this cell's state, or level byte 25 equal to 20, forces black.
                    if (Draw.hasFlag(tileInfo[type][5], (byte) 5)) col = 0x595959;
                    else if (Game.lootCounts[state] > 0 || (Game.levelData[GameScreen.currentLevel - 1][25] == 20)) col = 0x000000;
                    if (type == 11) col = 0;
                }
                Draw.drawTinted(g, tileInfo[type][4], side, Game.offsetX + gridX * 24, Game.offsetY + gridY * 24, col);
            }

            // Overlays show only while their timer is positive and no greater than Stats.overlayTicks.
            if (flashTimer > 0 && flashTimer <= Stats.overlayTicks) Draw.drawSprite(g, (byte) 2, 18, Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);
            if (markTimer > 0 && markTimer <= Stats.overlayTicks) Draw.drawSprite(g, (byte) 2, 19, Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);
            return;
        }
        byte drawnType = type;
        // When level byte 25 is 32, type 6 is drawn as type 4, so the type 4 check below hides it
        // once timers[0] reaches zero.
        if (drawnType == 6 && Game.levelData[GameScreen.currentLevel - 1][25] == 32) drawnType = 4;
        boolean halfCell = Draw.hasFlag(tileInfo[drawnType][5], (byte) 6) || Draw.hasFlag(tileInfo[drawnType][5], (byte) 7);
        if (drawnType == 6 && Game.lasersOff > 0) return;
        if (timers[0] <= 0 && drawnType == 4) return;
        // frame offset: the tile switches to its second frame once its timer has run out
        int offset;
        if (drawnType == 9) {
            if (timers[0] > 0) return;
            // Type 9 stays hidden while timers[0] is positive, then switches to frame 1 once
            // timers[1] reaches zero.
            offset = timers[1] <= 0 ? 1 : 0;
        } else offset = timers[0] > 0 ? 0 : 1;

        if (halfCell) {
            int left = 0, up = 0, right = 0, down = 0;
            int offX = 0;
            int offY = 0;
            if (Draw.hasFlag(tileInfo[drawnType][5], (byte) 6)) {
                // Flag 6 trims 12 pixels from one edge chosen by side; for example, side 2 trims
                // the left edge.
                left = side == 2 ? 12 : 0;
                up = side == 0 ? 12 : 0;
                right = side == 3 ? 12 : 0;
                down = side == 1 ? 12 : 0;
            } else if (Draw.hasFlag(tileInfo[drawnType][5], (byte) 7)) {
                // Flag 7 also shifts the sprite 12 pixels along Game.dirOffsets for this side and
                // maps sides to edges differently: side 0 trims the bottom here but the top under
                // flag 6.
                offX = Game.dirOffsets[0][side] * 12;
                offY = Game.dirOffsets[1][side] * 12;
                up = side == 1 ? 12 : 0;
                left = side == 3 ? 12 : 0;
                down = side == 0 ? 12 : 0;
                right = side == 2 ? 12 : 0;

            }
            // The frame is tileInfo[drawnType][side] plus offset, so that row's first columns hold
            // a base frame per facing.
            Draw.drawSpriteClipped(g, 4, (byte) (tileInfo[drawnType][side] + offset), Game.offsetX + gridX * 24 + offX, Game.offsetY + gridY * 24 + offY, left, up, right, down);
        } else
            Draw.drawSprite(g, (byte) 4, (byte) (tileInfo[drawnType][side] + offset), Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);

        if (drawnType == 9) {
            if (timers[0] <= 0) {
                if (timers[1] > 0) Draw.drawText(g, String.valueOf(timers[1]), Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);
            }
            if (timers[1] == 0) {
                Draw.drawSprite(g, (byte) 11, Game.policeFrames[variant], Game.offsetX + gridX * 24, Game.offsetY + gridY * 24);
                // Game.policeDelay is set from Game.policeDelays for this cell's variant.
                Game.policeDelay = Game.policeDelays[variant];
            }
        }
    }


    public final void drawProgress(Graphics g, byte max,
                            boolean first) {
        // A max of zero or less draws nothing and avoids dividing by zero.
        if (max > 0) {
            // For example, timers[0] = 60 with max = 120 gives 180, a white half disc starting at
            // the top and running counterclockwise.
            int angle = first ? 360 * timers[0] / max : 360 * timers[1] / max;
            // The clip stays set to this 16 by 16 area after the method returns.
            g.setClip(0, 0, 16, 16);
            g.setColor(first ? 0x990000 : 0x006600);
            g.fillArc(0, 0, 15, 15, 0, 360);
            g.setColor(0xffffff);
            g.fillArc(0, 0, 15, 15, 90, angle);
        }
    }
}
