/*
 * Holds the file list's sort choices and turns them into a FileSortOrder. loadSettings reads every
 * option from AppPrefs into the public fields and then builds fSortOption through applySort
 * without writing anything back. getSortOption returns that built order. It is null until
 * loadSettings has run with a type that applySort accepts.
 */
package browserui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist2.BaseFileListFragment;

import callback.FileSortOrder;

import prefs.AppPrefs;

public class SortSettings extends ActivityHolder {

    public FileSortOrder fSortOption;
    public boolean useFolderSortOption = false;
    public boolean folderNameAscend = false;
    public boolean folderNameNaturalSort = false;

    public int sortType;
    public boolean sortAscend;
    public boolean separateFolders;
    public boolean folderUpFirst;
    public boolean naturalSort;

    public SortSettings(BaseFileListFragment activity, RecyclerView mRecycler) {
        super(activity, mRecycler);
    }

    /**
     * Some flags are overridden according to the type. Type 32 keeps the natural sort flag. Types
     * 33 and 34 force it off. Type 35 also forces separate folders on. Type 36 builds a fixed
     * type-32 order with folders first and ascending, and clears the folder-name options. Any
     * other type returns at once, which leaves fSortOption and the stored prefs as they were.
     */
    private void applySort(Context ctx, int type, boolean ascend,
                           boolean separate, boolean folderup, boolean natural, boolean useFolderSort, boolean folderNameAsc,
                           boolean folderNameNatural, boolean applyChange) {
        switch (type) {
            case 32:
                fSortOption = FileSortOrder.create(32, separate, folderup, ascend, natural, useFolderSort, folderNameAsc,
                        folderNameNatural);
                break;
            case 33:
                fSortOption = FileSortOrder.create(33, separate, folderup, ascend, false, useFolderSort, folderNameAsc,
                        folderNameNatural);
                break;
            case 34:
                fSortOption = FileSortOrder.create(34, separate, folderup, ascend, false, useFolderSort, folderNameAsc,
                        folderNameNatural);
                break;
            case 35:
                fSortOption = FileSortOrder.create(35, true, folderup, ascend, false, useFolderSort, folderNameAsc,
                        folderNameNatural);
                break;
            case 36:
                useFolderSort = false;
                folderNameAsc = false;
                folderNameNatural = false;
                fSortOption = FileSortOrder.create(32, true, true, true, false, false, false, false);
                break;
            default:
                return;
        }

        // The requested type is stored as given, so 36 is saved as 36 and not as the 32 it builds.
        // For type 36, the three folder options are saved as false.
        if (applyChange) {
            AppPrefs.getInstance().setSortType(ctx, type);
            AppPrefs.getInstance().setSortAsc(ctx, ascend);
            AppPrefs.setBooleanPref(ctx, "SORT_BASE_SEPARATE_KEY", separate);
            AppPrefs.setBooleanPref(ctx, "SORT_BASE_FOLDERUP_KEY", folderup);
            AppPrefs.setBooleanPref(ctx, "SORT_NATURAL_SORT_KEY", natural);

            AppPrefs.setBooleanPref(ctx, "SORT_USE_FOLDER_SORT_OPT", useFolderSort);
            AppPrefs.setBooleanPref(ctx, "SORT_FOLDER_NAME_ASCEND", folderNameAsc);
            AppPrefs.setBooleanPref(ctx, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNameNatural);
        }
    }

    public FileSortOrder getSortOption() {
        return fSortOption;
    }

    public void loadSettings(Context ctx) {
        // With nothing stored, type 36 is used, which gives the fixed default order in applySort.
        sortType = AppPrefs.getInstance().getSortType(ctx, 36);
        sortAscend = AppPrefs.getInstance().getSortAsc(ctx, true);
        separateFolders = AppPrefs.getBooleanOr(ctx, "SORT_BASE_SEPARATE_KEY", true);
        folderUpFirst = AppPrefs.getBooleanOr(ctx, "SORT_BASE_FOLDERUP_KEY", true);
        naturalSort = AppPrefs.getBooleanOr(ctx, "SORT_NATURAL_SORT_KEY", false);
        useFolderSortOption = AppPrefs.getBooleanOr(ctx, "SORT_USE_FOLDER_SORT_OPT", false);

        folderNameAscend = AppPrefs.getBooleanOr(ctx, "SORT_FOLDER_NAME_ASCEND", false);
        folderNameNaturalSort = AppPrefs.getBooleanOr(ctx, "SORT_FOLDER_NAME_NATUARAL_SORT", false);

        applySort(ctx, sortType, sortAscend, separateFolders, folderUpFirst, naturalSort, useFolderSortOption,
                folderNameAscend, folderNameNaturalSort, false);
    }

}
