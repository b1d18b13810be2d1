/*
 * A preferences screen filled from the pre4 XML resource, plus static helpers that read the
 * default shared preferences and turn them into values the game uses. Each helper reads one key
 * and falls back to a default when it has not been set.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Pref extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name4);
        addPreferencesFromResource(R.xml.pre4);
    }

    /**
     * Maps the stored slide mode string to a Panel SLIDE_ constant, defaulting to SLIDE_NO_PUSH.
     */
    public static int getSlideMode(Context context) {
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("slide_mode3", "no_push");
        int i;
        if (s.equals("classic")) {
            i = Panel.SLIDE_CLASSIC;
        } else if (s.equals("classic_sensitive")) {
            i = Panel.SLIDE_CLASSIC_SENSITIVE;
        } else if (s.equals("no_push")) {
            i = Panel.SLIDE_NO_PUSH;
        } else if (s.equals("no_push2")) {
            i = Panel.SLIDE_NO_PUSH2;
        } else {
            // Any unrecognised stored value is an error rather than a silent fallback.
            throw new RuntimeException();
        }
        return i;
    }

    /**
     * Defaults to true, which hides Panel's cell-count label.
     */
    public static boolean alwaysShowRectangle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_rectangle", true);
    }

    /**
     * The default depends on screen size ("2" on large or extra-large screens, else "1").
     * Integer.valueOf throws NumberFormatException if the stored value is not numeric.
     */
    public static int getBoardSize(Context c) {
        final String pref;
        if (App.instance.imgs4.isLargeOrXLarge())
            pref = "2";  // larger default board size on large screens
        else
            pref = "1";
        String s = PreferenceManager.getDefaultSharedPreferences(c).getString("board_size", pref);
        int i = Integer.valueOf(s);
        return i;
    }

    public static boolean unscrambleSolvedLevels(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unscramble_solved_levels", true);
    }

    public static String getTheme(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("theme", "light");
    }

    public static boolean isContinueLastGameAtStartup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("continue_last_game_at_startup", false);
    }

}
