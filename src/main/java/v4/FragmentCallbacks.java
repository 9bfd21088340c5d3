package v4;

/** A tab page of the photo editor hears when its tab is shown and hidden. */
public interface FragmentCallbacks {

    void onTabShown();

    void onTabHidden();
}
