/*
 * WebChromeClient for a y instance that confirms JavaScript alerts silently and, once loading
 * passes 20 percent, hides y's view c and dismisses its dialog g.
 */
package com.appbrain.a;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class aa extends WebChromeClient {
  final y a;

  aa(y offerwall) {
    super();
    this.a = offerwall;
  }

  public final boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
    // Alerts are confirmed without being shown.
    result.confirm();
    // Returning true tells the WebView the alert was handled, so no default dialog appears.
    return true;
  }

  public final void onProgressChanged(WebView webView, int newProgress) {
    // Past 20% progress the view c is hidden and the dialog g is dismissed
    if (newProgress > 20) {
      if (a.c.getVisibility() != View.GONE) {
        a.c.setVisibility(View.GONE);
      }
      if (a.g.isShowing()) {
        DialogInterface loadingDialog = a.g;
        if (loadingDialog != null
            && (!(loadingDialog instanceof Dialog) || ((Dialog) loadingDialog).isShowing())) {
          // Dismiss failures are ignored so the callback still reaches the super call.
          try {
            loadingDialog.dismiss();
          } catch (Exception e) {
          }
        }
      }
    }
    super.onProgressChanged(webView, newProgress);
  }
}
