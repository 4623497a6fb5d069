/*
 * Canvas that paints nothing itself and holds shared static state: a small bold system font, a
 * random generator and input flags. scaleImage resizes an image by nearest-neighbour sampling in
 * two passes, width first and then height. It returns an image with alpha in which pixels equal to
 * transparentColor become fully transparent.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledCanvas extends Canvas
{
	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Random random = new Random();
	public static boolean jumpHeld;
	public static boolean downStrikeActive;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean inputLocked;
	public static int transparentColor = 0xFFF8F8F8;
		
    protected void paint( Graphics g )
    {
    }
    
    public Image scaleImage( Image src, int newWidth, int newHeight ) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// Horizontal
		Image tmp = Image.createImage( newWidth, srcHeight );
		Graphics g = tmp.getGraphics();
		// The source step per output column is in 16.16 fixed point, starting half a step in. For
		// example, scaling 20 to 40 pixels gives step 32768, so output columns 0, 1 and 2 take
		// source columns 0, 0 and 1.
		int step = (srcWidth << 16) / newWidth;
		int pos = step / 2;
		int i = 0;
		while( i < newWidth ) {
			// A one-pixel clip lets drawImage copy just one source column, shifted so it lands at
			// i.
			g.setClip( i, 0, 1, srcHeight );
			g.drawImage( src, i - (pos >> 16), 0, 20 );
			pos += step;
			++i;
		}
		// Vertical
		Image dst = Image.createImage( newWidth, newHeight );
		g = dst.getGraphics();
		step = (srcHeight << 16) / newHeight;
		pos = step / 2;
		i = 0;
		while( i < newHeight ) {
			g.setClip( 0, i, newWidth, 1 );
			g.drawImage( tmp, 0, i - (pos >> 16), 20 );
			pos += step;
			++i;
		}
		// Remove transparent
		int[] rgb = new int[newWidth * newHeight];
		dst.getRGB( rgb, 0, newWidth, 0, 0, newWidth, newHeight );
		i = 0;
		while( i < rgb.length ) {
			// The match includes the alpha byte, and 0 makes the pixel fully transparent in the
			// alpha-enabled image.
			if( rgb[i] == transparentColor ) {
				rgb[i] = 0;
			}
			++i;
		}
		return Image.createRGBImage( rgb, newWidth, newHeight, true );
	}
}
