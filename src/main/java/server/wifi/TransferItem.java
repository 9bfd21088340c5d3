package server.wifi;

import java.io.File;
import java.util.ArrayList;

import app.filetransfer.OutgoingPacket;

/**
 * One row of a Wi-Fi transfer screen's list: a text message (type 0) or a file transfer (type 1)
 * with its progress.
 */
public class TransferItem {
    public int type;
    public String text;
    public long id;
    public String path;
    public File file;
    public ArrayList<String> paths = new ArrayList<String>();
    public OutgoingPacket task;
    public boolean download;
    public long total;
    public long current;
    public int percent;
    public int batchTotal;
    public int batchCurrent;
    public int batchPercent;
    public boolean done;
    public boolean cancelled;

    /** A text row; its callers pass an id (-1, a session counter), never a row type. */
    public TransferItem(int id, String text) {
        this.type = 0;
        this.id = id;
        this.text = text;
    }

    public TransferItem(String path, long total, long current, int percent, long id) {
        this.type = 1;
        this.path = path;
        this.file = new File(path);
        this.total = total;
        this.current = current;
        this.percent = percent;
        this.id = id;
    }
}
