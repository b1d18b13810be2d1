/*
 * Starts AppBrainActivity with an "activity" extra of "offerwall" or "interstitial" plus
 * mode-specific extras, letting a b customizer edit the intent before startActivity. When that
 * activity runs, the first a reads the same extra back to choose its handler object.
 */
package com.appbrain.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appbrain.AppBrainActivity;
import com.appbrain.a_2;
import com.appbrain.e.q;

public class a {
  /**
   * Unknown or absent values fall back to a plain a_2. If the intent has no extras, getExtras
   * returns null and getString throws.
   */
  public static a_2 a(AppBrainActivity appBrainActivity) {
    Bundle extras = appBrainActivity.getIntent().getExtras();
    String activity = extras.getString("activity");
    if ("interstitial".equals(activity)) {
      return new u(appBrainActivity);
    }
    if ("offerwall".equals(activity)) {
      return new y(appBrainActivity);
    }
    return new a_2();
  }

  static void a(Context context, q launcherSrc) {
    // Uses the shared customizer from b.a().
    a(context, launcherSrc, b.a());
  }

  static void a(Context context, q launcherSrc, b customizer) {
    Intent intent = new Intent(context, AppBrainActivity.class);
    intent.putExtra("activity", "offerwall");
    intent.putExtra("src", launcherSrc.a());
    if (customizer != null) {
      customizer.b(intent);
    }
    context.startActivity(intent);
  }

  static void a(Context context, int iconResource) {
    // Checks whether the caller three frames up belongs to android.view, e.g. a click handler.
    boolean fromView = false;
    StackTraceElement[] stackTrace = new Exception().getStackTrace();
    if (stackTrace.length > 3) {
      String calledFromClass = stackTrace[3].getClassName();
      if (calledFromClass.startsWith("android.view")) {
        fromView = true;
      }
    }

    Intent intent = new Intent(context, AppBrainActivity.class);
    intent.putExtra("activity", "offerwall");
    intent.putExtra("src", q.BANNER.a());
    // Unlike the overloads taking a customizer, this one always applies b.a(), and it adds the
    // icon under "bt" and the view flag under "bo".
    intent.putExtra("bt", iconResource);
    intent.putExtra("bo", fromView);
    b.a().b(intent);
    context.startActivity(intent);
  }

  static void a(Context context, boolean showFallback, b customizer) {
    Intent intent = new Intent(context, AppBrainActivity.class);
    intent.putExtra("activity", "interstitial");
    // The fallback flag travels under the "maybe" key.
    intent.putExtra("maybe", showFallback);
    if (customizer != null) {
      customizer.b(intent);
    }
    context.startActivity(intent);
  }
}
