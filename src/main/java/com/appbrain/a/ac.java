/*
 * Resolves a URL off the main thread by following HTTP redirects by hand, then hands the final
 * URL, or the starting URL a if resolution fails, to ab.d with context b.
 */
package com.appbrain.a;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

final class ac extends AsyncTask<Object, Object, String> {
  final String a;
  final Context b;

  ac(String url, Context context) {
    this.a = url;
    this.b = context;
  }

  protected final String doInBackground(Object... params) {
    int count = 0;
    String lastUrl = a;
    while (true) {
      if (count >= 5) {
        // Gives up after five redirects
        lastUrl = null;
        break;
      }
      count++;

      try {
        // Stops early and returns the current URL when ab.access$600 accepts it.
        if (ab.access$600(lastUrl)) {
          break;
        }
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(lastUrl).openConnection();
        // Needed so each 3xx response and its Location header are seen here.
        urlConnection.setInstanceFollowRedirects(false);
        try {
          if (urlConnection.getResponseCode() < 300 || urlConnection.getResponseCode() >= 400) {
            break;
          }
          // A missing Location gives null, so the next new URL throws and the result becomes null.
          lastUrl = urlConnection.getHeaderField("Location");
        } finally {
          urlConnection.disconnect();
        }
      } catch (Exception e) {
        e.printStackTrace();
        lastUrl = null;
        break;
      }
    }
    return lastUrl;
  }

  protected final void onPostExecute(String resolvedUrl) {
    if (resolvedUrl == null) {
      ab.d(b, a);
    } else {
      ab.d(b, resolvedUrl);
    }
  }
}
