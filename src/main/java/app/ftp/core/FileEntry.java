/*
 * Immutable listing entry made of a name, a set of flag bits and a size. isReadOnly tests bit 0x04
 * and isHidden tests bit 0x02, so flags 6 makes both true and flags 0 makes neither. The
 * two-argument constructor fixes the size at 0.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class FileEntry {

    private String name;
    private int flags;
    private long size;

    public FileEntry( String name, int flags) {
        super();
        this.size = 0;
        this.name = name;
        this.flags = flags;

    }

    //----------------------------------------------------------------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    public boolean isReadOnly() {
        return (flags & 0x04) != 0;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    public boolean isHidden() {

        return (flags & 0x02) != 0;
    }

    public long getSize() {
        return size;
    }

    public FileEntry( String name, int flags, long size) {
        super();
        this.name = name;
        this.flags = flags;
        this.size = size;

    }

}
//----------------------------------------------------------------------------------------------------------------------------------
