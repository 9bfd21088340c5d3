/*
 * Base for the command objects: each has a name fixed at construction, a done flag that starts
 * false, and a Vector of responses. getResponses returns that live Vector, so callers add to and
 * read the command's own list.
 */
package app.ftp.core;

import java.util.Vector;

//----------------------------------------------------------------------------------------------------------------------------------
public abstract class FtpCommand {

    protected String name;
    protected boolean done;
    protected Vector responses;

    public FtpCommand( String name) {
        this.name = name;
        this.done = false;
        responses = new Vector();
    }

    public String getName() {
        return name;
    }
    public Vector getResponses() {
        return responses;
    }

}
//----------------------------------------------------------------------------------------------------------------------------------
