/*
 * Base for named command objects: each starts not busy, with an empty Vector of results that
 * getResults hands out directly.
 */
package ftp.command;

import java.util.Vector;

public abstract class BaseCommand {
    protected String name;
    protected boolean busy;
    protected Vector results;

    public BaseCommand(String name) {
        this.name = name;
        this.busy = false;
        this.results = new Vector();
    }

    public String getName() {
        return this.name;
    }

    public Vector getResults() {
        return this.results;
    }
}
