// Stand-in for MaterialShowcaseView's IShowcaseListener (JitPack only, not served here).
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
