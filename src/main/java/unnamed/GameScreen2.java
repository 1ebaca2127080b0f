/*
 * Runs the in-map play scene: setGraphics places the local player on the current map, reports that
 * cell to the server and builds the side button bar, and later calls to update, render and present
 * drive the frame. Key presses move the player, scroll the map or queue numbered commands, and
 * onData queues raw server payloads under their ids. present() drains GameMain.messageQueue:
 * payloads tagged 1 go to readServerCommand, and the confirm and back commands go to
 * handleMenuAction and handleButtonAction, which open lists, dialogs or further requests. The
 * static pendingRow, pendingCol and selectedMapId keep a target cell across screen switches.
 * GameMain.softKeyLocked acts as a busy lock: it is raised before a request, and a later reply or
 * a failed send clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-map play scene. Input goes first to subScreen, then to popupMenu or buttonBar, then to the
 * chat box or the player. Most actions are not run at once. They are queued as numbered commands
 * through GameMain.queueMessage and run later in present().
 */
public final class GameScreen2 implements Scene, DataHandler {

	/**
	 * Set in setGraphics and handed to every subScreen, overlay and panel this class builds, so
	 * setGraphics must run before render or any dialog is created.
	 */
	private Graphics graphics;
	/**
	 * LevelLoader singleton; setGraphics copies its map into the map field.
	 */
	private LevelLoader gameContext = null;
	/**
	 * Null until setGraphics and again after dispose; the key handlers return early while it is
	 * null.
	 */
	private MapView map = null;
	/**
	 * Local player created by map.spawnLocalPlayer in setGraphics. It is public static, so code
	 * outside an instance can reach it, and dispose sets it to null. update() calls it without a
	 * null check.
	 */
	public static Character board = null;
	/**
	 * Built only when null in setGraphics, so the same bar and its selection survive later
	 * setGraphics calls on this instance.
	 */
	private WidgetContainer buttonBar = null;

	/**
	 * Only one list is held at a time; most code paths dispose the current one before assigning a
	 * new one.
	 */
	public ListBox popupMenu = null;
	/**
	 * Movement keys, key-release moves and the map and subScreen updates run only while this
	 * equals ST_PLAYING.
	 */
	public int state = 0;

	private static final int ST_PLAYING = 3;

	/**
	 * Set by the first press of key 32 and cleared on its release and in setGraphics, so holding
	 * fire triggers one action.
	 */
	private boolean fireHeld = false;
	/**
	 * Set when chat is opened from the chat list. The next confirm command (61488 or 720896) that
	 * finds chat open clears it instead of sending the chat text.
	 */
	private boolean suppressCommands = false;

	/**
	 * Loaded in setGraphics and dropped in pause and dispose; render checks each one for null
	 * before painting.
	 */
	private GameImage acceptImage = null, downArrowImage = null, upArrowImage = null,
			timerImage = null;
	/**
	 * Horizontal offset of the busy-timer frame. It rises by 35 each rendered frame while keys are
	 * locked and wraps once past 281: 0, 35, ... 280, then 315 becomes 0, giving nine frames per
	 * cycle.
	 */
	private int timerOffset = 35;
	/**
	 * Public static field that no code in this class reads or writes.
	 */
	public static int defaultSlot = 0;
	/**
	 * A value of -1 means no target, and setGraphics then picks a random free cell. Travel and
	 * media commands store a cell here, and setGraphics resets both to -1 after spawning.
	 */
	public static byte pendingRow = -1, pendingCol = -1;
	/**
	 * Both are sent with the spawn cell in setGraphics. selectedMapId is also compared in the Go
	 * to handling to tell travel to another map from a jump on the same map.
	 */
	public static int selectedMode = 0, selectedMapId = 0;
	/**
	 * The option menu queues these ids, and present() matches each one to its confirmation dialog.
	 */
	private int quitCommandId = 0x200;
	private int logoutCommandId = 0x201, exitMenuCommandId = 0x202;
	/**
	 * Session picked from the IQuiz session list; it is sent to the server and printed in the
	 * winners panel title.
	 */
	private static long hiScoreSessionId;
	/**
	 * Set by the quit and logout commands. When message 4 arrives, it makes readServerCommand
	 * select screen 4 instead of reconnecting and selecting screen 16.
	 */
	private boolean disconnecting = false;
	/**
	 * Modal child scene: it receives every key first, is updated only in the playing state, and is
	 * rendered last so it sits on top. Most code disposes the old one before replacing it.
	 */
	public Scene subScreen = null;

	/**
	 * Non-modal layer such as the info banner from message 8. It is drawn right after the map,
	 * updated every frame, and removed by command 16465.
	 */
	public Scene overlay = null;

	static {
		String[] cities = {"New York", "London", "Paris", "Tokyo"};
	}

	/**
	 * Gets the CommandDispatcher singleton before any command needs it and keeps the LevelLoader
	 * singleton for setGraphics.
	 */
	public GameScreen2() {
		CommandDispatcher.getInstance(null);
		gameContext = LevelLoader.getInstance();
		new Random(System.currentTimeMillis());
	}

	/**
	 * Only id 15 is acted on: the session id is sent back and subScreen is dropped. Any other id
	 * does nothing.
	 */
	public final void handleNetworkMessage(byte id, DataInputStream in) {
		switch (id) {
			default:
				break;

			case 15:
				// If the send fails the exception is ignored, and subScreen is still cleared.
				try {
					GameMain.networkSession.sendInt(GameMain.sessionId);
				} catch (IOException e) {
				}
				subScreen = null;
				break;
		}

	}

	/**
	 * Releases the bar, the popup, the icons and the image cache, then the subScreen. It also
	 * clears the static board and the map, so setGraphics must run again before this scene can
	 * play.
	 */
	public final void dispose() {
		if (buttonBar != null) {
			buttonBar.dispose();
			buttonBar = null;
		}
		if (popupMenu != null) {
			popupMenu.dispose();
			popupMenu = null;
		}

		acceptImage = null;
		downArrowImage = null;
		upArrowImage = null;
		timerImage = null;
		GameImage.clearCache();
		if (subScreen != null) {
			subScreen.dispose();
			subScreen = null;
		}
		board = null;
		map = null;
		// The map reference is cleared before LevelLoader is asked to update its map.
		LevelLoader.getInstance().updateMap();
		System.gc();
	}

	/**
	 * GameMain.initialized is a busy flag, held while setGraphics() and pause() run. While it is
	 * set, no input is handled.
	 */
	public final void onKeyReleased(int game, int key) {

		if (GameMain.initialized) {
			return;
		}
		// Releasing key 32 re-arms fire, so one press of fire triggers at most one action. This
		// comes first: a fire that opens a subScreen or locks the keys is released there.
		if (key == 32) {
			fireHeld = false;
		}
		// While a subScreen is open it gets the release, and nothing else in this scene reacts.
		if (subScreen != null) {
			subScreen.onKeyReleased(game, key);
			return;
		}
		// While the busy lock is set, releases are ignored except by an open subScreen.
		if (GameMain.softKeyLocked) {
			return;
		}
		if (map == null) {
			return;
		}
		// The bar sees releases only when chat is closed and no popup is open, the same gating
		// onKeyPressed uses.
		if (map.chatActive == false) {
			if (buttonBar != null) {
				if (popupMenu == null) {
					buttonBar.onKeyReleased(game, key);
				}
			}
		}

		// Game codes 13 and 19 scroll the map by 10 percent per release. For example, a
		// scrollPercent of 50 becomes 40 or 60; any limits are left to setScrollPercent.
		switch (game) {
			case 13:
				if (map.chatActive == false) {
					map.setScrollPercent(map.scrollPercent - 10);
				}
				break;

			case 19:
				if (map.chatActive == false) {
					map.setScrollPercent(map.scrollPercent + 10);
				}
				break;
		}
		if (state != ST_PLAYING)
		{
			return;
		}
		// Any release in the playing state calls startMove with 0, while presses of keys 24 to 27
		// pass 1 to 4.
		if (board != null) {
			board.startMove((byte) 0);
		}
	}

	public final void onKeyPressed(int game, int key) {

		if (GameMain.initialized) {
			return;
		}
		if (subScreen != null) {
			subScreen.onKeyPressed(game, key);
			return;
		}
		if (GameMain.softKeyLocked) {
			return;
		}

		// Presses are ignored until the scene is playing and a map is loaded.
		if (state != ST_PLAYING || map == null) {
			return;
		}

		// With chat closed, keys act on the scene. With chat open, every key goes to
		// map.onKeyPressed in the else branch below.
		if (map.chatActive == false) {
			byte[] message = null;
			// keys outside the text key table act as the fire key
			if (game - 10 < 0 || game - 10 > TextInputField.keyTable[0].length) {

				if (key == 32) {
					if (fireHeld == false) {
						fireHeld = true;

						// With the bar idle, fire does what map.actionIndex selects. Each branch
						// finds the exits next to the player through the handler of the player's
						// grid cell, and each returned Vec2's horizontal value indexes map.spawns.
						if (buttonBar == null || buttonBar.active == false) {

							// Action 1 travels through the first adjacent exit. The spawn's top
							// becomes the target map id and its right and bottom become the target
							// cell. Command 130 then makes present() select screen 5.
							if (map.actionIndex == 1) {
								Vec2 cell;
								Vector exits = map.findAdjacentCells(map.grid[board.tile.horizontal][board.tile.vertical].handler.left);
								cell = (Vec2) exits.elementAt(0);
								selectedMapId = map.spawns[cell.horizontal].top;
								pendingRow = map.spawns[cell.horizontal].right;
								pendingCol = map.spawns[cell.horizontal].bottom;
								GameMain.queueMessage(message, 130);
								return;
							} else if (map.actionIndex == 3) {
								// Action 3 holds the bar and opens a Go to list with one row per
								// adjacent exit. The row id is the spawn index, and choosing a row
								// reaches the 16624 range in handleMenuAction.
								if (popupMenu == null) {
									Vector exits = map.findAdjacentCells(map.grid[board.tile.horizontal][board.tile.vertical].handler.left);
									buttonBar.startHold();
									popupMenu = new ListBox(0xabcd, this, "Go to ", 16624, 30, 24, 100, 18, 160,
											120, 67840);

									for (int i = 0; i < exits.size(); i++) {
										Vec2 cell = (Vec2) exits.elementAt(i);
										popupMenu.addItem(map.spawns[cell.horizontal].text, 0xe2ecf2, 18, null,
												cell.horizontal, 0, 0, 7, GameImage.loadImage("signs"), 0);
									}

								}
							} else if (map.actionIndex == 4) {
								// Action 4 acts only when exactly one exit is adjacent. A spawn
								// labelled Game whose handler text is Pong starts BallGame, and a
								// spawn labelled IQuiz opens a two-button choice dialog.
								if (popupMenu == null) {
									Vector exits = map.findAdjacentCells(map.grid[board.tile.horizontal][board.tile.vertical].handler.left);
									if (exits.size() == 1) {
										Vec2 cell = (Vec2) exits.elementAt(0);
										if (map.spawns[cell.horizontal].text.compareTo("Game") == 0) {
											String s = map.grid[board.tile.horizontal][board.tile.vertical].handler.text;
											if (s.compareTo("Pong") == 0) {
												if (subScreen != null) {
													subScreen.dispose();
												}
												// This branch does not return, so the same press
												// also reaches the popup and bar handling below.
												subScreen = new BallGame();
												subScreen.setGraphics(graphics);
											}
										}
										if (map.spawns[cell.horizontal].text.compareTo("IQuiz") == 0) {
											AlertDialog alertScreen;
											alertScreen = new AlertDialog(
													120,
													160,
													115,
													"<ADJUST CENTER>would you like to play i-quiz or view list of recent winners ? ",
													162, 20, this, this);
											alertScreen.addButton(16, "i-quiz",0);
											alertScreen.addButton(17, "winners",1);
											alertScreen.nextState = -2;
											alertScreen.setGraphics(graphics);
											if (subScreen != null) {
												subScreen.dispose();
											}

											subScreen = alertScreen;
											return;
										}
									}
								}
							} else if (map.actionIndex == 2) {
								Vector exits = map.findAdjacentCells(map.grid[board.tile.horizontal][board.tile.vertical].handler.left);
								if (exits.size() > 0) {
									Vec2 cell = (Vec2) exits.elementAt(0);
									// MediaLoader queues command 134 and MediaPlayer 132. present()
									// then saves the tile and switches to screen 81 or 64.
									if (map.spawns[cell.horizontal].text.compareTo("MediaLoader") == 0
											|| map.spawns[cell.horizontal].text.compareTo("MediaPlayer") == 0) {
										GameMain.queueMessage(message, map.spawns[cell.horizontal].text.compareTo("MediaPlayer") == 0 ? 132 : 134);
									}
								}
							} else {

								// Any other actionIndex queues 61488, the generic confirm that
								// present() sends to the popup or the bar.
								GameMain.queueMessage(message, 61488);
							}

						} else {

							// With the bar active, fire queues 61488, and present() turns it into
							// a button or menu action.
							GameMain.queueMessage(message, 61488);
						}
					}
				}
			}
			// An open popup takes the press, and the bar receives it only when no popup is open.
			if (map != null && map.chatActive == false) {

				if (popupMenu != null) {
					popupMenu.handleKey(game, key);
				}

				if (buttonBar != null) {
					if (popupMenu == null) {
						buttonBar.onKeyPressed(game, key);
					}
				}
			}

			if (popupMenu == null)
			{
				// While the bar is active, key 24 queues back (61489) and key 25 queues confirm
				// (61488), and the player does not move.
				if (buttonBar != null && buttonBar.active == true) {
					if (key == 24) {
						message = null;
						GameMain.queueMessage(message, 61489);
					} else if (key == 25) {
						message = null;
						GameMain.queueMessage(message, 61488);
					}
					return;
				}
				// Keys 24, 25, 26 and 27 start moves 3, 4, 1 and 2.
				switch (key) {
					case 24:

						if (board != null) {
							board.startMove((byte) 3);
						}

						break;

					case 25:

						if (board != null) {
							board.startMove((byte) 4);
						}
						break;

					case 26:

						if (board != null) {
							board.startMove((byte) 1);
						}

						break;

					case 27:

						if (board != null) {
							board.startMove((byte) 2);
						}
						break;
					default:
				}
			} else {
				// With a popup open, key 24 queues back, which closes the popup in present().
				if (key == 24) {
					message = null;
					GameMain.queueMessage(message, 61489);
				}
			}
		} else {
			map.onKeyPressed(game, key);
		}
	}

	/**
	 * Does nothing while the busy flag is set. The bar, popup and overlay animate in every state,
	 * but the clock, player, map and subScreen advance only while playing.
	 */
	public final void update(long timestamp) {

		if (GameMain.initialized) {
			return;
		}

		if (buttonBar != null) {
			buttonBar.update(timestamp);
		}

		if (popupMenu != null) {
			popupMenu.update(timestamp);
		}

		if (overlay != null) {
			overlay.update(timestamp);
		}

		switch (state) {
			case ST_PLAYING:

				// Frame deltas are added to the shared GameMain.timestamp.
				GameMain.timestamp += timestamp;
				board.update(timestamp);
				if (map != null) {
					map.update(timestamp);
				}
				if (subScreen != null) {
					subScreen.update(timestamp);
				}

				break;
		}
	}

	/**
	 * Drawing order is the map, the overlay, the bar, the popup, the soft-key icons, the busy
	 * timer and finally the subScreen, so later layers cover earlier ones. Each risky stage has
	 * its own catch, so a failing map draw still lets the menus draw.
	 */
	public final void render() {


		try {

			try {
				if (map != null) {
					map.draw(graphics);
				}
			} catch (Exception e) {
				System.out.println("Mapa:" + e.toString());
				DebugLog.getInstance().append2("Mapa:" + e.toString());
			}

			if (overlay != null) {
				overlay.render();
			}


			try {
				// bit 1: up arrow, bit 2: accept icon, bit 4: down arrow
				int fireButtonOverlays = 1;
				// The icon mask is 1 (up arrow) by default, 5 (up and down arrows) when the bar is
				// active, and 6 (accept and down arrow) when a popup shows. For example, mask 6
				// paints accept at the bottom left and the down arrow at the bottom right.
				if (buttonBar != null) {
					try {
						buttonBar.render();
					} catch (Exception e) {
					}

					if (buttonBar.active) {
						fireButtonOverlays = 5;
					}
				}

				graphics.setColor(0xffff);

				try {
					// The popup is hidden while a subScreen is open, and the icon mask then keeps
					// its earlier value.
					if (popupMenu != null && subScreen == null) {
						popupMenu.paint(graphics);
						fireButtonOverlays = 6;
					}
				} catch (Exception e) {
					System.out.println("Lista:" + e.toString());
					DebugLog.getInstance().append2("Lista:" + e.toString());
				}
				try {
					if (subScreen == null) {
						if (map.chatActive == false) {

							if ((fireButtonOverlays & 4) != 0 && downArrowImage != null) {

								// The down arrow sits in the bottom-right corner of a 240 by 320
								// area. The up arrow and accept icons share the bottom-left
								// corner, and no mask value that this method sets draws both.
								downArrowImage.paint(graphics, 240 - downArrowImage.width,
										320 - downArrowImage.height);
							}

							if ((fireButtonOverlays & 1) != 0 && upArrowImage != null) {

								upArrowImage.paint(graphics, 0, 320 - upArrowImage.height);
							}

							if ((fireButtonOverlays & 2) != 0 && acceptImage != null) {

								acceptImage.paint(graphics, 0, 320 - acceptImage.height);
							}

						} else if (downArrowImage != null) {
							downArrowImage.paint(graphics, 240 - downArrowImage.width,
									320 - downArrowImage.height);

						}
					}
				} catch (Exception e) {
				}

				// While keys are locked, one 35-pixel frame of the timer strip, picked by
				// timerOffset, is drawn, and the offset then advances.
				if (timerImage != null && GameMain.softKeyLocked) {

					timerImage.paintRegion(graphics, timerOffset, 0, 35, 35, 0, 103, 143, Graphics.TOP | Graphics.LEFT);
					timerOffset += 35;
					timerOffset = timerOffset > 281 ? 0 : timerOffset;

					if (GameMain.lastMessage.length() > 0) {
						graphics.setFont(GameMain.defaultFont);
						// The message is centred on x = 120. A 60-pixel string gives halfWidth 30
						// and tx 90. For odd widths the shift loses a pixel, so a 61-pixel string
						// gets a 60-pixel black bar.
						int halfWidth = TextLayout.stringWidth(GameMain.lastMessage) >> 1;
						int tx = 120 - halfWidth, ty = 143 + timerImage.height + 4;
						graphics.setColor(0x000000);
						graphics.fillRect(tx, ty, halfWidth << 1, 15);
						graphics.setColor(0xdaf098);
						graphics.drawString(GameMain.lastMessage, tx, ty, 0);

					}

				}

				if (subScreen != null) {
					subScreen.render();
				}


			} catch (Exception e) {
				System.out.println("m_MenuScreen:" + e.toString());
				DebugLog.getInstance().append2("m_MenuScreen:" + e.toString());
				return;
			}
		} catch (Exception e) {
			System.out.println("gs Render:" + e.toString());
			DebugLog.getInstance().append2("gs Render:" + e.toString());
		}
	}

	/**
	 * Drops the three soft-key icons under the busy flag, so input and updates are ignored
	 * meanwhile. The timer image is kept, and setGraphics reloads all four.
	 */
	public final void pause() {

		GameMain.initialized = true;

		acceptImage = null;
		downArrowImage = null;
		upArrowImage = null;

		GameMain.initialized = false;

	}

	public final void setGraphics(Graphics graphics) {

		// Input and updates stay ignored until the end of this method, because the handlers return
		// while GameMain.initialized is set.
		GameMain.initialized = true;
		this.graphics = graphics;
		// The release of a fire press that left the map went to another scene.
		fireHeld = false;

		this.graphics.setFont(GameMain.defaultFont);

		acceptImage = GameImage.loadImage("accept");
		downArrowImage = GameImage.loadImage("strzalka_dol");
		upArrowImage = GameImage.loadImage("strzalka_gora");
		timerImage = GameImage.loadImage("timer");

		// The map must already be loaded in LevelLoader, because the next steps read from it
		// directly.
		map = gameContext.map;

		int pendingDirection = 0, pendingAction = 0;
		byte row;
		byte col;

		// A stored target cell wins over a random free cell. The target is cleared right after
		// use, so the next entry picks a random cell unless something sets a target again.
		if (pendingRow == -1) {
			Vec2 spawn = map.randomFreeCell();
			row = (byte) spawn.horizontal;
			col = (byte) spawn.vertical;
		} else {
			row = pendingRow;
			col = pendingCol;
		}
		board = map.spawnLocalPlayer(row, col, GameMain.skinCode);
		pendingRow = -1;
		pendingCol = -1;

		try {

			// Reports the spawn cell, mode and map id to the server. A failure is only logged, and
			// play still starts.
			GameMain.networkSession.sendByteSix(GameMain.sessionId,
					GameMain.sessionKey, row, col, (byte) selectedMode,
					(byte) selectedMapId);

		} catch (Exception e) {
			System.out.println("Game screen on act error");
			DebugLog.getInstance().append2("Game screen on act error");
		}

		// The lock and its message are raised here and released at the end of this same method, so
		// this entry does not wait for a reply.
		GameMain.softKeyLocked = true;
		GameMain.lastMessage = "Please wait";


		// The five buttons are spaced 31 pixels apart, and their ids are the cases in
		// handleButtonAction. Chat starts selected.
		if (buttonBar == null) {
			buttonBar = new WidgetContainer(GameImage.loadImage("buttons"), this, 64);
			buttonBar.graphics = this.graphics;
			buttonBar.addImageButton(33024, "Chat", 5, 5, 20, 20, GameImage.loadImage("chat"), 2048);
			buttonBar.addImageButton(33025, "Options", 5, 36, 20, 20, GameImage.loadImage("menu"), 2048);
			buttonBar.addImageButton(33026, "media", 5, 67, 20, 20, GameImage.loadImage("music"), 2048);
			buttonBar.addImageButton(33027, "friends", 5, 98, 20, 20, GameImage.loadImage("friends"), 2048);
			buttonBar.addImageButton(33032, "IQuiz", 5, 129, 20, 20, GameImage.loadImage("iq"), 2048);
			buttonBar.selectById(33024);

			// setScrollTarget(-25, 0) is the call this class makes whenever a menu closes.
			buttonBar.setScrollTarget(-25, 0);

		}


		GameMain.softKeyLocked = false;

		GameMain.initialized = false;
	}

	/**
	 * The action comes from popupMenu.getSelectedAction(), which is the list's base id plus the
	 * chosen row. For example, the options list has base 16400, so its third row, Statistics,
	 * arrives as 16402. Ranges are checked before the switch for the lists whose rows are players,
	 * sessions or exits.
	 */
	private void handleMenuAction(int action) {

		if (GameMain.initialized) {
			return;
		}
		// Session rows hold the session id as text. It is parsed and sent, and the winners reply
		// (20) shows the result and releases the lock.
		if ((action >= 17154) && (action < 17194)) {
			if (popupMenu != null) {
				String name = popupMenu.getSelectedText();
				try {
					if (popupMenu != null) {
						popupMenu.dispose();
						popupMenu = null;
					}
					GameMain.softKeyLocked = true;
					GameMain.lastMessage = "Getting Game statistics please wait";
					// If parsing or sending fails, no reply comes, so the catch unlocks the keys.
					hiScoreSessionId = Long.parseLong(name);
					GameMain.networkSession.sendLong(hiScoreSessionId);
				} catch (IOException e) {
					GameMain.softKeyLocked = false;
					System.out.println("G_CHOOSE_HISCORE_START :" + e.toString());
					DebugLog.getInstance().append2(
							"G_CHOOSE_HISCORE_START :" + e.toString());
				} catch (NumberFormatException e) {
					GameMain.softKeyLocked = false;
					System.out.println("error :" + e.toString());
					DebugLog.getInstance().append2("error :" + e.toString());
				}
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
			}
			this.buttonBar.setScrollTarget(-25, 0);
		}

		// Private message rows carry a player id. The chat box opens with that player as
		// whisperTarget, and the text colour changes for the whisper.
		if ((action >= 0x4140) && (action < (0x4140 + 16))) {
			int index = popupMenu.getSelectedId();
			if (popupMenu != null) {
				popupMenu.dispose();
				popupMenu = null;
			}
			map.whisperTarget = index;
			MapView.lastSendTime = GameMain.frameStart;
			map.chatActive = true;
			map.chatBox.textColor = 0xff0000ff;
			TextInputField chatBox = map.chatBox;
			chatBox.refreshMetrics();
			map.chatBox.textColor = 0xff0000ff;

			this.buttonBar.setScrollTarget(-25, 0);
			return;
		}

		// Remove friend, base 0x4160 = 16736. GameMain.sprites holds 10 slots. In each slot,
		// size stores the player id and kind stores the flag sent to the server.
		if ((action >= 0x4160) && (action < (0x4160 + 16))) {
			// The first saved slot with this player id is freed. The server is told even if no
			// slot matched.
			if (popupMenu != null) {
				int playerId = popupMenu.getSelectedId();
				popupMenu.dispose();
				popupMenu = null;
				for (int index = 0; index < 10; index++) {
					if ((GameMain.sprites[index] != null)
							&& (GameMain.sprites[index].size == playerId)) {
						GameMain.sprites[index] = null;
						break;
					}
				}
				try {

					GameMain.networkSession.sendTypedTriple(GameMain.sessionId,
							GameMain.sessionKey, playerId);
				} catch (Exception e) {
					System.out.println("gs, onact " + e.toString());
					DebugLog.getInstance().append2("gs, onact " + e.toString());
				}
			}
			this.buttonBar.setScrollTarget(-25, 0);
			return;
		}

		// Add friend has three outcomes. A saved entry with kind 0 becomes 1 and is sent. An entry
		// already at 1 sends nothing. An unknown player fills the first free slot with kind 1.
		// When all ten slots are taken, nothing is stored or sent.
		if ((action >= 0x4150) && (action < (0x4150 + 16))) {
			int playerId = popupMenu.getSelectedId();
			String playerName = popupMenu.getSelectedText();
			if (popupMenu != null) {
				popupMenu.dispose();
				popupMenu = null;
			}
			try {
				for (int index = 0; index < 10; index++) {
					if ((GameMain.sprites[index] != null && GameMain.sprites[index].size == playerId)) {
						if (GameMain.sprites[index].kind == 0) {
							GameMain.sprites[index].kind = 1;
							GameMain.networkSession.sendTypedQuad(GameMain.sessionId, GameMain.sessionKey, playerId, 1);
						}
						this.buttonBar.setScrollTarget(-25, 0);
						return;
					}
				}
				for (int i1 = 0; i1 < 10; i1++) {
					if (GameMain.sprites[i1] == null) {
						GameMain.sprites[i1] = new EntryInfo();

						GameMain.sprites[i1].size = playerId;
						GameMain.sprites[i1].kind = 1;
						GameMain.sprites[i1].label = playerName;

						GameMain.networkSession.sendIntQuad(GameMain.sessionId, GameMain.sessionKey, playerId, 1);
						break;

					}
				}
			} catch (Exception e) {
				System.out.println("add friend error :" + e.toString() + e.getMessage());
				DebugLog.getInstance().append2("add friend error :" + e.toString() + e.getMessage());
			}
			this.buttonBar.setScrollTarget(-25, 0);
			return;
		}
		// The selected id is a spawn index. A spawn on another map stores it as the travel target
		// and queues 130, while a spawn on the current map moves the player there at once and
		// recomputes the pixel position.
		if ((action >= 16624) && (action < 16639)) {
			int selectedSpawn = popupMenu.getSelectedId();
			if (map.spawns[selectedSpawn].top != selectedMapId) {

				selectedMapId = map.spawns[selectedSpawn].top;
				pendingRow = map.spawns[selectedSpawn].right;
				pendingCol = map.spawns[selectedSpawn].bottom;
				GameMain.queueMessage(null, 130);
			} else {
				board.setTile(map.spawns[selectedSpawn].right, map.spawns[selectedSpawn].bottom);
				board.pixelPos = Character.toPixel(new Vec2(board.tile.horizontal,
						board.tile.vertical));
			}
			if (popupMenu != null) {
				popupMenu.dispose();
				popupMenu = null;
			}
			this.buttonBar.setScrollTarget(-25, 0);
			return;
		}

		// Ignore mirrors Add friend, with kind 0 in place of 1.
		if ((action >= 0x4170) && (action < (0x4170 + 16 * 2))) {
			int playerId = popupMenu.getSelectedId();
			String playerName = popupMenu.getSelectedText();
			if (popupMenu != null) {
				popupMenu.dispose();
				popupMenu = null;
			}
			try {
				for (int index = 0; index < 10; index++) {
					if ((GameMain.sprites[index] != null && GameMain.sprites[index].size == playerId)) {
						if (GameMain.sprites[index].kind == 1) {
							GameMain.sprites[index].kind = 0;
							GameMain.networkSession.sendTypedQuad(GameMain.sessionId,
									GameMain.sessionKey, playerId, 0);
						}
						this.buttonBar.setScrollTarget(-25, 0);
						return;
					}
				}
				for (int i1 = 0; i1 < 10; i1++) {
					if (GameMain.sprites[i1] == null) {
						GameMain.sprites[i1] = new EntryInfo();

						GameMain.sprites[i1].size = playerId;
						GameMain.sprites[i1].kind = 0;
						GameMain.sprites[i1].label = playerName;

						GameMain.networkSession.sendIntQuad(GameMain.sessionId,
								GameMain.sessionKey, playerId, 0);
						break;

					}
				}
			} catch (Exception e) {
				System.out.println("add ignore error :" + e.toString() + e.getMessage());
				DebugLog.getInstance().append2(
						"add ignore error :" + e.toString() + e.getMessage());
			}
			this.buttonBar.setScrollTarget(-25, 0);
			return;
		}

		switch (action) {
			// Base 164 comes from the money list built in present() for command 65704. Its first
			// row is Real only when there is real money; otherwise it is Virtual.
			case 164:
				// Both money rows close the popup and any subScreen before starting the quiz
				// screen.
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				if (subScreen != null) {
					subScreen.dispose();
					subScreen = null;
				}
				subScreen = new QuizGameScreen(GameMain.realMoney > 0);
				subScreen.setGraphics(graphics);
				return;
			case 165:
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				if (subScreen != null) {
					subScreen.dispose();
					subScreen = null;
				}
				subScreen = new QuizGameScreen(false);
				subScreen.setGraphics(graphics);
				return;
			// Resume in the options list and End Chat in the chat list only close the popup.
			case 16400:
			case 16449:
				if(popupMenu != null)
				{
					popupMenu.dispose();
					popupMenu = null;
					this.buttonBar.setScrollTarget(-25, 0);
				}
				return;

			// Go To from options builds the same exit list as fire on a type 3 spot, but it takes
			// the exits from the level's first entity rather than from the player's cell.
			case 16401:
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				MarkupTag tag = ((MarkupTag) (LevelLoader.getInstance().entities.elementAt(0)));
				popupMenu = new ListBox(0xabcd, this, "Go to ", 16624, 30, 24, 100, 18, 160, 120, 67840);
				Vector spawns = map.findAdjacentCells(tag.left);
				for (int i1 = 0; i1 < spawns.size(); i1++) {
					Vec2 cell = (Vec2) spawns.elementAt(i1);
					popupMenu.addItem(map.spawns[cell.horizontal].text, 0xe2ecf2, 18, null, cell.horizontal, 0, 0, 7, GameImage.loadImage("signs"), 0);
				}
				return;
			case 16402:
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}

				// The busy state with "Please wait" stays on until a server reply clears
				// softKeyLocked, or the request fails to go out.
				GameMain.softKeyLocked = true;
				GameMain.lastMessage = "Please wait";

				try {
					GameMain.networkSession.sendCodedPair(GameMain.sessionId,
							GameMain.sessionKey);

				} catch (IOException e) {
					GameMain.softKeyLocked = false;
					e.printStackTrace();
				}
				return;
			// Exit, Logout and Quit only queue their ids, and present() then asks for confirmation
			// in a dialog.
			case 16403:

				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				if (buttonBar != null) {
					this.buttonBar.setScrollTarget(-25, 0);
				}
				GameMain.queueMessage(null, exitMenuCommandId);
				return;

			case 16404:

				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				if (buttonBar != null) {
					this.buttonBar.setScrollTarget(-25, 0);
				}
				GameMain.queueMessage(null, logoutCommandId);
				return;
			case 16405:
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
				}
				if (buttonBar != null) {
					this.buttonBar.setScrollTarget(-25, 0);
				}
				GameMain.queueMessage(null, quitCommandId);
				return;

			// IQuiz list rows are Play (16406), Games results (16407) and Last results (16408).
			case 16406:
				showIQuizMenu();
				return;

			case 16407:
				requestHiScores(false);
				return;

			case 16408:
				requestHiScores(true);
				return;

			// Resume in the media and friends lists. With no popup open, the switch falls through
			// and nothing happens.
			case 16416:
			case 16432:
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
					this.buttonBar.setScrollTarget(-25, 0);
					return;
				}
				break;

			// Media Centre sends the same leave-position message that present() sends before a
			// media screen, then queues 134 to switch screens.
			case 16417:
				try {
					GameMain.networkSession.sendByteSix(GameMain.sessionId,
							GameMain.sessionKey, (byte) 0, (byte) 0, (byte) -1, (byte) -1);
				} catch (Exception e) {
					System.out.println("gs doaction " + e.toString());
					DebugLog.getInstance().append2(
							"add ignore error :" + e.toString() + e.getMessage());
				}
				GameMain.queueMessage(null, 134);
				return;
			// Private Message (16433) and Remove Friend (16435) list the saved slots, using row
			// bases 16704 and 16736. When no slot is used, the popup just closes.
			case 16433:
			case 16435:
			{
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
					int count = 0, i1 = 0;
					for (i1 = 0; i1 < 10; i1++) {
						if (GameMain.sprites[i1] != null) {
							count++;
						}
					}
					if (count == 0) {
						return;
					}
					int listAction = 16704;
					if (action == 16435) {
						listAction = 16736;
					}

					if (count > 0) {
						popupMenu = new ListBox(0xabcd, this, "List", listAction, 30, 93, 18, 18,
								160, 120, 67840);
						for (i1 = 0; i1 < 10; i1++) {
							if (GameMain.sprites[i1] != null) {
								popupMenu.addItem(GameMain.sprites[i1].label, 0xe2ecf2, 18, null, GameMain.sprites[i1].size, 0, GameMain.sprites[i1].kind + 1, 7, GameImage.loadImage("signs"), 0);
							}
						}
					}
					return;
				}
			}
			break;
			// Add Friend (16434) and Ignore (16436) list the players on the map, using row bases
			// 16720 and 16752, with each player id as the row id.
			case 16434:
			case 16436: {
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
					Vector players = map.listPlayers();
					int count = players.size();
					if (count > 0) {
						int listAction = action == 16434 ? 16720 : 16752;

						popupMenu = new ListBox(0xabcd, this, "add friend", listAction, 30, 93, 18, 18,
								160, 120, 67840);

						for (int i = 0; i < count; i++) {
							MapView.PlayerEntry playerEntry = (MapView.PlayerEntry) players.elementAt(i);

							popupMenu.addItem(playerEntry.name, 0xe2ecf2, 18, null, playerEntry.id, 0, 0, 7, GameImage.loadImage("signs"), 0);
						}
					}
					return;
				}
			}
			break;
			// Begin Chat opens the chat box and sets suppressCommands, so the next confirm with
			// chat open does not send it at once.
			case 16448:
			case 16450: {
				suppressCommands = true;
				map.chatActive = true;
				TextInputField chatBox = map.chatBox;
				chatBox.refreshMetrics();
				if (popupMenu != null) {
					popupMenu.dispose();
					popupMenu = null;
					this.buttonBar.setScrollTarget(-25, 0);
				}
				this.buttonBar.setScrollTarget(-25, 0);
				return;
			}
			default:
				break;
		}

	}

	/**
	 * Acts only while the bar is active. Any open popup is replaced by the list for the chosen
	 * button, and each list's base id plus row index becomes the action that handleMenuAction
	 * later receives.
	 */
	private void handleButtonAction(int id) {

		if (GameMain.initialized) {
			return;
		}
		if (buttonBar.active == false) {
			return;
		}
		if (popupMenu != null) {
			popupMenu.dispose();
			popupMenu = null;
		}
		switch (id) {

			case 33024: {
				popupMenu = new ListBox(0xabcd, this, "chat", 16448, 30, 1, 18, 18, 160,
						120, 67840);

				popupMenu.addItem("Begin Chat", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);

				popupMenu.addItem("End Chat", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);


			}


			break;
			case 33025:

				popupMenu = new ListBox(0xabcd, this, "options", 16400, 30, 32, 18, 18, 160,
						120, 67840);

				popupMenu.addItem("Resume", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Go To", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Statistics", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Exit To Menu", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Logout", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Quit Application", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);


				break;
			case 33026:
				popupMenu = new ListBox(0xabcd, this, "Media Centre", 16416, 30, 63, 18,
						18, 160, 120, 67840);

				popupMenu.addItem("Resume", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Media Centre", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				break;
			case 33027:

				popupMenu = new ListBox(0xabcd, this, "friends", 16432, 30, 94, 18, 18,
						160, 120, 67840);

				popupMenu.addItem("Resume", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Private Message", 0xe2ecf2, 18, null, 0, 0, 3,
						7, GameImage.loadImage("signs"), 0);
				popupMenu.addItem("Add Friend", 0xe2ecf2, 18, null, 0, 0, 3,
						7, GameImage.loadImage("signs"), 0);
				popupMenu.addItem("Remove Friend", 0xe2ecf2, 18, null, 0, 0, 3,
						7, GameImage.loadImage("signs"), 0);
				popupMenu.addItem("Ignore Friend", 0xe2ecf2, 18, null, 0, 0, 3,
						7, GameImage.loadImage("signs"), 0);

				break;

			case 33032:

				popupMenu = new ListBox(0xabcd, this, "IQuiz", 16406, 30, 123, 18, 18,
						160, 120, 67840);

				popupMenu.addItem("Play IQuiz", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Show Games results", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				popupMenu.addItem("Show last results", 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
				break;

			// Unknown button ids only scroll the bar back.
			default:
				this.buttonBar.setScrollTarget(-25, 0);
				break;
		}
	}

	/**
	 * Each command starts with one id byte, followed by that command's fields. Any read or parse
	 * failure ends in the catch below and shows the disconnected dialog.
	 */
	private void readServerCommand(DataInputStream in) {

		try {
			byte messageId = in.readByte();

			switch (messageId) {
				// Runs a batch of commands one after another on the same stream. The count is a
				// signed byte, so a count above 127 reads as negative and runs none.
				case 1: {
					// a batch of nested commands
					byte count = in.readByte();
					for (byte i = 0; i < count; i++) {
						readServerCommand(in);
					}
					return;
				}

				// Releases the lock and cancels the timer. After quit or logout it selects screen
				// 4; otherwise it reconnects and selects screen 16.
				case 4:
					GameMain.softKeyLocked = false;
					PeriodicTask.cancelTimer();
					if (disconnecting) {
						CommandDispatcher.getInstance(null).select(4);
						return;
					}
					GameMain.game.connect(true);
					CommandDispatcher.getInstance(null).select(16);
					return;

				// A player record holds an int id, a UTF name, x and y bytes, a byte id and an int
				// id, in that order, and is applied to the map.
				case 5: {
					int visitorId = in.readInt();
					String visitorName = in.readUTF();
					byte x = in.readByte();
					byte y = in.readByte();
					byte subsystemId = in.readByte();
					int clothedHeadId = in.readInt();

					map.updatePlayer(visitorId, x, y, subsystemId, clothedHeadId, visitorName);
					return;
				}

				case 7: {
					int id = in.readInt();
					String senderName = in.readUTF();
					byte messageType = in.readByte();

					if (map != null) {
						map.showPlayerMessage(senderName, id, messageType);
					}
					return;
				}

				// The two leading ints are read only to skip them. An empty note shows nothing,
				// and otherwise an info banner replaces any current overlay.
				case 8: {
					in.readInt();
					in.readInt();
					String note = in.readUTF();
					byte markerType = in.readByte();

					if (note.length() > 0) {
						if (overlay != null) {
							overlay.dispose();
						}

						Banner banner = new Banner(
								new Rect(40, 32, 200, 132),
								"Info",
								"<BACKCOLOR 85a0c3><ADJUST CENTER> " + note + " ", 0,
								true, 17196, null, markerType);
						banner.setGraphics(graphics);

						overlay = banner;
						return;
					}
					break;
				}

				case 9:
					return;

				// Ids 14, 16, 17, 18 and 22 go to the open subScreen. With no subScreen, their
				// payload is left unread and ignored.
				case 14:
					if (subScreen != null) {
						subScreen.handleNetworkMessage((byte) 14, in);
						return;
					}
					break;

				case 16:
					if (subScreen != null) {
						subScreen.handleNetworkMessage((byte) 16, in);
						return;
					}
					break;

				case 17:
					if (subScreen != null) {
						subScreen.handleNetworkMessage((byte) 17, in);
						return;
					}
					break;

				case 18:
					if (subScreen != null) {
						subScreen.handleNetworkMessage((byte) 18, in);
						return;
					}
					break;

				// Lists stored IQuiz sessions older than the given one, or all of them when it is
				// 0. For example, with stored 100, 205 and 310 and latest 300, the list shows 100
				// and 205. The list is made only when a row qualifies, but the lock is released
				// either way.
				case 19: {
					long latestSession = in.readLong();
					String[] sessions = QuizGameScreen.loadHiScores();
					if (popupMenu != null) {
						popupMenu.dispose();
						popupMenu = null;
					}
					if (sessions != null && sessions.length > 0) {
						for (int i = 0; i < sessions.length; i++) {
							// A stored entry that is not a number throws into the catch, which
							// shows the disconnected dialog.
							long sessionId = Long.parseLong(sessions[i]);
							if (sessionId < latestSession || latestSession == 0L) {
								if (popupMenu == null) {
									buttonBar.setScrollTarget(-25, 0);
									popupMenu = new ListBox(17154, this, "Choose IQuiz session", 17154, 50, 1, 140,
											180, 140, 180, 67840);
								}
								popupMenu.addItem(sessions[i], 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
							}
						}
					}
					GameMain.softKeyLocked = false;
					return;
				}

				case 20:
					// The winners end the wait that choosing a session started.
					GameMain.softKeyLocked = false;
					showHiScores(in);
					return;

				// A count of 0 shows an alert. Otherwise each long read becomes a session row,
				// created lazily like message 19.
				case 21: {
					byte count = in.readByte();
					if (count == 0) {
						AlertDialog alertScreen;
						alertScreen = new AlertDialog(
								120,
								160,
								115,
								"<ADJUST CENTER>There is no IQuiz results available at this moment ",
								1070, 12, this, this);
						alertScreen.nextState = -2;
						alertScreen.setGraphics(graphics);
						if (subScreen != null) {
							subScreen.dispose();
						}
						subScreen = alertScreen;
					}
					for (int i = 0; i < count; i++) {
						if (popupMenu == null) {
							buttonBar.setScrollTarget(-25, 0);
							popupMenu = new ListBox(17154, this, "Choose IQuiz session", 17154, 50, 1, 140, 180,
									140, 180, 67840);
						}
						popupMenu.addItem("" + in.readLong(), 0xe2ecf2, 18, null, 0, 0, 0, 0, null, 0);
					}
					GameMain.softKeyLocked = false;
					return;
				}

				case 22:
					if (subScreen != null) {
						subScreen.handleNetworkMessage((byte) 22, in);
						return;
					}
					break;

				// With no map loaded, message 23 is ignored.
				case 23:
					if (map != null) {
						map.removeIdlePlayers();
						return;
					}
					break;

				// The balance panel replaces any open subScreen.
				case 33: {
					// The reply holds the real and virtual money balances.
					// present() checks both for the "Not enough money" case.
					GameMain.realMoney = in.readInt();
					GameMain.virtualMoney = in.readInt();
					GameMain.softKeyLocked = false;
					if (subScreen != null) {
						subScreen.dispose();
					}
					TooltipPanel panel;
					panel = new TooltipPanel(new Rect(7, 10, 233, 90), "Info",
							"<BACKCOLOR 85a0c3><ADJUST CENTER> Real money : " + GameMain.realMoney
									+ " <LR > Virtual Money : " + GameMain.virtualMoney + " ",
							0, true, 17196, GameImage.loadImage("i"));
					panel.setGraphics(graphics);
					panel.addButton(0x10010, "OK", 50);
					subScreen = panel;
					return;
				}

				case 100:
					showDisconnectedDialog();
					return;

				case 102:
					showDisconnectedDialog();
					return;

				case 104:
					System.out.println("RENRARA_MOVE_ERROR");
					DebugLog.getInstance().append2("RENRARA_MOVE_ERROR");
					showDisconnectedDialog();
					return;

				default:
					// Any other id is handled by GameMain.
					GameMain.readMessage(messageId, in);
					break;
			}
		} catch (Exception e) {
			System.out.println("gs, ServerCommand A " + e.toString());
			DebugLog.getInstance().append2("gs, ServerCommand A " + e.toString());
			showDisconnectedDialog();

		}
	}

	/**
	 * Payloads are not parsed here but queued under their id, so present() handles them in order
	 * on the frame path. They are dropped while the busy flag is set.
	 */
	public final void onData(int id, byte[] data) {

		if (GameMain.initialized) {
			return;
		}

		GameMain.queueMessage(data, id);
	}

	/**
	 * Resets the session id, timer, network queue, connected flag, message queue and input ticks,
	 * then reconnects. Only after that is the modal alert shown over everything.
	 */
	private void showDisconnectedDialog()
	{
		GameMain.sessionId = 0;
		PeriodicTask.cancelTimer();
		GameMain.networkSession.clearQueue();
		GameMain.connected = false;
		GameMain.clearMessageQueue();
		InputSampler.resetTicks();
		GameMain.game.connect(true);
		AlertDialog alertScreen;
		alertScreen = new AlertDialog(
				120,
				160,
				115,
				"<ADJUST CENTER>You have been disconnected from server ",
				258, 12, this, this);
		alertScreen.nextState = -2;
		alertScreen.setGraphics(graphics);

		if (subScreen != null) {
			subScreen.dispose();
		}
		subScreen = alertScreen;
	}

	/**
	 * The payload is an int count of (UTF name, int) pairs for virtual money, then a second count
	 * of pairs for real money; the ints are skipped. For example, 2, A, x, B, y, 0 lists A and B
	 * under virtual money and none under real money. Read errors are only logged.
	 */
	private void showHiScores(DataInputStream dis)
	{
		try {
				int size = dis.readInt();
				if (subScreen != null) {

					subScreen.dispose();
					subScreen = null;
				}
				String text = "<BACKCOLOR 85a0c3><ADJUST CENTER>Session " + hiScoreSessionId + " winners <LR > <LR > Virtual money <LR > ";
				for (int i1 = 0; i1 < size; i1++) {
					String s = dis.readUTF();
					dis.readInt();
					text += s + " <LR > ";

				}
				text += "<ADJUST CENTER> Real money <LR > ";
				size = dis.readInt();
				for (int i1 = 0; i1 < size; i1++) {
					String s = dis.readUTF();
					dis.readInt();

					text += s + " <LR > ";

				}

				TooltipPanel panel;
				panel = new TooltipPanel(new Rect(7, 10, 233, 270), "IQuiz", text
						, 0, true, 17196, GameImage.loadImage("iquiz_logo1"));
				panel.setGraphics(graphics);
				panel.addButton(0x10010, "OK",50 );
				subScreen = panel;

			} catch (Exception e) {
				System.out.println("GetHiScores " + e.toString());
				DebugLog.getInstance().append2("GetHiScores " + e.toString());
			}
	}

	/**
	 * Runs the queued commands in order. ByteBlock.type holds the command id and data holds the
	 * payload. Many branches return, so later entries wait until a later call.
	 */
	public final void present() {
		// Kept outside the loop so the catch can log which command failed.
		int command = -1;
		try {
			// The open subScreen presents before the queue is processed.
			if (subScreen != null) {
				subScreen.present();
			}
			for (byte i = 0; i < GameMain.queueSize; i++) {
				ByteBlock messagePayload = GameMain.messageQueue[i];
				byte[] data = messagePayload.data;
				command = messagePayload.type;

				if (command == 102) {
					showDisconnectedDialog();
					return;
				}
				if (command == 130) {
					CommandDispatcher.getInstance(null).select(5);
					return;
				}
				// Commands 132 and 134 store the player's cell as the target, so returning from
				// the media screen respawns there. They release the lock, tell the server the
				// player left, and switch screens.
				if (command == 132) {
					pendingRow = (byte)board.tile.horizontal;
					pendingCol = (byte)board.tile.vertical;
					GameMain.softKeyLocked = false;
					GameMain.networkSession.sendByteSix(GameMain.sessionId,GameMain.sessionKey, (byte)0, (byte)0, (byte)-1, (byte)-1);
					MediaPlayerScreen.savedIndex = 5;
					CommandDispatcher.getInstance(null).select(64);
					return;
				}
				if (command == 134) {
					pendingRow = (byte)board.tile.horizontal;
					pendingCol = (byte)board.tile.vertical;
					GameMain.softKeyLocked = false;
					GameMain.networkSession.sendByteSix(GameMain.sessionId,GameMain.sessionKey, (byte)0, (byte)0, (byte)-1, (byte)-1);
					MediaCentre.pendingCommand = 5;
					CommandDispatcher.getInstance(null).select(81);
					return;
				}
				// Quit asks for confirmation only when no subScreen is open. Logout and exit
				// replace any open subScreen with their dialog.
				if (quitCommandId == command) {
					if (subScreen == null) {
						AlertDialog alertScreen;
						alertScreen = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Quit game ? ", 159, 20, this, this);
						alertScreen.nextState = -2;
						alertScreen.setGraphics(graphics);
						subScreen = alertScreen;
						return;
					}
					return;
				}
				if (logoutCommandId == command) {

					AlertDialog alertScreen;
					alertScreen = new AlertDialog(120, 160, 115, "<ADJUST CENTER>logout user ? ", 258, 20, this, this);
					alertScreen.nextState = -2;
					alertScreen.setGraphics(graphics);
					if (subScreen != null) {

						subScreen.dispose();
					}
					subScreen = alertScreen;
					return;
				}
				if (exitMenuCommandId == command) {
					AlertDialog alertScreen;
					alertScreen = new AlertDialog(120, 160, 115, "<ADJUST CENTER>Exit to game menu ? ", 260, 20, this, this);
					alertScreen.nextState = -2;
					alertScreen.setGraphics(graphics);
					if (subScreen != null) {

						subScreen.dispose();
					}
					subScreen = alertScreen;

					return;
				}

				// Commands 82752, 82748 and 66622 only close the subScreen, and the loop goes on
				// with the next entry.
				if (82752 == command && subScreen != null) {
					subScreen.dispose();
					subScreen = null;
				}

				if ((82748 == command || command == 66622) && subScreen != null) {
					subScreen.dispose();
					subScreen = null;
				}
				// The server is told the player left before screen 2 is selected. A failed send is
				// only logged.
				if (65798 == command) {
					try {

						GameMain.networkSession.sendByteSix(GameMain.sessionId,GameMain.sessionKey, (byte)0, (byte)0, (byte)-1, (byte)-1);

					} catch (Exception e) {
						System.out.println("gs, Commands "+e.toString());
						DebugLog.getInstance().append2("gs, Commands "+e.toString());
					}
					CommandDispatcher.getInstance(null).select(2);

					return;
				}
				// 65796 locks the keys, sends logout and waits for message 4. 65810 goes straight
				// to screen 16. Neither returns, so later entries are still processed in this
				// call.
				if (65796 == command || 65810 == command) {
					try {

						PeriodicTask.cancelTimer();
						if (subScreen != null) {

							subScreen.dispose();
							subScreen = null;
						}

						if (65810 != command)
						{
							GameMain.softKeyLocked = true;
							GameMain.lastMessage = "Logging out...";
							GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
						} else {
							CommandDispatcher.getInstance(null).select(16);
						}
						GameMain.sessionId = 0;
					} catch (Exception e) {
						GameMain.softKeyLocked = false;
						System.out.println("gs, commands logout "+e.toString());
						DebugLog.getInstance().append2("gs, commands logout "+e.toString());
					}
				}
				// Sets disconnecting, so a later message 4 selects screen 4, then sends and
				// selects screen 16 at once.
				if (command == 128 || 65816 == command) {
					disconnecting = true;
					try {
						if (subScreen != null) {

							subScreen.dispose();
							subScreen = null;
						}

						PeriodicTask.cancelTimer();
						GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
						GameMain.sessionId = 0;
					} catch (Exception e) {
						System.out.println("gs, commands logout " + e.toString());
						DebugLog.getInstance().append2("gs, commands logout " + e.toString());
					}
					CommandDispatcher.getInstance(null).select(16);

					return;
				}


				// Quitting waits under the lock for message 4, which then selects screen 4 because
				// disconnecting is set. If the send fails, the lock is released.
				if (command == 128 || 65697 == command) {
					disconnecting = true;
					try {

						PeriodicTask.cancelTimer();
						if (subScreen != null) {

							subScreen.dispose();
							subScreen = null;
						}

						GameMain.softKeyLocked = true;
						GameMain.lastMessage = "Quitting...";
						GameMain.networkSession.sendIntPair(GameMain.sessionId, GameMain.sessionKey);
						return;


					} catch (Exception e) {
						GameMain.softKeyLocked = false;
						System.out.println("Logout " + e.toString());
						DebugLog.getInstance().append2("gs, commands logout " + e.toString());
						return;
					}
				}


				if(65699 == command)
				{
					requestHiScores(false);
				}
				if(65700 == command)
				{
					showIQuizMenu();
					return;
				}
				// With both balances 0, an alert shows. Otherwise a list with base 164 gets one
				// row per non-zero balance, titled with cached string 15.
				if(65704 == command) {

					if (subScreen != null)
					{
						subScreen.dispose();
						subScreen = null;
					}
					if(GameMain.realMoney == 0 &&	GameMain.virtualMoney == 0)
					{
						AlertDialog alertScreen;
						alertScreen = new AlertDialog(
								120,
								160,
								115,
								"<ADJUST CENTER> Not enough money ",
								17200, 12, this, this);
						alertScreen.nextState = -2;
						alertScreen.setGraphics(graphics);
						subScreen = alertScreen;
						return;
					}
					Integer key = new Integer(15);
					String val = (String)GameMain.sessionCache.get(key);

					popupMenu = new ListBox(0xabcd, this, val, 164, 40, 24, 160, 18, 160, 120, 67840);

					if(GameMain.realMoney > 0)
					popupMenu.addItem("Real : " + GameMain.realMoney, 0xe2ecf2, 18, null, 0, 0, 0, 7, GameImage.loadImage("signs"), 0);
					if(GameMain.virtualMoney > 0)
					popupMenu.addItem("Virtual : " + GameMain.virtualMoney, 0xe2ecf2, 18, null, 0, 0, 0, 7, GameImage.loadImage("signs"), 0);

					return;
				}
				if(65703 == command)
				{
					if (subScreen != null)
					{
						subScreen.dispose();
						subScreen = null;
					}
					return;
				}
				// The first byte of the payload is skipped, and the next five bytes are forwarded.
				// A payload shorter than six bytes throws, and the error is only logged.
				if(command == 32)
				{
					try {
						DataInputStream dis;
						dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
						byte i1, i2, i3, i4, i5;
						dis.readByte();
						i1 = dis.readByte();
						i2 = dis.readByte();
						i3 = dis.readByte();
						i4 = dis.readByte();
						i5 = dis.readByte();

						GameMain.networkSession.sendByteSeven(GameMain.sessionId,
								GameMain.sessionKey, i1, i2, i3, i4, i5);
						dis.close();
					} catch (Exception e) {
						System.out.println("gs, server comm " + e.toString());
						DebugLog.getInstance().append2("gs, server comm " + e.toString());
					}

				} else if (command == 1 && data != null ) {

					readServerCommand(new DataInputStream(new ByteArrayInputStream(data, 0, data.length)));
				} else if (command == 4608) {
					GameMain.softKeyLocked = false;
					if (subScreen != null) {
						subScreen.dispose();
					}
					subScreen = null;
					DownloadManager.readUtf(data);
				} else if (command == 4610) {
					GameMain.softKeyLocked = false;
					if (subScreen != null) {
						subScreen.dispose();
					}
					subScreen = null;
				} else if (command == 16465) {
					if (overlay != null) {
						overlay.dispose();
						overlay = null;
					}
				} else if(61488 == command || 720896 == command)
				{
					if(subScreen != null)
					{
						return;
					}
					// With the bar idle, an open chat is sent and closed unless suppressCommands
					// is set. If chat is then closed, the confirm either starts the bar hold or
					// runs the popup's action. So one confirm can both send the chat and start the
					// hold.
					if ((buttonBar.active == false) ) {
						if(map.chatActive)
						{
							if(suppressCommands)
							{
								suppressCommands = false;
							} else {
								map.sendChat(true);
								map.chatActive = false;
							}
						}


						if (buttonBar != null) {
							if(map.chatActive == false)
							{
								if (popupMenu == null)
								{
									buttonBar.startHold();

								} else {
									handleMenuAction(popupMenu.getSelectedAction());
								}
							}
						}

					}else {
						if (popupMenu == null) {
							handleButtonAction(buttonBar.getSelectedId());
						} else {
							handleMenuAction(popupMenu.getSelectedAction());
						}
					}
				} else if(61489 == command)
				{
					if(subScreen != null)
					{
						return;
					}
					if (map.chatActive){
						map.sendChat(false);
						map.chatActive = false;
					}
					if(popupMenu != null)
					{
						popupMenu.dispose();
						popupMenu = null;
					} else if (buttonBar != null) {
						buttonBar.setScrollTarget(-25, 0);
					}

				} else if (65696 == command || 65795 == command || 65797 == command) {
					if (subScreen != null) {
						subScreen.dispose();
						subScreen = null;
					}
				}
				else if(720898 == command)
				{
					if (popupMenu == null)
					{
						buttonBar.setScrollTarget(-25, 0);
					}
				}

			}
		} catch (Exception e) {
			System.out.println("game commands :"+command);
			DebugLog.getInstance().append2("game commands :"+command);
		}
	}

	/**
	 * With false, the first and last stored session ids are sent as a range. For example, stored
	 * 120, 150 and 190 send 120 and 190. An empty store sends nothing and leaves the lock off.
	 * With true, a single signal is sent. Either way any subScreen and popup are closed first.
	 */
	private void requestHiScores(boolean onlyTodays)
	{
		if (subScreen != null) {
			subScreen.dispose();
			subScreen = null;
		}
		if (popupMenu != null) {
			popupMenu.dispose();
			popupMenu = null;
		}

		if (onlyTodays == false) {

			String sessions[] = QuizGameScreen.loadHiScores();
			try {
				// Parsing happens before the lock is raised, so a bad entry only logs and leaves
				// the keys unlocked.
				long sessionId[] = new long[sessions.length];

				if (sessionId.length > 0) {
					for (int i = 0; i < sessions.length; i++) {
						sessionId[i] = Long.parseLong(sessions[i]);
					}
					GameMain.softKeyLocked = true;
					GameMain.lastMessage = "Please wait";

					GameMain.networkSession.sendLongPair(sessionId[0],
							sessionId[sessionId.length - 1]);
				}
			} catch (IOException e) {
				GameMain.softKeyLocked = false;
				System.out.println("G_CHOOSE_HISCORE_START :" + e.toString());
				DebugLog.getInstance().append2(
						"G_CHOOSE_HISCORE_START :" + e.toString());
			} catch (NumberFormatException e) {
				System.out.println("error :" + e.toString());
				DebugLog.getInstance().append2("error :" + e.toString());
			}
			return;

		}

		GameMain.softKeyLocked = true;
		GameMain.lastMessage = "Please wait";

		try {
			GameMain.networkSession.sendSignal();
		} catch (IOException e2) {
			GameMain.softKeyLocked = false;
			e2.printStackTrace();
		}

	}

	/**
	 * Replaces any subScreen and popup with the IQuiz panel, whose text joins cached strings 1, 2
	 * and 3 with blank lines. The panel's Cancel and Go buttons carry their own ids.
	 */
	private void showIQuizMenu() {
		if (subScreen != null) {
			subScreen.dispose();
			subScreen = null;
		}
		if (popupMenu != null) {
			popupMenu.dispose();
			popupMenu = null;
		}

		this.buttonBar.setScrollTarget(-25, 0);
		TooltipPanel dialog;
		Integer key = new Integer(1);
		String val = (String) GameMain.sessionCache.get(key);
		key = new Integer(2);
		String val1 = (String) GameMain.sessionCache.get(key);
		key = new Integer(3);
		String val2 = (String) GameMain.sessionCache.get(key);

		dialog = new TooltipPanel(new Rect(7, 10, 233, 270), "IQuiz",
				"<BACKCOLOR 85a0c3><ADJUST CENTER>" + val + " <LR > <LR > " + val1 + " <LR > <LR > " + val2, 0, true, 166, GameImage.loadImage("iquiz_logo1"));
		dialog.setGraphics(graphics);

		dialog.addButton(0x10001, "Cancel",70 );
		dialog.addButton(0x10002, "Go", 30);

		subScreen = dialog;
	}


}
