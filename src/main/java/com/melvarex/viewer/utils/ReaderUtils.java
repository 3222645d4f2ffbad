package com.melvarex.viewer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class for common method that need to be accessed throughout the
 * reader.
 */
public class ReaderUtils
{
	/**
	 * These ratios are long side divided by short side.
	 */
	public static final double ISO_A4_RATIO = 1.4142;
	public static final double GOLDEN_RATIO = 1.6180339887;

	/**
	 * Will read unciphered data from a local file.
	 * 
	 * @param path
	 *            the path to the file
	 * @param fileName
	 *            the file name
	 * @return the string read from the file
	 * @throws IOException
	 */
	public static String readClearDataFromLocalFile(String path, String fileName) throws IOException
	{
		return readDataFromLocalFile(path, fileName);

	}

	/**
	 * Will create an {@link Intent} for a {@link Uri} to start a browser
	 * application to open the Uri given for a web page.
	 * 
	 * @param uriString
	 *            the web page url to open in a browser
	 * @param context
	 *            the context that will be used to start the activity
	 */
	public static void openWebPageInBrowser(Context context, String uriString) {
		Uri webpage = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		if (intent.resolveActivity(context.getPackageManager()) != null)
			context.startActivity(intent);
	}

	/**
	 * Will handle file read operations for a local file.
	 * 
	 * @param path
	 *            the path to the file
	 * @param fileName
	 *            the file name
	 * @return the string read from the file
	 * @throws IOException
	 */
	private static String readDataFromLocalFile(String path, String fileName) throws IOException {
		String line = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(path + File.separatorChar + fileName));
		// readLine removes line terminators, so the returned text has all its lines joined with no
		// separators.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		String result = sb.toString();
		// The reader is closed only after a successful read; an IOException during the read skips
		// this close.
		reader.close();
		return result;
	}

	/**
	 * Will convert dp value to px using a context.
	 * 
	 * @param context
	 *            the context
	 * @param value
	 *            to be converted
	 * 
	 * @return an integer containing the value in pixel
	 */
	public static int convertDpToPx(Context context, int value) {
		// Casting truncates, so fractional pixel results are rounded down.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, context.getResources().getDisplayMetrics());
	}

	/**
	 * Will check if a string is empty or if contains the string null
	 * 
	 * @param string
	 *            string to check if is {@code null}, empty or other
	 * @return a boolean value true if the string is considered {@code null}, empty or other
	 */
	public static boolean isEmptyString(String string) {
		// Blank strings made only of whitespace and the literal "null" also count as empty. The
		// first check runs before trim, so a null string never reaches trim.
		return TextUtils.isEmpty(string)
				|| TextUtils.isEmpty(string.trim())
				|| TextUtils.equals(string, "null");
	}

	/**
	 * Combines two bitmaps side by side. If the bitmaps don't have the same
	 * ratio, the height of the one with the larger ratio will be used. A
	 * missing bitmap is replaced by a white copy of the other one.
	 * 
	 * @param left
	 *            the bitmap drawn on the left side
	 * @param right
	 *            the bitmap drawn on the right side
	 * 
	 * @return the two bitmaps combined side by side.
	 */
	public static android.graphics.Bitmap combineTowImagesIntoOne(
			android.graphics.Bitmap left, android.graphics.Bitmap right) {
		// A missing side becomes a white copy the size of the other bitmap, so the result keeps
		// two equal halves.
		if (left == null && right != null) {
			left = right.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
			left.eraseColor(Color.WHITE);
		} else if (left != null && right == null) {
			right = left.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
			right.eraseColor(Color.WHITE);
		} else if (left == null && right == null)
			return null;

		// The ratio is height over width, so the taller-for-its-width bitmap sets the result
		// height. The other bitmap is drawn from the top, and any gap is left white.
		float leftRatio = (float)left.getHeight() / (float)left.getWidth();
		float rightRatio = (float)right.getHeight() / (float)right.getWidth();

		int resultWidth = left.getWidth() + right.getWidth();
		int resultHeight = leftRatio > rightRatio ? left.getHeight() : right
				.getHeight();

		android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(
				resultWidth, resultHeight, android.graphics.Bitmap.Config.ARGB_8888);

		Canvas temp = new Canvas(result);
		temp.drawColor(Color.WHITE);

		temp.drawBitmap(left, 0, 0, null);
		// The right bitmap starts where the left one ends.
		temp.drawBitmap(right, left.getWidth(), 0, null);

		return result;
	}
}
