// Stand-in for MaterialShowcaseView's PrefsManager (JitPack only, not served here): remembers in
// SharedPreferences which single-use showcases and sequences have already fired.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

public class PrefsManager {
    public static final int SEQUENCE_NEVER_STARTED = 0;
    public static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    private final Context context;
    private final String showcaseID;

    public PrefsManager(Context context, String showcaseID) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.showcaseID = showcaseID;
    }

    boolean hasFired() {
        return getSequenceStatus() == SEQUENCE_FINISHED;
    }

    int getSequenceStatus() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(STATUS + showcaseID, SEQUENCE_NEVER_STARTED);
    }

    void setFired() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(STATUS + showcaseID, SEQUENCE_FINISHED).apply();
    }
}
