/*
 * Describes one remote entry by name, size and a flag word: flag value 4 means directory and 2
 * means link, so flags 6 report both. The two-argument constructor sets size 0.
 */
package ftp.command;

public class RemoteFile {
    private long size;
    private String name;
    private int flags;

    public RemoteFile(String name, int flags) {
        this.size = 0l;
        this.name = name;
        this.flags = flags;
    }

    public String getName() {
        return this.name;
    }


    public boolean isDirectory() {
        return (this.flags & 4) != 0;
    }

    public boolean isLink() {
        return (this.flags & 2) != 0;
    }

    public long getSize() {
        return this.size;
    }

    public RemoteFile(String name, int flags, long size) {
        this.name = name;
        this.flags = flags;
        this.size = size;
    }
}
