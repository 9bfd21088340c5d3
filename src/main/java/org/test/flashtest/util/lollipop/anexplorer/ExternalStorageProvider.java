/*
 * Declares the root ID strings for the primary emulated storage root and the secondary storage
 * root.
 */
package org.test.flashtest.util.lollipop.anexplorer;

public class ExternalStorageProvider {
    public static final String ROOT_ID_PRIMARY_EMULATED = "primary";
    public static final String ROOT_ID_SECONDARY = "secondary";
}
