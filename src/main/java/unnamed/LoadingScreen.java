/*
 * A scene that draws a loading caption and, from its second update on, loads the selected level.
 * Success stores the new map id and asks the dispatcher to select 3. A failed load or an exception
 * installs an alert dialog as the dispatcher's handler instead. Key, pause, present, network and
 * data callbacks do nothing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Scene, DataHandler {
	
	private Graphics graphics = null;
	private GameImage font = null;
	
	private boolean started = false;
	
	public final void onKeyReleased(int keyState, int keyCode)
	{
	
	
	}
	
	public final void onKeyPressed(int keyState, int keyCode) 
	{
  	
	}
  
	public final void render( )
	{
		// Nothing is drawn until setGraphics has been called.
		if(graphics == null)
		{
			return;
		}
	
		if(font != null)
		{
			TextLayout.drawText(graphics, font, "LOADING ...",  120, 160,  12, 0, 10);
		}
	
	}
	
	public final void update(long dt)
	{
		// The first call only sets started, so the load runs from the second call on.
		if( started )
		{
			try {	
				System.gc();
				try
				{
					Thread.sleep( 200 );
				}catch(InterruptedException e)
				{
				
				}catch(Throwable e){}
				
				int newMapId = -1;
				// loadLevel answers -1 on failure, and any other value replaces the selected map
				// id.
				if( (newMapId = LevelLoader.getInstance().loadLevel(GameMain.cityName, GameScreen2.selectedMapId, (byte)0, (byte)0)) == -1 )
				{
					AlertDialog d = new AlertDialog(120, 160, 115,  "<ADJUST CENTER>Load error ", 0x00ff00, 12, this, this);
					d.nextState = 2;
					CommandDispatcher.getInstance(null).setHandler(d);
					return;
				}else
				{
					GameScreen2.selectedMapId = newMapId;
					CommandDispatcher.getInstance(null).select( 3 );
				}
			}catch( Exception e)
			{	
				// Exceptions get their own dialog with nextState 16, separate from load failure's nextState 2.
				AlertDialog d = new AlertDialog(120, 160, 115,  "<ADJUST CENTER>Connection error ", 0x00ff00, 12, this, this);
				d.nextState = 16;
				CommandDispatcher.getInstance(null).setHandler(d);
			}
		}
		started = true;
	}
	
	public LoadingScreen() 
	{
		started = false;

		font = GameImage.loadImage("font");
	}
	
	public final void pause() {}
	
	public final void setGraphics( Graphics graphics )
	{
		this.graphics = graphics;
	}
	public final void present() {}
	
	public final void handleNetworkMessage(byte id, DataInputStream is) {}
	
	public final void dispose()
	{
		font = null;
	}
	
	public final void onData(int udp, byte[] data) 
	{
	}
}
