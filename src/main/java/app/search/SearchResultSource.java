/*
 * Lets callers read collected matches from any search runnable alike.
 */
package app.search;

import java.util.ArrayList;

public interface SearchResultSource
{
	public ArrayList getResults();
}
