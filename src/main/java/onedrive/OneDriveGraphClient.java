/*
 * Performs OneDrive operations through the Microsoft Graph SDK, using the token held by
 * OneDriveAuthManager. Each asynchronous method wraps one Graph call in a GraphRequest and hands
 * it to executeAsync. executeAsync checks the token, reuses or rebuilds the cached client, runs
 * the call on the calling thread and routes the result or any exception to the caller's callback.
 * Folder listings turn DriveItems into FileEntry objects through CloudEntry, while listChildren
 * returns raw DriveItems. createFolder and openFileStream call the cached client directly, so an
 * earlier executeAsync call must already have built it.
 */
package onedrive;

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

import app.dropbox.browser.FileEntry;
import cloud.CloudEntry;
import com.microsoft.graph.drives.item.items.item.DriveItemItemRequestBuilder;
import com.microsoft.graph.drives.item.items.item.copy.CopyPostRequestBody;
import com.microsoft.graph.drives.item.items.item.createlink.CreateLinkPostRequestBody;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.ItemReference;
import com.microsoft.graph.models.Permission;
import com.microsoft.graph.models.ThumbnailSet;
import com.microsoft.graph.models.User;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import org.test.flashtest.browser.onedrive.task.AccountTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import com.microsoft.graph.users.item.drive.DriveRequestBuilder;
import android.preference.PreferenceManager;

/**
 * Runs Graph drive requests for the signed-in user. graphClient is built by executeAsync with the
 * token held at that moment, and again when the token changes. driveId is set only by listing the
 * root, so list the root before making other drive calls.
 */
public class OneDriveGraphClient {
    /**
     * Source of the current access token and of the context used to read preferences.
     */
    private OneDriveAuthManager authManager;
    /**
     * Null until the first successful token check in executeAsync; the synchronous methods use it
     * as it is.
     */
    private GraphServiceClient graphClient;
    /**
     * Token the cached client was built with; comparing it with the current token decides whether
     * the client is rebuilt.
     */
    private String graphClientToken;
    /**
     * Drive of the signed-in user, recorded by a root listing; every drive-scoped request path
     * below is built on it.
     */
    private String driveId;

    public OneDriveGraphClient(OneDriveAuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * Synchronous folder creation under parentId. It uses graphClient and driveId as they are,
     * skips the token check of executeAsync, and throws instead of calling back.
     */
    public DriveItem createFolder(String parentId, String folderName) {
        DriveItem driveItem = new DriveItem();
        driveItem.setName(folderName);

        // 폴더 타입 설정
        driveItem.setFolder(new Folder());

        // 동일한 이름이 있을 때 처리 방법 설정
        Map<String, Object> additionalDataManager = new HashMap<>();
        // With conflictBehavior "rename", the service gives the new folder a different name when
        // parentId already holds one with that name, instead of failing.
        additionalDataManager.put("@microsoft.graph.conflictBehavior", "rename");
        driveItem.setAdditionalData(additionalDataManager);

        return graphClient.drives()
                .byDriveId(driveId)
                .items()
                .byDriveItemId(parentId)
                .children()
                .post(driveItem);
    }

    /**
     * Sends the same request as createFolder through executeAsync; the callback receives the
     * created DriveItem, whose name may differ from folderName after a conflict rename.
     */
    public void createFolderAsync(
            final String parentId,
            final String folderName,
            final ResultCallback callback) {
        executeAsync(new GraphRequest() {
                         public void onError(Throwable t) {
                             callback.onError(t);
                         }

                         // complete narrows the Object from onSuccess to the type this request
                         // returns; the requests below repeat this pattern.
                         public void complete(DriveItem result) {
                             callback.onSuccess(result);
                         }

                         @Override
                         public void onSuccess(Object result) {
                             complete((DriveItem) result);
                         }

                         @Override
                         public DriveItem execute(GraphServiceClient graphClient) {
                             DriveItem driveItem = new DriveItem();
                             driveItem.setName(folderName);

                             // 폴더 타입 설정
                             Folder folder = new Folder();
                             driveItem.setFolder(folder);

                             // 동일한 이름이 있을 때 처리 방법 설정
                             Map<String, Object> additionalDataManager = new HashMap<>();
                             additionalDataManager.put("@microsoft.graph.conflictBehavior", "rename");
                             driveItem.setAdditionalData(additionalDataManager);


                             return graphClient.drives()
                                     .byDriveId(driveId)
                                     .items()
                                     .byDriveItemId(parentId)
                                     .children()
                                     .post(driveItem);
                         }
                     }
        );
    }

    /**
     * Deletes the item; on success the callback receives null, since execute returns no value.
     */
    public void deleteItem(final String itemId, final ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(Void result) {
                callback.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((Void) result);
            }

            @Override
            public Void execute(GraphServiceClient graphClient) {
                try {
                    graphClient.drives()
                            .byDriveId(driveId)
                            .items()
                            .byDriveItemId(itemId)
                            .delete();
                    return null;
                } catch (Exception e) {
                    // Logs the error, then rethrows it so executeAsync reports the failure through
                    // onError.
                    LogUtil.e("OneDriveGraphClient", "Failed to delete item: ", e);
                    throw e;
                }
            }
        });
    }

    /**
     * Runs the request synchronously on the caller's thread, so it blocks for the network call and
     * must not run on Android's main thread. A null or empty token fails before any request is
     * made. Every exception from the token check, the client setup, execute or onSuccess itself
     * ends in request.onError, so a callback that throws in onSuccess then also receives onError.
     */
    public void executeAsync(GraphRequest request) {
        try {
            String token = authManager.getAccessToken();
            if (TextUtils.isEmpty(token)) {
                throw new Exception("Access token is null or empty");
            }

            // The client is rebuilt when authManager holds a new token.
            if (graphClient == null || !token.equals(graphClientToken)) {
                // If a fresh sign-in stores token B while the client was built with token A, the
                // next call builds a new client for B and records B.
                GraphServiceClient client = GraphClientFactory.createClient(token);
                // the "OneDrive_Host" setting (host:port) names a replacement server on this machine;
                // set before the client is shared, as requests run on several threads at once
                String host = PreferenceManager.getDefaultSharedPreferences(authManager.getContext()).getString("OneDrive_Host", null);
                if (!TextUtils.isEmpty(host)) client.getRequestAdapter().setBaseUrl("http://" + host + "/v1.0");
                graphClient = client;
                graphClientToken = token;
            }

            // The result reaches onSuccess untyped, and each request's own onSuccess casts it
            // back.
            Object result = request.execute(graphClient);
            request.onSuccess(result);

        } catch (Exception e) {
            e.printStackTrace();
            // Used only in the log line; onError receives the original exception.
            String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error occurred";
            request.onError(e);
            LogUtil.e("OneDriveGraphClient", "Execute async failed: " + errorMessage, e);
        }
    }

    /**
     * Null until listFolderContents has listed the root.
     */
    public String getDriveId() {
        return driveId;
    }

    /**
     * A null, empty or "root" folderId lists the root and records driveId. Any other id lists that folder
     * within the recorded drive. The callback always gets a list, which is empty when there are no
     * children.
     */
    public void listFolderContents(String folderId, FolderListCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(List<FileEntry> result) {
                callback.onLoaded(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((List<FileEntry>) result);
            }

            @Override
            public List<FileEntry> execute(GraphServiceClient graphClient) {
                try {
                    // Passed to CloudEntry.fromDriveItem for each child; each listing creates its
                    // own instance, so listings never share one.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    List<FileEntry> fileList = new ArrayList<>();

                    if (TextUtils.isEmpty(folderId) || "root".equals(folderId)) {
                        // 루트 폴더 가져오기
                        Drive rootDrive = graphClient.me()
                                .drive()
                                .get((Consumer<DriveRequestBuilder.GetRequestConfiguration>) requestConfig -> {
                                    // The nested expand returns the drive, its root item and the
                                    // root's children in a single request.
                                    requestConfig.queryParameters
                                            .expand = new String[]{"root($expand=children)"};
                                });
                        // Recorded here and read by every later drive-scoped call.
                        driveId = rootDrive.getId();
                        List<DriveItem> children = rootDrive.getRoot().getChildren();

                        if (children != null && !children.isEmpty()) {
                            for (DriveItem child : children) {
                                FileEntry entry = CloudEntry.fromDriveItem(dateFormat, child, rootDrive.getId());
                                // Masks the media type to its high four bits, for example 0x47 &
                                // 0xf0 = 0x40 = 64; the values 16 and 64 are the ones the code
                                // treats as image and video.
                                int type = FileUtil.getMediaTypeFromExtension(FileUtil.getExtension(entry.name), entry.name) & 0xf0;
                                boolean isImage = type == 16;
                                boolean isVideo = type == 64;
                                if (isImage || isVideo) {
                                    // 첫 번째 썸네일
                                    ThumbnailSet metadata = graphClient.drives().byDriveId(driveId).items().byDriveItemId(child.getId()).thumbnails().byThumbnailSetId("0").get();
                                    if (metadata != null && metadata.getMedium() != null) {
                                        entry.thumbnailLink = metadata.getMedium().getUrl();
                                    }
                                }
                                fileList.add(entry);
                            }
                        }
                    } else {

                        // 특정 폴더 가져오기
                        List<DriveItem> children = graphClient.drives()
                                .byDriveId(driveId)
                                .items()
                                .byDriveItemId(folderId)
                                .get((Consumer<DriveItemItemRequestBuilder.GetRequestConfiguration>) requestConfig -> {
                                    // Listing by id reuses the recorded driveId and gets the
                                    // children with their thumbnails in one request, so no
                                    // per-child thumbnail calls are made on this path.
                                    requestConfig.queryParameters
                                            .expand = new String[]{"children($expand=thumbnails)"};
                                })
                                .getChildren();

                        if (children != null && !children.isEmpty()) {
                            for (DriveItem child : children) {
                                fileList.add(CloudEntry.fromDriveItem(dateFormat, child, driveId));
                            }
                        }
                    }

                    return fileList;

                } catch (Exception e) {
                    // Logged and rethrown so executeAsync routes it to onError; the callback then
                    // gets no list.
                    LogUtil.e("OneDriveGraphClient", "Failed to get folder contents", e);
                    throw e;
                }
            }
        });
    }

    // IO 스레드에서 호출하세요.
    public InputStream openFileStream(FileEntry fileEntry) {
        // Uses the cached client directly, without the token check or rebuild, so graphClient must
        // already exist; the caller owns the returned stream and must close it.
        InputStream inputStream = graphClient.drives()
                .byDriveId(driveId)
                .items()
                .byDriveItemId(fileEntry.id)
                .content()
                .get();

        return inputStream;
    }

    /**
     * Opens the item's content through executeAsync and hands the open stream to the callback,
     * which must close it.
     */
    public void openFileStreamAsync(FileEntry fileEntry, ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(InputStream ret) {
                callback.onSuccess(ret);
            }

            @Override
            public void onSuccess(Object result) {
                complete((InputStream) result);
            }

            @Override
            public InputStream execute(GraphServiceClient graphClient) {
                return graphClient.drives()
                        .byDriveId(driveId)
                        .items()
                        .byDriveItemId(fileEntry.id)
                        .content()
                        .get();
            }
        });
    }

    /**
     * Makes two requests in turn, first the user profile and then the drive; if either fails, the
     * callback gets onError and no partial AccountInfo.
     */
    public void fetchAccountInfo(ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(AccountTask.AccountInfo accountInfo) {
                callback.onSuccess(accountInfo);
            }

            @Override
            public AccountTask.AccountInfo execute(GraphServiceClient graphClient) {
                // 사용자 기본 정보
                User user = null;
                try {
                    user = graphClient.me().get();
                } catch (Exception e) {
                    LogUtil.e("OneDriveGraphClient", "Failed to get user info: " + e.getMessage());
                    throw e;
                }

                // 드라이브 정보(용량 등)
                Drive drive = null;
                try {
                    drive = graphClient.me().drive().get();
                } catch (Exception e) {
                    LogUtil.e("OneDriveGraphClient", "Failed to get drive info: " + e.getMessage());
                    throw e;
                }

                return new AccountTask.AccountInfo(user, drive);
            }

            @Override
            public void onSuccess(Object result) {
                complete((AccountTask.AccountInfo) result);
            }
        });
    }

    /**
     * Returns the raw DriveItem children of item, expanded in one request; unlike
     * listFolderContents, there is no conversion to FileEntry, no thumbnail lookup and no null
     * check on the children list.
     */
    public void listChildren(CloudEntry item, ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(List<DriveItem> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((List<DriveItem>) result);
            }

            @Override
            public List<DriveItem> execute(GraphServiceClient graphClient) {
                return graphClient.drives()
                        .byDriveId(driveId)
                        .items()
                        .byDriveItemId(item.id)
                        .get((Consumer<DriveItemItemRequestBuilder.GetRequestConfiguration>) requestConfig -> {
                            requestConfig.queryParameters
                                    .expand = new String[]{"children"};
                        })
                        .getChildren();
            }
        });
    }

    /**
     * Renames by patching only the name. With conflictBehavior "fail", a name already used in the
     * same folder makes the service reject the request, which reaches onError; on success the
     * callback gets the updated DriveItem.
     */
    public void renameItem(String sourceItemId, String newName, ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(DriveItem result) {
                callback.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((DriveItem) result);
            }

            @Override
            public DriveItem execute(GraphServiceClient graphClient) {
                try {
                    // 이름 변경할 아이템의 정보
                    DriveItem updateItem = new DriveItem();
                    updateItem.setName(newName);

                    // 공통 설정
                    Map<String, Object> additionalData = new HashMap<>();

                    // 충돌 시 실패하도록 함
                    additionalData.put("@microsoft.graph.conflictBehavior", "fail");

                    updateItem.setAdditionalData(additionalData);
                    // 이름 변경 실행
                    return graphClient.drives()
                            .byDriveId(driveId)
                            .items()
                            .byDriveItemId(sourceItemId)
                            .patch(updateItem);

                } catch (Exception e) {
                    LogUtil.e("OneDriveGraphClient", "Failed to rename item: ", e);
                    throw e;
                }
            }
        });
    }

    public void uploadFile(
            final String folderPath,
            final File file,
            final String fullPath,
            final ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(DriveItem result) {
                callback.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((DriveItem) result);
            }

            @Override
            public DriveItem execute(GraphServiceClient graphClient) throws FileNotFoundException {
                // Addresses the target by a path relative to folderPath: folderPath "root" and
                // fullPath "docs/a.txt" give "root:/docs/a.txt:", which takes the place of an item
                // id in the request URL.
                String driveItemPath = folderPath + ":/" + fullPath + ":";
                // Opened before the try, so a missing file throws FileNotFoundException straight
                // to executeAsync, which reports it through onError.
                FileInputStream fileInputStream = new FileInputStream(file);

                // The whole file is sent as the content stream of a single PUT, and the callback
                // receives the resulting DriveItem.
                try {
                    // 파일 업로드
                    return graphClient.drives()
                            .byDriveId(driveId)
                            .items()
                            .byDriveItemId(driveItemPath)
                            .content()
                            .put(fileInputStream);
                } finally {
                    // The stream is closed whether the upload succeeds or throws; a failure to
                    // close is ignored so it cannot replace the upload's result or error.
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Requests a view-only link with anonymous scope, which can be opened without signing in; the
     * callback receives the Permission that describes the link.
     */
    public void createShareLink(String itemId, ResultCallback callback) {
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            public void complete(Permission result) {
                callback.onSuccess(result);
            }

            @Override
            public void onSuccess(Object result) {
                complete((Permission) result);
            }

            @Override
            public Permission execute(GraphServiceClient graphClient) {
                try {
                    CreateLinkPostRequestBody params = new CreateLinkPostRequestBody();
                    params.setType("view");
                    params.setScope("anonymous");

                    // 공유 링크 생성
                    return graphClient.drives()
                            .byDriveId(driveId)
                            .items()
                            .byDriveItemId(itemId)
                            .createLink()
                            .post(params);
                } catch (Exception e) {
                    LogUtil.e("OneDriveGraphClient", "Failed to delete item: ", e);
                    throw e;
                }
            }
        });
    }

    /** Copies the item into the folder parentId (the copy keeps its name). */
    public void copyItem(String itemId, String parentId, ResultCallback callback) {
        // The destination names both driveId and parentId, so the copy lands in the recorded
        // drive; the callback receives whatever copy().post returns, passed through without a
        // cast.
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public Object execute(GraphServiceClient graphClient) {
                ItemReference parent = new ItemReference();
                parent.setDriveId(driveId);
                parent.setId(parentId);
                CopyPostRequestBody body = new CopyPostRequestBody();
                body.setParentReference(parent);
                return graphClient.drives().byDriveId(driveId).items().byDriveItemId(itemId).copy().post(body);
            }
        });
    }

    /** Moves the item into the folder parentId. */
    public void moveItem(String itemId, String parentId, ResultCallback callback) {
        // Patches only parentReference, carrying the target folder id and no drive id, so the item
        // stays in the same drive and keeps its name; the callback receives the updated DriveItem.
        executeAsync(new GraphRequest() {
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public DriveItem execute(GraphServiceClient graphClient) {
                ItemReference parent = new ItemReference();
                parent.setId(parentId);
                DriveItem update = new DriveItem();
                update.setParentReference(parent);
                return graphClient.drives().byDriveId(driveId).items().byDriveItemId(itemId).patch(update);
            }
        });
    }
}
