/*
 * Maps AbstractTag's generic tag operations onto APE item names. Each getXKey method returns the
 * item name used for lookup, and each createXField method wraps a value in an ApeTagField under
 * that same name. The two sets match pair by pair, for example "Year" in both getYearKey and
 * createYearField, so a change to one name must be made in both places. No state is kept here; the
 * class only supplies names and field objects to the base class.
 */
package fc;

import ape.ApeTagField;

import generic.AbstractTag;
import generic.TagField;

public class ApeTag extends AbstractTag
{
    @Override
    protected String getTitleKey()
    {
        return "Title";
    }

    @Override
    protected String getTrackKey()
    {
        return "Track";
    }

    @Override
    protected String getYearKey()
    {
        return "Year";
    }

    @Override
    protected TagField createAlbumField(String value)
    {
        return new ApeTagField("Album", value);
    }

    @Override
    protected TagField createArtistField(String value)
    {
        return new ApeTagField("Artist", value);
    }

    @Override
    protected TagField createCommentField(String value)
    {
        return new ApeTagField("Comment", value);
    }

    @Override
    protected TagField createGenreField(String value)
    {
        return new ApeTagField("Genre", value);
    }

    @Override
    protected TagField createTitleField(String value)
    {
        return new ApeTagField("Title", value);
    }

    @Override
    protected TagField createTrackField(String value)
    {
        return new ApeTagField("Track", value);
    }

    @Override
    protected TagField createYearField(String value)
    {
        return new ApeTagField("Year", value);
    }

    @Override
    protected String getAlbumKey()
    {
        return "Album";
    }

    /**
     * Prefixes the inherited description with "APE" so the tag format shows in the text.
     */
    @Override
    public String toString()
    {
        return "APE " + super.toString();
    }

    @Override
    protected String getArtistKey()
    {
        return "Artist";
    }

    @Override
    protected String getCommentKey()
    {
        return "Comment";
    }

    @Override
    protected String getGenreKey()
    {
        return "Genre";
    }
}
