package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A player's unit on the map: the local player (id 0) or another visitor. It stands on a tile of
 * LevelLoader's current map and walks one cell per step. Inside this package the name shadows
 * java.lang.Character.
 */
public final class Character {
    /** Side of a map cell in pixels. */
    private static final int TILE_SIZE = 24;
    /** Duration of one step in milliseconds. */
    private static final int STEP_MS = 200;

    /** Units created and not yet released. */
    public static int instanceCount = 0;

    public Vec2 tile;
    public Vec2 pixelPos;
    /** Foot of the figure below pixelPos; units are drawn in order of pixelPos.vertical + offsetY. */
    public int offsetY = TILE_SIZE;
    public int ownerId;
    /** Parity stamp of the last report; see MapView.removeIdlePlayers. */
    public boolean parity;
    public String name;
    /** Id under which the server reports the logged-in player. */
    public int localPlayerId;
    /** Screen position of the figure, set by draw. */
    public int boardX;
    public int boardY;
    /** Direction of the current or last step: 1 up, 2 down, 3 left, 4 right. */
    public byte pose = 0;
    public Character nextUnit = null;
    public Character prevUnit = null;
    public Character linkedUnit = null;

    private byte nextMove = 0;
    private Vec2 stepFrom = null;
    private long stepTime = 0;
    private ScreenSlot slot = new ScreenSlot();

    /**
     * skin is not used: the figure is drawn without skin art.
     */
    public Character(int id, byte tx, byte ty, int skin, String name, boolean parity) {
        ownerId = id;
        tile = new Vec2(tx, ty);
        pixelPos = toPixel(tile);
        this.name = name;
        this.parity = parity;
        localPlayerId = GameMain.sessionId;
        slot.screen = new Vec2();
        instanceCount++;
        if (ownerId == 0) {
            updateAction(LevelLoader.getInstance().map);
        }
    }

    /**
     * Top-left pixel of a cell in map coordinates.
     */
    public static Vec2 toPixel(Vec2 cell) {
        return new Vec2(cell.horizontal * TILE_SIZE, cell.vertical * TILE_SIZE);
    }

    public static void releaseInstance() {
        instanceCount--;
    }

    /**
     * Current pixel position, as the screen of a slot that belongs to this unit.
     */
    public final ScreenSlot snapshot() {
        slot.screen.horizontal = pixelPos.horizontal;
        slot.screen.vertical = pixelPos.vertical;
        return slot;
    }

    /**
     * Direction 0 stops after the current step. The local player keeps walking while a direction
     * is held; any other unit takes one step per call.
     */
    public final void startMove(byte direction) {
        nextMove = direction;
        if (direction != 0 && stepFrom == null) {
            step();
        }
    }

    private void step() {
        int x = tile.horizontal;
        int y = tile.vertical;
        if (nextMove == 1) {
            y--;
        } else if (nextMove == 2) {
            y++;
        } else if (nextMove == 3) {
            x--;
        } else if (nextMove == 4) {
            x++;
        }
        pose = nextMove;
        if (ownerId != 0) {
            nextMove = 0;
        }
        MapView map = LevelLoader.getInstance().map;
        if (!map.canEnterCell(x, y)) {
            return;
        }
        setTile(x, y);
        stepFrom = pixelPos;
        stepTime = 0;
        if (ownerId == 0) {
            sendState();
        }
    }

    /**
     * Moves the unit to the cell, ends a running step and keeps the cells' unit counts in step.
     * pixelPos is left to the caller.
     */
    public final void setTile(int x, int y) {
        ScreenSlot[][] grid = LevelLoader.getInstance().map.grid;
        grid[tile.horizontal][tile.vertical].state--;
        tile = new Vec2(x, y);
        grid[x][y].state++;
        stepFrom = null;
        if (ownerId == 0) {
            updateAction(LevelLoader.getInstance().map);
        }
    }

    /**
     * Sets the map's actionIndex, the action fire takes on the local player's cell
     * (GameScreen2.onKeyPressed): none off a spawn or without links, 3 ("Go to" list) for several
     * linked spawns, and for one: 4 for Game or IQuiz, 2 for MediaLoader or MediaPlayer, else 1
     * (jump to it).
     */
    private void updateAction(MapView map) {
        MarkupTag here = map.grid[tile.horizontal][tile.vertical].handler;
        Vector exits = here == null ? new Vector() : map.findAdjacentCells(here.left);
        map.actionIndex = exits.size() > 1 ? 3 : 0;
        if (exits.size() == 1) {
            String name = map.spawns[((Vec2) exits.elementAt(0)).horizontal].text;
            map.actionIndex = name.equals("Game") || name.equals("IQuiz") ? 4
                    : name.equals("MediaLoader") || name.equals("MediaPlayer") ? 2 : 1;
        }
    }

    /**
     * Queues command 32: a zero byte, then x, y, direction, city and map id. GameScreen2.present
     * sends the last five bytes with sendByteSeven.
     */
    public final void sendState() {
        GameMain.queueMessage(new byte[]{0, (byte) tile.horizontal, (byte) tile.vertical, pose,
                (byte) GameScreen2.selectedMode, (byte) GameScreen2.selectedMapId}, 32);
    }

    public final void update(long dt) {
        if (stepFrom == null) {
            return;
        }
        stepTime += dt;
        Vec2 to = toPixel(tile);
        if (stepTime >= STEP_MS) {
            pixelPos = to;
            stepFrom = null;
            if (nextMove != 0) {
                step();
            }
            return;
        }
        pixelPos = new Vec2(stepFrom.horizontal + (int) ((to.horizontal - stepFrom.horizontal) * stepTime / STEP_MS),
                stepFrom.vertical + (int) ((to.vertical - stepFrom.vertical) * stepTime / STEP_MS));
    }

    /**
     * A 24 px figure standing on its cell, with the name above it; the local player is blue.
     */
    public final void draw(Graphics g) {
        boardX = pixelPos.horizontal - Camera.viewX - 4;
        boardY = pixelPos.vertical + offsetY - Camera.viewY - 24;
        g.setColor(ownerId == 0 ? 0x3060C0 : 0xC06030);
        g.fillArc(boardX + 4, boardY, 16, 24, 0, 360);
        if (name != null) {
            g.setColor(0xFFFFFF);
            g.setFont(GameMain.defaultFont);
            g.drawString(name, boardX + 12, boardY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
