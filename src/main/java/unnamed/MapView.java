/*
 * Runs one map screen: a grid of ScreenSlot cells whose state counts the characters standing in
 * each cell, layers of positioned sprite groups, the remote and local characters, and a chat
 * overlay. Network reports reach updatePlayer, which creates, steps or re-spawns a Character and
 * keeps it both in playersById and in a doubly linked list ordered by screen row.
 * removeIdlePlayers, called after a round of reports, drops those not reported since the previous
 * sweep by comparing parity flags. Each frame, update advances the characters and moves the
 * camera, then draw walks the layers, where each ElementLayer takes from the shared drawCursor the
 * characters whose row lies above it and draws them first, so characters and scenery overlap by
 * depth. Chat text is wrapped into at most eight lines that drawChat reveals one at a time and
 * hides after five idle seconds.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView {
    /**
     * While true, key events are forwarded to chatBox and drawChat keeps idleTime at zero, so the
     * chat stays visible.
     */
    public boolean chatActive = false;
    /**
     * Zero sends chat to everyone; any other value is passed as the recipient to sendIntIntString.
     * sendChat resets it after a send that did not throw.
     */
    public int whisperTarget = 0;
    public int scrollPercent = 0;
    public long lastTime = 0L;
    /**
     * Milliseconds since the last chat line was revealed; once it passes 100 it restarts and one
     * more line is shown.
     */
    public long scrollTimer = 0L;
    public long flashTimer = 0L;
    /**
     * Milliseconds since chat last changed or was active; above 5000 drawChat draws nothing.
     */
    public long idleTime = 0L;
    private long prevTime;
    public int lineHeight;
    /**
     * Count of chat lines revealed so far; drawChat shows lines scrollIndex - maxLines through
     * scrollIndex - 1.
     */
    private int scrollIndex;
    private int gridWidth;
    private int maxLineWidth;
    /**
     * Number of 16 px background tiles needed to cover maxLines text lines, rounded up.
     */
    private int gridHeight;
    private int maxLines;
    /**
     * Y of the chat panel's top edge, derived from scrollPercent by setScrollPercent.
     */
    private int chatTop;
    /**
     * Zero draws no action icon; a value n draws the 32 px frame n - 1 of actionImage.
     */
    public int actionIndex = 0;
    /**
     * Pixels by which the visible chat lines are pushed down; set to lineHeight when a line is
     * revealed and reduced by 2 per frame, so new text slides up into place.
     */
    private int lineOffset = 0;
    /**
     * sendChat does nothing while less than 1000 ms of GameMain.frameStart have passed since this
     * time.
     */
    public static long lastSendTime = 0L;
    public int layerCount;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public TextInputField chatBox = null;
    /**
     * Head of the list linked through prevUnit and nextUnit, kept in ascending screen row by
     * insertPlayer.
     */
    public Character firstPlayer = null;
    /**
     * Next character not yet drawn in the current frame; draw resets it and ElementLayer.draw
     * advances it.
     */
    private Character drawCursor = null;
    /**
     * Head of a per-element list linked through linkedUnit and sorted by foot position; rebuilt
     * and emptied by each ElementLayer.draw.
     */
    private Character pendingHead = null;
    public Link[] links = null;
    public MarkupTag[] spawns = null;
    /**
     * Indexed as grid[x][y]; a null cell cannot be entered, and a cell's state is the number of
     * characters inserted there.
     */
    public ScreenSlot[][] grid = null;
    /**
     * Singly linked through next, newest group first, shared by every MapView.
     */
    public static SpriteGroup elementList = null;
    public Layer[] layers = null;
    private GameImage mapImage = null;
    private Vector chatLines = null;
    private Vector pendingRemovals = null;
    private Camera camera = null;
    public Character localPlayer = null;
    /**
     * Maps Integer player ids to remote characters; the local player is never stored here.
     */
    private Hashtable playersById;
    /**
     * Flipped by each removeIdlePlayers; updatePlayer stamps reported characters with its current
     * value.
     */
    public boolean updateParity = false;
    private Random random;
    public static GameImage actionImage;
    public static GameImage fontImage;

    private MapView(int maxLayers, String name, int mapId, Vec2[] points, ScreenSlot[][] cells, int width, int height) {
        this.layers = new Layer[maxLayers];
        LevelLoader.getInstance();
        this.layerCount = 0;
        this.grid = cells;
        this.mapWidth = width;
        this.mapHeight = height;
        this.playersById = new Hashtable();
        // The chat input box sits one text line above the bottom of the 320 px screen and is 226
        // px wide.
        this.lineHeight = GameMain.getFontHeight();
        this.chatBox = new TextInputField(-1, this.lineHeight, 0, 320 - this.lineHeight, 226, 0, 0);
        this.chatBox.boundHeight = 1;
        // 120 and 160 are half of the 240 by 320 area that draw culls against.
        this.camera = new Camera(120, 160);
        this.camera.centerOn(10, -30);
        this.chatLines = new Vector();
        this.pendingRemovals = new Vector();
        this.random = new Random();
        this.maxLines = 8;
        this.gridWidth = 14;
        // Ceiling division: with lineHeight 14, 8 lines take 112 px, giving (112 + 15) / 16 = 7
        // tiles; with lineHeight 15, 120 px gives 8 tiles.
        this.gridHeight = (this.lineHeight * this.maxLines + 16 - 1) / 16;
        // 14 tiles of 16 px give 224 px, the same limit addWrappedChat tests against.
        this.maxLineWidth = this.gridWidth * 16;
        long now = System.currentTimeMillis();
        this.lastTime = now;
        this.flashTimer = now;
        this.scrollTimer = now;
        this.mapImage = GameImage.loadImage("m");
        this.actionImage = GameImage.loadImage("all");
        this.fontImage = GameImage.loadImage("font");
        this.scrollIndex = 0;
        // Must run after lineHeight and gridHeight are set, since chatTop is computed from them.
        this.setScrollPercent(100);
    }

    /**
     * Reverses insertPlayer: lowers the occupancy of the player's cell and splices the node out of
     * the row-ordered list. The removed node keeps its own prevUnit and nextUnit values. Any
     * exception is caught and only logged.
     */
    private void unlinkPlayer(Character pl) {
        (this.grid[pl.tile.horizontal][pl.tile.vertical]).state--;
        Character.releaseInstance();
        try {
            Character prev = pl.prevUnit;
            Character next = pl.nextUnit;
            if(this.firstPlayer == pl) {
                this.firstPlayer = pl.nextUnit;
                if(next != null) {
                    next.prevUnit = null;
                }
            } else {
                if(prev != null) {
                    prev.nextUnit = next;
                }

                if(next != null) {
                    next.prevUnit = prev;
                }
            }
        } catch (Exception e) {
            System.out.println("remove error");
            DebugLog.getInstance().append2("remove error");
        }

    }

    // Keeps the player list ordered by screen row.
    public final void insertPlayer(Character pl) {
        (this.grid[pl.tile.horizontal][pl.tile.vertical]).state++;
        // The walk stops at the first character with a strictly greater screen row, so a player
        // joins after all players already on its row. With rows 3, 5, 5, 9 a new row-5 player goes
        // between the second 5 and the 9.
        Character curr = this.firstPlayer;
        Character prev = null;

        while(curr != null) {
            Vec2 newTile = pl.snapshot().screen;
            Vec2 currTile = curr.snapshot().screen;
            if(currTile.vertical > newTile.vertical) {
                pl.nextUnit = curr;
                pl.prevUnit = curr.prevUnit;
                curr.prevUnit = pl;
                break;
            }

            prev = curr;
            curr = curr.nextUnit;
        }

        // prev is the last node passed, or null when the new player belongs at the head or the
        // list was empty.
        if(prev != null) {
            prev.nextUnit = pl;
            pl.prevUnit = prev;
        } else {
            this.firstPlayer = pl;
        }

    }

    // Walks diagonally from a random cell until a non-empty one is found.
    public final Vec2 randomFreeCell() {
        // Steps one cell right and one down each time, wrapping x; when y passes the bottom the
        // walk restarts at row 0 from the current x. With width 10, height 5, a start at (8,3)
        // checks (8,3), (9,4), then (0,0).
        int x = Math.abs(this.random.nextInt()) % this.mapWidth;
        int startY = Math.abs(this.random.nextInt()) % this.mapHeight;

        search:
        while(true) {
            int y = startY;

            while(this.grid[x][y] == null) {
                ++x;
                if(x >= this.mapWidth) {
                    x = 0;
                }

                ++y;
                if(y >= this.mapHeight) {
                    startY = 0;
                    continue search;
                }
            }

            return new Vec2(x, y);
        }
    }

    /**
     * Out-of-range coordinates raise an exception that is caught, so they yield null just like an
     * empty cell.
     */
    public final ScreenSlot cellAt(Vec2 pos) {
        try {
            return this.grid[pos.horizontal][pos.vertical];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * zOrder becomes the layer id that addElementToLayer matches; layers fill the array in call
     * order up to the maxLayers given to the constructor.
     */
    public final void addLayer(String name, int zOrder) {
        Layer lo = new Layer(zOrder);
        this.layers[this.layerCount++] = lo;
    }

    /**
     * Matches on the group's brushId. Since createElement pushes on the front, the most
     * recently created match is returned.
     */
    public static SpriteGroup findElement(short brushId) {
        for(SpriteGroup me = elementList; me != null; me = me.next) {
            if(me.brushId == brushId) {
                return me;
            }
        }

        return null;
    }

    /**
     * The new group is pushed onto the front of elementList and returned for the caller to fill.
     */
    public static SpriteGroup createElement(short brushId, int capacity, int offsetX, int offsetY) {
        SpriteGroup me = new SpriteGroup(brushId, capacity, offsetX, offsetY);
        me.next = elementList;
        elementList = me;
        return me;
    }

    /**
     * Each layer whose id equals layerIndex gets its own ElementLayer pushed on the front of its
     * chain, so a layer draws its elements in reverse order of addition.
     */
    public final void addElementToLayer(int layerIndex, short offsetX, short offsetY, SpriteGroup me) {
        try {
            for(int i = 0; i < this.layerCount; ++i) {
                if(this.layers[i] != null && this.layers[i].id == layerIndex) {
                    ElementLayer me1 = this.new ElementLayer(offsetX, offsetY, me);
                    me1.next = this.layers[i].next;
                    this.layers[i].next = me1;
                    // The element's bounds are shifted by the placement offset and merged into the
                    // layer bounds; bounds (-8,-32)-(8,0) at offset (100,200) cover
                    // (92,168)-(108,200).
                    int left = me1.element.bounds.left + offsetX;
                    int top = me1.element.bounds.top + offsetY;
                    int right = left + (me1.element.bounds.right - me1.element.bounds.left);
                    int bottom = top + (me1.element.bounds.bottom - me1.element.bounds.top);
                    if(this.layers[i].bounds.left > left) {
                        this.layers[i].bounds.left = left;
                    }

                    if(this.layers[i].bounds.right < right) {
                        this.layers[i].bounds.right = right;
                    }

                    if(this.layers[i].bounds.top > top) {
                        this.layers[i].bounds.top = top;
                    }

                    if(this.layers[i].bounds.bottom < bottom) {
                        this.layers[i].bounds.bottom = bottom;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Add element error:" + e.toString());
            DebugLog.getInstance().append2("Add element error:" + e.toString());
        }

    }

    public static MapView create(int maxLayers, String name, int mapId, Vec2[] points, ScreenSlot[][] cells, int width, int height) {
        return new MapView(maxLayers, name, mapId, points, cells, width, height);
    }

    /**
     * A cell can be entered when it lies on the map, is not null and holds at most 4 characters.
     */
    public final boolean canEnterCell(int x, int y) {
        if(x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
            if(this.grid[x][y] != null) {
                if((this.grid[x][y]).state > 4) {
                    System.out.println("num players : " + (this.grid[x][y]).state);
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final void onKeyPressed(int key, int action) {
        // Action 32 with a key whose index falls outside the keyTable range submits the chat; the
        // key still goes to chatBox afterwards if chat is active.
        int keyIndex = key - 10;
        if(action == 32 && (keyIndex < 0 || keyIndex > TextInputField.keyTable[0].length)) {
            this.sendChat(true);
        }

        if(this.chatActive) {
            this.chatBox.handleKey(key, action);
        }

    }

    /**
     * Advances the chat timers by the time since the previous call, reveals lines, and paints the
     * panel unless it has been idle too long. It does nothing once reset has cleared mapImage.
     */
    private void drawChat(Graphics g) {
        if(this.mapImage != null) {
            this.prevTime = this.lastTime;
            this.lastTime = System.currentTimeMillis();
            this.idleTime += this.lastTime - this.prevTime;
            this.scrollTimer += this.lastTime - this.prevTime;
            this.flashTimer += this.lastTime - this.prevTime;
            if(this.scrollTimer > 100L) {
                this.scrollTimer = 0L;
                if(this.scrollIndex < this.chatLines.size()) {
                    ++this.scrollIndex;
                    this.lineOffset = this.lineHeight;
                }
            }

            // With lineHeight 14, a new line slides up over 7 frames; flashTimer is held at zero
            // while it moves.
            if(this.lineOffset > 0) {
                this.flashTimer = 0L;
                this.lineOffset = Math.max(0, this.lineOffset - 2);
            }

            if(this.chatActive) {
                this.idleTime = 0L;
                this.chatBox.update(this.lastTime - this.prevTime);
            }

            // The timers above have already advanced, so the chat reappears as soon as idleTime is
            // reset.
            if(this.idleTime > 5000L) {
                return;
            } else {
                int savedColor = g.getColor();
                g.setColor(16777215);
                if(this.mapImage != null) {
                    // Tiles the panel background from the 16 by 16 region at the origin of
                    // mapImage, starting 8 px from the left.
                    for(int x = 0; x < this.gridWidth; ++x) {
                        for(int y = 0; y < this.gridHeight; ++y) {
                            this.mapImage.paintRegion(g, 0, 0, 16, 16, 0, (x << 4) + 8, (y << 4) + this.chatTop, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                g.setColor(16777215);
                // The clip hides text pushed below the panel by lineOffset.
                g.setClip(0, this.chatTop, 240, this.gridHeight << 4);
                g.setFont(GameMain.defaultFont);
                int row = 0;

                for(int i = this.scrollIndex - this.maxLines; i <= this.scrollIndex - 1; ++row) {
                    if(i >= 0) {
                        ChatLine line = (ChatLine)this.chatLines.elementAt(i);
                        g.setColor(line.color);
                        g.drawString(line.text, 8, this.chatTop + row * this.lineHeight + this.lineOffset, Graphics.TOP | Graphics.LEFT);
                    }

                    ++i;
                }

                g.setClip(0, 0, 240, 320);
                if(this.chatActive) {
                    this.chatBox.paint(g);
                }

                g.setColor(savedColor);
            }
        }
    }

    /**
     * Releases the map's images, layers, grid, players and chat so they can be collected; the
     * static elementList and Character.instanceCount are reset for every instance.
     */
    public final void reset() {
        GameImage.clearCache();
        this.chatLines.removeAllElements();
        this.pendingRemovals.removeAllElements();
        this.playersById.clear();
        this.actionImage = null;
        this.mapImage = null;
        this.fontImage = null;
        this.localPlayer = null;
        GameMain.getFontHeight();
        this.chatBox.refreshMetrics();

        for(int i = 0; i < this.layerCount; ++i) {
            this.layers[i].clear();
            this.layers[i] = null;
        }

        this.layers = null;
        this.layerCount = 0;
        Character.instanceCount = 0;

        // Each sprite group's image slots are cleared before the whole list is dropped.
        SpriteGroup p;
        for(SpriteGroup me = elementList; me != null; me = p) {
            p = me.next;

            for(int j = 0; j < me.images.length; ++j) {
                if(me.images[j] != null) {
                    me.images[j] = null;
                }
            }
        }

        elementList = null;
        this.grid = null;
        this.spawns = null;
        this.links = null;
        this.drawCursor = null;

        Character next;
        // Breaks every link between the characters so no node keeps others reachable.
        for(Character unit = this.firstPlayer; unit != null; unit = next) {
            next = unit.nextUnit;
            unit.nextUnit = null;
            unit.prevUnit = null;
        }

        this.firstPlayer = null;
        this.chatBox = null;
        this.camera = null;
    }

    /**
     * Only characters in playersById are advanced here; spawnLocalPlayer does not add the local
     * player to that table. The camera then follows the local player's pixel position.
     */
    public final void update(long dt) {
        Enumeration en = this.playersById.elements();

        while(en.hasMoreElements()) {
            ((Character)en.nextElement()).update(dt);
        }

        if(this.localPlayer != null) {
            try {
                Vec2 pos = this.localPlayer.pixelPos;
                Camera.follow(pos.horizontal, pos.vertical);
            } catch (Exception e) {
                System.out.println("Update: " + e.toString());
                DebugLog.getInstance().append2("Update: " + e.toString());
            }
        }

    }

    /**
     * Layers are drawn in array order; characters are drawn either by an ElementLayer of a visible
     * layer or afterwards by the loop below, so each one is drawn once per frame.
     */
    public final void draw(Graphics g) {
        ++SpriteGroup.frameCounter;
        Camera.getViewport();
        this.drawCursor = this.firstPlayer;

        for(int i = 0; i < this.layerCount; ++i) {
            // A layer is skipped when its bounds lie wholly outside the 240 by 320 view after
            // subtracting the camera position.
            if(this.layers[i].bounds.bottom - Camera.viewY >= 0 && this.layers[i].bounds.top - Camera.viewY <= 320 && this.layers[i].bounds.right - Camera.viewX >= 0 && this.layers[i].bounds.left - Camera.viewX <= 240) {
                try {
                    ElementLayer p = this.layers[i].next;

                    while(p != null) {
                        p.draw(g);
                        p = p.next;
                    }
                } catch (Exception e) {
                    System.out.println("m_Layers[i].m_MapElements.draw(g);");
                    DebugLog.getInstance().append2("m_Layers[i].m_MapElements.draw(g);");
                }
            }
        }

        // Characters whose rows come after every element drawn so far are drawn on top of all
        // scenery.
        while(this.drawCursor != null) {
            this.drawCursor.draw(g);
            this.drawCursor = this.drawCursor.nextUnit;
        }

        if(this.actionIndex != 0) {
            try {
                if(this.actionImage != null) {
                    this.actionImage.paintRegion(g, (this.actionIndex - 1) * 32, 0, 32, 32, 0, GameScreen2.board.boardX + 25, GameScreen2.board.boardY + 12, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {
                System.out.println("ActionImg");
                DebugLog.getInstance().append2("ActionImg");
            }
        }

        this.drawChat(g);
    }

    /**
     * Clamps to 0..100 and scales chatTop between the top of the screen and the lowest position
     * that leaves room for the panel and the input line. With lineHeight 14 and 7 tiles, 100 gives
     * (320 - 112 - 14 - 2) = 192.
     */
    public final void setScrollPercent(int percent) {
        if(percent > 100) {
            percent = 100;
        }

        if(percent < 0) {
            percent = 0;
        }

        this.scrollPercent = percent;
        this.chatTop = (320 - (this.gridHeight << 4) - this.lineHeight - 2) * this.scrollPercent / 100;
    }

    /**
     * Keeps at most 8 lines by dropping the oldest. With 8 lines all shown (scrollIndex 8),
     * dropping one gives 7 lines and scrollIndex 9, clamped to 7, so only the appended line waits
     * to be revealed.
     */
    private void addChatLine(String line, int type) {
        while(this.chatLines.size() >= 8) {
            this.chatLines.removeElementAt(0);
            ++this.scrollIndex;
            if(this.scrollIndex >= this.chatLines.size()) {
                this.scrollIndex = this.chatLines.size();
            }
        }

        ChatLine entry = new ChatLine();
        entry.color = type;
        entry.text = line;
        this.chatLines.addElement(entry);
    }

    public final void showPlayerMessage(String message, int playerId, byte kind) {
        Integer key = new Integer(playerId);
        Character sender = (Character)this.playersById.get(key);
        int color = 16777215;
        if(sender != null) {
            // For kind 1, the message is dropped if one of the first ten GameMain.sprites
            // belongs to the sender and has kind 0. Otherwise it is shown in magenta (0xFF00FF).
            // A sender missing from playersById gets no name prefix and white text.
            if(kind == 1) {
                for(int i = 0; i < 10; ++i) {
                    if(GameMain.sprites[i] != null && GameMain.sprites[i].size == playerId && GameMain.sprites[i].kind == 0) {
                        return;
                    }
                }

                color = 16711935;
            }

            message = sender.name + ": " + message;
        }

        this.addWrappedChat(message, color);
    }

    /**
     * Resets idleTime so the chat shows again. Text wider than 224 px is split character by
     * character: when adding a character brings the running width to maxLineWidth or beyond, the
     * line so far is stored and that character starts the next line. With 6 px characters, lines
     * hold 37 characters.
     */
    private void addWrappedChat(String text, int color) {
        this.idleTime = 0L;
        if(TextLayout.stringWidth(text) > 224) {
            int width = 0;
            String line = "";

            for(int i = 0; i < text.length(); ++i) {
                if((width += TextLayout.charWidth(text.charAt(i))) >= this.maxLineWidth) {
                    this.addChatLine(line, color);
                    width = TextLayout.charWidth(text.charAt(i));
                    line = "";
                }

                line = line + text.charAt(i);
            }

            if(line.length() > 0) {
                this.addChatLine(line, color);
            }
        } else {
            this.addChatLine(text, color);
        }

    }

    public final void sendChat(boolean send) {
        // The throttle applies before anything else, so a call inside the window neither sends nor
        // clears the box.
        if(GameMain.frameStart - lastSendTime < 1000L) {
            return;
        }

        // A call with send false, or with an empty box, changes nothing.
        if(this.chatBox.text.length() > 0 && send) {
            try {
                if(this.whisperTarget == 0) {
                    GameMain.networkSession.sendIntString(GameMain.sessionId, GameMain.sessionKey, this.chatBox.text);
                } else {
                    GameMain.networkSession.sendIntIntString(GameMain.sessionId, GameMain.sessionKey, this.whisperTarget, this.chatBox.text);
                }

                // whisperTarget is cleared only when the send call returns normally. Only then is
                // the message echoed locally in green (0x00FF00) and the box cleared; if sending
                // threw, the text stays in the box.
                this.whisperTarget = 0;
            } catch (Exception e) {
                System.out.println("FinishChat " + e.toString());
                DebugLog.getInstance().append2("FinishChat " + e.toString());
                return;
            }

            this.addWrappedChat(this.chatBox.text, 65280);
            this.chatBox.clear();
        }

    }

    /**
     * Creates the local character with id 0 and the configured user name, announces its state, and
     * puts it in the draw-order list, which also counts it in its cell; it is not added to
     * playersById.
     */
    public final Character spawnLocalPlayer(byte tx, byte ty, int skin) {
        this.camera.centerOn(tx, ty);
        this.localPlayer = null;
        this.localPlayer = new Character(0, tx, ty, skin, GameController.userName, this.updateParity);
        this.localPlayer.sendState();
        this.insertPlayer(this.localPlayer);
        return this.localPlayer;
    }

    /**
     * Builds a fresh list of id and name pairs for the remote players in playersById, in the
     * table's enumeration order.
     */
    public final Vector listPlayers() {
        Vector list = new Vector();
        Enumeration e = this.playersById.elements();

        while(e.hasMoreElements()) {
            Character pl = (Character)e.nextElement();
            PlayerEntry entry = new PlayerEntry();
            entry.id = pl.ownerId;
            entry.name = pl.name;
            list.addElement(entry);
        }

        return list;
    }

    /**
     * Lists the spawns linked to the spawn whose id (MarkupTag.left) is spawnId, each as a Vec2 of
     * its index in spawns and its map id (MarkupTag.top).
     */
    public final Vector findAdjacentCells(int spawnId) {
        // A link counts in both directions, so a spawn appears whether spawnId is the link's
        // fromId or toId; a link from spawnId to itself adds the matching spawns twice, and
        // several spawns sharing an id are all added.
        Vector adjacent = new Vector();

        for(int i = 0; i < this.links.length; ++i) {
            if(this.links[i].fromId == spawnId) {
                for(int j = 0; j < this.spawns.length; ++j) {
                    if(this.links[i].toId == this.spawns[j].left) {
                        adjacent.addElement(new Vec2(j, this.spawns[j].top));
                    }
                }
            }

            if(this.links[i].toId == spawnId) {
                for(int j = 0; j < this.spawns.length; ++j) {
                    if(this.links[i].fromId == this.spawns[j].left) {
                        adjacent.addElement(new Vec2(j, this.spawns[j].top));
                    }
                }
            }
        }

        return adjacent;
    }

    public final void removeIdlePlayers() {
        Enumeration en = this.playersById.elements();

        while(en.hasMoreElements()) {
            Character player;
            // Players are dropped by parity. updatePlayer stamps each reported player with the
            // current updateParity, so a player whose parity flag differs has not been reported
            // since the previous sweep. A player whose ownerId equals GameMain.sessionId is
            // never removed here.
            if((player = (Character)en.nextElement()).ownerId != GameMain.sessionId && player.parity != this.updateParity) {
                try {
                    Integer key = new Integer(player.ownerId);
                    // The character leaves the draw-order list and its cell count before it leaves
                    // the table.
                    this.unlinkPlayer(player);
                    this.playersById.remove(key);
                    if(this.playersById.get(key) != null) {
                        System.out.println("####################bu lipa");
                        DebugLog.getInstance().append2("#######bu lipa");
                    }
                } catch (Exception e) {
                    System.out.println("remove idel : " + e.toString());
                    DebugLog.getInstance().append2("remove idel : " + e.toString());
                }
            }
        }

        // Flipped after the sweep so the next round of reports stamps the new value. A player
        // reported with parity P survives this sweep; if it is not reported before the next sweep
        // it still holds P and is removed then.
        this.updateParity = !this.updateParity;
    }

    public final Character updatePlayer(int id, byte tx, byte ty, byte pose, int skin, String name) {
        // Reports about the local player are ignored and return null.
        if(id == GameScreen2.board.localPlayerId) {
            return null;
        } else {
            try {
                Character player = null;
                Integer key = new Integer(id);
                Character existing;
                if((existing = (Character)this.playersById.get(key)) == null) {
                    player = new Character(id, tx, ty, skin, name, this.updateParity);
                    this.insertPlayer(player);
                    this.playersById.put(key, player);
                } else {
                    player = existing;
                    existing.parity = this.updateParity;
                    // dx and dy are old minus new, so dx 1 means the player moved one cell left.
                    // Offsets within one cell are animated except (1,1) and (-1,-1). Direction is
                    // chosen from dx first: dx 1 gives 3, dx -1 gives 4, then dy 1 gives 1, dy -1
                    // gives 2, and no change gives 0.
                    int dx = existing.tile.horizontal - tx;
                    int dy = existing.tile.vertical - ty;
                    // One step to a neighbouring cell is animated; anything else re-spawns the player.
                    if(dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && (dx != dy || dx == 0)) {
                        byte direction;
                        if(dx == 1) {
                            direction = 3;
                        } else if(dx == -1) {
                            direction = 4;
                        } else if(dy == 1) {
                            direction = 1;
                        } else if(dy == -1) {
                            direction = 2;
                        } else {
                            direction = 0;
                        }

                        existing.startMove(direction);
                    } else {
                        // The old character is dropped from the table and the draw list, and a new
                        // one is created at the reported cell and inserted in both.
                        this.playersById.remove(key);
                        this.unlinkPlayer(existing);
                        player = new Character(id, tx, ty, skin, name, this.updateParity);
                        this.insertPlayer(player);
                        this.playersById.put(key, player);
                    }
                }

                return player;
            } catch (Exception e) {
                System.out.println("Update player exc");
                DebugLog.getInstance().append2("Update player exc");
                return null;
            }
        }
    }

    /**
     * These static accessors let the inner ElementLayer read and replace the pending list head and
     * draw cursor of its enclosing map.
     */
    static Character getPendingHead(MapView map) {
        return map.pendingHead;
    }

    static Character setPendingHead(MapView map, Character unit) {
        map.pendingHead = unit;
        return unit;
    }

    static Character getDrawCursor(MapView map) {
        return map.drawCursor;
    }

    static Character setDrawCursor(MapView map, Character unit) {
        map.drawCursor = unit;
        return unit;
    }

    /**
     * One row of the snapshot returned by listPlayers.
     */
    static class PlayerEntry {
        public int id;
        public String name;
    }

    /**
     * One stored chat line; color is the RGB value passed to Graphics.setColor.
     */
    static class ChatLine {
        public String text;
        public int color;
    }

    /**
     * Places one sprite group at map pixel (x, y) within a layer's chain; y also sets which
     * characters are drawn before the group.
     */
    class ElementLayer {
        public short x;
        public short y;
        public SpriteGroup element;
        public ElementLayer next;

        public ElementLayer(short x, short y, SpriteGroup element) {
            this.x = x;
            this.y = y;
            this.element = element;
            this.next = null;
        }

        /**
         * Clears this node's group and then, recursively, the rest of the chain, so recursion
         * depth equals chain length; exceptions are only logged.
         */
        public void clear() {
            try {
                if(this.element != null) {
                    this.element.clear();
                }

                if(this.next != null) {
                    this.next.clear();
                }
            } catch (Exception e) {
                System.out.println("MapElement.clear");
                DebugLog.getInstance().append2("MapElement.clear");
            }

        }

        // Inserts the unit into the pending list, sorted by its foot position.
        private void insertPending(Character unit) {
            // Walks while the current unit's foot (pixelPos.vertical + offsetY) is strictly above
            // the new one, so a unit with an equal foot goes before those already listed. Feet 10,
            // 20, 30 with a new 20 give 10, new 20, 20, 30.
            if(MapView.getPendingHead(MapView.this) == null) {
                MapView.setPendingHead(MapView.this, unit);
            } else {
                boolean inserted = false;
                Character curr = MapView.getPendingHead(MapView.this);
                Character prev = null;

                while(curr != null) {
                    if(curr.pixelPos.vertical + curr.offsetY < unit.pixelPos.vertical + unit.offsetY) {
                        prev = curr;
                        curr = curr.linkedUnit;
                    } else {
                        unit.linkedUnit = curr;
                        if(prev == null) {
                            MapView.setPendingHead(MapView.this, unit);
                        } else {
                            prev.linkedUnit = unit;
                        }

                        inserted = true;
                        break;
                    }
                }

                // Reached when every listed foot is above the new unit's, so it becomes the tail;
                // the caller has already cleared its linkedUnit.
                if(!inserted && prev != null) {
                    prev.linkedUnit = unit;
                }
            }

        }

        /**
         * Moves every not-yet-drawn character whose screen row is above this element's y from the
         * row list into the foot-sorted pending list, draws them, then draws the element relative
         * to the camera. Advancing drawCursor marks those characters as drawn for MapView.draw.
         */
        public void draw(Graphics g) {
            if(MapView.getDrawCursor(MapView.this) != null) {
                Vec2 screenPos = null;
                ScreenSlot slot;
                if((slot = MapView.getDrawCursor(MapView.this).snapshot()) != null) {
                    screenPos = slot.screen;
                }

                MapView.setPendingHead(MapView.this, null);

                // Units standing above this element are drawn before it.
                while(screenPos.vertical < this.y) {
                    MapView.getDrawCursor(MapView.this).linkedUnit = null;
                    this.insertPending(MapView.getDrawCursor(MapView.this));
                    MapView.setDrawCursor(MapView.this, MapView.getDrawCursor(MapView.this).nextUnit);
                    if(MapView.getDrawCursor(MapView.this) == null) {
                        break;
                    }

                    screenPos = MapView.getDrawCursor(MapView.this).snapshot().screen;
                }

                Character unit = MapView.getPendingHead(MapView.this);

                while(unit != null) {
                    unit.draw(g);
                    unit = unit.linkedUnit;
                }

                MapView.setPendingHead(MapView.this, null);
            }

            if(this.element != null) {
                this.element.draw(g, this.x - Camera.viewX, this.y - Camera.viewY);
            }

        }
    }

    /**
     * Holds a chain of ElementLayers under an id and a bounding box that addElementToLayer grows
     * to cover every element, used by draw to cull the whole layer.
     */
    public static class Layer {
        public int id;
        public Rect bounds;
        public ElementLayer next;

        public Layer(int id) {
            this.id = id;
            this.bounds = new Rect(10000, 10000, -10000, -10000);
            this.next = null;
        }

        /**
         * Drops the bounds, recursively clears the element chain, then detaches it.
         */
        public void clear() {
            this.bounds = null;
            if(this.next != null) {
                this.next.clear();
            }
            this.next = null;
        }
    }
}
