/*
 * Runs OneDrive requests through the client built by GraphClientFactory and hands the results to
 * callers. Most public methods wrap a request in a GraphTask and pass it to executeGraphRequest.
 * That method takes the current token from OneDriveAuthManager, reuses or rebuilds the cached
 * client, runs the task on the calling thread and routes the outcome to the caller's
 * ResultCallback or FolderListCallback. createFolder and openContentStream instead use the cached
 * graphClient directly and return their result. Every item request addresses the drive through
 * driveId, which only a root listing in listFolder assigns, so that listing must come before item
 * requests that depend on it.
 */
package app.onedrive;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import k5.f3a;
import k5.l53;
import k5.r04;
import k5.r73;
import k5.tp6;
import k5.zj9;

import app.cloud.model.CloudFile;
import drive.OneDriveFile;

import t5.a_2;
import w5.c_2;

import org.test.flashtest.browser.onedrive.task.AccountTask;
import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.LogUtil;

public class OneDriveGraphClient {

    /**
     * Source of the access token, read again on every executeGraphRequest call.
     */
    private OneDriveAuthManager authManager;
    /**
     * Built lazily by executeGraphRequest with the token current at that moment, and rebuilt
     * when the token changes.
     */
    private a_2 graphClient;
    /**
     * Token the cached client was built with. It is compared with the current token to decide
     * whether to rebuild.
     */
    private String graphClientToken;
    /**
     * Set only by the root branch of listFolder, from the drive that listing returns. Every other
     * request reads it.
     */
    private String driveId;

    public OneDriveGraphClient(OneDriveAuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * Runs on the calling thread and reads graphClient directly. It depends on an earlier
     * executeGraphRequest having built the client for the current token, and it does no token
     * check or rebuild itself.
     */
    public r73 createFolder(String parentPath, String folderName) {
        r73 folderItem = new r73();
        folderItem.e0(folderName);

        r04 folder = new r04();
        folderItem.b2(folder);

        // 충돌 시 이름을 변경
        Map<String, Object> behavior = new HashMap<>();
        behavior.put("@microsoft.graph.conflictBehavior", "rename");
        folderItem.n(behavior);

        // @Meta: 폴더 생성
        r73 resultItem = graphClient.h()
                .a(driveId)
                .a()
                .a(parentPath)
                .e()
                .c(folderItem);

        return resultItem;
    }

    /**
     * The path is the folder reference, then ":/", the file name and a closing colon. For example,
     * folder abc and name a.txt give "abc:/a.txt:", which addresses a child by name under that
     * item.
     */
    public void uploadFile(String folderId, File localFile, String fileName, ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public r73 execute(a_2 client) throws FileNotFoundException {
                String path = folderId + ":/" + fileName + ":";

                // The stream is opened inside execute, so a missing local file throws
                // FileNotFoundException here and reaches callback.onFailure through
                // executeGraphRequest.
                FileInputStream fileStream = new FileInputStream(localFile);

                try {
                    // @Meta: 파일 업로드
                    return client.h()
                            .a(driveId)
                            .a()
                            .a(path)
                            .f()
                            .i(fileStream);
                } finally {
                    // Closes the stream whether the request returns or throws. A close failure is
                    // ignored, so it cannot replace the request's result or exception.
                    try {
                        fileStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((r73) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(r73 item) {
                callback.onSuccess(item);
            }
        });
    }

    // @Meta: 폴더 생성
    public void createFolderAsync(String parentPath, String folderName, ResultCallback callback) {
        // Same request as createFolder but routed through executeGraphRequest. The token is
        // checked and the client rebuilt if needed, and errors go to the callback instead of being
        // thrown to the caller.
        executeGraphRequest(new GraphTask() {
            @Override
            public r73 execute(a_2 client) {
                r73 folderItem = new r73();
                folderItem.e0(folderName);

                r04 folder = new r04();
                folderItem.b2(folder);

                Map<String, Object> behavior = new HashMap<>();
                behavior.put("@microsoft.graph.conflictBehavior", "rename");
                folderItem.n(behavior);

                r73 resultItem = client.h()
                        .a(driveId)
                        .a()
                        .a(parentPath)
                        .e()
                        .c(folderItem);

                return resultItem;
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((r73) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(r73 item) {
                callback.onSuccess(item);
            }
        });
    }

    public void createSharingLink(String itemId, ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public tp6 execute(a_2 client) {
                try {
                    // The request carries the values view and anonymous. The tp6 the call returns
                    // is passed to the callback unchanged.
                    g5.k_2 request = new g5.k_2();
                    request.K("view");
                    request.I("anonymous");

                    tp6 permission = client.h()
                            .a(driveId)
                            .a()
                            .a(itemId)
                            .g()
                            .c(request);

                    return permission;
                } catch (Exception e) {
                    LogUtil.errorWithThrowable("OneDriveGraphClient", "Failed to delete item: ", e);
                    throw e;
                }
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((tp6) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(tp6 permission) {
                callback.onSuccess(permission);
            }
        });
    }

    /**
     * execute returns null because the request yields nothing. A null passed to onSuccess
     * therefore means the call completed without throwing.
     */
    public void deleteItem(String itemId, ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public Void execute(a_2 client) {
                try {
                    client.h()
                            .a(driveId)
                            .a()
                            .a(itemId)
                            .i();
                    return null;
                } catch (Exception e) {
                    LogUtil.errorWithThrowable("OneDriveGraphClient", "Failed to delete item: ", e);
                    throw e;
                }
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((Void) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(Void result) {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Runs the task synchronously on the calling thread. A null or empty token throws before any
     * request, so onFailure receives an Exception with that message. Because onSuccess runs inside
     * the same try, an exception thrown by a caller's success callback also ends in onFailure,
     * possibly after onSuccess has partly run.
     */
    public void executeGraphRequest(GraphTask task) {
        try {
            String accessToken = authManager.getAccessToken();
            if (TextUtils.isEmpty(accessToken)) {
                throw new Exception("Access token is null or empty");
            }

            // Example: a first call with token A builds a client, and a second call with A reuses
            // it. After a refresh to token B the equals check fails, a client for B is built, and
            // B is recorded.
            if(graphClient == null || !accessToken.equals(graphClientToken)) {
                graphClient = GraphClientFactory.createGraphClient(accessToken);
                graphClientToken = accessToken;
            }

            // The return value is passed unchanged to onSuccess, where each task casts it back to
            // the type its execute declares.
            Object result = task.execute(graphClient);

            task.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();

            // errorMessage is used only in the log line; onFailure receives the exception itself.
            String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error occurred";
            task.onFailure(e);
            LogUtil.errorWithThrowable("OneDriveGraphClient", "Execute async failed: " + errorMessage, e);
        }
    }

    public String getDriveId() {
        return driveId;
    }

    /**
     * A null or empty folderId lists the drive root and records the drive id. Any other id lists
     * that item's children, with thumbnails expanded, in one request.
     */
    public void listFolder(String folderId, FolderListCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public List<CloudFile> execute(a_2 client) {
                try {
                    // A new formatter is created per call and passed to
                    // OneDriveFile.fromGraphItem, so calls never share a formatter instance.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    List<CloudFile> result = new ArrayList<>();

                    if (TextUtils.isEmpty(folderId)) {
                        // root 폴더 요청
                        l53 drive = client.p()
                                .c()
                                .d((Consumer<c_2.b_2>) config -> {
                                            // @Meta: 루트의 하위 항목 같이 얻기
                                            config.c.a = new String[]{"root($expand=children)"};
                                        }
                                );

                        // Storing the id here is what lets later item requests address this drive.
                        String id = drive.j();
                        driveId = id;

                        List<r73> graphList = drive.A0().T0();

                        if (graphList != null && !graphList.isEmpty()) {
                            for (r73 item : graphList) {
                                CloudFile file = OneDriveFile.fromGraphItem(dateFormat, item, drive.j());
                                int type = FileNameUtil.getFileType(FileNameUtil.getExtension(file.fileName), file.fileName);
                                // Keeps only bits 4 to 7 of the file type. For example, 0x13 and
                                // 0x1F both become 0x10, which is 16, and 0x45 becomes 0x40, which
                                // is 64.
                                type = type & 0xf0;
                                boolean bFolder = type==16;
                                boolean bLink = type==64;

                                // 이 두 유형일 때만 썸네일 URL 가져오기
                                if (!bFolder && !bLink) {
                                    // no-op
                                } else {
                                    // This is a separate request per matching item, made inside
                                    // the loop, so the root listing costs one extra round trip for
                                    // each such item. thumbnailUrl2 is set only when the response
                                    // and its x() value are both non-null.
                                    zj9 thumbnail = client.h()
                                            .a(driveId)
                                            .a()
                                            .a(item.j())
                                            .r()
                                            .a("0")
                                            .c();
                                    if(thumbnail!=null && thumbnail.x()!=null)
                                        file.thumbnailUrl2 = thumbnail.x().p();
                                }

                                result.add(file);
                            }
                        }
                    } else {
                        // @Meta: Root가 아닌 특정 폴더 요청
                        List<r73> graphList = client.h()
                                .a(driveId)
                                .a()
                                .a(folderId)
                                .k((Consumer<d5.g_2.c_2>) config -> {
                                            // @Meta: 하위 항목을 썸네일과 같이 얻기
                                            config.c.a = new String[]{"children($expand=thumbnails)"};
                                        }
                                )
                                .T0();

                        if (graphList != null && !graphList.isEmpty()) {
                            for (r73 item : graphList) {
                                result.add(OneDriveFile.fromGraphItem(dateFormat, item, driveId));
                            }
                        }
                    }

                    // A null or empty list from the service yields an empty result list, never
                    // null.
                    return result;
                } catch (Exception e) {
                    LogUtil.errorWithThrowable("OneDriveGraphClient", "Failed to get folder contents", e);
                    // Rethrown after logging so that executeGraphRequest still calls onFailure.
                    throw e;
                }
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((List<CloudFile>) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(List<CloudFile> result) {
                callback.onLoaded(result);
            }
        });
    }

    /**
     * Like createFolder, this uses the cached graphClient directly on the calling thread. The
     * returned stream is not closed here, so the caller owns it.
     */
    public InputStream openContentStream(CloudFile entry) {
        // @Meta: 파일의 내용을 스트림으로 가져오기
        InputStream is = graphClient.h()
                .a(driveId)
                .a()
                .a(entry.fileId)
                .f()
                .d();
        return is;
    }

    /**
     * The stream reaches callback.onSuccess unread and still open, so closing it is up to the
     * callback.
     */
    public void openContentStreamAsync(CloudFile entry, ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public InputStream execute(a_2 client) {
                InputStream is = client.h()
                        .a(driveId)
                        .a()
                        .a(entry.fileId)
                        .f()
                        .d();
                return is;
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((InputStream) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(InputStream inputStream) {
                callback.onSuccess(inputStream);
            }
        });
    }

    /**
     * Sends two requests in sequence, user first and drive second. If the first throws, the second
     * is never sent. The parameter named graphClient hides the field and is the client that
     * executeGraphRequest passes in.
     */
    public void fetchAccountInfo(ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public AccountTask.AccountInfo execute(a_2 graphClient) {
                // @Meta: OneDrive 사용자 및 드라이브 정보 조회
                f3a user;
                try {
                    user = graphClient.p().d();
                } catch (Exception e) {
                    LogUtil.error("OneDriveGraphClient", "Failed to get user info: " + e.getMessage());
                    throw e;
                }

                l53 drive;
                try {
                    drive = graphClient.p().c().c();
                } catch (Exception e) {
                    LogUtil.error("OneDriveGraphClient", "Failed to get drive info: " + e.getMessage());
                    throw e;
                }
                return new AccountTask.AccountInfo(user, drive);
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((AccountTask.AccountInfo) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(AccountTask.AccountInfo info) {
                callback.onSuccess(info);
            }
        });
    }

    /**
     * Same children request as the non-root listFolder branch, but without thumbnail expansion.
     * The raw r73 list goes to the callback without conversion to CloudFile.
     */
    public void listFolderItems(OneDriveFile parent, ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public List<r73> execute(a_2 graphClient) {
                // @Meta: 폴더 내 항목 가져오기
                List<r73> items = graphClient.h()
                        .a(driveId)
                        .a()
                        .a(parent.fileId)
                        .k((Consumer<d5.g_2.c_2>) config -> {
                                    // @Meta: 하위 항목 같이 얻기
                                    config.c.a = new String[]{"children"};
                                }
                        )
                        .T0();
                return items;
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((List<r73>) result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(List<r73> result) {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Builds an r73 that holds only the new name and the conflict entry. Unlike the other tasks,
     * it wraps any exception in a RuntimeException, so onFailure receives the wrapper with the
     * original as its cause.
     */
    public void renameItem(String itemId, String newName, final ResultCallback callback) {
        executeGraphRequest(new GraphTask() {
            @Override
            public r73 execute(a_2 client) {
                try {
                    r73 item = new r73();
                    item.e0(newName);
                    Map<String, Object> behavior = new HashMap<>();
                    // @Meta: rename 파일 이름충돌이 발생시 실패
                    behavior.put("@microsoft.graph.conflictBehavior", "fail");
                    item.n(behavior);

                    return client.h().a(driveId).a().a(itemId).p(item);
                } catch (Exception e) {
                    LogUtil.errorWithThrowable("OneDriveGraphClient", "Failed to rename item: ", e);
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onSuccess(Object result) {
                deliverResult((r73)result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            private void deliverResult(r73 graphDriveItem) {
                callback.onSuccess(graphDriveItem);
            }
        });
    }
}
