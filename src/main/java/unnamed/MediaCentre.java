/*
 * Runs the media centre screen: a ring menu of categories leads to a list of category items, then
 * to a paged search result list filled from server replies, then to an item details panel from
 * which a download starts. Key presses go to the overlay first, then the info panel, then the
 * active form. Forms are chained through their parent field so the back key can walk up. Network
 * data reaches the screen through onData, which only queues it; present later drains
 * GameMain.messageQueue and dispatches server commands, download manager reports and soft key
 * events. GameMain.softKeyLocked is shared state that is set when a request is sent and cleared
 * when its reply is handled or the send fails. setGraphics must run before render, because it
 * loads the images and builds the first form.
 */
package unnamed;

import renrara.iCMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the scene that draws and takes input, and as the data handler that receives server
 * messages and widget events for itself and for the widgets and dialogs it creates.
 */
public final class MediaCentre implements Scene, DataHandler {
    /**
     * Set only by setGraphics; render draws with it without a null check.
     */
    private Graphics graphics;
    /**
     * Command handed to CommandDispatcher when message 73762 closes the screen; -1 until something
     * assigns it.
     */
    public static int pendingCommand = -1;
    /**
     * Rows per result page, computed in startSearch from the font height and sent with each list
     * request; it is negated when asking for the previous page.
     */
    private byte pageSize = 0;
    /**
     * Static, so pause stores the list selection here and it outlives the instance.
     */
    private static int focusIndex = -1;
    /**
     * Name of the first result on the current page (after a backward move, the last one); sent as
     * the key by requestPrevPage.
     */
    private String prevKey = "";
    /**
     * Name of the last result on the current page (after a backward move, the first one); sent as
     * the key by requestNextPage.
     */
    private String nextKey = "";
    /**
     * 0 for a new search, 1 for a previous page request, 2 for a next page request; case 9 of
     * processCommand reads it to move pageIndex and choose the selected row.
     */
    private byte navDirection = 0;
    /**
     * Horizontal offset of the current spinner frame inside the timer image strip.
     */
    private int spinnerX = 35;
    /**
     * Zero-based page currently shown; changed only when a list reply arrives, not when the
     * request is sent.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Modal layer such as an alert dialog or the download manager; while set, it takes every key
     * and is drawn last.
     */
    public Scene overlay = null;
    /**
     * Details panel for one media item; it takes keys ahead of the active form.
     */
    public Scene infoPanel = null;
    /**
     * Category ring menu, widget 4096 on the main form.
     */
    public RingMenu menuList = null;
    /**
     * The form that gets keys and is drawn: the main, list, search or info form in turn.
     */
    private WidgetContainer activeForm = null;
    private WidgetContainer mainForm = null;
    private WidgetContainer listForm = null;
    private WidgetContainer searchForm = null;
    /**
     * Counts elapsed time while the soft keys are locked; reset to zero whenever a reply unlocks
     * them.
     */
    private long idleTime = 0L;
    /**
     * Widget 4113 on the search form; it holds the page of results plus PREV, NEXT and header
     * rows.
     */
    public ListBox resultList = null;
    /**
     * List box 4101 on the list form, holding the items of the chosen category.
     */
    public ListBox searchField = null;
    /**
     * Button on the search form that shows the page as "current/total".
     */
    public Label2 pageLabel = null;
    private GameImage backgroundImage = null;
    private GameImage timerImage = null;
    private GameImage buttonsImage = null;
    /**
     * Label of the chosen ring menu item; findCategory maps it back to a category id for each list
     * request.
     */
    public String categoryName = "";
    /**
     * Text of the item chosen in the category list; used in the result list title.
     */
    public String searchText = "";
    /**
     * Id of the item chosen in the category list, sent as a short with each list request; the
     * "Any" row gives 0.
     */
    public int searchOffset = 0;
    /**
     * render draws the previous page arrow only while this is true.
     */
    private boolean prevVisible = true;
    private boolean nextVisible = true;
    /**
     * Name, type-name path and URL of the item whose details were shown last; openPlatformUrl and
     * message 73746 read them.
     */
    public static String downloadName = "";
    public static String downloadPath = "";
    public static String downloadUrl = "";
    /**
     * Two row background colours that nextColor alternates between.
     */
    public int[] colors = new int[]{14871794, 12634581};
    public int colorIndex = 0;

    /**
     * Does no setup; images, forms and the menu are built in setGraphics.
     */
    public MediaCentre(DataHandler h, Scene s) {
    }

    /**
     * Empty; server data reaches this screen through onData and present instead.
     */
    public final void handleNetworkMessage(byte command, DataInputStream stream) {
    }

    /**
     * Exactly one layer receives the release: the overlay if shown, else the info panel, else the
     * active form.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (this.overlay != null) {
            this.overlay.onKeyReleased(keyCode, gameAction);
        } else if (this.infoPanel != null) {
            this.infoPanel.onKeyReleased(keyCode, gameAction);
        } else {
            if (this.activeForm != null) {
                this.activeForm.onKeyReleased(keyCode, gameAction);
            }

        }
    }

    /**
     * Same priority as onKeyReleased, except that with no overlay or panel the ring menu also gets
     * the key, whichever form is active.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (this.overlay != null) {
            this.overlay.onKeyPressed(keyCode, gameAction);
        } else if (this.infoPanel != null) {
            this.infoPanel.onKeyPressed(keyCode, gameAction);
        } else {
            if (this.menuList != null) {
                this.menuList.handleKey(keyCode, gameAction);
            }

            if (this.activeForm != null) {
                this.activeForm.onKeyPressed(keyCode, gameAction);
            }

        }
    }

    /**
     * Every layer that exists is advanced each tick, even those hidden behind the overlay or
     * panel.
     */
    public final void update(long elapsed) {
        if (this.activeForm != null) {
            this.activeForm.update(elapsed);
        }

        if (this.overlay != null) {
            this.overlay.update(elapsed);
        }

        if (this.infoPanel != null) {
            this.infoPanel.update(elapsed);
        }

        if (this.menuList != null) {
            this.menuList.update(elapsed);
        }

        if (GameMain.softKeyLocked) {
            this.idleTime += elapsed;
        }

    }

    /**
     * Draw order sets stacking: background, active form, footer, page arrows, spinner, info panel,
     * and the overlay last so it sits on top.
     */
    public final void render() {
        this.graphics.setFont(GameMain.defaultFont);
        if (this.backgroundImage != null) {
            int x = 0;

            // 22 tiles placed 11 pixels apart cover 242 pixels of width.
            for(int tile = 0; tile < 22; ++tile) {
                this.backgroundImage.paintAt(this.graphics, x, 0, Graphics.TOP | Graphics.LEFT);
                x += 11;
            }
        }

        if (this.activeForm != null) {
            this.activeForm.render();
            // The footer soft key labels are hidden while a dialog or download overlay is shown.
            if (this.overlay == null) {
                this.activeForm.paintFooter();
            }
        }

        // Page arrows around the result list
        if (this.pageCount > 0) {
            // Both arrows come from the 5 by 11 region at (21, 0) of the buttons image; the
            // previous arrow is rotated 90 degrees and anchored by its bottom edge at y 47, the
            // next arrow is rotated 270 and hangs from y 297.
            if (this.prevVisible && this.pageIndex > 0) {
                this.buttonsImage.paintRegion(this.graphics, 21, 0, 5, 11, Sprite.TRANS_ROT90, 118, 47, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.nextVisible && this.pageIndex < this.pageCount - 1) {
                this.buttonsImage.paintRegion(this.graphics, 21, 0, 5, 11, Sprite.TRANS_ROT270, 118, 297, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Animated busy indicator while waiting for the server
        if (this.timerImage != null && GameMain.softKeyLocked) {
            // Draws one 35 by 35 frame taken at spinnerX from the timer strip, then steps 35
            // pixels. Starting at 35 the offsets go 35, 70, ..., 280; after 280 the value becomes
            // 315, which is over 281, so it wraps to 0, giving nine frames at offsets 0 to 280,
            // one per render call.
            this.timerImage.paintRegion(this.graphics, this.spinnerX, 0, 35, 35, 0, 103, 143, Graphics.TOP | Graphics.LEFT);
            this.spinnerX += 35;
            this.spinnerX = this.spinnerX > 281 ? 0 : this.spinnerX;
        }

        if (this.infoPanel != null) {
            this.infoPanel.render();
        }

        if (this.overlay != null) {
            this.overlay.render();
        }

    }

    /**
     * Saves the selection of widget 4097 when the screen is paused; nothing happens if the active
     * form has no such widget.
     */
    public final void pause() {
        if (this.activeForm != null) {
            ListBox list;
            if ((list = (ListBox)this.activeForm.findWidget(4097)) != null) {
                focusIndex = list.getSelectedIndex();
            }
        }

    }

    /**
     * Builds the main form and its category ring menu, and must be called before the screen is
     * drawn or fed keys.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
        this.backgroundImage = GameImage.loadImage("background");
        this.timerImage = GameImage.loadImage("timer");
        this.buttonsImage = GameImage.loadImage("buttons");
        // 769 is passed unchanged to every form this screen creates.
        this.mainForm = new WidgetContainer(GameImage.loadImage("buttons"), this, 769);
        this.mainForm.graphics = g;
        this.mainForm.footerLeft = GameImage.loadImage("ok");
        this.mainForm.footerRight = GameImage.loadImage("main-menu");
        this.mainForm.addButton(120, 0, "Media Centre", 4);
        this.menuList = this.mainForm.addRingMenu(4096, 0, 10, 230, 270, 6, 50, 2048, 16777215);

        // Only categories with one of six known names get a menu entry with small and big icons;
        // the entry's value is the category's id, which populateCategory later matches against
        // each player's categoryId.
        for(int i = 0; i < GameMain.animations.length; ++i) {
            if (GameMain.animations[i].name.compareTo("Game") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_games_s"), GameImage.loadImage("ic_games_b"));
            } else if (GameMain.animations[i].name.compareTo("Music") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_music_s"), GameImage.loadImage("ic_music_b"));
            } else if (GameMain.animations[i].name.compareTo("Ringtones") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_ringtones_s"), GameImage.loadImage("ic_ringtones_b"));
            } else if (GameMain.animations[i].name.compareTo("Video") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_movies_s"), GameImage.loadImage("ic_movies_b"));
            } else if (GameMain.animations[i].name.compareTo("Film") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_inne_s"), GameImage.loadImage("ic_inne_b"));
            } else if (GameMain.animations[i].name.compareTo("Wallpapers") == 0) {
                this.menuList.addItem(GameMain.animations[i].name, GameMain.animations[i].id, GameImage.loadImage("ic_media_showcase_s"), GameImage.loadImage("ic_media_showcase_b"));
            } else {
                // Any other category name is logged and left out of the menu.
                System.out.println("mime : " + GameMain.animations[i].name);
            }
        }

        // Focus starts on the ring menu so the first fire or left soft key opens a category.
        this.mainForm.selectById(4096);
        this.activeForm = this.mainForm;
        // Arrows are switched off for the main form.
        this.prevVisible = false;
        this.nextVisible = false;
    }

    /**
     * Releases the forms, lists, dialogs and images and nulls their references; message 73762
     * calls it before leaving the screen.
     */
    public final void dispose() {
        if (this.activeForm != null) {
            this.activeForm.dispose();
            this.activeForm = null;
        }

        if (this.searchField != null) {
            this.searchField.dispose();
            this.searchField = null;
        }

        if (this.overlay != null) {
            this.overlay.dispose();
            this.overlay = null;
        }

        if (this.infoPanel != null) {
            this.infoPanel.dispose();
            this.infoPanel = null;
        }

        this.backgroundImage = null;
        this.timerImage = null;
        this.buttonsImage = null;
        if (this.menuList != null) {
            this.menuList.release();
            this.menuList = null;
        }

        if (this.mainForm != null) {
            this.mainForm.dispose();
            this.mainForm = null;
        }

        if (this.listForm != null) {
            this.listForm.dispose();
            this.listForm = null;
        }

        if (this.searchForm != null) {
            this.searchForm.dispose();
            this.searchForm = null;
        }

        if (this.resultList != null) {
            this.resultList.dispose();
            this.resultList = null;
        }

        // The page label belongs to the search form disposed above, so only the reference is
        // dropped.
        this.pageLabel = null;
    }

    // Alternates between the two row colours
    private int nextColor() {
        this.colorIndex ^= 1;
        return this.colors[this.colorIndex];
    }

    /**
     * Marks each result row for download state: 3 when no record store named after the row exists,
     * otherwise 0 if RecordFile.hasFlag holds for that name and 1 if not.
     */
    private void updateItemStates() {
        if (this.resultList != null) {
            // One try surrounds the whole loop, so an exception on one row leaves the rows after
            // it unchanged.
            try {
                for(int i = 0; i < this.resultList.size(); ++i) {
                    ListBoxItem item;
                    (item = this.resultList.getItem(i)).state = 3;
                    if (FatStore.recordStoreExists(item.name)) {
                        ListBoxItem target;
                        byte state;
                        if (RecordFile.hasFlag(item.name)) {
                            target = item;
                            state = 0;
                        } else {
                            target = item;
                            state = 1;
                        }

                        target.state = state;
                    }
                }
            } catch (Exception e) {
                System.out.println("ml, onactive " + e.toString());
            }

        }
    }

    /**
     * Must run while the ring menu is the selected widget, since the selection is cast to
     * RingMenu. It opens the list form as a child of the current form, so the back key returns to
     * the menu.
     */
    private void openCategory() {
        RingMenu menu = (RingMenu)this.activeForm.getSelected();
        int categoryId = menu.getSelectedValue();
        String label = menu.getSelectedLabel();
        this.categoryName = label;
        this.listForm = new WidgetContainer(GameImage.loadImage("buttons"), this, 769);
        this.listForm.footerLeft = GameImage.loadImage("ok");
        this.listForm.footerRight = GameImage.loadImage("back");
        this.listForm.parent = this.activeForm;
        this.listForm.graphics = this.graphics;
        // This list box, widget 4101, is where startSearch later reads the chosen item.
        this.searchField = this.listForm.addListBox(4101, this, label, 24592, 0, 0, 230, 290, 230, 290, 67840);
        this.listForm.selectById(4101);
        this.activeForm = this.listForm;
        // The list is filled from data already held in GameMain, so no request is pending and the
        // keys are unlocked.
        GameMain.softKeyLocked = false;
        this.idleTime = 0L;
        this.populateCategory(categoryId);
    }

    /**
     * Fills list 4101 with an "Any" row of id 0 followed by every GameMain.players entry whose
     * categoryId equals the given id, in array order.
     */
    private void populateCategory(int categoryId) {
        ListBox list;
        (list = (ListBox)this.activeForm.findWidget(4101)).addItem("Any", this.nextColor(), 20, null, 0, 0, 3, 7, GameImage.loadImage("signs"), 0);

        for(int i = 0; i < GameMain.players.length; ++i) {
            if (categoryId == GameMain.players[i].categoryId) {
                int color = this.nextColor();
                list.addItem(GameMain.players[i].itemLabel, color, 20, null, GameMain.players[i].itemId, 0, 3, 7, GameImage.loadImage("signs"), 0);
            }
        }

    }

    /**
     * Exceptions from platformRequest are ignored. The item is then also stored as a record store
     * whose header is its type name, by a download manager shown as the overlay; its "DownloadFile"
     * report (4608) returns to the results.
     */
    private void openPlatformUrl() {
        // Acts only once a search form exists; without a result list the left soft key on an
        // unselected form does nothing.
        if (this.resultList != null) {
            downloadPath.compareTo("/");

            try {
                // The platform request is made only when the midlet reference is set; the download
                // manager below is started either way.
                if (iCMidlet.m_Midlet != null) {
                    iCMidlet.m_Midlet.platformRequest(downloadUrl);
                }
            } catch (Exception e) {
            }

            DownloadManager download = new DownloadManager("DownloadFile");
            download.configure(1, -1, -1, true, false);
            download.enqueue(downloadUrl, downloadName, downloadPath);
            download.setGraphics(this.graphics);
            this.overlay = download;
        }
    }

    /**
     * Reads one command byte and handles it; all remaining reads of that command come from the
     * same stream, so each field must be consumed in order even when it is not used.
     */
    private void processCommand(DataInputStream stream) {
        try {
            byte command;
            switch(command = stream.readByte()) {
                case 1:
                    // Batch of nested commands
                    int count = stream.readByte();
                    byte index = 0;

                    while(index < count) {
                        // Nested commands share the stream, so each one starts where the previous
                        // one stopped.
                        this.processCommand(stream);
                        ++index;
                    }
                    break;
                case 9:
                    // One page of media list results
                    try {
                        // pageSize rows fit on one page. Adding pageSize - 1 before dividing counts a
                        // partial last page: 25 results with pageSize 12 gives 36 / 12 = 3 pages,
                        // 24 gives 2, and 0 results gives 1. pageSize stays 0 until startSearch sets
                        // it, so a reply arriving earlier throws ArithmeticException, and the catch
                        // below only unlocks the soft keys.
                        this.pageCount = Math.max(1, (stream.readInt() + this.pageSize - 1) / this.pageSize);
                        // This label is written with the page index from before the move. The
                        // second setText below writes it again once pageIndex reflects the page
                        // just received.
                        this.pageLabel.setText((this.pageIndex + 1) + "/" + this.pageCount);
                        // navDirection comes from the request that produced this reply: a previous
                        // page request steps back one page, a next page request steps forward, and
                        // a new search returns to page 0.
                        if (this.navDirection == 1) {
                            --this.pageIndex;
                        }

                        if (this.navDirection == 2) {
                            ++this.pageIndex;
                        }

                        if (this.navDirection == 0) {
                            this.pageIndex = 0;
                        }

                        // The PREV row carries id -3, which the fire key handler turns into
                        // requestPrevPage; it appears only after the first page.
                        this.resultList.clear();
                        if (this.pageIndex > 0) {
                            this.resultList.addItem("PREV", 2533513, 18, null, -3, 0, 3, 7, GameImage.loadImage("signs"), 4);
                        }

                        // Each offer adds three rows sharing one colour: an "Info" row with the
                        // item id, an image row with id -1 and a "BUY NOW" row with id -2.
                        int offerCount = stream.readInt();

                        for(int i = 0; i < offerCount; ++i) {
                            int color = this.nextColor();
                            int itemId = stream.readInt();
                            String itemName = stream.readUTF();
                            stream.readUTF();
                            int imageSize = stream.readInt();
                            GameImage image = null;
                            if (imageSize > 0) {
                                // An image larger than the rest of the message throws before any
                                // buffer is made; the catch of this case then unlocks the keys and
                                // leaves the list as filled so far.
                                if (imageSize > stream.available()) {
                                    throw new EOFException();
                                }

                                byte[] imageData = new byte[imageSize];
                                stream.read(imageData, 0, imageSize);
                                image = GameImage.loadImageBytes(itemName, imageData);
                            }

                            // These three fields are read only to move past them.
                            stream.readInt();
                            stream.readUTF();
                            stream.readInt();
                            this.resultList.addItem("Info", color, 18, null, itemId, 0, 0, 0, null, 0);
                            this.resultList.addItem("", color, 18, null, -1, 0, 0, 0, image, 260);
                            this.resultList.addItem("BUY NOW", color, 18, null, -2, 0, 0, 0, null, 524288);
                        }

                        int featuredCount;
                        if ((featuredCount = stream.readInt()) > 0) {
                            // Header rows use id -1, which the fire key handler ignores.
                            this.resultList.addItem("MUST TRY", 2533513, 18, null, -1, 0, 0, 0, null, 260);
                        }

                        for(int i = 0; i < featuredCount; ++i) {
                            int color = this.nextColor();
                            int itemId = stream.readInt();
                            String itemName = stream.readUTF();
                            // Featured and search result rows carry real item ids, so firing on
                            // them requests item details.
                            this.resultList.addItem(itemName, color, 18, null, itemId, 0, 3, 7, GameImage.loadImage("signs"), 32768);
                        }

                        int resultCount;
                        if ((resultCount = stream.readInt()) > 0) {
                            this.resultList.addItem("Search results:", 2533513, 18, null, -1, 0, 0, 0, null, 260);
                        }

                        for(int i = 0; i < resultCount; ++i) {
                            int color = this.nextColor();
                            int itemId = stream.readInt();
                            String itemName = stream.readUTF();
                            stream.readBoolean();
                            // Remember the first and last keys of the page for paging
                            if (this.navDirection == 1) {
                                if (i == resultCount - 1) {
                                    this.prevKey = itemName;
                                }

                                if (i == 0) {
                                    this.nextKey = itemName;
                                }

                                this.resultList.addItem(itemName, color, 18, null, itemId, 0, 3, 7, GameImage.loadImage("signs"), 32768);
                            } else {
                                this.resultList.addItem(itemName, color, 18, null, itemId, 0, 3, 7, GameImage.loadImage("signs"), 32768);
                                if (i == resultCount - 1) {
                                    this.nextKey = itemName;
                                }

                                if (i == 0) {
                                    this.prevKey = itemName;
                                }
                            }
                        }

                        // NEXT carries id -4 and is added only when a later page exists; for
                        // pageIndex 1 of 3 it is shown, for pageIndex 2 of 3 it is not.
                        if (this.pageIndex + 1 < this.pageCount) {
                            this.resultList.addItem("NEXT", 2533513, 18, null, -4, 0, 3, 7, GameImage.loadImage("signs"), 4);
                        }

                        // Focus moves to the result list, widget 4113.
                        this.activeForm.selectById(4113);
                        // After a backward move the last row is selected, after a forward move or
                        // new search the first.
                        if (this.navDirection == 1) {
                            this.resultList.setSelected(this.resultList.size() - 1);
                        }

                        if (this.navDirection == 2) {
                            this.resultList.setSelected(0);
                        }

                        if (this.navDirection == 0) {
                            this.resultList.setSelected(0);
                        }

                        this.pageLabel.setText((this.pageIndex + 1) + "/" + this.pageCount);
                        // Rows for items already stored on the device get their download state
                        // before the page is shown.
                        this.updateItemStates();
                        // The reply ends the wait started by the request, so the keys are
                        // unlocked.
                        GameMain.softKeyLocked = false;
                        this.idleTime = 0L;
                        return;
                    } catch (Exception e) {
                        GameMain.softKeyLocked = false;
                        System.out.println("ml commands CMD_RENRARA_MEDIA " + e.toString());
                        return;
                    }
                // Reply to sendIntTriple from the fire key handler; the keys are unlocked below
                // whether or not details were sent.
                case 24:
                    // Details of a single media item
                    if (stream.readInt() != 0) {
                        String name = stream.readUTF();
                        String description = stream.readUTF();
                        int imageSize = stream.readInt();
                        String imageTag = "";
                        if (imageSize > 0) {
                            if (imageSize > stream.available()) {
                                throw new EOFException();
                            }

                            byte[] imageData = new byte[imageSize];

                            // Bytes are copied one at a time after the size check above.
                            for(int i = 0; i < imageSize; ++i) {
                                imageData[i] = stream.readByte();
                            }

                            GameImage.loadImageBytes(name, imageData);
                            // The tag refers to the image just loaded under the item name.
                            imageTag = "<Image " + name + "> ";
                        }

                        int totalSize = stream.readInt();
                        String url = stream.readUTF();
                        int typeId = stream.readInt();
                        // The info form has download and back footers and is a child of the
                        // current form, so back returns to the results.
                        WidgetContainer infoForm;
                        (infoForm = new WidgetContainer(GameImage.loadImage("buttons"), this, 769)).footerLeft = GameImage.loadImage("download");
                        infoForm.footerRight = GameImage.loadImage("back");
                        infoForm.parent = this.activeForm;
                        infoForm.graphics = this.graphics;
                        // findTypeName gives null when no entry of GameMain.maps has this id.
                        downloadPath = findTypeName(typeId);
                        downloadName = name;
                        downloadUrl = url;
                        // Fixed at 0 here, so the panel reads "0/total kB"; the AssetInfo path in
                        // present fills in the stored size instead.
                        int downloaded = 0;
                        String text = "<ADJUST CENTER>" + name + " " + imageTag + " " + description + " " + "<LR ><ADJUST NONE>" + (downloaded >> 10) + "/" + totalSize + " kB ";
                        TooltipPanel panel;
                        (panel = new TooltipPanel(new Rect(7, 10, 233, 270), "", text, 0, false, 65584, GameImage.loadImage("info_logo1"))).setGraphics(this.graphics);
                        this.infoPanel = panel;
                        this.activeForm = infoForm;
                    }

                    GameMain.softKeyLocked = false;
                    this.idleTime = 0L;
                    break;
                // The server reports a dropped session.
                case 102:
                    this.showDisconnected();
                    break;
                default:
                    // Commands this screen does not handle are passed to GameMain, which reads
                    // from the same stream.
                    GameMain.readMessage(command, stream);
            }

        } catch (Exception e) {
            System.out.println("server comm " + e.toString());
        }
    }

    /**
     * Clears the session and pending messages, reconnects, and shows a disconnection alert as the
     * overlay, disposing any overlay that was there.
     */
    private void showDisconnected() {
        GameMain.sessionId = 0;
        PeriodicTask.cancelTimer();
        GameMain.networkSession.clearQueue();
        GameMain.awaitingReply = false;
        InputSampler.resetTicks();
        GameMain.disconnect();
        GameMain.game.connect(true);
        AlertDialog dialog;
        (dialog = new AlertDialog(120, 160, 115, "<ADJUST CENTER>You have been disconnected from server ", 258, 12, this, this)).nextState = -2;
        dialog.setGraphics(this.graphics);
        if (this.overlay != null) {
            this.overlay.dispose();
        }

        this.overlay = dialog;
    }

    /**
     * Starts a search for the item selected in list 4101; nothing happens when no text is
     * selected.
     */
    private void startSearch() {
        if (this.searchField != null) {
            String label;
            if ((label = this.searchField.getSelectedText()) != null) {
                if (label != "") {
                    this.searchOffset = this.searchField.getSelectedId();
                    this.searchText = label;
                    this.searchForm = new WidgetContainer(GameImage.loadImage("buttons"), this, 769);
                    this.searchForm.footerLeft = GameImage.loadImage("search");
                    this.searchForm.footerRight = GameImage.loadImage("back");
                    this.searchForm.parent = this.activeForm;
                    this.searchForm.graphics = this.graphics;
                    this.searchForm.addTextField(4112, 2, 2, 236, 513);
                    // 236 pixels of list height divided by the font height: a font height of 18
                    // gives 13 rows per page, 20 gives 11.
                    this.pageSize = (byte)(236 / GameMain.getFontHeight());
                    this.resultList = this.searchForm.addListBox(4113, this, this.categoryName + " / " + this.searchText, 16400, 0, 23, 230, 267, 230, 267, 68864);
                    // The placeholder row shows until the first reply replaces it; the fire key
                    // handler skips a row with this text.
                    this.resultList.addItem("Empty", 14871794, 20, null, 0, 0, 0, 0, null, 0);
                    this.pageLabel = this.searchForm.addButton(120, 308, "0/0", 4);
                    this.activeForm = this.searchForm;
                    GameMain.softKeyLocked = false;
                    this.idleTime = 0L;
                    // Focus goes to text field 4112 so the user can refine the search text.
                    this.searchForm.selectById(4112);
                    this.runSearchRequest();
                }
            }
        }
    }

    /**
     * Sends a request for the first page: the result list is cleared, the key is empty and
     * navDirection is 0, so the reply resets pageIndex to 0.
     */
    private void runSearchRequest() {
        // The category is looked up again by name because only the name is kept.
        Animation category = findCategory(this.categoryName);
        TextInputField field = (TextInputField)this.activeForm.findWidget(4112);
        // The mask clears the 0x04 bit and every bit above the low byte of boundHeight.
        field.boundHeight &= 0xfb;
        this.resultList.clear();
        String key = "";
        this.navDirection = 0;

        try {
            GameMain.networkSession.sendComplexRecord(GameMain.sessionId, GameMain.sessionKey, GameMain.deviceCode, (short)this.searchOffset, (short)category.id, field.text, key, this.pageSize);
            // The lock is set only after the send returns without an exception; the case 9 reply
            // clears it.
            GameMain.softKeyLocked = true;
        } catch (Exception e) {
            System.out.println("ml, commands Client.CommandOk + 0xf000 " + e.toString());
            GameMain.softKeyLocked = false;
        }

    }

    /**
     * Lets the overlay and panel process, then handles queued messages in order from index 0 up to
     * GameMain.queueSize.
     */
    public final void present() {
        if (this.overlay != null) {
            this.overlay.present();
        }

        if (this.infoPanel != null) {
            this.infoPanel.present();
        }

        ByteBlock message;
        for(byte index = 0; index < GameMain.queueSize; ++index) {
            message = GameMain.messageQueue[index];
            byte[] data = message.data;
            int messageId = message.type;
            // Logout
            if (65810 == messageId) {
                try {
                    if (65810 != messageId) {
                        PeriodicTask.cancelTimer();
                        GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
                    }

                    GameMain.sessionId = 0;
                } catch (Exception e) {
                    System.out.println("gs, commands logout " + e.toString());
                }

                // After the logout branch, command 16 is selected in the dispatcher.
                CommandDispatcher.getInstance(null).select(16);
            }

            // Message 102 stops the pass here, so messages queued after it are not handled in this
            // call.
            if (messageId == 102) {
                InputSampler.resetTicks();
                return;
            }

            switch(messageId) {
                // Server data: a payload holding one or more commands for processCommand.
                case 1:
                    if (data == null) {
                        break;
                    }

                    this.processCommand(new DataInputStream(new ByteArrayInputStream(data, 0, data.length)));
                    break;
                // Report from the download manager; the leading UTF string names the finished
                // operation.
                case 4608:
                    String reply;
                    if ((reply = DownloadManager.readUtf(data)).compareTo("AssetInfo") == 0) {
                        if (this.overlay != null) {
                            this.overlay.dispose();
                            this.overlay = null;
                        }

                        byte[] assetData = null;

                        try {
                            // Asset details are read from a file named after the current
                            // sessionId with ".asi" appended. If the read fails, assetData
                            // stays null and no panel is shown, although the overlay has already
                            // been removed above.
                            assetData = FatStore.getInstance().readFile(GameMain.sessionId + ".asi", false);
                        } catch (Exception e) {
                            System.out.println("BuildList                                                                   " + e.toString());
                        }

                        if (assetData != null) {
                            try {
                                DataInputStream stream;
                                (stream = new DataInputStream(new ByteArrayInputStream(assetData, 0, assetData.length))).readInt();
                                String name = stream.readUTF();
                                String description = stream.readUTF();
                                int imageSize = stream.readInt();
                                String imageTag = "";
                                if (imageSize > 0) {
                                    if (imageSize > stream.available()) {
                                        throw new EOFException();
                                    }

                                    byte[] imageData = new byte[imageSize];

                                    for(int i = 0; i < imageSize; ++i) {
                                        imageData[i] = stream.readByte();
                                    }

                                    GameImage.loadImageBytes(name, imageData);
                                    imageTag = "<Image " + name + "> ";
                                }

                                int totalSize = stream.readInt();
                                String url = stream.readUTF();
                                int typeId = stream.readInt();
                                WidgetContainer infoForm;
                                (infoForm = new WidgetContainer(GameImage.loadImage("buttons"), this, 769)).footerLeft = GameImage.loadImage("download");
                                infoForm.footerRight = GameImage.loadImage("back");
                                infoForm.parent = this.activeForm;
                                GameMain.softKeyLocked = false;
                                this.idleTime = 0L;
                                infoForm.graphics = this.graphics;
                                downloadPath = findTypeName(typeId);
                                downloadName = name;
                                downloadUrl = url;
                                int downloaded = 0;

                                try {
                                    // Bytes already stored for this item; when the store cannot be
                                    // read the count stays 0.
                                    downloaded = RecordFile.getStoreSize(name, true, false);
                                } catch (RecordStoreException e) {
                                }

                                // Round up to the nearest kB
                                downloaded += 512;
                                // With 1500 stored bytes, 1500 + 512 = 2012 and 2012 >> 10 = 1 kB;
                                // with nothing stored, 512 >> 10 = 0.
                                String text = "<ADJUST CENTER>" + name + " " + imageTag + " " + description + " " + "<LR ><ADJUST NONE>" + (downloaded >> 10) + "/" + totalSize + " kB ";
                                TooltipPanel panel;
                                (panel = new TooltipPanel(new Rect(7, 10, 233, 270), "", text, 0, false, 65584, GameImage.loadImage("info_logo1"))).setGraphics(this.graphics);
                                this.infoPanel = panel;
                                GameMain.softKeyLocked = false;
                                this.idleTime = 0L;
                                this.activeForm = infoForm;
                                stream.close();
                            } catch (IOException e) {
                                System.out.println("Info exc :" + e.toString());
                            }
                        }
                    } else if (reply.compareTo("DownloadFile") == 0) {
                        if (this.overlay != null) {
                            this.overlay.dispose();
                            this.overlay = null;
                        }

                        if (this.infoPanel != null) {
                            this.infoPanel.dispose();
                            this.infoPanel = null;
                        }

                        this.updateItemStates();
                        this.activeForm = this.searchForm;
                        GameMain.softKeyLocked = false;
                        this.idleTime = 0L;
                    } else if (this.overlay != null) {
                        this.overlay.dispose();
                        this.overlay = null;
                    }
                    break;
                // Report whose string is read and discarded; the overlay is closed and the keys
                // unlocked.
                case 4610:
                    DownloadManager.readUtf(data);
                    if (this.overlay != null) {
                        this.overlay.dispose();
                        this.overlay = null;
                    }

                    GameMain.softKeyLocked = false;
                    break;
                // Left soft key. It is ignored while an overlay is shown.
                case 61488: {
                    if (this.overlay != null) {
                        break;
                    }

                    if (this.activeForm == null) {
                        break;
                    }

                    int selectedId;
                    // A selected id of 0 starts the platform request and download for the last
                    // shown item; none of the branches below then match.
                    if ((selectedId = this.activeForm.getSelectedId()) == 0) {
                        this.openPlatformUrl();
                    }

                    // On the search form it reruns the search from page 1, but not while a reply
                    // is awaited.
                    if ((selectedId == 4113 || selectedId == 4112) && !GameMain.softKeyLocked) {
                        this.runSearchRequest();
                    } else if (selectedId == 4096) {
                        this.openCategory();
                    } else if (selectedId == 4101) {
                        this.startSearch();
                    }
                    break;
                }
                // Back: closes the overlay if there is one, else returns to the parent form, else
                // asks whether to quit.
                case 61489:
                    if (this.overlay != null) {
                        if (this.overlay != null) {
                            this.overlay.dispose();
                            this.overlay = null;
                        }
                    } else if (this.activeForm.parent != null) {
                        if (this.infoPanel != null) {
                            this.infoPanel.dispose();
                            this.infoPanel = null;
                        }

                        this.activeForm = this.activeForm.parent;
                        GameMain.softKeyLocked = false;
                    } else {
                        // The main form has no parent, so back there opens the quit dialog
                        // instead.
                        AlertDialog dialog;
                        (dialog = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Quit Media Centre ? ", 8224, 20, this, this)).setGraphics(this.graphics);
                        dialog.nextState = -2;
                        if (this.overlay != null) {
                            this.overlay.dispose();
                        }

                        this.overlay = dialog;
                    }
                    break;
                // These answers only close the dialog overlay.
                case 73745:
                case 73761:
                    if (this.overlay != null) {
                        this.overlay.dispose();
                        this.overlay = null;
                    }
                    break;
                // Deletes the stored copy of the last shown item and sets state 0 on the selected
                // result row.
                case 73746:
                    RecordFile.deleteStore(downloadName);
                    ListBoxItem item;
                    (item = this.resultList.getItem(this.resultList.getSelectedIndex())).state = 0;
                    if (this.overlay != null) {
                        this.overlay.dispose();
                        this.overlay = null;
                    }
                    break;
                // Leaves the screen: everything is released and the stored pending command is run.
                case 73762:
                    this.dispose();
                    GameMain.dialogScreen = null;
                    CommandDispatcher.getInstance(null).select(pendingCommand);
                    break;
                // Fire keys. They do nothing while an overlay is shown or a reply is awaited.
                case 720896:
                case 720899: {
                    if (this.overlay != null) {
                        break;
                    }

                    if (!GameMain.softKeyLocked) {
                        int selectedId;
                        if ((selectedId = this.activeForm.getSelectedId()) == 4096) {
                            this.openCategory();
                        } else if (selectedId == 4101) {
                            this.startSearch();
                        } else if (4113 == selectedId && this.resultList != null) {
                            // The list is activated before its selection is read.
                            this.resultList.activate();
                            if (this.resultList.getSelectedText().compareTo("Empty") == 0) {
                                break;
                            }

                            int selectedItem;
                            // Negative ids mark rows without an item: -3 is PREV, -4 is NEXT; -1
                            // and -2 rows end here without a request.
                            if ((selectedItem = this.resultList.getSelectedId()) < 0) {
                                if (selectedItem == -3) {
                                    this.requestPrevPage();
                                } else if (selectedItem == -4) {
                                    this.requestNextPage();
                                }
                                break;
                            }

                            try {
                                // The lock is set before the details request and cleared only if
                                // the send throws; case 24 clears it on reply.
                                GameMain.softKeyLocked = true;
                                GameMain.networkSession.sendIntTriple(GameMain.sessionId, GameMain.sessionKey, this.resultList.getSelectedId());
                            } catch (IOException e) {
                                GameMain.softKeyLocked = false;
                            }
                        }
                    }
                    break;
                }
                // Direct keys for paging, with the same limits as the PREV and NEXT rows.
                case 720900:
                    this.requestPrevPage();
                    break;
                case 720901:
                    this.requestNextPage();
            }
        }
    }

    private void requestPrevPage() {
        // Nothing is sent on the first page. The list file cached under the current sessionId
        // is removed first.
        if (this.pageIndex != 0) {
            // The lock is cleared only if the send throws; otherwise the case 9 reply clears it.
            GameMain.softKeyLocked = true;
            Animation category = findCategory(this.categoryName);
            TextInputField input = (TextInputField)this.activeForm.findWidget(4112);
            FatStore.getInstance();
            // Done before sending, like the matching step in requestNextPage.
            FatStore.removeFileFromFat(GameMain.sessionId + ".lst");
            String key = this.prevKey;
            // Tells the reply handler to step back one page and select the last row.
            this.navDirection = 1;

            try {
                // A negative page size asks for the page before the key
                GameMain.networkSession.sendComplexRecord(GameMain.sessionId, GameMain.sessionKey, GameMain.deviceCode, (short)this.searchOffset, (short)category.id, input.text, key, (byte)(-this.pageSize));
            } catch (Exception e) {
                GameMain.softKeyLocked = false;
                System.out.println("ml, commands " + e.toString());
            }

        }
    }

    /**
     * Sends only when a later page exists, using the last result name of the current page as the
     * key and a positive page size.
     */
    private void requestNextPage() {
        if (this.pageIndex < this.pageCount - 1) {
            GameMain.softKeyLocked = true;
            Animation category = findCategory(this.categoryName);
            TextInputField input = (TextInputField)this.activeForm.findWidget(4112);
            FatStore.getInstance();
            FatStore.removeFileFromFat(GameMain.sessionId + ".lst");
            String key = this.nextKey;
            // Tells the reply handler to step forward one page and select the first row.
            this.navDirection = 2;

            try {
                GameMain.networkSession.sendComplexRecord(GameMain.sessionId, GameMain.sessionKey, GameMain.deviceCode, (short)this.searchOffset, (short)category.id, input.text, key, this.pageSize);
            } catch (Exception e) {
                GameMain.softKeyLocked = false;
                System.out.println("ml, commands " + e.toString());
            }

        }
    }

    /**
     * Only queues the message; it is handled on the next call to present.
     */
    public final void onData(int messageId, byte[] data) {
        GameMain.queueMessage(data, messageId);
    }

    /**
     * Linear search by exact name; the first match wins and null is returned when none matches.
     */
    private static Animation findCategory(String name) {
        for(int i = 0; i < GameMain.animations.length; ++i) {
            if (GameMain.animations[i].name.compareTo(name) == 0) {
                return GameMain.animations[i];
            }
        }

        return null;
    }

    /**
     * Returns the name of the first GameMain.maps entry with this id, or null when none has it.
     */
    private static String findTypeName(int typeId) {
        for(int i = 0; i < GameMain.maps.length; ++i) {
            if (GameMain.maps[i].id == typeId) {
                return GameMain.maps[i].name;
            }
        }

        return null;
    }
}
