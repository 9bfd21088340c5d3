package rootfile;

/**
 * Mode bits, owner and group of a file, read from a listing's attribute text
 * ("-rwsr-x--T root shell"), and the chmod/chown arguments made from them.
 */
public class FileOwnership {
    public boolean userRead, userWrite, userExec, userSuid;
    public boolean groupRead, groupWrite, groupExec, groupSgid;
    public boolean otherRead, otherWrite, otherExec, otherSticky;
    public String user = "";
    public String group = "";

    public FileOwnership(String text) {
        if (text == null) return;
        String[] parts = text.trim().split("\\s+");
        String m = parts[0];
        if (m.length() >= 10) {
            userRead = m.charAt(1) == 'r';
            userWrite = m.charAt(2) == 'w';
            userExec = m.charAt(3) == 'x' || m.charAt(3) == 's';
            userSuid = m.charAt(3) == 's' || m.charAt(3) == 'S';
            groupRead = m.charAt(4) == 'r';
            groupWrite = m.charAt(5) == 'w';
            groupExec = m.charAt(6) == 'x' || m.charAt(6) == 's';
            groupSgid = m.charAt(6) == 's' || m.charAt(6) == 'S';
            otherRead = m.charAt(7) == 'r';
            otherWrite = m.charAt(8) == 'w';
            otherExec = m.charAt(9) == 'x' || m.charAt(9) == 't';
            otherSticky = m.charAt(9) == 't' || m.charAt(9) == 'T';
        }
        if (parts.length > 1) user = parts[1];
        if (parts.length > 2) group = parts[2];
    }

    /** The octal mode of p for chmod, e.g. "4755". */
    public StringBuilder toModeString(FileOwnership p) {
        int special = (p.userSuid ? 4 : 0) | (p.groupSgid ? 2 : 0) | (p.otherSticky ? 1 : 0);
        int u = (p.userRead ? 4 : 0) | (p.userWrite ? 2 : 0) | (p.userExec ? 1 : 0);
        int g = (p.groupRead ? 4 : 0) | (p.groupWrite ? 2 : 0) | (p.groupExec ? 1 : 0);
        int o = (p.otherRead ? 4 : 0) | (p.otherWrite ? 2 : 0) | (p.otherExec ? 1 : 0);
        return new StringBuilder().append(special).append(u).append(g).append(o);
    }

    /** "user:group" of p for chown, or empty when p names the owner and group this has. */
    public StringBuilder toOwnerString(FileOwnership p) {
        StringBuilder sb = new StringBuilder();
        if (p.user == null || p.user.length() == 0) return sb;
        if (p.user.equals(user) && (p.group == null || p.group.equals(group))) return sb;
        sb.append(p.user);
        if (p.group != null && p.group.length() > 0) sb.append(':').append(p.group);
        return sb;
    }

    /** "user:group" of this, for chown. */
    public StringBuilder getOwnerGroup() {
        return new StringBuilder(user).append(':').append(group);
    }
}
