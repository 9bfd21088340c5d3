/*
 * Lets a search task hand back what it collected.
 */
package search2;

import java.util.ArrayList;

public interface SearchResults {
    ArrayList getResults();
}
