package com.melvarex.bitmap;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Advanced drawing functions
 */
public class FCBitmapDrawing
{
	public static void drawTextCentered(Canvas canvas, String text, int color, int size, int maxWidth, int x, int y, boolean bCentered)
	{
		// Same as the full overload with no underline.
		drawTextCentered(canvas, text, color, size, maxWidth, x, y, bCentered, false);
	}
	
	/**
	 * Draw centered text
	 * @param canvas Canvas object
	 * @param text String to draw
	 * @param color String color
	 * @param size String height
	 * @param maxWidth Max String width (string will be scaled if it's too big)
	 * @param x X position
	 * @param y Y position
	 * @param bCentered Center text :-)
	 * @param bUnderlined Draw underline
	 */
	public static void drawTextCentered(Canvas canvas, String text, int color, int size, int maxWidth, int x, int y, boolean bCentered, boolean bUnderlined)
	{
		Paint p = new Paint();

		p.setTextSize(size);
		p.setColor(color);
		p.setAntiAlias(true);
		
		float width = p.measureText(text);
		if (width > maxWidth)
		{
			// Shrinks glyphs horizontally only, so the text keeps its height but fits maxWidth; a
			// maxWidth of 200 against a measured 250 gives a scale of 0.8.
			p.setTextScaleX((float)maxWidth / width);
		}
		
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		// Text is drawn from its baseline, so subtracting bounds.left removes the glyph side
		// bearing and half the measured width centres the ink on x.
		float x2 = bCentered ?  (x - (bounds.width() >> 1) - bounds.left) : x;
		// Adding half the bounds height moves the baseline down so the text is roughly centred
		// vertically on y; bounds are taken after scaling, so they reflect the squeezed width.
		canvas.drawText(text, x2, y + (bounds.height() >> 1), p);

		// render underlining
		if (bUnderlined)
		{
			if (bCentered)
			{
				// The underline is drawn at y itself, which sits near the middle of the text
				// because the baseline was moved down by half its height.
				canvas.drawLine(x - (bounds.width() >> 1), y, x + (bounds.width() >> 1), y, p);
			}
			else
			{
				canvas.drawLine(x, y, x + bounds.width(), y, p);
			}
		}
	}

	/**
	 * Draw bitmap subrect in provided destination
	 * @param canvas Canvas object
	 * @param bmp FCBitmap object
	 * @param src Source rect
	 * @param dst Destination rect
	 * @param bUnload Not used
	 * @param colorFilter Color filter
	 */
	public static void drawBitmapSubRect(Canvas canvas, FCBitmap bmp, Rect src, Rect dst, boolean bUnload, ColorFilter colorFilter)
	{
		Paint p = new Paint();
		p.setFilterBitmap(true);
		if (colorFilter != null)
			p.setColorFilter(colorFilter);
		
		// bUnload is ignored here; the bitmap is always drawn directly.
		canvas.drawBitmap(bmp.m_oBmp, src, dst, p);
		// unlock bitmap
		bmp.m_bLocked = false;
	}
	
	/**
	 * Draw bitmap fill rect (source rect stretched onto destination rect)
	 * @param canvas Canvas object
	 * @param bmp FCBitmap object
	 * @param src Source rect
	 * @param dst Destination rect
	 * @param bUnload Draw through a clamped bitmap shader clipped to dst instead of drawing the bitmap directly
	 * @param colorFilter Color filter
	 */
	public static void drawBitmapFillRect(Canvas canvas, FCBitmap bmp, RectF src, RectF dst, boolean bUnload, ColorFilter colorFilter)
	{
		Paint p = new Paint();
		Matrix m = new Matrix();
		
		// Maps src onto dst with independent x and y scales, so the aspect ratio is not preserved.
		m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
		
		p.setFilterBitmap(true);
		if (colorFilter != null)
			p.setColorFilter(colorFilter);
		
		if (bUnload)
		{
		    // CLAMP repeats edge pixels outside the bitmap, and drawing only dst limits the
		    // painted area to the destination.
		    BitmapShader blxShader = new BitmapShader(bmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		    blxShader.setLocalMatrix(m);
		    p.setShader(blxShader);
		    canvas.drawRect(dst, p);
		}
		else
		{
			canvas.drawBitmap(bmp.m_oBmp, m, p);
		}
		// unlock bitmap
		bmp.m_bLocked = false;
	}
	
	/**
	 * Draw bitmap fill rect with keeping aspect ratio. Bitmap is scaled and then centered
	 * @param canvas Canvas object
	 * @param bmp FCBitmap object
	 * @param dst Destination rect
	 * @param bShrinkOnly If true, the whole bitmap fits inside dst; otherwise it covers dst
	 * @param bUnload Draw through a clamped bitmap shader clipped to the scaled rect instead of drawing the bitmap directly
	 * @param colorFilter Color filter
	 */
	public static void drawRectKeepRatio(Canvas canvas, FCBitmap bmp, Rect dst, boolean bShrinkOnly, boolean bUnload, ColorFilter colorFilter)
	{
		Paint p = new Paint();
		Matrix m = new Matrix();

		float horizScale, vertScale;
		// A scale here is bitmap pixels per destination pixel; it starts from the value that makes
		// the width match dst exactly.
		horizScale = (float)bmp.m_nWidth / (float)dst.width();
		vertScale = horizScale;
		
		p.setFilterBitmap(true);
		if (colorFilter != null)
			p.setColorFilter(colorFilter);
		
		if (bShrinkOnly)
		{
			// If width-fitting makes the image too tall, switch to height-fitting so the whole
			// image fits; 200x400 into 100x100 gives 2, then 4, drawn as 50x100.
			if ((float)bmp.m_nHeight / horizScale > dst.height())
			{
				vertScale = (float)bmp.m_nHeight / dst.height();
			}
		}
		else
		{
			// If width-fitting leaves the image short, switch to height-fitting so the image
			// covers dst and overflows horizontally.
			if ((float)bmp.m_nHeight / horizScale < dst.height())
			{
				vertScale = (float)bmp.m_nHeight / dst.height();
			}
		}
		// One scale is used for both axes to keep the aspect ratio.
		horizScale = vertScale;

		int w = (int)((float)bmp.m_nWidth / horizScale);
		int h = (int)((float)bmp.m_nHeight / vertScale);

		// dstReal is relative to dst's origin, centred by half the leftover space; the offsets can
		// be negative when the image overflows dst.
		Rect dstReal = new Rect((dst.width() - w) >> 1, (dst.height() - h) >> 1, (dst.width() + w) >> 1, (dst.height() + h) >> 1);
		m.setScale((float)dstReal.width() / (float)bmp.m_nWidth, (float)dstReal.height() / (float)bmp.m_nHeight);
		// Translation adds dst's origin because dstReal is still relative.
		m.postTranslate(dst.left + dstReal.left, dst.top + dstReal.top);
		
		if (bUnload)
		{
		    BitmapShader blxShader = new BitmapShader(bmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		    blxShader.setLocalMatrix(m);
		    p.setShader(blxShader);
		    // dstReal is shifted into canvas coordinates only here, after the matrix was built
		    // from its relative values.
		    dstReal.left += dst.left;
		    dstReal.right += dst.left;
		    dstReal.top += dst.top;
		    dstReal.bottom += dst.top;
		    canvas.drawRect(dstReal, p);
		}
		else
		{
			canvas.drawBitmap(bmp.m_oBmp, m, p);
		}
		// unlock bitmap
		bmp.m_bLocked = false;
	}
	
	/**
	 * Draw bitmap centered horizontally, keeping aspect ratio
	 * @param canvas Canvas object
	 * @param bmp FCBitmap object
	 * @param dst Destination rect
	 * @param fXRelativeSize X size (0-1 relative, as window size is 1.0 => size 0.5 means use half width)
	 * @param fYRelativeSize Y size (0-1 relative, as window size is 1.0 => size 0.5 means use half height)
	 * @param fYRelativePos Y relative position of center point (0-1 relative, as window size is 1.0 => size 0.5 means center point will be at middle of window height)
	 * @param bShrinkOnly If true, the bitmap covers the relative size box; otherwise it fits inside it
	 * @param bUnload Draw through a clamped bitmap shader clipped to the scaled rect instead of drawing the bitmap directly
	 */
	public static void drawCenterXRatioY(Canvas canvas, FCBitmap bmp, Rect dst, float fXRelativeSize, float fYRelativeSize, float fYRelativePos, boolean bShrinkOnly, boolean bUnload)
	{
		Matrix m = new Matrix();
		Paint p = new Paint();

		float horizScale, vertScale;
		// The target box is dst scaled by the relative sizes; its width gives the first scale.
		horizScale = (float)bmp.m_nWidth / (float)(dst.width() * fXRelativeSize);
		vertScale = horizScale;
		
		p.setFilterBitmap(true);
		
		if (bShrinkOnly)
		{
			// The meaning of bShrinkOnly is the reverse of drawRectKeepRatio: here true makes the
			// image at least as tall as the box, so it covers it.
			if ((float)bmp.m_nHeight / horizScale < dst.height() * fYRelativeSize)
			{
				vertScale = (float)bmp.m_nHeight / (float)(dst.height() * fYRelativeSize);
			}
		}
		else
		{
			if ((float)bmp.m_nHeight / horizScale > dst.height() * fYRelativeSize)
			{
				vertScale = (float)bmp.m_nHeight / (float)(dst.height() * fYRelativeSize);
			}
		}
		horizScale = vertScale;

		int w = (int)((float)bmp.m_nWidth / horizScale);
		int h = (int)((float)bmp.m_nHeight / vertScale);

		// Horizontally centred within dst's width; vertically centred on fYRelativePos times the
		// height. Coordinates ignore dst.left and dst.top, unlike drawRectKeepRatio.
		Rect dstReal = new Rect((dst.width() - w) >> 1, (int)(dst.height() * fYRelativePos) - (h >> 1), (dst.width() + w) >> 1, (int)(dst.height() * fYRelativePos) + (h >> 1));
		m.setScale((float)dstReal.width() / (float)bmp.m_nWidth, (float)dstReal.height() / (float)bmp.m_nHeight);
		m.postTranslate(dstReal.left, dstReal.top);
		
		if (bUnload)
		{
		    BitmapShader blxShader = new BitmapShader(bmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		    blxShader.setLocalMatrix(m);
		    p.setShader(blxShader);
		    canvas.drawRect(dstReal, p);
		}
		else
		{
			canvas.drawBitmap(bmp.m_oBmp, m, p);
		}
		// unlock bitmap
		bmp.m_bLocked = false;
	}
}
