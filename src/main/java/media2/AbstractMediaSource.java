/*
 * Abstract subtype of MediaSourceBase that adds no members of its own.
 */
package media2;

public abstract class AbstractMediaSource extends MediaSourceBase {}
