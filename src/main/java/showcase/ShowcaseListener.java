package showcase;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Showcase listener for a single-use showcase that needs no follow-up: the showcase itself records
 * that it was seen, so display and dismissal only go to the log.
 */
public class ShowcaseListener implements IShowcaseListener {
    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        org.test.flashtest.util.LogUtil.d("Showcase", "displayed");
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        org.test.flashtest.util.LogUtil.d("Showcase", "dismissed");
    }
}
