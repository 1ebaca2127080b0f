/*
 * Runs the client's menu, login, registration, lobby, world-map city picker, file manager and
 * handset-selection screens, building the one that matches the integer state whenever setGraphics
 * is called. Key input goes to an active overlay dialog first, otherwise to the tip popup if one
 * is open, else to the widget container. present drains GameMain's message queue: type 1 payloads
 * are parsed by handleServerMessage into GameMain globals, the cities array and serverList, and
 * widget or dialog command ids are turned into actions or into CommandDispatcher selections of
 * another state. update revalidates the registration form and resends the chosen city id, while
 * render paints background, map, widgets, soft-key images, timer frame, overlay and popup in that
 * order. state must be assigned before setGraphics, and dispose releases everything setGraphics
 * loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Central game state controller. Switches between rendering modes based on state ID
 * and delegates input to appropriate screen handlers.
 */
public final class GameController implements Scene, DataHandler {

	/**
	 * Region x passed to timerImage.paintRegion; render adds 35 per frame while soft keys are
	 * locked and resets to 0 once it passes 281, so it cycles 35, 70, ... 280, 0.
	 */
	private int tickerX = 35;
    /**
     * Milliseconds gathered by update in state 22; once over 500 the registration fields are
     * rechecked and the count restarts.
     */
    private int animTimer = 0;
    /**
     * Time gathered by update in state 20; once over 5000 the selected city id is sent again and
     * the count restarts.
     */
    private int refreshTimer = 0;
	/**
	 * List index whose city id was last sent from drawCityView; state 20 resets it to -1 so the
	 * first draw always sends.
	 */
	private int lastCityIndex = -1;
    /**
     * State selected by the back soft key (command 61489) and by a rejected session or login
     * reply; -1 makes the back key do nothing.
     */
    private int nextState = -1;

    // UI Components
    private WidgetContainer buttonMenu;
    /**
     * Canvas handed in by setGraphics and passed on to every dialog and popup this class creates;
     * render and drawCityView do nothing while it is null.
     */
    private Graphics graphics;
    /**
     * Stays null when the PIM class cannot be loaded, in which case the contact list in state 33
     * is left empty.
     */
    private ContactRepository contacts;

    // Sprites
    private GameImage tooltipImage;
	private GameImage timerImage;
    private GameImage worldImage;
    private GameImage cityImage;
    private GameImage logoImage;
    private GameImage okImage;
    private GameImage backImage;
    private GameImage backgroundImage;
    private GameImage cityButtonImage;
    /**
     * Tip window; while it is set it takes key input instead of buttonMenu, render returns after
     * painting it, and commands 4096, 4896 or the ok soft key set it back to null.
     */
    private TooltipPanel popup;

	/**
	 * Set by the caller before setGraphics, which reads it to decide which screen to build;
	 * present and handleAction also branch on it.
	 */
	public int state = -1;
    private int worldX;

    // Population
    private int population;
    /**
     * Population multiplier per thousand for the bar width: 300 people give 300 * 333 / 1000 = 99,
     * and the bar is drawn one pixel wider inside a 100-pixel black box.
     */
    private int populationScaleA = 333;
    /**
     * Population multiplier per thousand for the bar colour: 300 people give 300 * 850 / 1000 =
     * 255.
     */
    private int populationScaleB = 850;
    private int populationBarWidth;
    /**
     * Passed to setColor as the red component with 255 minus it as green, so the bar runs from
     * green at 0 people to red at 300.
     */
    private int populationBarGreen;

    // Overlays
    private Scene activeOverlay;

    private long delayMs;

    // Device info
    private String handsetManufacturer = GameMain.deviceVendor;
    /**
     * Controls both the painting of the ok image and whether command 61488 reaches handleAction;
     * update in state 22 keeps it false until the form is complete.
     */
    private boolean showOkButton = true;
    /**
     * Controls both the painting of the back image and whether command 61489 selects nextState.
     */
    private boolean showBackButton = true;

    /**
     * Filled by message 3 with a single slot; drawCityView, update and startMapDownload index it
     * with the city list selection.
     */
    private GameController.CityEntry[] cities;
    /**
     * Record entries from messages 30 and 34, shown as rows of the lobby list by
     * populateServerList.
     */
    private Vector serverList;
    /**
     * Login name from the last login request that was sent.
     */
    public static String userName;

    public GameController() {
		serverList = new Vector();

		// Check PIM availability
		try {
			Class.forName("javax.microedition.pim.PIM");
			contacts = new ContactRepository();
		} catch (Throwable e) {
			contacts = null;
		}
    }

	/**
	 * Disposes and drops the current dialog so render, input and present go back to this screen.
	 */
	private void closeOverlay() {
		if (activeOverlay != null) {
			activeOverlay.dispose();
			activeOverlay = null;
		}
	}
	@Override
	public final void onKeyReleased(int keyCode, int gameAction) {
		if (activeOverlay != null) {
			activeOverlay.onKeyReleased(keyCode, gameAction);
			return;
		}
		if (buttonMenu != null && popup == null)
			buttonMenu.onKeyReleased(keyCode, gameAction);
		if (popup != null)
			popup.onKeyReleased(keyCode, gameAction);
	}
	@Override
	public final void handleNetworkMessage(byte byte0, DataInputStream datainputstream) {
		// Not used
	}
	@Override
	public final void onKeyPressed(int keyCode, int gameAction) {
		// Same routing as onKeyReleased, followed by the tip key check below.
		if (activeOverlay != null) {
			activeOverlay.onKeyPressed(keyCode, gameAction);
			return;
		}
		if (buttonMenu != null && popup == null)
			buttonMenu.onKeyPressed(keyCode, gameAction);
		if (popup != null)
			popup.onKeyPressed(keyCode, gameAction);
		// Key code 0x14 opens the tip for the current scene; tipId -1 means the screen has
		// no tip. Button 4896 is the command that present uses to clear the popup.
		if (0x14 == keyCode && popup == null && GameMain.tipId != -1) {
			popup = new TooltipPanel(new Rect(7, 10, 233, 270), "Information",
					Tips.tips[GameMain.tipId].text, 0, true, 0,
					GameImage.loadImage("i"));
			popup.setGraphics(graphics);
			popup.addButton(4896, "ok", 50);
		}
	}

	private static boolean isValidEmail(String s){
        if( s.length()==0 ){
            return false;
        }
         if(s.indexOf("@")>-1 && s.indexOf(".",s.indexOf("@"))>s.indexOf("@") ){
             return true;
         }
         return false;
     }

	// Bit set of valid registration fields; 63 means the form is complete
	private int getAccountFlags(){
        // Bits: 1 age 1..119, 2 terms box expanded, 4 phone parses to a positive long, 8 email
        // passes isValidEmail, 16 login longer than 5, 32 password longer than 5; an unparsable
        // age or phone counts as 0 and so fails.
        int flags = 0;
        String loginName = ((TextInputField)buttonMenu.findWidget(0x1602)).text;
        String password = ((TextInputField)buttonMenu.findWidget(0x1603)).text;
        String email = ((TextInputField)buttonMenu.findWidget(0x1605)).text;
        String age = ((TextInputField)buttonMenu.findWidget(0x1606)).text;
        int ageValue;
        try{
            ageValue = Integer.parseInt(age);
        }
        catch(NumberFormatException numberformatexception){
            ageValue = 0;
        }
        // 5640 is the terms-and-conditions tooltip added in state 22 as 0x1608.
        boolean termsAccepted = ((ToolTip)buttonMenu.findWidget(5640)).isExpanded();
        String phone = ((TextInputField)buttonMenu.findWidget(0x1609)).text;
        long phoneValue;
        try{
            phoneValue = Long.parseLong(phone);
        }
        catch(NumberFormatException numberformatexception){
            phoneValue = 0L;
        }
        if ((ageValue > 0) & (ageValue < 120)){
            flags = 1;
        }
        if (termsAccepted){
            flags |= 2;
        }
        if (phoneValue > 0L){
            flags |= 4;
       }
        if (isValidEmail(email)){
            flags |= 8;
        }
        if (loginName.length() > 5){
            flags |= 16;
        }
        if (password.length() > 5){
            flags |= 32;
        }
        return flags;
    }
	/**
	 * Paints the current timer frame once without advancing tickerX, so the frame shows as soon as
	 * a step locks the soft keys.
	 */
	private void drawTimer() {
		if (timerImage != null) {
			timerImage.paintRegion(graphics, tickerX, 0, 35, 35, 0, 103, 143, Graphics.TOP | Graphics.LEFT);
		}
	}
	// ────────────────────────────────────────────────────────────────────────
    // Rendering methods
    // ────────────────────────────────────────────────────────────────────────
	private void drawCityView() {
		if (graphics == null)
			return;

		// Draw background strip and population bar
		if (backgroundImage != null) {
			// Top of the strip above the world map, the same value setGraphics state 20 computes
			// for its labels; a map 200 high gives 160 - 100 - 45 = 15, and a negative result is
			// clamped to 0.
			int i = 160 - (worldImage.height >> 1) - 45;
			if (i < 0)
				i = 0;

			int y = 0;
			// 22 slices of 11 pixels cover 242 pixels, just over the 240-pixel width; each slice
			// takes a 40-high region starting 160 down the background image.
			for(int j = 0; j < 22; j++) {
				backgroundImage.paintRegion(graphics, 0, 160, backgroundImage.width,40, 0, y, i, Graphics.TOP | Graphics.LEFT);
				y += 11;
			}

			graphics.setColor(0);
			// Black 100-pixel box first, then the coloured bar of width populationBarWidth + 1
			// over it at the same spot.
			graphics.fillRect(130, i + 5, 100, 10);
			graphics.setColor(populationBarGreen, 0xff - populationBarGreen, 0);
			graphics.fillRect(130, i + 5, populationBarWidth + 1, 10);
		}

		// Draw city terrain
		if (cityImage != null) {
			// Repeats the terrain image left to right until x reaches 240, bottom edge on y 320.
			int k = 0;
			while (k < 240) {
				cityImage.paintRegion(graphics, 0, 0, cityImage.width, cityImage.height, 0, k, 320 - cityImage.height, Graphics.TOP | Graphics.LEFT);
				k += cityImage.width;
			}
		}

		graphics.setColor(0xffffff);

		if (worldImage != null && cities != null) {
		// Center on selected city
		int i1 = worldImage.width >> 1;
		Widget widget = buttonMenu.getSelected();
		ListBox listbox = (ListBox) widget;
		int k1 = listbox.getSelectedIndex();

		// The selected city id goes to the server only in connect mode 1 and only when the index
		// changed; lastCityIndex is updated even if the send throws, so it is not retried until
		// the selection moves.
		if (lastCityIndex != k1 && GameMain.connectMode == 1) {
			try {
				GameMain.networkSession.sendIntIntByte(GameMain.sessionId,
						GameMain.sessionKey, (byte) cities[k1].id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			lastCityIndex = k1;
		}

		worldX = cities[listbox.getSelectedIndex()].x;
		int l1 = cities[listbox.getSelectedIndex()].y;

		int viewLeft = worldX - i1;
		int viewRight = worldX + i1;
		int viewY = 120 - i1;

		// Handle wraparound scrolling
		if (viewLeft < 0) {
			worldImage.paintRegion(graphics, worldImage.width + viewLeft, 0,-viewLeft, worldImage.height, 0, viewY, 160, Graphics.LEFT | Graphics.VCENTER);
			worldImage.paintRegion(graphics, 0, 0, worldImage.width + viewLeft,worldImage.height, 0, viewY - viewLeft,160, Graphics.LEFT | Graphics.VCENTER);
		} else if (viewRight > worldImage.width) {
			worldImage.paintRegion(graphics, Math.abs(viewLeft), 0,
					worldImage.width - viewLeft, worldImage.height, 0, viewY,
					160, Graphics.LEFT | Graphics.VCENTER);
			worldImage.paintRegion(graphics, 0, 0, viewLeft, worldImage.height,
					0, viewY + worldImage.width - viewLeft, 160, Graphics.LEFT | Graphics.VCENTER);
		} else {
			worldImage.paintRegion(graphics, 0, 0, worldImage.width,
					worldImage.height, 0, viewY, 160, Graphics.LEFT
							| Graphics.VCENTER);
		}

		// Draw city markers
		for (int i8 = 0; i8 < cities.length; i8++) {
			if (cityButtonImage != null) {
				// City x relative to the view's left edge, wrapped back into the map width so
				// cities across the seam still appear; minus 1 centres the 3x3 marker region on
				// the point.
				int i9 = cities[i8].x - viewLeft;
				if (i9 < 0)
					i9 += worldImage.width;
				if (i9 > worldImage.width)
					i9 -= worldImage.width;
				cityButtonImage.paintRegion(
					graphics, 1, 1, 3, 3, 0, i9 + viewY - 1,
					160 + cities[i8].y - (worldImage.height >> 1) - 1, Graphics.TOP | Graphics.LEFT);
			}
		}

		// The selected city always sits at screen x 120 after scrolling, so its marker uses a
		// fixed x of 118.
		if (cityButtonImage != null)
			cityButtonImage.paintAt(graphics, 118, 160 + l1 - (worldImage.height >> 1) - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	@Override
	public final void render() {
	    if (graphics == null)
	      return;

	    // Painting order matters: background, map, logo, widgets, soft keys, timer, overlay, then
	    // popup on top.
	    graphics.setFont(GameMain.defaultFont);

	    if (backgroundImage != null) {
	      int i = 0;
	      // Same 22 slices 11 pixels apart as the city view strip, here painting the whole
	      // background image at each step.
	      for(int j = 0; j < 22; j++) {
	        backgroundImage.paintAt(graphics, i, 0, Graphics.TOP | Graphics.LEFT);
	        i += 11;
		      }
	      }

		if (state == 20) {
			drawCityView();
		}
		if (logoImage != null) {
			logoImage.paintAt(graphics, 120, 5, Graphics.HCENTER | Graphics.TOP);
	    }
	    if (buttonMenu != null) {
	      buttonMenu.render();
	    }
	    // Soft-key images are hidden while a dialog is open, since the dialog takes the keys.
	    if (activeOverlay == null) {
	      if (showOkButton && okImage != null)
	        okImage.paintAt(graphics, 0, 320 - okImage.height, Graphics.TOP | Graphics.LEFT);
	      if (showBackButton && backImage != null)
	        backImage.paintAt(graphics, 240 - backImage.width, 320 - backImage.height, Graphics.TOP | Graphics.LEFT);
	    }

		// Advances the busy animation one 35-pixel frame per render while soft keys are locked.
		if (timerImage != null && GameMain.softKeyLocked) {
			timerImage.paintRegion(graphics, tickerX, 0, 35, 35, 0, 103, 143, Graphics.TOP | Graphics.LEFT);
			tickerX += 35;
			tickerX = tickerX <= 281 ? tickerX : 0;
	    }

		if (activeOverlay != null) {
			activeOverlay.render();
	    }
		if (popup != null) {
			popup.render();
			// The tip icon below is skipped while the popup itself is shown.
			return;
		}
		if (tooltipImage != null && GameMain.tipId != -1) {
			tooltipImage.paint(graphics, 0, 0);
		}
	}

	@Override
	public final void update(long l) {

		if (activeOverlay != null) {
			activeOverlay.update(l);
		}

		// Errors from widget updates are logged and dropped so the state timers below still run.
		try {
			if (buttonMenu != null){
				buttonMenu.update(l);
			}
		} catch (Exception e) {
			System.out.println(" m_CitizenMenu.Update");
			DebugLog.getInstance().append2(" m_CitizenMenu.Update");
		}
		if (20 == state) {
			refreshTimer += l;
			if (refreshTimer > 5000) {
				refreshTimer = 0;

				try {

					// Every 5 s in state 20 the selected city id is sent again in connect mode 1,
					// keeping the population reply (message 29) current.
					Widget widget = buttonMenu.getSelected();
					ListBox listbox = (ListBox) widget;

					if (null != listbox
							&& 1 == GameMain.connectMode) {
						GameMain.networkSession.sendIntIntByte(
								GameMain.sessionId, GameMain.sessionKey,
								(byte) cities[listbox.getSelectedIndex()].id);
					}

				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			}
		}
		// Shows scene 0's tip once in state 82 while firstRunTip is set, then clears the flag so the
		// tip does not repeat.
		if (state == 82 && GameMain.firstRunTip) {
			GameMain.tipId = 0;
			popup = new TooltipPanel(new Rect(7, 10, 233, 270), "Information", Tips.tips[GameMain.tipId].text, 0, true, 0,
						GameImage.loadImage("i"));
			popup.setGraphics(graphics);
			popup.addButton(4896, "ok", 50);
			GameMain.firstRunTip = false;
		}
		if (delayMs != 0L) {
			delayMs -= l;
			if (delayMs < 0L) {
				delayMs = 0L;
			}
		}
		// Rechecks the registration form about twice a second instead of on every update.
		if (state == 22) {
			animTimer += l;
			if (animTimer > 0x1f4) {
				animTimer = 0;
				boolean allOk = false;
				int flags = getAccountFlags();
				// The ok soft key appears only when all six bits are set (63).
				if(flags==63)
					allOk = true;
				showOkButton = allOk;
				TextInputField loginField = (TextInputField)buttonMenu.findWidget(0x1602);
				TextInputField passwordField = (TextInputField)buttonMenu.findWidget(0x1603);
				TextInputField emailField = (TextInputField)buttonMenu.findWidget(0x1605);
				TextInputField ageField = (TextInputField)buttonMenu.findWidget(0x1606);
				TextInputField phoneField = (TextInputField)buttonMenu.findWidget(0x1609);
				// Each text field gets bit 0x100000 set while its check fails and cleared once it
				// passes; the terms box and gender list get no such flag.
				if ( (flags&16) != 0 ){
					loginField.flags &= 0xefffff;
                }
				else{
					loginField.flags |= 0x100000;
                }
				if ( (flags&32) != 0 ){
					passwordField.flags &= 0xefffff;
				}
				else{
					passwordField.flags |= 0x100000;
				}
				if ( (flags&8) != 0 ){
					emailField.flags &= 0xefffff;
				}
				else{
					emailField.flags |= 0x100000;
				}
				if ( (flags&1) != 0 ){
					ageField.flags &= 0xefffff;
				}
				else{
					ageField.flags |= 0x100000;
				}
				if ( (flags&4) != 0 ){
					phoneField.flags &= 0xefffff;
				}
				else{
					phoneField.flags |= 0x100000;
				}
			}
		}
	}

	@Override
	public final void pause() {
	}

	@Override
	public final void dispose() {
		if (activeOverlay != null) {
			activeOverlay.dispose();
			activeOverlay = null;
        }
		if (popup != null) {
			popup.dispose();
			popup = null;
        }
		if (buttonMenu != null) {
			buttonMenu.dispose();
			buttonMenu = null;
		}
		worldImage = null;
		cityImage = null;
		logoImage = null;
		okImage = null;
		backImage = null;
		backgroundImage = null;
		timerImage = null;
		tooltipImage = null;
		cityButtonImage = null;
		GameImage.clearCache();
		System.gc();
	}

	/**
	 * Lists every record store whose name record reads "GameData"; a store whose name cannot be
	 * read keeps "" and is left out. The list box in state 84 has id 0x1904, which is the 6404
	 * selected at the end.
	 */
	private void populateSaveSlots(ListBox listbox) {
		listbox.clear();

		String as[] = RecordStore.listRecordStores();
		for (int i = 0; i < as.length; i++) {
			String s1 = "";
			try {
				s1 = RecordFile.readStoreName(as[i]);
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("mplayer, onactive ").append(exception.toString()).toString());
				DebugLog.getInstance().append2(
						(new StringBuffer()).append("mplayer, onactive ")
								.append(exception.toString()).toString());
			}
			if (s1.compareTo("GameData") == 0) {
				listbox.addItem(as[i], 0xe2ecf2, 16, s1, 0, 0, 0, 0, null, 0);
			}
		}
		buttonMenu.selectById(6404);
	}
	@Override
	public final void setGraphics(Graphics g) {
		GameMain.tipId = -1;
		graphics = g;
		okImage = GameImage.loadImage("ok");
		backImage = GameImage.loadImage("back");
		backgroundImage = GameImage.loadImage("background");
		cityImage = GameImage.loadImage("city");
		timerImage = GameImage.loadImage("timer");
		tooltipImage = GameImage.loadImage("tooltip");
		cityButtonImage = GameImage.loadImage("cityButton");
		GameMain.softKeyLocked = true;
		drawTimer();

		switch (state) {//State code
		case 2:{
			// Post-login menu; its ring menu has id 0x1400, so its fire command arrives in present
			// as 5120.
			logoImage = GameImage.loadImage("logo_beta");
			GameScreen2.defaultSlot = 0;
			showBackButton = false;
			showOkButton = false;

			// Create menu button bar
			buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x4);
			buttonMenu.graphics = g;
			RingMenu ax1 = buttonMenu.addRingMenu(0x1400, 0, 0, 230, 270, 6, 50,0x800, 0xffffff);
			ax1.addItem("start game", 0x1400, GameImage.loadImage("ic_new_game_s"),
				GameImage.loadImage("ic_new_game_b"));
			ax1.addItem("view character", 0x1401,GameImage.loadImage("ic_characters_s"),
				GameImage.loadImage("ic_characters_b"));
			ax1.addItem("Media Centre", 0x1402,GameImage.loadImage("ic_media_loader_s"),
				GameImage.loadImage("ic_media_loader_b"));
			ax1.addItem("media player", 0x1403, GameImage.loadImage("ic_music_s"),
				GameImage.loadImage("ic_music_b"));
			ax1.addItem("loguot", 0x1404, GameImage.loadImage("ic_exit_s"),
				GameImage.loadImage("ic_exit_b"));
			ax1.addItem("help", 0x1107, GameImage.loadImage("ic_help_s"),
				GameImage.loadImage("ic_help_b"));
			buttonMenu.selectById(0x1400);
	        break;
		}
		case 6: { // Initialization — load saved player list, global definitions and strings
			nextState = -1;
			showOkButton = false;
			showBackButton = false;

			// Load saved player list
			byte abyte0[] = FatStore.getInstance().readFile("bof.lst", false);
			if (abyte0 != null) {
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				try {
					short word0 = datainputstream.readShort();
					GameMain.sprites = new EntryInfo[10];
					if (word0 > GameMain.sprites.length) {
						throw new IOException("Invalid player count " + word0);
					}
					int i1 = 0;
					do {
						if (i1 >= word0)
							break;
						String s = datainputstream.readUTF();
						int i = datainputstream.readInt();
						byte byte0 = datainputstream.readByte();
						GameMain.sprites[i1] = new EntryInfo();
						GameMain.sprites[i1].label = s;
						GameMain.sprites[i1].size = i;
						GameMain.sprites[i1++].kind = byte0;
					} while (true);
				} catch (Exception exception) {
					System.out
							.println((new StringBuffer()).append("log, onact ").append(exception.toString()).toString());
					DebugLog.getInstance().append2((new StringBuffer()).append("log, onact ").append(exception.toString()).toString());
				}
			}

			// Load global definitions
			abyte0 = FatStore.getInstance().readFile("info.glb", false);
			if (abyte0 != null) {
				try {
					DataInputStream datainputstream1 = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
					// Minimum entry sizes let readCount reject counts the buffer cannot hold: a
					// ListItem is two ints and a UTF string (4 + 2 + 4 = 10 bytes at least), the
					// other records an int and a UTF string (4 + 2 = 6).
					GameMain.players = new ListItem[readCount(datainputstream1, 10)];
					for (int i2 = 0; i2 < GameMain.players.length; i2++) {
						GameMain.players[i2] = new ListItem();
						GameMain.players[i2].itemId = datainputstream1.readInt();
						GameMain.players[i2].itemLabel = datainputstream1.readUTF();
						GameMain.players[i2].categoryId = datainputstream1.readInt();
					}

					GameMain.maps = new GroupEntry[readCount(datainputstream1, 6)];
					for (int j2 = 0; j2 < GameMain.maps.length; j2++) {
						GameMain.maps[j2] = new GroupEntry();
						GameMain.maps[j2].id = datainputstream1.readInt();
						GameMain.maps[j2].name = datainputstream1.readUTF();
					}

					GameMain.animations = new Animation[readCount(datainputstream1, 6)];
					for (int k2 = 0; k2 < GameMain.animations.length; k2++) {
						GameMain.animations[k2] = new Animation();
						GameMain.animations[k2].id = datainputstream1.readInt();
						GameMain.animations[k2].name = datainputstream1.readUTF();
					}

					GameMain.items = new MenuOption[readCount(datainputstream1, 6)];
					for (int l2 = 0; l2 < GameMain.items.length; l2++) {
						GameMain.items[l2] = new MenuOption();
						GameMain.items[l2].value = datainputstream1.readInt();
						GameMain.items[l2].label = datainputstream1.readUTF();
					}
					datainputstream1.close();
				} catch (Exception exception1) {
					System.out.println((new StringBuffer()).append("ml onactive ").append(exception1.toString()).toString());
					DebugLog.getInstance().append2((new StringBuffer()).append("ml onactive ").append(exception1.toString()).toString());
				}
			}

			// Load localized strings
			byte abyte1[] = FatStore.getInstance().readFile("Strings.glb", false);
			if (abyte1 != null) {
				DataInputStream datainputstream2 = null;
				try {
					datainputstream2 = new DataInputStream(new ByteArrayInputStream(abyte1, 0, abyte1.length));
					// Strings.glb holds an int count then int key and UTF text pairs, stored into
					// sessionCache under Integer keys.
					int j = datainputstream2.readInt();
					for (int k = 0; k < j; k++) {
						int l = datainputstream2.readInt();
						String s1 = datainputstream2.readUTF();
						Integer integer = new Integer(l);
						GameMain.sessionCache.put(integer, s1);
					}
					datainputstream2.close();
				} catch (Exception exception2) {
					try {
						datainputstream2.close();
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
				}
			}

			// Moves on to state 2 once the local files are read; the soft keys are unlocked here
			// because case 6 ends with its own break.
			CommandDispatcher.getInstance(null).select(2);
			GameMain.softKeyLocked = false;
			break;
		}
		case 8: { // Lobby selection — list available game servers
				backImage = GameImage.loadImage("main-menu");
				GameScreen2.defaultSlot = 0;
				showBackButton = true;
				showOkButton = true;

				// Setup list selection menu
				buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 4);
				buttonMenu.graphics = g;
				// Lobby list 6410; selecting a row fires command 6410, which starts startGameLoad.
				buttonMenu.addListBox(6410, this, "Select Lobby", 28672, 120, 10, 230, 290, 230, 290, 100612);
				populateServerList();
				break;

			}
		case 10:
			try {
				if (GameMain.networkSession != null) {
					GameMain.networkSession.stop();
				}
				// The connection-error dialog is installed as CommandDispatcher's handler with
				// nextState 0x10 (16, the main menu) after the session is stopped.
				AlertDialog bf = new AlertDialog(120, 160, 115,"<ADJUST CENTER>Connection error ", 159, 12, this,this);
				bf.nextState = 0x10;
				CommandDispatcher.getInstance(null).setHandler(bf);
				PeriodicTask.cancelTimer();
			} catch (Exception exception) {
				System.out.println("Exceptiooo");
				DebugLog.getInstance().append2("Exceptiooo");
			}
			break;
			case 16: { // Main menu — build and display core navigation controls
			// Main menu: any pending request is forgotten, the keep-alive timer stops and settings
			// are saved before the menu is built.
			GameMain.awaitingReply = false;
			nextState = -1;
			PeriodicTask.cancelTimer();
			GameMain.saveConfig();
			GameMain.softKeyLocked = false;
			logoImage = GameImage.loadImage("logo_beta");
			showOkButton = false;
			showBackButton = false;

			buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x4);
			buttonMenu.graphics = g;
			// Ring menu id 0x1100 matches the 4352 command that present uses to act on the
			// selected item.
			RingMenu ax1 = buttonMenu.addRingMenu(0x1100, 0, 0, 230, 270, 7,50, 0x800, 0xffffff);
			ax1.addItem("login", 0x1100, GameImage.loadImage("ic_login_s"),
					GameImage.loadImage("ic_login_b"));
			ax1.addItem("Recommend i-Citizen", 0x1104, GameImage.loadImage("ic_recommend_s"),
					GameImage.loadImage("ic_recommend_b"));
			ax1.addItem("file browser", 0x1101, GameImage.loadImage("ic_media_showcase_s"),
					GameImage.loadImage("ic_media_showcase_b"));
			ax1.addItem("media player", 0x1102, GameImage.loadImage("ic_music_s"),
					GameImage.loadImage("ic_music_b"));
			ax1.addItem("server list", 0x1103, GameImage.loadImage("ic_inne_s"),
					GameImage.loadImage("ic_inne_b"));
			ax1.addItem("quit", 0x1105, GameImage.loadImage("ic_exit_s"),
					GameImage.loadImage("ic_exit_b"));
			ax1.addItem("help", 0x1107, GameImage.loadImage("ic_help_s"),GameImage.loadImage("ic_help_b"));
			buttonMenu.selectById(0x1100);
			break;
			}
		case 20:  {
		// City selection on the world map
			nextState = 2;
			showBackButton = true;
			showOkButton = true;
			lastCityIndex = -1;
			logoImage = GameImage.loadImage("logo_beta");
			worldImage = GameImage.loadImage("world");
			buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x10c);
			buttonMenu.graphics = g;

			// City list id 32768 sits under the map; firing it sends command 32768, which queues
			// message 365 and so startMapDownload.
			ListBox listbox = buttonMenu.addListBox(32768, this, "Cities", 0x6010, 120,160 + (worldImage.height >> 1), 100, 18, 100, 18, 4);

			for (int i = 0; i < cities.length; i++) {
				CityEntry city = cities[i];
				listbox.addItem(city.name, 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0x14);
				// Preselects the city chosen last time, matching the lastCityId stored in
				// startMapDownload.
				if (city.id == GameMain.lastCityId) {
					listbox.setSelected(i);
				}
			}

			// Same top as the strip in drawCityView, so these labels at j + 5 and j + 20 line up
			// with the population bar drawn at i + 5.
			int j = 160 - (worldImage.height >> 1) - 45;
			if (j < 0){
				j = 0;
			}
			buttonMenu.addButton(10, j + 20, "Max Capacity : 300", 0);
			buttonMenu.addButton(10, j + 5, "Population :", 0);
			buttonMenu.selectById(32768);
			break;
		}
		case 21:  {
			// Login screen
	         logoImage = GameImage.loadImage("logo_beta");
	         nextState = 16;
	         GameMain.tipId = 1;
	         showBackButton = true;
	         showOkButton = true;
	         GameMain.loadConfig();
	         buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 4);
	         buttonMenu.graphics = g;

			// Field ids 5840 and 5841 match the login commands in present and the lookups in
			// handleAction case 21; saved credentials are restored only when rememberLogin is set.
			TextInputField loginField = buttonMenu.addTextField(5840, 120, 66, 100, 0x40004);
			TextInputField passwordField = buttonMenu.addTextField(5841, 120, 102, 100, 0x40004);
			buttonMenu.addButton(120, 48, "LOGIN", 4);
			buttonMenu.addButton(120, 87, "PASSWORD", 4);
			Widget rememberBox = buttonMenu.addToolTip(5842,
					"<ALIGN CENTER>remember me ", 53, 126, 135, 35);
			if (GameMain.rememberLogin) {
				loginField.text = GameMain.savedLogin;
				loginField.caretPos = GameMain.savedLogin.length();
				passwordField.text = GameMain.savedPassword;
				passwordField.caretPos = GameMain.savedPassword.length();
				rememberBox.boundHeight |= 2;
			}
			buttonMenu.selectById(5840);

			break;
		}
		case 22: { // Registration form
				int i = 0;
				int j = 0;
				nextState = 4;
				showBackButton = true;
				showOkButton = true;
				backImage = GameImage.loadImage("quit");
				GameMain.tipId = 2;
				buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x4);
				buttonMenu.graphics = g;
				// These ids are the ones getAccountFlags, update and handleAction case 22 look up;
				// the age field is limited to three characters.
				buttonMenu.addTextField(0x1602, 135, 23, 100, 1310720);
				buttonMenu.addTextField(0x1603, 135, 41, 100, 1310720);
				buttonMenu.addTextField(0x1605, 135, 59, 100, 0x120000);
				TextInputField ageField = buttonMenu.addTextField(0x1606, 135, 77, 100, 1056768);
				ageField.maxLength = 3;
				ListBox listbox = buttonMenu.addListBox(0x1607, this, "Gender",  0x6010, 132, 92, 96, 12, 96, 12, 0);
				listbox.addItem("Male", 0xe2ecf2, 12, null, 0, 0, 0, 0, null, 0x14);
				listbox.addItem("Female", 0xe2ecf2, 12, null, 0, 0, 0, 0, null, 0x14);
				buttonMenu.addTextField(0x1609, 135, 113, 100, 1056768);
				buttonMenu.addToolTip(0x1608,
						"I hereby agree with and accept the terms and conditions. ",
						35, 131, 170, 65);
				i = 5;
				j = 23;
				buttonMenu.addButton(i, j, "LOGIN", 0);
				i = 5;
				j = 41;
				buttonMenu.addButton(i, j, "PASSWORD", 0);
				i = 5;
				j = 59;
				buttonMenu.addButton(i, j, "E-MAIL", 0);
				i = 5;
				j = 77;
				buttonMenu.addButton(i, j, "AGE", 0);
				i = 5;
				j = 95;
				buttonMenu.addButton(i, j, "GENDER", 0);
				i = 5;
				j = 113;
				buttonMenu.addButton(i, j, "PHONE NUM", 0);
				buttonMenu.selectById(0x1602);

				break;
			}
		case 33:{// Recommend to a contact
			int i = 0;
			int j = 0;
			StringGroup accounts[] = null;
			// Each contact adds one row per entry in its options array, with that option as the
			// row data; firing the list copies it into the number field 5584.
			if (contacts != null) {
				accounts = contacts.getItems();
			}
			logoImage = GameImage.loadImage("logo_beta");
			GameMain.tipId = 3;
			nextState = 16;
			buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x104);
			buttonMenu.graphics = g;
			i = 120;
			j = 90;
			ListBox listbox = buttonMenu.addListBox(6412, this, "Select from contacts list",  0x7000, i, j, 230, 150, 230, 150,  100612);
			if (accounts != null) {
				for (int i7 = 0; i7 < accounts.length; i7++) {
					for (int k7 = 0; k7 < accounts[i7].options.length; k7++) {
						listbox.addItem(accounts[i7].name,  0xe2ecf2, 18,accounts[i7].options[k7], 0, 0, 0, 0, null, 0);
					}
				}
			}
			i = 0;
			j = 244;
			buttonMenu.addButton(i, j, "Country Code must be entered", 0);
			i = 0;
			j = 257;
			buttonMenu.addButton(i, j, "before the contact number ", 0);
			i = 0;
			j = 270;
			buttonMenu.addButton(i, j, "such as +44 ...", 0);

			i = 120;
			j = 70;
			buttonMenu.addTextField(5584, i, j, 220, 2097668);

			showOkButton = true;
			showBackButton = true;
			buttonMenu.selectById(5584);
			break;
			}
	      case 82:{// Connection method and lobby selection
	    	    logoImage = GameImage.loadImage("logo_beta");
	    	    GameMain.loadConfig();
	    	    nextState = 16;
	    	    buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 0x204);
	    	    buttonMenu.graphics = g;
	    	    ListBox listbox = buttonMenu.addListBox(6400, this, "CONNECT METHOD",
					 0x6010, 120, 50, 120, 18, 120, 18, 2052);
	    	    listbox.addItem("NORMAL (HTTP)", 0xe2ecf2, 18, null, 0, 0,0, 0, null, 0x14);
	    	    listbox = buttonMenu.addListBox(6401, this,"Select Lobby", 0x7000, 120, 90, 230, 215, 230, 215, 0x18804);
	    	    // MenuData.load parses MasterList.lst into names and addresses; rows alternate
	    	    // between two background colours, each carrying its address as data.
	    	    MenuData.load(FatStore.getInstance().readFile("MasterList.lst", false));
	    	    boolean flag1 = false;
	    	    for (int k = 0; k < MenuData.index; k++) {
	    	        int l = ((flag1) ? 0xc0c9d5 : 0xe2ecf2);
	    	        listbox.addItem(MenuData.names[k], l, 18,MenuData.addresses[k], 0x1f90, 0, 0, 0, null, 0);
	    	        flag1 = !flag1;
	    	    }

	    	    showOkButton = true;
	    	    showBackButton = true;
	    	    if (!GameMain.renderEnabled){
	    	        showBackButton = true;
	    	    }
	    	    buttonMenu.selectById(6401);
	    	    break;
	    	}

			// Connects over transport 0 on port 8080 and fills the FAT before asking whether the
			// detected vendor and model are right.
			case 83:  {// Confirm the detected handset
				logoImage = GameImage.loadImage("logo_beta");
				GameMain.transportMode = 0;
				GameMain.serverPort = 8080;
				GameMain.game.connect(true);
				FatStore.getInstance();
				FatStore.fillFat();
				AlertDialog mb = new AlertDialog(120, 160,
						220,
						"<ADJUST CENTER> "
								+ "Icitzen has detected your handsets make and model to be the "
								+ GameMain.deviceVendor + " "
								+ GameMain.deviceModel + ". "
								+ "Is this correct? ",
						172, 20, this, this);

				mb.setGraphics(graphics);
				mb.nextState = -2;
				activeOverlay = mb;
				break;
				}
	    case 84: {
	         logoImage = GameImage.loadImage("logo_beta");
	         // Here the ok soft key deletes the selected store (handleAction case 84) and back
	         // returns to the main menu.
	         okImage = GameImage.loadImage("delete");
	         backImage = GameImage.loadImage("main-menu");
	         showBackButton = true;
	         showOkButton = true;
	         buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 4);
	         buttonMenu.graphics = g;
	         ListBox listbox = buttonMenu.addListBox(0x1904, this, "File manager", 0x7000, 120, 90, 230, 215, 230, 215, 100612);
	         populateSaveSlots(listbox);
	         break;
	    }
	      case 85: {
	         int i = 0;
	         int j = 0;
	         logoImage = GameImage.loadImage("logo_beta");
	         showBackButton = false;
	         showOkButton = true;
	         buttonMenu = new WidgetContainer(GameImage.loadImage("buttons"), this, 260);
	         buttonMenu.graphics = g;
	         i = 0;
	         j = 50;
	         buttonMenu.addButton(i, j, "Please select the make ", 0);
	         i = 0;
	         j = 62;
	         buttonMenu.addButton(i, j, "and model of your handset", 0);
	         i = 120;
	         j = 74;
	         // Make list 0x1908 (6408) and handset list 0x1906 (6406); message 27 fills the first,
	         // and picking a make sends it and brings message 28 with the handsets.
	         buttonMenu.addListBox(0x1908, this, "Make", 28672, i, j, 230, 80, 230, 80, 100612);
	         i = 120;
	         j = 164;
	         buttonMenu.addListBox(0x1906, this, "Handsets", 28672, i, j, 230, 126, 230, 126, 100612);
	         i = 40;
	         j = 308;
	         buttonMenu.addButton(i, j, (new StringBuffer()).append(GameMain.deviceVendor).append(" ").append(GameMain.deviceModel).toString(), 0);
	         buttonMenu.selectById(0x1908);

	         // Both paths return, skipping the unlock below, so soft keys stay locked until the
	         // reply arrives.
	         try {
	            GameMain.networkSession.sendPing();
	            return;
	         } catch (IOException ioexception2) {
	            System.out.println((new StringBuffer()).append("ex :").append(ioexception2.toString()).toString());
	            DebugLog.getInstance().append2((new StringBuffer()).append("ex :").append(ioexception2.toString()).toString());
	            ioexception2.printStackTrace();
	            return;
	         }
	      }
	      default:
	      }

	      GameMain.softKeyLocked = false;
	   }

	/**
	 * Rebuilds the lobby list from serverList and keeps the row index that was selected before.
	 */
	private void populateServerList() {
		Widget widget = buttonMenu.findWidget(6410);
		ListBox listbox = (ListBox) widget;
		int i = listbox.getSelectedIndex();
		listbox.clear();

		for (int j = 0; j < serverList.size(); j++) {
			Record avg = (Record) serverList.elementAt(j);
			int k;
			// Load bucket from the index field: at most 1500 gives 2, 1501..2999 gives 1, 3000 or
			// more gives 0. A server with 2000 of 5000 shows "Name     2000/5000" with bucket 1.
			if (avg.index <= 1500) {
				k = 2;
			} else if (avg.index > 1500 && avg.index < 3000) {
				k = 1;
			} else {
				k = 0;
			}
			listbox.addItem(avg.label + "     " + avg.index + "/" + avg.count,
					0xe2ecf2, 18, avg.url, avg.priority, 0, k, 3,
					GameImage.loadImage("states"), 0);
			if (j == i) {
				listbox.setSelected(i);
			}
		}
		buttonMenu.selectById(6410);
	}

	/**
	 * Rejects a negative count or one larger than the remaining bytes allow: with 100 bytes left
	 * and entries of at least 10 bytes, 10 is the highest count accepted.
	 */
	private static int readCount(DataInputStream in, int minEntrySize) throws IOException {
		int count = in.readInt();
		if (count < 0 || count > in.available() / minEntrySize) {
			throw new IOException("Invalid count " + count);
		}
		return count;
	}

	/**
	 * The first byte selects the message; any exception is logged and drops the rest of that
	 * payload.
	 */
	private void handleServerMessage(DataInputStream datainputstream) {
		try {
			byte messageId = datainputstream.readByte();
			switch (messageId) {
			case 1: { // batch of nested messages
				// Batch: a byte count then that many messages read from the same stream; the byte
				// is signed, so a count over 127 reads as negative and nothing runs.
				byte count = datainputstream.readByte();
				for (int k = 0; k < count; k++) {
					handleServerMessage(datainputstream);
				}
				return;
			}
			case 2: {
				GameMain.softKeyLocked = true;
				drawTimer();
				// A zero first int marks a failure: an int is skipped and the UTF text is shown in
				// a dialog; any other value opens state 18.
				if (datainputstream.readInt() == 0) {
					datainputstream.readInt();
					String text = datainputstream.readUTF();
					closeOverlay();
					GameMain.awaitingReply = false;
					AlertDialog mb = new AlertDialog(120, 160,
							115, "<ADJUST CENTER> "
									+ text + " ", 0x102, 12,
							this, this);
					mb.setGraphics(graphics);
					mb.nextState = -2;
					activeOverlay = mb;
					break;
				}
				CommandDispatcher.getInstance(null).select(18);
				return;
			}
			// Session reply: a non-zero first int is the new session id and the payload continues
			// with skin, city URL prefix, money, players, global tables, strings and cities; zero
			// sends the screen back to nextState.
			case 3: {
				GameMain.softKeyLocked = true;
				drawTimer();
				int i1 = datainputstream.readInt();
				int l1 = datainputstream.readInt();
				if (i1 != 0) {
					GameMain.skinCode = datainputstream.readInt();
					GameMain.cityUrlPrefix = datainputstream.readUTF();
					datainputstream.readUTF();
					GameMain.sessionId = i1;
					GameMain.sessionKey = l1;
					GameMain.realMoney = datainputstream.readInt();
					GameMain.virtualMoney = datainputstream.readInt();
					short word1 = datainputstream.readShort();
					GameMain.sprites = new EntryInfo[10];
					if (word1 > GameMain.sprites.length) {
						throw new IOException("Invalid player count " + word1);
					}
					for (int k1 = 0; k1 < word1; k1++) {
						String s6 = datainputstream.readUTF();
						int l2 = datainputstream.readInt();
						byte byte2 = datainputstream.readByte();
						GameMain.sprites[k1] = new EntryInfo();
						GameMain.sprites[k1].label = s6;
						GameMain.sprites[k1].size = l2;
						GameMain.sprites[k1].kind = byte2;
					}
					GameMain.players = new ListItem[readCount(datainputstream, 10)];
					for (int l3 = 0; l3 < GameMain.players.length; l3++) {
						GameMain.players[l3] = new ListItem();
						GameMain.players[l3].itemId = datainputstream.readInt();
						GameMain.players[l3].itemLabel = datainputstream.readUTF();
						GameMain.players[l3].categoryId = datainputstream.readInt();
					}
					GameMain.maps = new GroupEntry[readCount(datainputstream, 6)];
					for (int i4 = 0; i4 < GameMain.maps.length; i4++) {
						GameMain.maps[i4] = new GroupEntry();
						GameMain.maps[i4].id = datainputstream.readInt();
						GameMain.maps[i4].name = datainputstream.readUTF();
					}
					GameMain.animations = new Animation[readCount(datainputstream, 6)];
					for (int j4 = 0; j4 < GameMain.animations.length; j4++) {
						GameMain.animations[j4] = new Animation();
						GameMain.animations[j4].id = datainputstream.readInt();
						GameMain.animations[j4].name = datainputstream.readUTF();
					}
					GameMain.items = new MenuOption[readCount(datainputstream, 6)];
					for (int k4 = 0; k4 < GameMain.items.length; k4++) {
						GameMain.items[k4] = new MenuOption();
						GameMain.items[k4].value = datainputstream.readInt();
						GameMain.items[k4].label = datainputstream.readUTF();
					}
					GameMain.sessionCache.clear();
					int i5 = datainputstream.readInt();
					for (int i6 = 0; i6 < i5; i6++) {
						int l6 = datainputstream.readInt();
						String s9 = datainputstream.readUTF();
						Integer integer = new Integer(l6);
						GameMain.sessionCache.put(integer, s9);
					}

					// Each city is a UTF name, two unsigned shorts (x, y), an int id and a skipped
					// int; only the entry named london is kept, so cities has one slot.
					byte cityCount = datainputstream.readByte();
					cities = new GameController.CityEntry[1];
					for (int i3 = 0; i3 < cityCount; i3++) {
						String s7 = datainputstream.readUTF();
						String s8 = (new StringBuffer()).append(GameMain.cityUrlPrefix).append(s7).toString();
						int l5 = datainputstream.readShort() & 0xffff;
						int k6 = datainputstream.readShort() & 0xffff;
						int j7 = datainputstream.readInt();
						datainputstream.readInt();
						// Only the london city is kept
						if (s7.compareTo("london") == 0) {
							cities[0] = new CityEntry(s7, s8, l5, k6, j7);
						}
					}
					// Starts the one-second periodic task for this session before showing the
					// state-2 menu.
					PeriodicTask.schedule(GameMain.networkSession, i1, 1000);
					CommandDispatcher.getInstance(null).select(2);
					return;
				}
				CommandDispatcher.getInstance(null).select(nextState);
				return;
			}
			case 4:
				// Tears down the session, reconnects, clears the waiting flag and returns to the
				// main menu.
				PeriodicTask.cancelTimer();
				GameMain.disconnect();
				GameMain.softKeyLocked = false;
				GameMain.game.connect(true);
				GameMain.awaitingReply = false;
				InputSampler.resetTicks();
				CommandDispatcher.getInstance(null).select(16);
				return;

			case 26:
				return;

			case 27: {
				ListBox makeList = (ListBox) buttonMenu.findWidget(6408);
				// Makes arrive as a byte count then UTF names; each row id is its position k.
				byte count = datainputstream.readByte();
				for (int k = 0; k < count; k++) {
					makeList.addItem(datainputstream.readUTF(),
							0xe2ecf2, 18, null, k,
							0, 0, 0, null, 0);
				}
				GameMain.softKeyLocked = false;
				return;
			}
			case 28: {
				ListBox handsetList = (ListBox) buttonMenu.findWidget(6406);
				handsetList.clear();
				// Handsets arrive as a short count then int id and UTF name pairs; the list is
				// cleared first so a new make replaces the old models.
				short count = datainputstream.readShort();
				for (int k = 0; k < count; k++) {
					int handsetId = datainputstream.readInt();
					handsetList.addItem(datainputstream.readUTF(), 0xe2ecf2, 18,
							null, handsetId, 0, 0, 0, null, 0);
				}
				GameMain.softKeyLocked = false;
				return;
			}
			case 29: {
				// Population 150 gives a bar 150 * 333 / 1000 = 49 wide and a colour value of 150
				// * 850 / 1000 = 127.
				population = datainputstream.readInt();
				populationBarWidth = population * populationScaleA / 1000;
				populationBarGreen = population * populationScaleB / 1000;
				Widget widget2 = buttonMenu.findWidget(-1);
				if (widget2 instanceof Label2) {
					Label2 aq3 = (Label2) widget2;
					aq3.setText((new StringBuffer()).append("Population ").append(population).toString());
					return;
				}
				break;
			}
			case 30: {
				GameMain.softKeyLocked = true;
				drawTimer();
				// Login reply: non-zero j1 stores the session, saves settings, reloads serverList
				// and opens the lobby (state 8); zero returns to nextState, 16 from the login
				// screen.
				int j1 = datainputstream.readInt();
				int i2 = datainputstream.readInt();
				if (j1 != 0) {
					GameMain.sessionId = j1;
					GameMain.sessionKey = i2;
					// The login is accepted: the avatar went with it, and the login is remembered.
					GameMain.loginSkin = -1;
					GameMain.saveConfig();
					serverList.removeAllElements();
					datainputstream.readInt();
					datainputstream.readInt();
					short word0 = datainputstream.readShort();
					for (int k2 = 0; k2 < word0; k2++) {
						Record avg = new Record();
						avg.priority = datainputstream.readInt();
						avg.label = datainputstream.readUTF();
						avg.url = datainputstream.readUTF();
						avg.index = datainputstream.readInt();
						avg.count = datainputstream.readInt();
						serverList.addElement(avg);
					}
					PeriodicTask.schedule(GameMain.networkSession, j1, 1000);
					CommandDispatcher.getInstance(null).select(8);
				} else {
					CommandDispatcher.getInstance(null).select(nextState);
				}
				return;
			}
			case 34: {
				// Server list refresh while in the lobby; populateServerList keeps the selected
				// row index.
				serverList.removeAllElements();
				short word0 = datainputstream.readShort();
				for (int k2 = 0; k2 < word0; k2++) {
					Record avg = new Record();
					avg.priority = datainputstream.readInt();
					avg.label = datainputstream.readUTF();
					avg.url = datainputstream.readUTF();
					avg.index = datainputstream.readInt();
					avg.count = datainputstream.readInt();
					serverList.addElement(avg);
				}
				populateServerList();
				return;
			}
			case 96: {
				closeOverlay();
				AlertDialog mb = new AlertDialog(120, 160, 115,
						"<ADJUST CENTER>Register error ", 0x100, 12, this, this);
				mb.setGraphics(graphics);
				mb.nextState = -2;
				activeOverlay = mb;
				return;
			}
			case 97: {
				closeOverlay();
				// The refused login is dropped for the one remembered before it.
				GameMain.loadConfig();
				GameMain.disconnect();
				GameMain.game.connect(true);
				AlertDialog mb = new AlertDialog(
						120,
						160,
						220,
						"<ADJUST CENTER>Login failed. Incorrect credentials supplied. Please try again! ",
						0x100, 12, this, this);
				mb.setGraphics(graphics);
				mb.nextState = -2;
				activeOverlay = mb;
				PeriodicTask.cancelTimer();
				InputSampler.resetTicks();
				GameMain.awaitingReply = false;
				return;
			}
			case 98: {
				closeOverlay();
				InputSampler.resetTicks();
				GameMain.awaitingReply = false;
				AlertDialog mb = new AlertDialog(120, 160, 115,
						"<ADJUST CENTER>Logout error ", 0x100, 12, this, this);
				mb.setGraphics(graphics);
				mb.nextState = -2;
				activeOverlay = mb;
				return;
			}
			// 100 and 102 both end the session and show the disconnected dialog.
			case 100:
				System.out.println("ERR_RENRARA_USER_NOT_LOGGED");
				handleDisconnect();
				return;

			case 102:
				System.out.println("ERR_RENRARA_FATAL_ERROR");
				handleDisconnect();
				return;

			default:
				// Other ids are left to GameMain.readMessage.
				GameMain.readMessage(messageId, datainputstream);
				break;
			 }
			return;
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("server commA ").append( exception.toString()).toString());
			DebugLog.getInstance().append2((new StringBuffer()).append("server commA ").append(exception.toString()).toString());
			return;
		}
	}

	@Override
	public final void onData(int i, byte abyte0[]) {
		GameMain.queueMessage(abyte0, i);
	}

	private void handleDisconnect() {
		AlertDialog mb;
		// sessionId is zeroed and queued sends are dropped before the message box appears.
		GameMain.sessionId = 0;
		PeriodicTask.cancelTimer();
		GameMain.networkSession.clearQueue();

		GameMain.awaitingReply = false;
		InputSampler.resetTicks();
		closeOverlay();
		GameMain.disconnect();
		// The client reconnects at once, so the dialog appears with a fresh connection in place.
		GameMain.game.connect(true);
		mb = new AlertDialog(
				120,
				160,
				115,
				"<ADJUST CENTER>You have been disconnected from server ",
				0x100, 12, this, this);
		mb.setGraphics(graphics);
		mb.nextState = -2;
		activeOverlay = mb;
	}

	@Override
	public final void present() {
		if (activeOverlay != null) {
			activeOverlay.present();
		}
		for (byte byte0 = 0; byte0 < GameMain.queueSize; byte0++) {
			ByteBlock command = GameMain.messageQueue[byte0];

			byte abyte0[] = command.data;
			int messageType = command.type;
			if (10 == messageType) {
				CommandDispatcher.getInstance(null).select(10);
				return;
			}
			if (102 == messageType) {
				System.out.println("Timeout A");
				handleDisconnect();
				return;
			}
			if (messageType == 1) {
				if (abyte0 != null) {
					// Each payload byte is appended unsigned as ",n" to statusText, so bytes 3 and
					// -1 add ",3,255".
					for (int k = 0; k < abyte0.length; k++) {
						GameMain.statusText = (new StringBuffer()).append( GameMain.statusText).append(",")
								.append( abyte0[k] & 0xff).toString();
					}
					handleServerMessage(new DataInputStream(
							new ByteArrayInputStream(abyte0, 0, abyte0.length)));
				}
				continue;
			}
			if (65808 == messageType) {
				CommandDispatcher.getInstance(null).select(16);
				return;
			}
			if (65810 == messageType) {
				CommandDispatcher.getInstance(null).select(22);
				return;
			}
			if (65809 == messageType) {
				GameMain.awaitingReply = false;
				CommandDispatcher.getInstance(null).select(16);
				return;
			}
			if (109533 == messageType) {
				closeOverlay();
			}
			switch (messageType) {
			// Queued by command 32768 and handleAction case 20 after the queue is cleared.
			case 365:
				startMapDownload();
				continue;

			case 4096:
				if (popup != null) {
					popup = null;
				}
				continue;

			// Main menu ring: login opens state 21, file browser and quit become overlays, media
			// player and recommend switch state, and the server list item queues a download.
			case 4352: {
				RingMenu ringMenu = (RingMenu) buttonMenu.findWidget(0x1100);
				if (ringMenu != null) {
					int i = ringMenu.getSelectedValue();
					if (i == 0x1100) {
						CommandDispatcher.getInstance(null).select(21);
						return;
					}
					Scene overlay;
					if (i == 0x1101) {
						closeOverlay();
						FileBrowser ad = new FileBrowser();
						overlay = ad;
						ad.setGraphics(graphics);
					} else {
						if (i == 0x1102) {
							MediaPlayerScreen.savedIndex = 16;
							CommandDispatcher.getInstance(null).select(0x40);
							return;
						}
						if (i == 0x1103) {
							// The old MasterList.lst is removed from the FAT before a new download
							// into that name is queued, and state 80 is selected to run it.
							GameMain.renderEnabled = false;
							GameMain.softKeyLocked = true;
							GameMain.loadConfig();
							drawTimer();
							if (GameMain.inputScreen != null) {
								FatStore.getInstance();
								FatStore.removeFileFromFat("MasterList.lst");
								GameMain.inputScreen.configure(1, 82, 82, false, false);
								GameMain.inputScreen.enqueue("http://serverlist.example/Serverlst.aspx?x=SERVER_LIST_ID","MasterList.lst", "GameConfig");
								CommandDispatcher.getInstance(null).select(80);
								return;
							}
							return;
						}
						if (i == 0x1104) {
							CommandDispatcher.getInstance(null).select(33);
							return;
						}
						// Any other value returns without changing the overlay.
						if (i != 0x1105) {
							return;
						}
						closeOverlay();
						AlertDialog mb = new AlertDialog(120, 160,
								115, "<ADJUST CENTER>Quit game ? ", 4864, 20,
								this, this);
						overlay = mb;
						mb.setGraphics(graphics);
						mb.nextState = -2;
					}
					activeOverlay = overlay;
				}
				return;
			}
			case 4608:
				DownloadManager.readUtf(abyte0);
				closeOverlay();
				// falls through
			case 4610:
				DownloadManager.readUtf(abyte0);
				closeOverlay();
				continue;

			case 4896:
				if (popup != null) {
					popup = null;
				}
				continue;

			// Post-login ring: start game locks keys and opens the map (state 20), and logout asks
			// for confirmation in a dialog.
			case 5120: {
				RingMenu ax1 = (RingMenu) buttonMenu.findWidget(0x1400);
				if (ax1 != null) {
					int i = ax1.getSelectedValue();
					if (i == 0x1400) {
						GameMain.softKeyLocked = true;
						drawTimer();
						CommandDispatcher.getInstance(null).select(20);
						return;
					}
					if (i == 0x1401) {
						CommandDispatcher.getInstance(null).select(18);
						return;
					}
					if (i == 0x1402) {
						MediaCentre.pendingCommand = 2;
						CommandDispatcher.getInstance(null).select(81);
						return;
					}
					if (i == 0x1403) {
						MediaPlayerScreen.savedIndex = 2;
						CommandDispatcher.getInstance(null).select(0x40);
						return;
					}
					if (i == 0x1404) {
						AlertDialog bf2 = new AlertDialog(120, 160, 115,
								"<ADJUST CENTER>Logout user ? ", 5888, 20, this,
								this);
						bf2.setGraphics(graphics);
						bf2.nextState = -2;
						closeOverlay();
						activeOverlay = bf2;
					}
				}
				return;
			}
			case 5840:
			case 5841:
				handleAction(CommandDispatcher.getInstance(null).current);
				continue;

			// Picking a make stores its name and sends it; the answer comes as message 28, which
			// unlocks the soft keys.
			case 6408:
				try {
					Widget widget4 = buttonMenu.findWidget(6408);
					if (widget4 != null) {
						ListBox listbox3 = (ListBox) widget4;
						handsetManufacturer = listbox3.getSelectedText();
						GameMain.softKeyLocked = true;
						GameMain.networkSession.sendString(handsetManufacturer);
					}
					continue;
				} catch (IOException ioexception1) {
					System.out.println((new StringBuffer()).append("ex :").append( ioexception1.toString()).toString());

					DebugLog.getInstance().append2((new StringBuffer()).append("ex :").append( ioexception1.toString()).toString());
					ioexception1.printStackTrace();
					continue;
				}

			case 6410:
				startGameLoad();
				continue;

			// Fire on the contact list (6412) copies the chosen contact's number into the field.
			case 6412:
			// In state 85 the handset list fire updates the label to show the chosen make and
			// model.
			case 17472: {
				if (state == 33) {
					Widget widget = buttonMenu.findWidget(6412);
					if (widget != null && ((ListBox) widget).size() > 0) {
						ListBox listbox = (ListBox) widget;
						String s3 = listbox.getSelectedData();
						Widget widget2 = buttonMenu.findWidget(5584);
						if (widget2 != null) {
							TextInputField z5 = (TextInputField) widget2;
							z5.text = s3;
							z5.caretPos = s3.length();
						}
					}
				}
				if (state == 85) {
					Widget widget3 = buttonMenu.findWidget(6406);
					if (widget3 != null) {
						ListBox listbox2 = (ListBox) widget3;
						String s4 = listbox2.getSelectedText();
						if (s4 != null) {
							Widget widget6 = buttonMenu.findWidget(-1);
							if (widget6 instanceof Label2) {
								Label2 aq6 = (Label2) widget6;
								aq6.setText((new StringBuffer()).append(handsetManufacturer).append(" ").append(s4).toString());
							}
						}
					}
				}
				continue;
			}
			// City list fire: a timer frame is painted, the queue is emptied and 365 is queued, so
			// startMapDownload runs on a later present.
			case 32768:
				timerImage.paintRegion(graphics, tickerX, 0, 35, 35, 0, 103, 143, Graphics.TOP | Graphics.LEFT);
				GameMain.clearMessageQueue();
				GameMain.clearQueueFlag = false;
				GameMain.queueMessage(null, 365);
				return;

			// Ok soft key: runs handleAction for the current state when allowed, or closes an open
			// popup.
			case 61488:
				if (showOkButton && popup == null && !GameMain.softKeyLocked) {
					handleAction(CommandDispatcher.getInstance(null).current);
				}
				if (popup != null && !GameMain.softKeyLocked) {
					popup = null;
				}
				continue;

			case 61489:
				// Back soft key: needs the back button shown, a nextState, no popup and unlocked
				// keys.
				if (showBackButton && nextState != -1 && popup == null && !GameMain.softKeyLocked) {
					CommandDispatcher.getInstance(null).select(nextState);
				}
				return;

			case 65707:
				closeOverlay();
				GameMain.softKeyLocked = false;
				continue;

			case 65708:
				closeOverlay();
				GameMain.softKeyLocked = false;
				CommandDispatcher.getInstance(null).select(84);
				continue;

			case 65709:
				GameMain.softKeyLocked = false;
				closeOverlay();
				CommandDispatcher.getInstance(null).select(85);
				continue;

			case 65710:
				GameMain.softKeyLocked = false;
				closeOverlay();
				CommandDispatcher.getInstance(null).select(22);
				continue;

			case 65711:
				closeOverlay();
				continue;

			// Handset confirmed: the selected model and id are stored, falling back to the
			// detected model and code when nothing is selected, then registration (state 22)
			// opens.
			case 65712: {
				closeOverlay();
				Widget widget5 = buttonMenu.findWidget(6406);
				if (widget5 != null) {
					ListBox listbox4 = (ListBox) widget5;
					String s5 = handsetManufacturer;
					String s7 = listbox4.getSelectedText();
					int i6 = listbox4.getSelectedId();
					if (s7 == null) {
						s7 = GameMain.deviceModel;
						i6 = GameMain.deviceCode;
					}
					GameMain.deviceCode = i6;
					GameMain.deviceVendor = s5;
					GameMain.deviceModel = s7;
					System.out.println((new StringBuffer()).append("m_CurrentHandsetId : ").append( GameMain.deviceCode).toString());

					System.out.println((new StringBuffer()).append("manu : ").append( s5).toString());

					System.out.println((new StringBuffer()).append("name : ").append( s7).toString());

					CommandDispatcher.getInstance(null).select(22);
				}
				continue;
			}
			case 65808:
				closeOverlay();
				continue;

			case 70401:
				closeOverlay();
				continue;

			case 70402:
				closeOverlay();
				CommandDispatcher.getInstance(null).select(4);
				return;

			case 71425:
				GameMain.softKeyLocked = false;
				closeOverlay();
				return;

			case 71426:
				// Logout is sent only in connect mode 1, and sessionId is zeroed after the send.
				closeOverlay();
				try {
					// Logout is sent only in connect mode 1, and sessionId is zeroed after the
					// send.
					if (GameMain.connectMode == 1) {
						GameMain.softKeyLocked = true;
						PeriodicTask.cancelTimer();
						GameMain.networkSession.sendIntPair(
								GameMain.sessionId, GameMain.sessionKey);
						GameMain.sessionId = 0;
					}
					return;
				} catch (Exception exception3) {
					System.out.println((new StringBuffer()).append("server commB ").append(exception3.toString()).toString());

					DebugLog.getInstance().append2((new StringBuffer()).append("server commB ").append(exception3.toString()).toString());
					return;
				}

			default:
				continue;
			}
		}
	}

	/**
	 * Connects to the address held as data on the selected lobby row, restarts the periodic task
	 * and sends session id, key and the 240x320 screen size.
	 */
	private void startGameLoad() {
		GameMain.softKeyLocked = true;
		drawTimer();
		Widget widget = buttonMenu.findWidget(6410);
		ListBox listbox = (ListBox) widget;
		GameMain.serverAddress = listbox.getSelectedData();
		PeriodicTask.cancelTimer();
		GameMain.disconnect();
		GameMain.game.connect(false);
		PeriodicTask.schedule(GameMain.networkSession, GameMain.sessionId, 1000);
        try {
            GameMain.networkSession.sendShortPair
            (
            	GameMain.sessionId,
                GameMain.sessionKey,
                (short) 240,
                (short) 320
            );
        } catch (IOException ioexception) {
            System.out.println("LIPA");
            DebugLog.getInstance().append2("LIPA");
            ioexception.printStackTrace();
        }
    }

	/**
	 * Returns false only when there is no input screen; otherwise it remembers the city, opens
	 * state 5 if its data is already stored, queues the .cit download into a GameData store when
	 * there is room, or offers to free space.
	 */
	private boolean startMapDownload() {
		GameMain.softKeyLocked = true;
		drawTimer();
		ListBox listbox = (ListBox) buttonMenu.findWidget(32768);
		int i = listbox.getSelectedIndex();
		CityEntry city = cities[i];

		if (GameMain.inputScreen != null) {
			GameMain.loadConfig();
			// Saved so the next visit to state 20 preselects this city, which is the row whose
			// id equals lastCityId.
			GameMain.lastCityId = city.id;
			GameMain.saveConfig();
			GameScreen2.pendingRow = -1;
			GameScreen2.pendingCol = -1;
			GameScreen2.selectedMode = city.id;
			GameScreen2.selectedMapId = -1;
			GameMain.cityName = city.name;
			if(FatStore.getInstance().resourceExists(city.name)){
				CommandDispatcher.getInstance(null).select(5);
				return true;
			}
			try {
				// Any exception from the size check gets the same out-of-space dialog as a false
				// result.
				if (RecordFile.isSizeSufficient(city.name, "GameData",
						(new StringBuffer()).append(city.path).append(".cit").toString())) {
					GameMain.softKeyLocked = true;
					GameMain.inputScreen.configure(1, 5, 84, true, false);
					GameMain.inputScreen.enqueue((new StringBuffer()).append(city.path).append(".cit").toString(),
													city.name, "GameData");
					CommandDispatcher.getInstance(null).select(80);
				} else {
					AlertDialog gotoInputStateMessageBox2 = new AlertDialog(120, 160, 220,
									"<ADJUST CENTER>not enough space to load map. would you like to use asset manager to free some space ? ",
									0xaa, 20, this, this);

					gotoInputStateMessageBox2.setGraphics(graphics);
					gotoInputStateMessageBox2.nextState = -2;
					closeOverlay();
					activeOverlay = gotoInputStateMessageBox2;
				}
			} catch (Exception exception5) {
				AlertDialog gotoInputStateMessageBox1;
				gotoInputStateMessageBox1 = new AlertDialog(
						120,
						160,
						220,
						"<ADJUST CENTER>not enough space to load map. would you like to use asset manager to free some space ? ",
						0xaa, 20, this, this);

				gotoInputStateMessageBox1.setGraphics(graphics);
				gotoInputStateMessageBox1.nextState = -2;
				closeOverlay();
				activeOverlay = gotoInputStateMessageBox1;
			}

			return true;
		}
		return false;
	}

	/**
	 * Ok soft key action for the given state; only state 20 returns true.
	 */
	private boolean handleAction(int i) {
		switch (i) {
		case 8:
			startGameLoad();
			break;

		case 20:
			timerImage.paintRegion(this.graphics, tickerX, 0, 35, 35, 0, 103,
					143, Graphics.TOP | Graphics.LEFT);
			GameMain.clearMessageQueue();
			GameMain.clearQueueFlag = false;
			GameMain.queueMessage(null, 365);
			return true;

		case 21: {
			GameMain.softKeyLocked = true;
			drawTimer();
			showBackButton = false;
			showOkButton = false;
			String loginName = ((TextInputField) buttonMenu.findWidget(5840)).text;
			String password = ((TextInputField) buttonMenu.findWidget(5841)).text;
			ToolTip rememberBox = (ToolTip) buttonMenu.findWidget(5842);
			boolean remember = rememberBox.isExpanded();
			// Empty login or password shows a dialog and sends nothing.
			if(("".compareTo(loginName) == 0) || ("".compareTo(password) == 0)){
				AlertDialog mb22 = new AlertDialog(120, 160, 115, "<ADJUST CENTER>please enter a valid User name ", 0x100, 12, this, this);

				mb22.setGraphics(graphics);
				mb22.nextState = -2;
				closeOverlay();
				activeOverlay = mb22;
				return false;
			}
			// Credentials are kept in GameMain before sending; saveConfig stores them only when
			// the login reply (message 30) succeeds.
			GameMain.savedLogin = loginName;
			GameMain.savedPassword = password;
			GameMain.rememberLogin = remember;
			try{
				GameMain.awaitingReply = true;
				InputSampler.resetTicks();
				GameMain.networkSession.sendNamedShorts(loginName, password, (short) 240, (short) 320, GameMain.loginSkin);
			}catch (SecurityException secxcp){
				System.out.println("nie ma zezwolenia na internet");
				DebugLog.getInstance().append2("nie ma zezwolenia na internet");
				CommandDispatcher.getInstance(null).select(10);
                return false;
            }catch(Exception cx1){
            	System.out.println("Exc 1");
                DebugLog.getInstance().append2("Exc 1");
                CommandDispatcher.getInstance(null).select(10);
            }catch(Throwable t){
            	System.out.println("Exc 2");
                DebugLog.getInstance().append2("Exc 2");
                CommandDispatcher.getInstance(null).select(10);
                return false;
            }
			userName = loginName;
			return false;
		}

		case 22: {
			GameMain.softKeyLocked = true;
			drawTimer();
			showBackButton = false;
			showOkButton = false;
			String loginName = ((TextInputField) buttonMenu.findWidget(0x1602)).text;
			String password = ((TextInputField) buttonMenu.findWidget(0x1603)).text;
			String email = ((TextInputField) buttonMenu.findWidget(0x1605)).text;
			ListBox genderList = (ListBox) buttonMenu.findWidget(0x1607);
			String age = ((TextInputField) buttonMenu.findWidget(0x1606)).text;
			String phone = ((TextInputField) buttonMenu.findWidget(0x1609)).text;

			if ("".compareTo(loginName) == 0 || "".compareTo(password) == 0) {
				AlertDialog mb2 = new AlertDialog(120, 160, 115, "<ADJUST CENTER>please enter a valid User name and password ", 0x100, 12, this, this);

				mb2.setGraphics(graphics);
				mb2.nextState = -2;
				closeOverlay();
				activeOverlay = mb2;
				return false;
			}

			// An unparsable age is sent as 0, and the value is narrowed to a byte.
			int ageValue = 0;
			try {
				ageValue = Integer.parseInt(age);
			} catch (NumberFormatException numberformatexception1) {
				ageValue = 0;
			}
			try {
				GameMain.awaitingReply = true;
				InputSampler.resetTicks();
				// Gender is sent as true for any row but the first, so Female gives true.
				GameMain.networkSession.sendStringRecord(loginName, password, email, genderList.getSelectedIndex() != 0, phone, (byte) ageValue);
			}catch (SecurityException secxcp){
				System.out.println((new StringBuffer()).append("Exc: ").append(secxcp.toString()).toString());
				DebugLog.getInstance().append2((new StringBuffer()).append("Exc: ").append(secxcp.toString()).toString());
				CommandDispatcher.getInstance(null).select(10);
                return false;
            }catch(Exception cx2){
            	System.out.println((new StringBuffer()).append("log server commC, ").append(cx2.toString()).toString());
                DebugLog.getInstance().append2((new StringBuffer()).append("log server commC, ").append(cx2.toString()).toString());
            }
			return false;
		}

		case 33: {
			GameMain.softKeyLocked = true;
			drawTimer();
			showBackButton = false;
			showOkButton = false;
			String number = ((TextInputField) buttonMenu.findWidget(5584)).text;
			try {
				// The number is sent only in connect mode 0; the main menu opens in either case.
				if (GameMain.connectMode == 0) {
					GameMain.networkSession.sendStringInt(number, 0);
				}
			} catch (IOException ioexception1) {
				ioexception1.printStackTrace();
			}
			CommandDispatcher.getInstance(null).select(16);
			break;
		}

		case 84: {
			ListBox listbox1 = (ListBox) buttonMenu.findWidget(6404);
			if (listbox1 != null) {
				String s21 = listbox1.getSelectedText();
				// Deletes the store named on the selected row, then rebuilds the list.
				RecordFile.deleteStore(s21);
				populateSaveSlots(listbox1);
			}
			break;
		}

		case 85: {
			ListBox handsetList = (ListBox) buttonMenu.findWidget(6406);
			if (handsetList != null) {
				String model = handsetList.getSelectedText();
				String vendor = handsetManufacturer;
				if (model == null) {
					model = GameMain.deviceModel;
				}
				// The dialog's answer arrives as command 65712, which stores the chosen handset.
				AlertDialog mb6 = new AlertDialog(
						120,
						160,
						220,
						"<ADJUST CENTER>You have chosen "
								+ vendor
								+ " "
								+ model
								+ ". Are you sure this is the right model ? ",
						0xae, 20, this, this);
				mb6.setGraphics(graphics);
				mb6.nextState = -2;
				closeOverlay();
				activeOverlay = mb6;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Immutable city record read from message 3. It holds the display name, the download path
	 * (cityUrlPrefix followed by the name), unsigned 16-bit map coordinates, and the city id, matched
	 * against lastCityId and sent to the server.
	 */
	private static final class CityEntry {

		public final String name;
		public final String path;
		public final int x;
		public final int y;
		public final int id;

		CityEntry(String name, String path, int x, int y, int id) {
			this.name = name;
			this.path = path;
			this.x = x;
			this.y = y;
			this.id = id;
		}
	}
}
