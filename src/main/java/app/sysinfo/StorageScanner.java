/*
 * Collects storage paths on Android, either from mount tables or through reflection on the
 * platform storage manager. scan reads the external storage root and gathers vold block-device
 * mount points from /proc/mounts and dev_mount entries from /system/etc/vold.fstab. It then prunes
 * both lists so they are disjoint, exclude the root and hold only existing directories.
 * getMountPaths and getUsbStoragePaths return the results as arrays, or null when empty; the USB
 * getter first tries several fallbacks. The static finders call hidden StorageManager methods
 * through reflection and return a single path or null.
 */
package app.sysinfo;

import settings.AppSettings;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import org.test.flashtest.util.LogUtil;

public class StorageScanner {
    /**
     * Mount points from /proc/mounts; after scan, only those that vold.fstab also lists.
     */
    private ArrayList mountPaths;
    /**
     * Mount points from vold.fstab; after scan, only those not kept in mountPaths, plus any paths
     * added by the getUsbStoragePaths fallbacks.
     */
    private ArrayList usbPaths;
    /**
     * Canonical path of the external storage directory, which is excluded from both lists when
     * known.
     */
    private String externalRoot;

    private int scanCount;

    public StorageScanner() {
        mountPaths = new ArrayList();
        usbPaths = new ArrayList();

        scanCount = 0;
    }

    /**
     * if mount path and usb paths mismatched
     */
    private void pruneMismatched() {
        // The first pass keeps a mount path only if vold.fstab also lists it and it is not the
        // external root. The second pass uses the pruned mountPaths to drop those paths and the
        // root from usbPaths. For example, mounts [/mnt/sdcard, /mnt/ext], fstab [/mnt/sdcard,
        // /mnt/ext, /mnt/usb] and root /mnt/sdcard leave mountPaths [/mnt/ext] and usbPaths
        // [/mnt/usb]. The i-- after each remove rechecks the element that shifts into that slot.
        for (int i = 0; i < mountPaths.size(); i++) {
            String mntPath = (String) mountPaths.get(i);
            if (!usbPaths.contains(mntPath)) {
                mountPaths.remove(i--);
                continue;
            }

            if (externalRoot != null && externalRoot.length() > 0 && mntPath.equals(externalRoot)) {
                mountPaths.remove(i--);
                continue;
            }
        }

        for (int i = 0; i < usbPaths.size(); i++) {
            String mntPath = (String) usbPaths.get(i);
            if (mountPaths.contains(mntPath)) {
                usbPaths.remove(i--);
                continue;
            }

            if (externalRoot != null && externalRoot.length() > 0 && mntPath.equals(externalRoot)) {
                usbPaths.remove(i--);
                continue;
            }
        }
    }

    /**
     * Walks the VolumeInfo objects from the hidden getVolumes and returns the internal path of the
     * first one that is not primary, has type 0, is not visible and has state 2 or 3. As a side
     * effect it stores that volume's disk size in AppSettings.externalDiskSize; if that lookup
     * fails, the failure is logged and the path is still returned. Any other reflection failure
     * falls back to findUsbStoragePath, but finding no matching volume returns null without that
     * fallback.
     */
    public static String findVolumePath(Context mAppContext) {
        StorageManager storageManager = (StorageManager) mAppContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            Method isPrimaryMethod = volumeInfoClazz.getMethod("isPrimary");
            Method getType = volumeInfoClazz.getMethod("getType");
            Method isVisible = volumeInfoClazz.getMethod("isVisible");
            Method getInternalPathMethod = volumeInfoClazz.getMethod("getInternalPath");
            Method getVolumeState = volumeInfoClazz.getMethod("getState");
            Method getVolumeDescription = volumeInfoClazz.getMethod("getDescription");
            Method getVolumeId = volumeInfoClazz.getMethod("getId");

            List<Object> volumesList = (List<Object>) storageManager.getClass().getMethod("getVolumes")
                    .invoke(storageManager);
            for (int i = 0; i < volumesList.size(); i++) {
                boolean isPrimary = (boolean) isPrimaryMethod.invoke(volumesList.get(i));
                int type = (int) getType.invoke(volumesList.get(i));
                boolean isVisibleValue = (boolean) isVisible.invoke(volumesList.get(i));
                int state = (int) getVolumeState.invoke(volumesList.get(i));

                String desc = (String) getVolumeDescription.invoke(volumesList.get(i));

                File internalPath = (File) getInternalPathMethod.invoke(volumesList.get(i));
                if (internalPath != null && !isPrimary && type == 0 && !isVisibleValue && (state == 2 || state == 3)) {
                    String id = (String) getVolumeId.invoke(volumesList.get(i));
                    // get disk size
                    try {
                        Method diskMtd = volumeInfoClazz.getMethod("getDisk");
                        Object disk_obj = diskMtd.invoke(volumesList.get(i));
                        if (disk_obj != null) {
                            Class<?> DiskInfoClass = Class.forName("android.os.storage.DiskInfo");
                            Field f_size = DiskInfoClass.getField("size");
                            AppSettings.externalDiskSize = (Long) f_size.get(disk_obj);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    return internalPath.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            return findUsbStoragePath(mAppContext);
        }
        return null;
    }

    /**
     * Uses the older getVolumeList and returns the path of the first removable, non-primary volume
     * whose state is empty, mounted or mounted read-only and whose path contains "usb" in any
     * letter case. Any exception ends the search and returns null.
     */
    public static String findUsbStoragePath(Context mAppContext) {
        StorageManager storageManager = (StorageManager) mAppContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumesMethod = storageManager.getClass().getMethod("getVolumeList");
            Object[] volumes = (Object[]) getVolumesMethod.invoke(storageManager);
            Object volInfo;
            for (int i = 0; i < volumes.length; i++) {
                volInfo = volumes[i];
                boolean isRemoved = (boolean) volInfo.getClass().getMethod("isRemovable").invoke(volInfo);
                String label = (String) volInfo.getClass().getMethod("getUserLabel").invoke(volInfo);
                String state = (String) volInfo.getClass().getMethod("getState").invoke(volInfo);
                // An empty state is accepted as well as the two mounted states.
                if (TextUtils.isEmpty(state) || Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // next
                } else {
                    continue;
                }

                boolean isprimary = (boolean) volInfo.getClass().getMethod("isPrimary").invoke(volInfo);
                if (isprimary) {
                    continue;
                }

                if (!isRemoved) {
                    continue;
                }

                String path = (String) volInfo.getClass().getMethod("getPath").invoke(volInfo);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                if (path.toLowerCase().contains("usb")) {
                    return path;
                }
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    /**
     * A failure leaves externalRoot unchanged, which is null on a fresh instance; that turns off
     * the root exclusions and the log messages in the readers.
     */
    private void readExternalRoot() {
        try {
            externalRoot = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception e) {
        }
    }

    private void readProcMounts() {
        Scanner scanner = null;
        try {
            File mountsFile = new File("/proc/mounts");
            scanner = new Scanner(mountsFile);
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // Only vold-managed block devices count, and the second space-separated field is
                // the mount point; for example, "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0"
                // yields /mnt/sdcard.
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[1];

                    // Strips everything from the first colon to the end.
                    element = element.replaceAll(":.*$", "");
                    mountPaths.add(element);
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file leaves mountPaths empty; the log names the external root as the
            // assumed only mount point.
            if (externalRoot != null) {
                LogUtil.i(StorageScanner.class.getCanonicalName(),
                        e.getMessage() + ": assuming " + externalRoot + " is the only mount point");
            }
        } catch (Exception e) {
            // Other failures, such as a line with too few fields, stop the reading but keep the
            // entries already added.
            if (externalRoot != null) {
                LogUtil.e(StorageScanner.class.getCanonicalName(),
                        e.getMessage() + ": unknown exception while reading mounts file");
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory while reading the file is logged rather than propagated.
            LogUtil.e(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    private void readVoldFstab() {
        Scanner scanner = null;
        try {
            File voldFstab = new File("/system/etc/vold.fstab");
            scanner = new Scanner(voldFstab);
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // The third field is the mount point; for example, "dev_mount sdcard /mnt/sdcard
                // auto /devices/x" gives /mnt/sdcard.
                if (line.startsWith("dev_mount")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[2];
                    // drop anything after ':'
                    element = element.replaceAll(":.*$", "");
                    usbPaths.add(element);
                }
            }

        } catch (FileNotFoundException e) {
            if (externalRoot != null) {
                LogUtil.i(StorageScanner.class.getCanonicalName(),
                        e.getMessage() + ": assuming " + externalRoot + " is the only mount point");
            }
        } catch (Exception e) {
            if (externalRoot != null) {
                LogUtil.e(StorageScanner.class.getCanonicalName(),
                        e.getMessage() + ": unknown exception while reading mounts file");
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    private void removeMissingDirs() {
        // Drops entries that do not exist as directories; i-- rechecks the slot after each
        // removal.
        for (int i = 0; i < mountPaths.size(); i++) {
            String mountPath = (String) mountPaths.get(i);
            File mountPathFile = new File(mountPath);
            if (!mountPathFile.exists() || !mountPathFile.isDirectory()) {
                mountPaths.remove(i--);
            }
        }

        for (int i = 0; i < usbPaths.size(); i++) {
            String usbPath = (String) usbPaths.get(i);
            File usbPathFile = new File(usbPath);
            if (!usbPathFile.exists() || !usbPathFile.isDirectory()) {
                usbPaths.remove(i--);
            }
        }
    }

    /**
     * The order matters: externalRoot must be set before pruning, and pruning runs before the
     * existence check. The lists are appended to and never cleared here, so clearPaths has to run
     * before rescanning on the same instance.
     */
    public void scan() {
        readExternalRoot();
        readProcMounts();
        readVoldFstab();

        pruneMismatched();
        removeMissingDirs();

    }

    public String[] getMountPaths() {
        String[] sPaths = null;
        // Returns null rather than an empty array when nothing was found.
        if (mountPaths.size() > 0) {
            sPaths = new String[mountPaths.size()];
            mountPaths.toArray(sPaths);
        }
        return sPaths;
    }

    /**
     * When usbPaths is empty, tries three sources in turn, each only if the previous one found
     * nothing: environment variables whose names start with EXTERNAL_ADD_USB_STORAGE, then
     * /storage/UsbDriveA to F, then /storage/USBstorage1 to 4. Existing directories found this way
     * are added to usbPaths, so later calls return them without searching again. Returns null when
     * every source fails.
     */
    public String[] getUsbStoragePaths() {
        if (usbPaths.size() == 0) {
            try {
                Map<String, String> map = System.getenv();
                Iterator<String> iter = map.keySet().iterator();
                String key;
                // TreeSet drops duplicate values and iterates them in sorted order.
                TreeSet<String> externalKeySet = new TreeSet<String>();
                while (iter.hasNext()) {
                    key = iter.next();
                    if (key.startsWith("EXTERNAL_ADD_USB_STORAGE")) {
                        externalKeySet.add(map.get(key));

                    }
                }

                if (externalKeySet.size() > 0) {
                    File sdFile;
                    for (String path : externalKeySet) {
                        sdFile = new File(path);
                        if (sdFile.isDirectory()) {
                            usbPaths.add(sdFile.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (usbPaths.size() == 0) {
            String[] arr = {"/storage/UsbDriveA", "/storage/UsbDriveB", "/storage/UsbDriveC", "/storage/UsbDriveD",
                    "/storage/UsbDriveE", "/storage/UsbDriveF"};
            File sdFile;
            for (int i = 0; i < arr.length; i++) {
                sdFile = new File(arr[i]);
                if (sdFile.isDirectory()) {
                    usbPaths.add(sdFile.getAbsolutePath());
                }
            }
        }

        if (usbPaths.size() == 0) {
            String[] arr = {"/storage/USBstorage1", "/storage/USBstorage2", "/storage/USBstorage3",
                    "/storage/USBstorage4"};
            File sdFile;
            for (int i = 0; i < arr.length; i++) {
                sdFile = new File(arr[i]);
                if (sdFile.isDirectory()) {
                    usbPaths.add(sdFile.getAbsolutePath());
                }
            }
        }

        String[] sPaths = null;
        if (usbPaths.size() > 0) {
            sPaths = new String[usbPaths.size()];
            usbPaths.toArray(sPaths);
        }
        return sPaths;
    }

    /**
     * Empties both lists but keeps externalRoot.
     */
    public void clearPaths() {
        mountPaths.clear();
        usbPaths.clear();
    }
}
