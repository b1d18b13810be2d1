/*
 * Runs one request per execute on a background thread. The first map is serialized with
 * MtoyProfile.serialize and POSTed as the body, and a 200 answer is read in full and passed to
 * MtoyProfile.deserialize. The empty onPostExecute leaves the handling of the map to subclasses
 * and callers.
 */
package biz.valdelix.blockpuzzle.mew;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/*
 * The profile server's client: posts MtoyProfile.serialize(map) and returns the deserialized
 * answer, or null when the request fails.
 */
public class MyAsyncTaskNoPopUp extends AsyncTask<Map<String, Object>, Void, Map<String, Object>> {

	private static final String PROFILE_URL = "https://www.puzzle-apps.example/profile";

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> doInBackground(Map<String, Object>... params) {
		HttpURLConnection conn = null;
		try {
			// Only params[0] is sent, and the cast requires the map to be Serializable.
			byte[] body = MtoyProfile.serialize((Serializable) params[0]);
			conn = (HttpURLConnection) new URL(PROFILE_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Any other status returns null without reading the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies chunks until read stops returning bytes, so the whole answer is in memory
			// before it is deserialized.
			for (int n; (n = is.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			is.close();
			return (Map<String, Object>) MtoyProfile.deserialize(answer.toByteArray());
		} catch (Exception e) {
			// Any exception, from serialization, I/O or the cast to Map, gives the same null as a
			// non-200 answer.
			return null;
		} finally {
			// The finally block disconnects on every path, the early returns included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
	}
}
