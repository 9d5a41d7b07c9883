package com.dorredex.zumzum.idreamsky;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.util.Log;

/**
 * Sends a score to the web table (setting httpScoring).
 * Request: GET url?game_id=..&table=..&name=..&score=.. (values URL-encoded).
 * Answer body: "id|place|count|best", four integers: id is the player's record id, or -1 when
 * the score is outside the table; place, count and best are the player's place, the number of
 * entries and the best score (Game passes them to text "hs.inside" as {2}, {1}, {0}).
 */
class HttpScoring
{
	private static final String TAG = "HttpScoring";
	private static final int TIMEOUT = 5000;

	/**
	 * Returns the four numbers of the answer, or null on any error or a malformed answer.
	 */
	static int[] submitScore(String gameID, String url, String table, String name, int score)
	{
		if (url == null || url.length() == 0)
			return null;
		HttpURLConnection c = null;
		try {
			String req = url + (url.indexOf('?') < 0 ? "?" : "&")
					+ "game_id=" + encode(gameID)
					+ "&table=" + encode(table)
					+ "&name=" + encode(name)
					+ "&score=" + score;
			c = (HttpURLConnection) new URL(req).openConnection();
			c.setRequestMethod("GET");
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setUseCaches(false);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream is = c.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			// The answer is a few numbers; anything longer is not one.
			while ((n = is.read(buf)) > 0 && bos.size() < 1024)
				bos.write(buf, 0, n);
			is.close();

			String[] v = new String(bos.toByteArray(), "UTF-8").trim().split("\\|", -1);
			if (v.length != 4)
				return null;
			int[] ret = new int[4];
			for (int i = 0; i < 4; i++)
				ret[i] = Integer.parseInt(v[i].trim());
			return ret;
		} catch (Throwable e) {
			Log.e(TAG, "submit failed: " + e);
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	private static String encode(String s) throws java.io.UnsupportedEncodingException
	{
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
