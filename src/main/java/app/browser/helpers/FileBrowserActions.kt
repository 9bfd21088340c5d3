/*
 * Drives FileBrowserActivity's selection action mode and its bottom popup menu. ensureActionMode
 * starts the action mode once and keeps its title showing the selected count against the current
 * adapter's count. finishActionMode and the callback's destroy hook both clear the shared
 * actionMode field. showPopupMenu builds the entries and shows them in bottomMenuBar, then routes
 * the returned Int code through handleMenuItemClick to handleContextMenu.
 */
package app.browser.helpers

import android.graphics.drawable.BitmapDrawable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import dialog.ResultCallback2
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.NumberUtil
import app.dialog.MenuItem2

/**
 * FileBrowserActivity extension functions for the action mode and the popup menu
 */
fun org.test.flashtest.browser.FileBrowserActivity.ensureActionMode() {
    // A second call while a mode is active reuses it and only refreshes the title.
    if (actionMode == null) {
        actionMode = startSupportActionMode(object : ActionMode.Callback {
            // onActionItemClicked and onPrepareActionMode return false, so clicks are reported as
            // unhandled and the menu is left unchanged. onCreateActionMode returns true so the
            // mode starts.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean { return false }
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean { return true }
            // Runs however the mode ends. Clearing the field lets the next ensureActionMode start
            // a fresh mode, and forwardToTab runs only while selectMode is still set.
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
                if (selectMode) forwardToTab(13)
            }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean { return false }
        })
    }
    updateActionModeTitle()
}

fun org.test.flashtest.browser.FileBrowserActivity.buildPopupMenuItems(): ArrayList<MenuItem2> {
    val menuItems = ArrayList<MenuItem2>()
    // Each entry's second argument is an action code. 48, 49, 61, 51, 57, 59 and 60 are in
    // handleMenuItemClick's selection list, while 22 is not, so it receives the clicked item.
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_copy), 48, getMenuIcon(R.drawable.ic_action_copy_light, R.drawable.ic_action_copy_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_move), 49, getMenuIcon(R.drawable.ic_action_move_light, R.drawable.ic_action_move_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_sendto), 61, getMenuIcon(R.drawable.ic_action_share_light, R.drawable.ic_action_share_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_delete), 51, getMenuIcon(R.drawable.ic_action_delete_light, R.drawable.ic_action_delete_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_rename), 57, getMenuIcon(R.drawable.ic_action_rename_light, R.drawable.ic_action_rename_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_detail), 59, getMenuIcon(R.drawable.ic_action_detail_light, R.drawable.ic_action_detail_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_openas), 22, getMenuIcon(R.drawable.ic_action_open_light, R.drawable.ic_action_open_dark), null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_sendto_all), 60, getMenuIcon(R.drawable.ic_action_share_light, R.drawable.ic_action_share_dark), null))
    // These three entries have no icon. Code 53 is a selection action, while 52 and 55 get the
    // clicked item.
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_createzip), 53, null, null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null))
    menuItems.add(MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null))
    return menuItems
}

fun org.test.flashtest.browser.FileBrowserActivity.getMenuIcon(lightIconId: Int, darkIconId: Int): BitmapDrawable {
    // When lightTheme is false the dark icon id is used, and when it is true the light one. The
    // drawable must be a BitmapDrawable, or the cast throws ClassCastException.
    val iconId = if (!lightTheme) darkIconId else lightIconId
    return resources.getDrawable(iconId) as BitmapDrawable
}

fun org.test.flashtest.browser.FileBrowserActivity.getCurrentAdapterCount(): Int {
    // viewMode 0 reads listAdapter and any other value reads gridAdapter. A null adapter counts as
    // 0.
    return if (viewMode == 0) {
        if (listAdapter != null) listAdapter.count else 0
    } else {
        if (gridAdapter != null) gridAdapter.count else 0
    }
}

fun org.test.flashtest.browser.FileBrowserActivity.handleMenuItemClick(action: Int, item: model.FileItem?) {
    // Any Throwable from handleContextMenu is logged and swallowed here, so it does not reach the
    // menu callback.
    runCatching {
        // these actions work on the selection, not on the clicked item
        val targetItem = when (action) {
            // For example, code 48 with a clicked item still passes null, while code 22 passes the
            // item through.
            31, 51, 53, 57, 48, 49, 59, 60, 61 -> null
            else -> item
        }
        handleContextMenu(action, targetItem)
    }.fold(
        onSuccess = {},
        onFailure = { LogUtil.e(it) }
    )
}

fun org.test.flashtest.browser.FileBrowserActivity.refreshList() {
    bottomMenuBar.refresh()
}

fun org.test.flashtest.browser.FileBrowserActivity.finishActionMode(): Boolean {
    // Returns true only when a mode was active. The field is nulled right after finish, so a
    // following ensureActionMode starts a new mode.
    actionMode?.let {
        it.finish()
        actionMode = null
        return true
    }
    return false
}

fun org.test.flashtest.browser.FileBrowserActivity.showPopupMenu(item: model.FileItem?) {
    val menuItems = buildPopupMenuItems()
    bottomMenuBar.show(lightTheme, menuItems, this, object : ResultCallback2<Any?>() {
        override fun run(result: Any?) {
            // A null result does nothing. A non-null result is handled as an action code together
            // with the item captured when the menu was shown.
            val action = result as Int?
            action?.let { handleMenuItemClick(it, item) }
        }
    })
}

fun org.test.flashtest.browser.FileBrowserActivity.updateActionModeTitle() {
    if (actionMode != null) {
        // The title is itemCount, a slash, then the visible adapter's count, with both numbers
        // formatted by NumberUtil. With no active mode nothing happens.
        val title = NumberUtil.toThousandCommaText(itemCount.toLong()) + "/" + NumberUtil.toThousandCommaText(getCurrentAdapterCount().toLong())
        actionMode!!.setTitle(title)
    }
}
