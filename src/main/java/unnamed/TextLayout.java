/*
 * Draws and measures text with a bitmap font. Each character maps to a glyph index, whose row in a
 * width table gives that glyph's x offset and width in a font image strip. measure sums those
 * widths, and drawText uses the same sum to place the text by its alignment flags, then paints
 * each glyph's strip rectangle left to right. A separate trio of width methods asks
 * GameMain.defaultFont instead of the tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout 
{
	/**
	 * Rows are {x offset, width}, each offset being the previous offset plus the previous width,
	 * e.g. {0, 9} then {9, 8}. Rows are indexed by getISO8859CharIndex, 0..42.
	 */
	public static final int boldWidths[][];
	public static final int smallWidths[][];
	
	static
	{
		// unused glyph table
		int unusedWidths[][] = { { 0, 4 }, { 4, 5 }, { 9, 6 }, { 15, 6 }, { 21, 9 }, { 30, 9 }, { 39, 2 }, { 41, 4 }, { 45, 4 }, { 49, 6 }, { 55, 6 },
		{ 61, 3 }, { 64, 4 }, { 68, 3 }, { 71, 3 }, { 74, 6 }, { 80, 6 }, { 86, 6 }, { 92, 6 }, { 98, 6 }, { 104, 6 }, { 110, 6 },
		{ 116, 6 }, { 122, 6 }, { 128, 6 }, { 134, 3 }, { 137, 3 }, { 140, 6 }, { 146, 6 }, { 152, 6 }, { 158, 5 }, { 163, 10 },
		{ 173, 8 }, { 181, 7 }, { 188, 7 }, { 195, 8 }, { 203, 7 }, { 210, 6 }, { 216, 7 }, { 223, 8 }, { 231, 4 }, { 235, 4 },
		{ 239, 8 }, { 247, 7 }, { 254, 10 }, { 264, 8 }, { 272, 8 }, { 280, 7 }, { 287, 8 }, { 295, 7 }, { 302, 5 }, { 307, 8 },
		{ 315, 8 }, { 323, 7 }, { 330, 11 }, { 341, 8 }, { 349, 8 }, { 357, 7 }, { 364, 4 }, { 368, 3 }, { 371, 4 }, { 375, 5 },
		{ 380, 6 }, { 386, 4 }, { 390, 5 }, { 395, 5 }, { 400, 5 }, { 405, 5 }, { 410, 5 }, { 415, 4 }, { 419, 5 }, { 424, 6 },
		{ 430, 3 }, { 433, 3 }, { 436, 6 }, { 442, 3 }, { 445, 9 }, { 454, 6 }, { 460, 6 }, { 466, 6 }, { 472, 5 }, { 477, 4 },
		{ 481, 4 }, { 485, 4 }, { 489, 5 }, { 494, 6 }, { 500, 7 }, { 507, 6 }, { 513, 6 }, { 519, 5 }, { 524, 5 }, { 529, 2 },
		{ 531, 5 } };
		
		boldWidths = new int [][] 
		{
		{ 0, 9 },
		{ 9, 8 },
		{ 17, 8 },
		{ 25, 8 },
		{ 33, 7 },
		{ 40, 7 },
		{ 47, 9 },
		{ 56, 8 },
		{ 64, 3 },
		{ 67, 6 },
		{ 73, 8 },
		{ 81, 7 },
		{ 88, 9 },
		{ 97, 8 },
		{ 105, 9 },
		{ 114, 7 },
		{ 121, 9 },
		{ 130, 8 },
		{ 138, 8 },
		{ 146, 7 },
		{ 153, 8 },
		{ 161, 9 },
		{ 170, 13 },
		{ 183, 8 },
		{ 191, 9 },
		{ 200, 8 },
		{ 208, 7 },
		{ 215, 5 },
		{ 220, 7 },
		{ 227, 7 },
		{ 234, 7 },
		{ 241, 7 },
		{ 248, 7 },
		{ 255, 7 },
		{ 262, 7 },
		{ 269, 7 },
		{ 276, 3},
		{ 279, 5},///
		{ 284, 7},//?
		{ 291, 3},//!
		{ 294, 3},//.
		{ 297, 3},//,
		{ 300, 4}//any other character
		};
		
		smallWidths = new int [][] 
		{
		{ 0, 8 },
		{ 8, 7 },
		{ 15, 7 },
		{ 22, 7 },
		{ 29, 6 },
		{ 35, 6 },
		{ 41, 8 },
		{ 49, 7 },
		{ 56, 2 },
		{ 58, 5 },
		{ 63, 7 },
		{ 70, 6 },
		{ 76, 8 },
		{ 84, 7 },
		{ 91, 8 },
		{ 99, 6 },
		{ 105, 8 },
		{ 113, 7 },
		{ 120, 7 },
		{ 127, 6 },
		{ 133, 7 },
		{ 140, 8 },
		{ 148, 12 },
		{ 160, 7 },
		{ 166, 8 },
		{ 175, 7 },
		{ 182, 6 },
		{ 188, 4 },
		{ 192, 6 },
		{ 198, 6 },
		{ 204, 6 },
		{ 210, 6 },
		{ 216, 6 },
		{ 222, 6 },
		{ 228, 6 },
		{ 234, 6 },
		{ 240, 2},
		{ 242, 4},///
		{ 246, 6},//?
		{ 252, 2},//!
		{ 254, 2},//.
		{ 256, 2},//,
		{ 258, 4}//any other character
		};
	}
	
	public TextLayout() {}
	
	private static final int getISO8859CharIndex(char c)
	{
		// Letters are case-insensitive, so 'b' and 'B' both give 1. '7' gives 33, '/' gives 37,
		// and anything unlisted, space included, gives 42.
		if( c >= 'a' && c <= 'z')
		{
			return c - 'a';
		}
		if( c >= 'A' && c <= 'Z' )
		{
			return c - 'A';
		}
		if( c >= '0' && c <= '9' )
		{
			return 26 + c - '0';
		}
		if ( c == '/' )return 26+10+1;
		if ( c == '?' )return 26+10+2;
		if ( c == '!' )return 26+10+3;
		if ( c == '.' )return 26+10+4;
		if ( c == ',' )return 26+10+5;

		return 26+10+6;
	}
	
	// type flag 8 selects the bold glyphs
	public static final int measure(String s, int type)
	{
		int width = 0;
		
		int widths[][] = smallWidths;
		
		if( (type&8) != 0)
		{
			widths = boldWidths;
		}
		
		// Width is the plain sum of glyph widths with no spacing: "AB" is 8 + 7 = 15 in small
		// glyphs and 9 + 8 = 17 in bold. An empty string gives 0.
		for(int c = 0; c < s.length(); c++)
		{
			int idx = getISO8859CharIndex(s.charAt(c));
			
			width +=  widths[idx][1];
		}
		return width;
	}
	
	public static final int charWidth(char c)
	{
		// These three read the device font, not the glyph tables, so their results can differ from
		// measure.
		return GameMain.defaultFont.charWidth( c );
	}
	public static final int substringWidth(String text, int start, int end )
	{
		return GameMain.defaultFont.substringWidth(text, start, end);
	}
	public static final int stringWidth(String text)
	{
		return GameMain.defaultFont.stringWidth(text);
	}
	
	// type flags: 1 left aligned, 2 right aligned, 4 centered, 8 bold glyphs
	public final static void drawText(Graphics g, GameImage img, String s, int centerX, int centerY, int type,  int width, int height)
	{
		if( img == null || s == null) return;
    int labelX = centerX;
    int labelY = 0;
    
    final int length = measure(s, type);

    // Flags are tested in the order 1, 2, 4, so the first one set wins. With none set, labelX
    // stays centerX.
    if( (type&1) != 0 )
    {
      labelX = centerX;
    }
    else if( (type&2) != 0 )
    {
    	labelX = centerX + width - length;
    }
    else if( (type&4) != 0 )
    {
    	// With type 12 (centered, bold) and width 0, "LOADING ..." measures 66, so at centerX 120
    	// the text starts at x 87.
    	labelX = centerX + (width>>1) - (length>>1);
    }
    
    // The glyph top sits 5 pixels above the middle of the box, so height 10 gives labelY =
    // centerY.
    labelY = centerY+(height>>1) - 5;
    
    if ((img == null ) || (g == null)) 
    { 
    	return; 
    }

    int glyphY = 0;
    int glyphHeight = 10;
    
    int widths[][] = smallWidths;
    
    if( (type&8) != 0)
    {
    	// Bold glyphs are the 11-pixel row starting at y 10 of the strip, and small ones the
    	// 10-pixel row at y 0.
    	glyphY = 10;
			widths = boldWidths;
			glyphHeight = 11;
    }
		
    int x = 0;
    
		for(int i = 0; i < s.length(); i++)
		{
			int idx = getISO8859CharIndex( s.charAt( i ) );
			// x advances by the same widths measure adds, so the painted run is exactly length
			// pixels wide.
			img.paintRegion(g,  widths[idx][0],  glyphY, widths[idx][1], glyphHeight,  0,  labelX + x, labelY,   Graphics.TOP|Graphics.LEFT );
			x +=  widths[idx][1];
		}
		
		
	}
}
