/*
 * Runs a character skin editor. setGraphics loads the background, the buttons and the five part
 * icons, then calls applySkin. applySkin turns the packed int skinCode into four layered sprite
 * images, building each resource name from its bits. onData passes widget data to
 * GameMain.queueMessage. present walks GameMain.messageQueue each call, changes one bit field of
 * skinCode per editing event and reloads the sprites. Confirming (0xf030) stores the code and asks
 * CommandDispatcher for the next screen; cancelling (0xf031) only leaves. render works from the
 * fields alone and null-checks every image, so it draws nothing before setGraphics.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Skin editor screen
public final class SkinScreen implements Scene, DataHandler {
    /**
     * The layout of skinCode below drives both editing and sprite names.
     */
    private Graphics graphics;
    private GameImage background;
    private WidgetContainer buttons;
    /**
     * Five icons drawn in the slots beside the buttons, filled by setGraphics in the order of the
     * buttons 0x1000 to 0x1004 and rotated by render.
     */
    private GameImage[] itemIcons;
    /**
     * Layer images that applySkin reloads on every code change: B depends on the 0x70 field, C on
     * 0xe000, D on 0x1c00 and E on 0x380, each also on the variant bit.
     */
    private GameImage modelSpriteB;
    private GameImage modelSpriteC;
    private GameImage modelSpriteD;
    private GameImage modelSpriteE;
    private GameImage logo;
    /**
     * Set only in the constructor, so the OK and back images are drawn whenever they are loaded.
     */
    private boolean showButtons;
    /**
     * Shift added to every model, icon and button position: 0x31 and 0x4c are 49 and 76 pixels.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Top-left points of the four icon slots before offsetX and offsetY are added; row k is the
     * k-th slot drawn in render.
     */
    private int[][] buttonPositions;
    private GameImage okButton;
    private GameImage backButton;
    /**
     * 0 or 1, copied from bit 3 of skinCode by applySkin; it picks the row of each modelLayout
     * table and the limit in maxSlotsA, maxSlotsB and maxSlotsC.
     */
    private int variant;
    /**
     * Largest value of the 3-bit field at bits 4-6 (mask 0x70); unlike the other fields it does
     * not depend on variant.
     */
    private int maxSlot;
    /**
     * Per-variant largest value of the field at bits 13-15 (0xe000), which event 0x1002 steps.
     */
    private static final int[] maxSlotsA = { 4, 5 };
    /**
     * Per-variant largest value of the field at bits 10-12 (0x1c00), which event 0x1003 steps.
     */
    private static final int[] maxSlotsB = { 4, 4 };
    /**
     * Per-variant largest value of the field at bits 7-9 (0x380), which event 0x1004 steps.
     */
    private static final int[] maxSlotsC = { 3, 4 };
    /**
     * Packed selection: bit 3 is the variant, and four 3-bit fields sit at bits 4-6, 7-9, 10-12
     * and 13-15; each edit goes through applySkin so the sprites follow it.
     */
    private int skinCode;
    /**
     * Last code used in variant 1; it starts at 8, which is variant 1 with every field zero.
     */
    private int savedCode;
    /**
     * Last code used in variant 0, restored when event 0x1000 leaves variant 1.
     */
    private int pendingCode;
    /**
     * One row per variant: columns 0 and 1 are passed to paintRegion as the size arguments, and
     * columns 2 and 3 are added to the drawn x and y.
     */
    private static final int[][] modelLayoutB = { { 40, 79, 0, 4 },
            { 35, 137, 2, 7 } };
    private static final int[][] modelLayoutC = { { 18, 18, 9, 2 },
            { 23, 26, 9, 5 } };
    private static final int[][] modelLayoutD = { { 40, 59, 0, 20 },
            { 35, 78, 2, 24 } };
    private static final int[][] modelLayoutE = { { 32, 93, 0, 53 },
            { 35, 90, 2, 59 } };

    public SkinScreen() {
        graphics = null;
        background = null;
        buttons = null;
        itemIcons = new GameImage[5];
        modelSpriteB = null;
        modelSpriteC = null;
        modelSpriteD = null;
        modelSpriteE = null;
        showButtons = true;
        offsetX = 0x31;
        offsetY = 0x4c;
        buttonPositions = new int[][] { { 119, 121 }, { 119, 143 },
                { 119, 46 }, { 119, 68 } };
        variant = 0;
        maxSlot = 2;
        skinCode = 0;
        savedCode = 8;
        pendingCode = 0;
    }

    public final void handleNetworkMessage(byte type, DataInputStream stream) {
    }

    /**
     * Before setGraphics or after dispose, buttons is null and the key is dropped.
     */
    public final void onKeyReleased(int key, int action) {
        if (buttons != null) {
            buttons.onKeyReleased(key, action);
        }
    }

    public final void onKeyPressed(int key, int action) {
        if (buttons != null) {
            buttons.onKeyPressed(key, action);
        }
    }

    public final void update(long delta) {
        if (buttons != null) {
            buttons.update(delta);
        }
    }

    public final void render() {
        if (background != null) {
            background.paint(graphics, 0, 0);
        }
        if (logo != null) {
            // 0x78 is 120, half the 240-pixel width, so the logo is centred.
            logo.paintAt(graphics, 0x78, 5, Graphics.TOP | Graphics.HCENTER);
        }
        if (buttons != null) {
            buttons.render();
        }
        // Layers paint in the order B, E, D, C, each covering the earlier ones; reordering changes
        // the overlap.
        if (modelSpriteB != null) {
            // In variant 0, B lands at x = 55 + 0 + 49 = 104 and y = 47 + 4 + 76 = 127; all four
            // layers share the 0x37 and 0x2f bases.
            modelSpriteB.paintRegion(graphics, 0, 0,
                    modelLayoutB[variant][0], modelLayoutB[variant][1], 0,
                    0x37 + modelLayoutB[variant][2] + offsetX,
                    0x2f + modelLayoutB[variant][3] + offsetY, Graphics.TOP | Graphics.LEFT);

        }

        if (modelSpriteE != null) {
            modelSpriteE.paintRegion(graphics, 0, 0,
                    modelLayoutE[variant][0], modelLayoutE[variant][1], 0,
                    modelLayoutE[variant][2] + 0x37 + offsetX,
                    modelLayoutE[variant][3] + 0x2f + offsetY, Graphics.TOP | Graphics.LEFT);
        }

        if (modelSpriteD != null) {
            modelSpriteD.paintRegion(
                    graphics,
                    0,
                    0,
                    modelLayoutD[variant][0], modelLayoutD[variant][1],
                    0,
                    0x37 + modelLayoutD[variant][2] + offsetX,
                    0x2f + modelLayoutD[variant][3] + offsetY, Graphics.TOP | Graphics.LEFT);
        }

        if (modelSpriteC != null) {
            modelSpriteC.paintRegion(graphics, 0, 0,
                    modelLayoutC[variant][0], modelLayoutC[variant][1], 0,
                    modelLayoutC[variant][2] + 0x37 + offsetX,
                    modelLayoutC[variant][3] + 0x2f + offsetY, Graphics.TOP | Graphics.LEFT);
        }

        if (showButtons) {
            // 0x140 is 320, the screen height, so OK sits in the bottom-left corner and back, at
            // 240 minus its width, in the bottom-right.
            if (okButton != null) {
                okButton.paintAt(graphics, 0,
                        0x140 - okButton.height,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (backButton != null) {
                backButton.paintAt(graphics,
                        240 - backButton.width,
                        0x140 - backButton.height,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        int iconIndex;
        int currentIndex;
        if (buttons != null && itemIcons != null) {
            // icons rotate so that the selected button's icon comes first
            currentIndex = 5 - buttons.getSelectedIndex();
            iconIndex = currentIndex;
            // A selected index of 0 gives 5, and this first wrap turns it into 0, so the index
            // stays within 0..4.
            if (iconIndex > 4) {
                iconIndex -= 5;
            }
            // Only four of the five icons are drawn: with selected index 1 the start is 4, so the
            // slots show icons 4, 0, 1 and 2, and icon 3 is left out.
            for (int k = 0; k < 4; k++) {
                int posX = buttonPositions[k][0];
                int posY = buttonPositions[k][1];
                if (itemIcons[iconIndex] != null) {
                    itemIcons[iconIndex].paint(graphics, posX + offsetX, posY + offsetY);
                }
                iconIndex++;
                if (iconIndex > 4) {
                    iconIndex -= 5;
                }
            }
        }
    }

    /**
     * Drops every image reference and the icon array, clears the GameImage cache and disposes the
     * buttons before asking for a collection; after this, render and the key handlers do nothing
     * because each checks its fields for null.
     */
    public final void dispose() {
        logo = null;
        modelSpriteB = null;
        modelSpriteC = null;
        modelSpriteD = null;
        modelSpriteE = null;
        background = null;
        okButton = null;
        backButton = null;

        if (itemIcons != null) {
            int i = 0;
            while (i < 5) {
                itemIcons[i] = null;
                i++;
            }
            itemIcons = null;
        }
        GameImage.clearCache();
        if (buttons != null) {
            buttons.dispose();
            buttons = null;
        }
        System.gc();
    }

    public final void pause() {
    }

    /**
     * Creates graphics, every image and the button container, so render and input have nothing to
     * work on until this has run.
     */
    public final void setGraphics(Graphics g) {
        graphics = g;
        background = GameImage.loadImage("bgClothes");
        logo = GameImage.loadImage("logo_beta");
        okButton = GameImage.loadImage("ok");
        backButton = GameImage.loadImage("back");
        itemIcons[0] = GameImage.loadImage("clpulec_off");
        itemIcons[1] = GameImage.loadImage("clryj_off");
        itemIcons[2] = GameImage.loadImage("clwlosy_off");
        itemIcons[3] = GameImage.loadImage("clgora_off");
        itemIcons[4] = GameImage.loadImage("cldol_off");
        buttons = new WidgetContainer(GameImage.loadImage("buttons"), this,
                0x19);
        buttons.graphics = g;
        // All five image buttons get the same place, (173, 175) with the default offsets, and the
        // same 15 by 15 size.
        buttons.addImageButton(0x1000, "", offsetX + 0x7c, offsetY + 0x63, 15,
                15, GameImage.loadImage("pulec"), 0x10);
        buttons.addImageButton(0x1001, "", offsetX + 0x7c, offsetY + 0x63, 15,
                15, GameImage.loadImage("ryj"), 0x10);
        buttons.addImageButton(0x1002, "", offsetX + 0x7c, offsetY + 0x63, 15,
                15, GameImage.loadImage("wlosy"), 0x10);
        buttons.addImageButton(0x1003, "", offsetX + 0x7c, offsetY + 0x63, 15,
                15, GameImage.loadImage("gora"), 0x10);
        buttons.addImageButton(0x1004, "", offsetX + 0x7c, offsetY + 0x63, 15,
                15, GameImage.loadImage("dol"), 0x10);
        buttons.selectById(0x1000);
        // GameMain.skinCode holds the code last confirmed with 0xf030, so the editor reopens on it.
        applySkin(GameMain.skinCode);
    }

    /**
     * Handles the queued messages in order by type; a confirm or cancel returns at once, so this
     * call handles no later entries.
     */
    public final void present() {
        CommandDispatcher sel = null;
        for (byte j = 0; j < GameMain.queueSize; j++) {
            ByteBlock blk = GameMain.messageQueue[j];
            byte[] dat = blk.data;
            int evtCode = blk.type;
            switch (evtCode) {
                // Switches variant, keeping the last code of each one
                case 0x1000: {
                    // An editing event without data is skipped.
                    if (dat == null)
                        break;
                    // Bit 3 clear means variant 0: its code is parked in pendingCode and the
                    // variant-1 code comes back from savedCode, and the reverse when the bit is
                    // set. From the start (skinCode 0, savedCode 8), the first toggle loads 8.
                    if ((skinCode & 0x08) == 0) {
                        pendingCode = skinCode;
                        skinCode = savedCode;
                    } else {
                        savedCode = skinCode;
                        skinCode = pendingCode;
                    }
                    applySkin(skinCode);
                    break;
                }
                case 0x1001: {
                    if (dat == null)
                        break;
                    // Steps the field at bits 4-6: a first data byte of 1 steps down and anything
                    // else steps up, wrapping between 0 and maxSlot. From 2, an up step gives 3,
                    // which wraps to 0; from 0, a down step gives -1, which becomes 2.
                    int val = skinCode & 0x70;
                    val >>= 4;
                    if (dat[0] == 1) {
                        val--;
                    } else {
                        val++;
                    }
                    if (val > maxSlot) {
                        val = 0;
                    }
                    if (val < 0) {
                        val = maxSlot;
                    }
                    val <<= 4;
                    // 0xff8f clears only bits 4-6 of the low 16, so the variant bit and the other
                    // fields survive before the new value is ORed in.
                    int mask = 0xff8f;
                    skinCode &= mask;
                    skinCode |= val;
                    applySkin(skinCode);
                    break;
                }
                case 0x1002: {
                    if (dat == null)
                        break;
                    // Same stepping for bits 13-15, limited by the current variant: in variant 1
                    // the values run from 0 to 5.
                    int val = skinCode & 0xe000;
                    val >>= 13;
                    if (dat[0] == 1) {
                        val--;
                    } else {
                        val++;
                    }
                    if (val > maxSlotsA[variant]) {
                        val = 0;
                    }
                    if (val < 0) {
                        val = maxSlotsA[variant];
                    }
                    val <<= 13;
                    // 0x1fff keeps bits 0-12 and drops bit 13 and above before the new top field
                    // is ORed in.
                    int mask = 0x1fff;
                    skinCode &= mask;
                    skinCode |= val;
                    applySkin(skinCode);
                    break;
                }
                case 0x1003: {
                    if (dat == null)
                        break;
                    // Bits 10-12, wrapping at 4 in either variant.
                    int val = skinCode & 0x1c00;
                    val >>= 10;
                    if (dat[0] == 1) {
                        val--;
                    } else {
                        val++;
                    }
                    if (val > maxSlotsB[variant]) {
                        val = 0;
                    }
                    if (val < 0) {
                        val = maxSlotsB[variant];
                    }
                    val <<= 10;
                    int mask = 0xe3ff;
                    skinCode &= mask;
                    skinCode |= val;
                    applySkin(skinCode);
                    break;
                }
                case 0x1004: {
                    if (dat == null)
                        break;
                    // Bits 7-9, wrapping at 3 in variant 0 and at 4 in variant 1.
                    int val = skinCode & 0x380;
                    val >>= 7;
                    if (dat[0] == 1) {
                        val--;
                    } else {
                        val++;
                    }
                    if (val > maxSlotsC[variant]) {
                        val = 0;
                    }
                    if (val < 0) {
                        val = maxSlotsC[variant];
                    }
                    val <<= 7;
                    int mask = 0xfc7f;
                    skinCode &= mask;
                    skinCode |= val;
                    applySkin(skinCode);
                    break;
                }
                // Confirm: saved remotely when sessionId and sessionKey are both nonzero,
                // otherwise kept in GameMain.loginSkin.
                case 0xf030: {
                    // A failed send is only printed; the finally block still stores the code and
                    // leaves the screen.
                    try {
                        if (GameMain.sessionId != 0
                                && GameMain.sessionKey != 0) {
                            GameMain.networkSession.sendCodedTriple(
                                    GameMain.sessionId,
                                    GameMain.sessionKey, skinCode);
                        } else {
                            GameMain.loginSkin = skinCode;
                        }
                        System.out.println(new StringBuffer()
                                .append("######### Skinid ").append(skinCode)
                                .toString());
                    } catch (Exception e) {
                        System.out.println("blad zapisu skina");
                    } finally {
                        // Runs whether or not the send threw; the return inside finally also ends
                        // present.
                        GameMain.skinCode = skinCode;
                        if (GameMain.sessionId != 0
                                && GameMain.sessionKey != 0) {
                            // evtCode is reused to hold the target: the dispatcher's previous
                            // value with a live session, or 0x10 without one.
                            sel = CommandDispatcher.getInstance(null);
                            evtCode = CommandDispatcher.getInstance(null).previous;
                        } else {
                            sel = CommandDispatcher.getInstance(null);
                            evtCode = 0x10;
                        }
                        sel.select(evtCode);
                        return;
                    }
                }
                // Cancel: never writes GameMain.skinCode or GameMain.loginSkin or saves remotely, so
                // the next open and the next login keep the last confirmed code.
                case 0xf031: {
                    if (GameMain.sessionId != 0
                            && GameMain.sessionKey != 0) {
                        CommandDispatcher sel2 = CommandDispatcher.getInstance(null);
                        evtCode = CommandDispatcher.getInstance(null).previous;
                        sel2.select(evtCode);
                    } else {
                        CommandDispatcher sel2 = CommandDispatcher.getInstance(null);
                        sel2.select(0x10);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Queues the data under its id through GameMain.queueMessage rather than acting on it; present
     * reads GameMain.messageQueue.
     */
    public final void onData(int id, byte[] data) {
        GameMain.queueMessage(data, id);
    }

    /**
     * Stores code, derives the variant from bit 3 and reloads all four layers. Each name is "s"
     * plus the lowercase hex of that layer's field bits, the variant bit 8 and a fixed low tag: B
     * 1, E 3, D 4, C 5. For example, code 0x18 (variant 1, 0x70 field 1) loads s19, sd, sc and sb.
     */
    private void applySkin(int code) {
        skinCode = code;
        if ((skinCode & 8) == 0) {
            variant = 0;
        } else {
            variant = 1;
        }
        int layerCode = code & 0x78;
        layerCode |= 1;
        modelSpriteB = GameImage.loadImage(new StringBuffer()
                .append("s").append(Integer.toHexString(layerCode)).toString());
        layerCode = code & 0xe008;
        layerCode |= 5;
        modelSpriteC = GameImage.loadImage(new StringBuffer()
                .append("s").append(Integer.toHexString(layerCode)).toString());
        layerCode = code & 0x1c08;
        layerCode |= 4;
        modelSpriteD = GameImage.loadImage(new StringBuffer()
                .append("s").append(Integer.toHexString(layerCode)).toString());
        layerCode = code & 0x388;
        layerCode |= 3;
        modelSpriteE = GameImage.loadImage(new StringBuffer()
                .append("s").append(Integer.toHexString(layerCode)).toString());
    }
}
