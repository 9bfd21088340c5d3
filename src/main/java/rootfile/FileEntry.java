package rootfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of "ls -l" output from the root shell, as Android's toybox
 * ("drwxr-xr-x 2 root root 4096 2024-01-31 12:00 name") or coreutils
 * ("-rw-r--r-- 1 root root 12 Jan 31 12:00 name", "... Jan 31  2023 name") print it. A link's
 * line ends with "name -> target". Lines that are no entry ("total 8") are not valid.
 */
public class FileEntry {
    private static final Pattern LINE = Pattern.compile(
            "^([bcdlps-][rwxsStT-]{9})[.+@]?\\s+\\d+\\s+(\\S+)\\s+(\\S+)\\s+(?:(\\d+),\\s*)?(\\d+)\\s+"
            + "(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?: [+-]\\d{4})?"
            + "|[A-Z][a-z]{2}\\s+\\d{1,2}\\s+(?:\\d{2}:\\d{2}|\\d{4}))\\s(.*)$");

    private boolean valid;
    private String permissions;
    private String owner;
    private String group;
    private long size;
    private String date;
    private long modified;
    private String name;
    private String linkTarget;
    private String path;

    public FileEntry(String line) {
        if (line == null) return;
        Matcher m = LINE.matcher(line.trim());
        if (!m.matches()) return;
        permissions = m.group(1);
        owner = m.group(2);
        group = m.group(3);
        size = m.group(4) != null ? 0 : Long.parseLong(m.group(5));
        date = m.group(6);
        modified = parseDate(date);
        name = m.group(7);
        if (permissions.charAt(0) == 'l') {
            int n = name.indexOf(" -> ");
            if (n > -1) {
                linkTarget = name.substring(n + 4);
                name = name.substring(0, n);
            }
        }
        // "ls -l -a -d /a/b" prints the path it was given
        int slash = name.lastIndexOf('/');
        if (slash > -1 && slash < name.length() - 1) {
            path = name;
            name = name.substring(slash + 1);
        }
        valid = true;
    }

    private static long parseDate(String text) {
        try {
            if (Character.isDigit(text.charAt(0))) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text.substring(0, 16)).getTime();
            }
            String s = text.replaceAll("\\s+", " ");
            if (s.indexOf(':') > -1) {
                Calendar now = Calendar.getInstance();
                Date d = new SimpleDateFormat("MMM d HH:mm yyyy", Locale.US).parse(s + " " + now.get(Calendar.YEAR));
                // coreutils prints the time only for the last six months
                if (d.getTime() > now.getTimeInMillis() + 86400000L) {
                    d = new SimpleDateFormat("MMM d HH:mm yyyy", Locale.US).parse(s + " " + (now.get(Calendar.YEAR) - 1));
                }
                return d.getTime();
            }
            return new SimpleDateFormat("MMM d yyyy", Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return valid && permissions.charAt(0) == 'd';
    }

    public boolean isLink() {
        return valid && permissions.charAt(0) == 'l';
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path != null ? path : name;
    }

    void setPath(String path) {
        this.path = path;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public FileAttributes getAttributes() {
        return new FileAttributes(permissions + " " + owner + " " + group, date);
    }
}
