package showcase;

import org.test.flashtest.util.LogUtil;

/**
 * The image viewer's tutorial: the showcase sequence records itself as seen, so a step the user
 * dismissed only goes to the log.
 */
public class TutorialState {

    public static void onItemDismissed() {
        LogUtil.d("TutorialState", "tutorial step dismissed");
    }
}
