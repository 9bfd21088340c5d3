/*
 * Turns a list of menu entries into icon-and-text popup rows. It appends one PopupItem per entry
 * to the list the caller passes in, in entry order. Each row keeps the entry's label and id. Its
 * icon is picked by matching the id against a fixed set of ids in one of two switch statements, a
 * black set and a white set, and the boolean flag chooses between them. Ids outside that set get
 * icon 0. Nothing here reads or changes shared state, so the only effect is the additions to
 * popupItems.
 */
package app.filelist3;

import android.content.Context;

import java.util.List;

import popupmenu.PopupEntry;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;

/**
 * Holds no fields, so one instance can serve any number of calls, and all output goes into the
 * list argument.
 */
public class PopupMenuBuilder {

    /**
     * Appends and never clears, so popupItems keeps whatever it held before, and calling twice
     * with the same entries gives each row twice. Both lists must be non-null, since the loop
     * iterates entries and calls add on popupItems.
     */
    public void buildPopupItems(Context context, boolean useDarkIcons, List<PopupEntry> entries, List<PopupItem> popupItems) {
        // The flag picks the whole drawable set once, not per entry: true gives the black 24dp
        // icons and false the white 36px ones. Both switches list the same seventeen ids, so an id
        // added to one must also be added to the other, or it falls to icon 0 under the other
        // flag.
        if (useDarkIcons) {
            for (PopupEntry entry : entries) {
                // Cases match on the entry id alone, never on its label. For example, an entry
                // with id 16 becomes a row with its own label, R.drawable.ic_edit_black_24dp and
                // 16.
                switch (entry.getId()) {
                    case 14:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_place_black_24dp, entry.getId()));
                        break;
                    case 15:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_photo_size_select_large_black_24dp, entry.getId()));
                        break;
                    case 16:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_edit_black_24dp, entry.getId()));
                        break;
                    case 17:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_panorama_black_24dp, entry.getId()));
                        break;
                    case 18:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_find_in_page_black_24dp, entry.getId()));
                        break;
                    case 19:
                        // This black-set case uses a drawable without the black_24dp suffix that
                        // most of its neighbours carry, and its white counterpart below is
                        // ic_broom_white_32.
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_broom , entry.getId()));
                        break;
                    case 20:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_text_fields_black_24dp, entry.getId()));
                        break;
                    case 21:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_folder_network, entry.getId()));
                        break;
                    case 22:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_scale_balance, entry.getId()));
                        break;
                    case 23:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_eyedropper, entry.getId()));
                        break;
                    case 24:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_palette_black_24dp, entry.getId()));
                        break;
                    // Case order does not matter in a switch, and 100, 11 and 12 sit after 24 in
                    // the white branch as well.
                    case 100:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_perm_data_setting_black_24dp, entry.getId()));
                        break;
                    case 11:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_photo_album_black_24dp, entry.getId()));
                        break;
                    case 12:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_local_movies_black_24dp, entry.getId()));
                        break;
                    case 27:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_monetization_on_black_24dp, entry.getId()));
                        break;
                    case 28:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_shield_24dp, entry.getId()));
                        break;
                    case 29:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_games_black_24dp, entry.getId()));
                        break;
                    // Unlisted ids such as 13, 25 or 26 land here. The id is passed as in the
                    // cases above, and 0 is never a valid resource id.
                    default:
                        popupItems.add(new PopupItem(entry.getLabel(), 0, entry.getId()));
                        break;
                }
            }
        } else {
            // Same walk over entries as above, and only the drawable names differ, mostly white
            // variants with a 36px suffix.
            for (PopupEntry entry : entries) {
                switch (entry.getId()) {
                    // Example: an id-14 entry here gets ic_place_white_24dp_36px, where the dark
                    // branch gave it ic_place_black_24dp.
                    case 14:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_place_white_24dp_36px, entry.getId()));
                        break;
                    case 15:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_photo_size_select_large_white_24dp_36px, entry.getId()));
                        break;
                    case 16:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_edit_white_24dp_36px, entry.getId()));
                        break;
                    case 17:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_panorama_white_24dp_36px, entry.getId()));
                        break;
                    case 18:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_find_in_page_white_24dp_36px, entry.getId()));
                        break;
                    case 19:
                        // The broom, folder-network and scale-balance icons use white_32 or
                        // white_36 suffixes instead of the 24dp_36px pattern, so their names
                        // cannot be derived from the black ones by one fixed rule.
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_broom_white_32, entry.getId()));
                        break;
                    case 20:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_text_fields_white_24dp_36px, entry.getId()));
                        break;
                    case 21:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_folder_network_white_36, entry.getId()));
                        break;
                    case 22:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_scale_balance_white_36, entry.getId()));
                        break;
                    case 23:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_eyedropper_white_36px, entry.getId()));
                        break;
                    case 24:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_palette_white_24dp_36px, entry.getId()));
                        break;
                    case 100:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_perm_data_setting_white_24dp_36px, entry.getId()));
                        break;
                    case 11:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_photo_album_white_24dp_36px, entry.getId()));
                        break;
                    case 12:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_local_movies_white_24dp_36px, entry.getId()));
                        break;
                    case 27:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_monetization_on_white_24dp_36px, entry.getId()));
                        break;
                    case 28:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_shield_white_36px, entry.getId()));
                        break;
                    case 29:
                        popupItems.add(new PopupItem(entry.getLabel(), R.drawable.ic_games_white_24dp_36px, entry.getId()));
                        break;
                    // Same fallback as the dark branch: text only, icon 0, and the id passed.
                    default:
                        popupItems.add(new PopupItem(entry.getLabel(), 0, entry.getId()));
                        break;
                }
            }
        }
    }
}
