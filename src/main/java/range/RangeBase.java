/*
 * Declares no members of its own; everything comes from RangeSupport.
 */
package range;

abstract public class RangeBase extends RangeSupport
{
}
