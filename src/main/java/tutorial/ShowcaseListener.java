package tutorial;

import showcase.TutorialState;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The tab host's toolbar tutorial: a step the user dismissed goes to the tutorial state; the
 * sequence records itself as seen.
 */
public class ShowcaseListener implements MaterialShowcaseSequence.OnSequenceItemDismissedListener {
    @Override
    public void onDismiss(MaterialShowcaseView itemView, int position) {
        if (itemView != null && itemView.wasDismissed()) {
            TutorialState.onItemDismissed();
        }
    }
}
