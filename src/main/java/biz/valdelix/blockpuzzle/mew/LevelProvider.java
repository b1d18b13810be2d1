/*
 * Serves puzzle levels for eight difficulties (0 to 7) and keeps one cached provider per
 * difficulty in a static map. Each provider loads its level table from a raw resource and restores
 * the player's saved block positions, score and completed set from a private file, falling back to
 * a temporary file when that yields nothing. getLevel merges saved positions into a fresh Level,
 * and saveLevel copies them back into the same flat byte array. save writes that array with score
 * and completed to the temporary file and renames it over the main one, while an unlock value
 * lives separately in shared preferences "phitdroid4" under "locked" plus the key.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.util.Log;

import biz.valdelix.blockpuzzle.mew.model.Block;
import biz.valdelix.blockpuzzle.mew.model.Level;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.HashMap;

public class LevelProvider {


// --------------------------- CONSTRUCTORS ---------------------------

    private LevelProvider(Context c, int datId) {
        // Every accepted resource id gets 500 levels of up to 10 blocks, replacing the field
        // defaults; this must run before loadShifts, which sizes the shifts array from these two
        // values.
        switch (datId) {
        case R.raw.phit0:
        case R.raw.phit1:
        case R.raw.phit2:
        case R.raw.phit3:
        case R.raw.phit4:
        case R.raw.phit5:
        case R.raw.phit6:
        case R.raw.phit7:
            MAX_LEVELS = 500;
            MAX_BLOCKS = 10;
            break;
        }
        // Maps the resource id to the difficulty number and its key ("n0" to "n7"); any other id
        // throws, so no provider exists for unknown resources.
        switch (datId) {
        case R.raw.phit0:
            key = getDiffKey(0);
            diff = 0;
            break;
        case R.raw.phit1:
            key = getDiffKey(1);
            diff = 1;
            break;
        case R.raw.phit2:
            key = getDiffKey(2);
            diff = 2;
            break;
        case R.raw.phit3:
            key = getDiffKey(3);
            diff = 3;
            break;
        case R.raw.phit4:
            key = getDiffKey(4);
            diff = 4;
            break;
        case R.raw.phit5:
            key = getDiffKey(5);
            diff = 5;
            break;
        case R.raw.phit6:
            key = getDiffKey(6);
            diff = 6;
            break;
        case R.raw.phit7:
            key = getDiffKey(7);
            diff = 7;
            break;
        default:
            throw new RuntimeException();
        }
        // Zero makes the first save call always pass the five-second throttle.
        lastSaved = 0;
        // -1 is returned when no value has been stored for this difficulty.
        locked = c.getSharedPreferences("phitdroid4", 0).getInt("locked" + key, -1);
        // Order matters: the level table loads first, then loadShifts allocates shifts and reads
        // the main file, and only then can the temporary file be merged into the allocated array.
        loadFromRes(c, datId);
        loadShifts(c);
        // An empty completed set after the main file means that file was missing, unreadable or
        // had no completions, so the temporary file that save writes before renaming is tried
        // instead.
        if (completed.isEmpty()) {
            loadShiftsFromTMP(c);
        }
    }
// -------------------------- STATIC METHODS --------------------------


    public static synchronized LevelProvider getInstanceByDiff(Context c, int diff)
    {
        // Translates a difficulty number into its raw resource and returns the cached provider,
        // creating it on first use; numbers outside 0 to 7 throw.
        switch (diff)
        {
            case 0: return getInstanceByDatId(c, R.raw.phit0);
            case 1: return getInstanceByDatId(c, R.raw.phit1);
            case 2: return getInstanceByDatId(c, R.raw.phit2);
            case 3: return getInstanceByDatId(c, R.raw.phit3);
            case 4: return getInstanceByDatId(c, R.raw.phit4);
            case 5: return getInstanceByDatId(c, R.raw.phit5);
            case 6: return getInstanceByDatId(c, R.raw.phit6);
            case 7: return getInstanceByDatId(c, R.raw.phit7);
            default: throw new RuntimeException();
        }

    }

    public void setLocked(int value) {
        locked = value;        
    }

    public int getLocked() {
        return locked;
    }

    /**
     * Drops every cached provider, so the next lookup rebuilds it and reloads resources, saved
     * progress and the locked value.
     */
    public static void clear() {
        providers.clear();
    }

    /**
     * The lookup key equals the new instance's key, so the map holds at most one provider per
     * difficulty.
     */
    private static synchronized LevelProvider getInstanceByDatId(Context c, int datId) {
        String k = getDiffKeyByDatId(datId);
        LevelProvider instance =  providers.get(k);
        if (instance == null) {
            instance = new LevelProvider(c, datId);
            providers.put(instance.key, instance);
        }
        return instance;
    }

    /**
     * Difficulty 3 gives "n3", which is used both as the map key and inside the preference and
     * file names.
     */
    private static String getDiffKey(int diff) {
        return "n" + diff;
    }

    private static String getDiffKeyByDatId(int datId) {
        switch (datId) {
        case R.raw.phit0:
            return getDiffKey(0);
        case R.raw.phit1:
            return getDiffKey(1);
        case R.raw.phit2:
            return getDiffKey(2);
        case R.raw.phit3:
            return getDiffKey(3);
        case R.raw.phit4:
            return getDiffKey(4);
        case R.raw.phit5:
            return getDiffKey(5);
        case R.raw.phit6:
            return getDiffKey(6);
        case R.raw.phit7:
            return getDiffKey(7);
        default:
            throw new RuntimeException();
        }

    }

    /**
     * Reads the stored locked value straight from preferences without creating a provider; -1 when
     * nothing was stored.
     */
    public static int getLocked(Context c, int diff) {
        String k = getDiffKey(diff);
        int locked = c.getSharedPreferences("phitdroid4", 0).getInt("locked" + k, -1);
        return locked;
    }

    /**
     * Writes the value to preferences with a synchronous commit and then updates the in-memory
     * provider, creating and loading it if it is not cached yet.
     */
    public static void setProgress(Context c, int diff, int score) {

        String k = getDiffKey(diff);
        c.getSharedPreferences("phitdroid4", 0).edit().putInt("locked" + k, score).commit();
        getInstanceByDiff(c, diff).setLocked(score);        
    }

// --------------------------- CONSTANTS --------------------------

    public static final Object lock = new Object();

// --------------------------- DATA --------------------------

    private static HashMap<String, LevelProvider> providers = new HashMap<String, LevelProvider>();    

    /**
     * Level definitions read from the raw resource; its outer length is the level count.
     */
    private int[][] data;
    public int score;
    private String key;
    /**
     * Saved block positions, laid out per level as MAX_BLOCKS pairs of (x, y) bytes.
     */
    private byte shifts[];
    /**
     * Time of the last accepted save call, in milliseconds, used for throttling.
     */
    private long lastSaved;
    private int diff;
    /**
     * One bit per level index that has been finished; its cardinality is the score.
     */
    public BitSet completed;
    /**
     * Solution offsets, loaded lazily on the first solve call.
     */
    private byte[][] solData;
    /**
     * Unlock value mirrored from shared preferences.
     */
    private int locked;
    /**
     * Defaults only; the constructor sets 500 and 10 for every valid resource.
     */
    private int MAX_LEVELS = 3000;
    private int MAX_BLOCKS = 10;

// -------------------------- OTHER METHODS --------------------------

    public int getNumberOfLevels() {
        return data.length;
    }

    /**
     * Any IOException while opening or deserializing becomes an unchecked exception, so a broken
     * resource stops construction; both streams are closed either way.
     */
    private void loadFromRes(Context c, int datId) {
        InputStream is = null;
        ObjectInputStream objIn = null;
        try {
            is = c.getResources().openRawResource(datId);
            objIn = new ObjectInputStream(is);
            this.data = loadDataInt(objIn);
        } catch (IOException ex) {
            throw new RuntimeException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (objIn != null) {
                try {
                    objIn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same pattern as loadFromRes, but it fills the solution table as byte arrays.
     */
    private void loadSolFromRes(Context c, int datId) {
        InputStream is = null;
        ObjectInputStream objIn = null;
        try {
            is = c.getResources().openRawResource(datId);
            objIn = new ObjectInputStream(is);
            this.solData = loadData(objIn);
        } catch (IOException ex) {
            throw new RuntimeException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (objIn != null) {
                try {
                    objIn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Persists the provider's current locked value under its own key.
     */
    public static synchronized void saveLevelLocked(Context c, LevelProvider lp)
    {
        c.getSharedPreferences("phitdroid4", 0).edit().putInt("locked" + lp.key, lp.locked).commit();
    }

    /**
     * Reads the same three objects in the same order as save writes them, but from the temporary
     * file; failures are logged or ignored, leaving the values set by loadShifts.
     */
    private void loadShiftsFromTMP(Context c) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Log.e("", "TRIED TO LOAD FROM TMP");
        try {
            synchronized (lock){
                fis = c.openFileInput("sh.dat2" + key + "tmp");
                ois = new ObjectInputStream(fis);
                byte[] shiftsTmp = (byte[]) ois.readObject();
                // A shorter stored array is copied into the front of the zeroed array, an
                // equal-length one replaces it, and a longer one is ignored, which keeps the
                // positions already loaded.
                if (shiftsTmp.length != shifts.length) {
                    if (shiftsTmp.length < shifts.length) {
                        System.arraycopy(shiftsTmp, 0, shifts, 0, shiftsTmp.length);
                    }
                } else
                    shifts = shiftsTmp;
                // The score is read before completed because save writes the array, the int and
                // then the BitSet in that order.
                score = ois.readInt();
                this.completed = (BitSet) ois.readObject();
            }
        }
        catch (IOException e) {
            Log.e("", "", e);
        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts from defaults: all positions zero, score 0, empty completed set; these remain when
     * the file is absent or unreadable.
     */
    private void loadShifts(Context c) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        // 500 levels times 10 blocks times 2 bytes gives 10000 bytes.
        shifts = new byte[MAX_LEVELS * MAX_BLOCKS * 2];
        score = 0;
        completed = new BitSet(500);
        try {
            synchronized (lock){
                // Opens the file through the application instance rather than the passed context,
                // inside the shared lock so it cannot overlap a save.
                fis = App.instance.openFileInput("sh.dat2" + key);        
                ois = new ObjectInputStream(fis);
                byte[] shiftsTmp = (byte[]) ois.readObject();
                // The same length rule as in loadShiftsFromTMP applies.
                if (shiftsTmp.length != shifts.length) {
                    if (shiftsTmp.length < shifts.length) {
                        System.arraycopy(shiftsTmp, 0, shifts, 0, shiftsTmp.length);
                    }
                } else
                    shifts = shiftsTmp;
                score = ois.readInt();
                this.completed = (BitSet) ois.readObject();
            }
        }
        catch (IOException e) {
            Log.e("", "", e);
        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the stored score for a difficulty, loading that provider through the application
     * instance if needed.
     */
    public static int getScore(int diff)
    {
        return getInstanceByDiff(App.instance, diff).score;
    }

    public boolean isCompleted(int index) {
        return completed.get(index);
    }

    
    /**
     * The backup call runs on every completion, repeated or not; only a newly completed index
     * updates the score, syncs it and saves.
     */
    public void levelComplete(int index, Context c) {
        App.doBackup();
        if (!completed.get(index)) {
            completed.set(index);
            // The score is recomputed from the bit count, so completing the same level twice never
            // raises it.
            score = completed.cardinality();
            MtoyProfile.syncScore(c);
            // Goes through the throttled save, so a second completion within five seconds is not
            // written to the file.
            save(c, this);
        }
    }

    /**
     * Only difficulties 0 to 2 gate levels in sequence; for those, level 0 is always open and any
     * other index opens once the previous one or the level itself is completed.
     */
    public boolean canPlay(int index)
    {
        if (diff < 0 || diff > 2) {
            return true;
        }
        if (index == 0)
            return true;
        // Example: with levels 0 to 4 completed, index 5 is playable and index 6 is not.
        if (isCompleted(index - 1)) {
            return true;
        }
        if (isCompleted(index))
            return true;
        return false;
    }
    
    
    /**
     * Skips the write unless more than five seconds passed since the last accepted call; lastSaved
     * is set before writing, so a failed write still starts a new five-second wait.
     */
    public static synchronized void save(Context c, LevelProvider lp)
    {
        if (System.currentTimeMillis() - lp.lastSaved > 5000) {
            lp.lastSaved = System.currentTimeMillis();
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                synchronized (lock){
                    // write to a temporary file first, then replace the real one
                    fos = App.instance.openFileOutput("sh.dat2" + lp.key + "tmp", Context.MODE_PRIVATE);
                    oos = new ObjectOutputStream(fos);
                    // Field order here defines the file format that both loaders read back.
                    oos.writeObject(lp.shifts);
                    oos.writeInt(lp.score);
                    oos.writeObject(lp.completed);
                    oos.flush();
                    // Streams are closed before the rename so that the temporary file is complete
                    // when it replaces the main one.
                    oos.close();
                    fos.close();
                    File f = App.instance.getFileStreamPath("sh.dat2" + lp.key + "tmp");
                    File f2 = App.instance.getFileStreamPath("sh.dat2" + lp.key);
                    // The main file is deleted first, then the temporary file takes its name;
                    // until the rename happens only the temporary file holds the data, which is
                    // why the constructor can read it.
                    App.instance.deleteFile("sh.dat2" + lp.key);
                    f.renameTo(f2);
                } 
            } catch (Exception ex1) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        Log.e("ee", "", ex);
                    }
                }
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception ex) {
                        Log.e("ee", "", ex);
                    }
                }
            }
        }
    }

    /**
     * Same throttle and format as save, but it writes straight into the main file without a
     * temporary file or rename.
     */
    public static synchronized void saveOLD(Context c, LevelProvider lp)
    {
        if (System.currentTimeMillis() - lp.lastSaved > 5000) {
            lp.lastSaved = System.currentTimeMillis();
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                synchronized (lock){
                    fos = c.openFileOutput("sh.dat2" + lp.key, Context.MODE_PRIVATE);
                    oos = new ObjectOutputStream(fos);
                    oos.writeObject(lp.shifts);
                    oos.writeInt(lp.score);
                    oos.writeObject(lp.completed);
                    oos.flush();
                } 
            } catch (Exception ex1) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        Log.e("ee", "", ex);
                    }
                }
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception ex) {
                        Log.e("ee", "", ex);
                    }
                }
            }
        }
    }


    /**
     * Builds a Level from the shared table, then overwrites each block's position with the saved
     * bytes for that level index.
     */
    public Level getLevel(int index) {
        Level l = new Level();
        l.read(data, index, diff);
        // Example: index 3 with 10 blocks per level starts at byte 60, so the first block takes x
        // from 60 and y from 61, the second from 62 and 63.
        int pos = MAX_BLOCKS * l.index * 2;
        for (Block b : l.blocks) {
            b.x = shifts[pos++];
            b.y = shifts[pos++];
        }
        return l;
    }


    /**
     * Places every block of the level at its solution offset shifted by (x, y); the solution table
     * for this difficulty is loaded only once and then kept.
     */
    public void solve(Context c, Level l, int x, int y) {
        if (solData == null) {
            switch (diff) {
            case 0:
                loadSolFromRes(c, R.raw.phit0sol);
                break;
            case 1:
                loadSolFromRes(c, R.raw.phit1sol);
                break;
            case 2:
                loadSolFromRes(c, R.raw.phit2sol);
                break;
            case 3:
                loadSolFromRes(c, R.raw.phit3sol);
                break;
            case 4:
                loadSolFromRes(c, R.raw.phit4sol);
                break;
            case 5:
                loadSolFromRes(c, R.raw.phit5sol);
                break;
            case 6:
                loadSolFromRes(c, R.raw.phit6sol);
                break;
            case 7:
                loadSolFromRes(c, R.raw.phit7sol);
                break;
            default:
                throw new RuntimeException();
            }
        }
        int k = 0;
        final int i = l.index;
        for (Block b : l.blocks) {
            // Each solution row stores y before x for each block; row {2, 5} with x = 1 and y = 0
            // puts the first block at x = 6, y = 2, and the sum is truncated to a byte.
            b.x = (byte) (solData[i][k * 2 + 1] + x);
            b.y = (byte) (solData[i][k * 2] + y);
            k++;
        }
    }

    /**
     * Writes block positions back into the same slots getLevel reads from; this changes only
     * memory until save runs.
     */
    public void saveLevel(Level l) {
        int pos = MAX_BLOCKS * l.index * 2;
        for (Block b : l.blocks) {
            shifts[pos++] = b.x;
            shifts[pos++] = b.y;
        }


    }


    /**
     * Opens the raw resource as a DataInputStream and closes it again without reading; an open
     * failure is logged and rethrown unchecked.
     */
    private void loadCfg(Context c, int cfgId) {
        DataInputStream dis = null;
        InputStream is = null;
        try {
            is = c.getResources().openRawResource(cfgId);
            dis = new DataInputStream(is);
        } catch (Exception ex) {
            Log.e("", "", ex);
            throw new RuntimeException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Returns null when the serialized class cannot be resolved; other read errors propagate as
     * IOException.
     */
    private static byte[][] loadData(ObjectInputStream ois) throws IOException {
        byte[][] result = null;
        try {
            result = (byte[][]) ois.readObject();
        } catch (ClassNotFoundException ex) {
        }
        return result;
    }

    /**
     * Same as loadData but for the int level table.
     */
    private static int[][] loadDataInt(ObjectInputStream ois) throws IOException {
        int[][] result = null;
        try {
            result = (int[][]) ois.readObject();
        } catch (ClassNotFoundException ex) {
        }
        return result;
    }
}
