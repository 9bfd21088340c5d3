/*
 * Builds the JSON text commands for chat, join, login and file transfer, and wraps each one in its
 * outgoing packet type. Every builder nests its fields under one top-level key such as chatinfo or
 * fileinfo. On any exception a builder logs it and returns null, so callers must check the result.
 * The two file builders differ only in how the filename field is chosen, and both pass the JSON
 * text, file, session id, file id and total size to FileSendTask, which sends the JSON in its
 * header.
 */
package app.filetransfer;

import java.io.File;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

public class CommandBuilder {
    /* 데이터 전송 */
    
    public TextPacket chatCommand(String sender, String content, int cmdId) {
        try {
            JSONObject root = new JSONObject();
            JSONObject chatinfo = new JSONObject();
            chatinfo.put("cmdId", cmdId);
            chatinfo.put("sender", sender);
            chatinfo.put("message", content);
            root.put("chatinfo", chatinfo);
            
            TextPacket request = new TextPacket(root.toString());
            return request;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    public ControlPacket joinCommand(String sender, String id, String name) {
        try {
            JSONObject root = new JSONObject();
            JSONObject joininfo = new JSONObject();
            joininfo.put("sender", sender);
            joininfo.put("message", name);
            // The name argument is stored under message and the id argument under nickname.
            joininfo.put("nickname", id);
            root.put("joininfo", joininfo);
            
            ControlPacket request = new ControlPacket(root.toString());
            return request;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    public HeartbeatPacket loginCommand(String accessToken) {
        try {
            JSONObject root = new JSONObject();
            JSONObject logininfo = new JSONObject();
            logininfo.put("accesstext", accessToken);
            root.put("logininfo", logininfo);
            
            HeartbeatPacket request = new HeartbeatPacket(root.toString());
            return request;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    public FileSendTask fileCommand(File file, int sessionId, int fileId, int cmdId, long totalSize, BatchSendTask parent) {
        try {
            JSONObject root = new JSONObject();
            JSONObject fileinfo = new JSONObject();
            fileinfo.put("cmdId", cmdId);
            fileinfo.put("filename", file.getName());
            // The receiver later compares this filesize with the length field that
            // FileSendTask.write puts after the JSON, and both values come from file.length().
            fileinfo.put("filesize", file.length());
            fileinfo.put("isdirectory", file.isDirectory());
            root.put("fileinfo", fileinfo);
            
            FileSendTask command = new FileSendTask(root.toString(), file, sessionId, fileId, totalSize, parent);
            return command;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    public FileSendTask relativeFileCommand(File file, File folder, int sessionId, int fileId, int cmdId, long totalSize, BatchSendTask parent) {
        try {
            JSONObject root = new JSONObject();
            JSONObject fileinfo = new JSONObject();
            fileinfo.put("cmdId", cmdId);
            String path = file.getAbsolutePath();
            String folderPath = folder.getAbsolutePath();
            String filename = null;
            // A file inside the folder is named by the folder's own name plus its path below the
            // folder, so the receiver can rebuild the tree: folder /a/photos and file
            // /a/photos/trip/x.jpg give photos/trip/x.jpg. Any other file is sent by its bare
            // name.
            if (path.startsWith(folderPath)) {
            	String folderName = folder.getName();
            	String relativePath = path.substring(folderPath.length());
                filename = folderName + relativePath;
            } else {
                filename = file.getName();
            }
            fileinfo.put("filename", filename);
            fileinfo.put("filesize", file.length());
            fileinfo.put("isdirectory", file.isDirectory());
            root.put("fileinfo", fileinfo);
            
            FileSendTask command = new FileSendTask(root.toString(), file, sessionId, fileId, totalSize, parent);
            return command;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
