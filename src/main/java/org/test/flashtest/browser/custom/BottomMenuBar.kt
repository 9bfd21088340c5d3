/*
 * Shows a slide-up bar of menu buttons along the bottom of a file browser screen, with a More
 * popup for items that don't fit. show() stores the items, callback and activity, splits the items
 * by width into buttons and overflow, builds the button views, and then, in a posted runnable,
 * hides the activity's floating button and slides the bar in. A tap on a button or a popup row
 * passes the item's id to the stored callback. hideMenu() closes the popup, restores the floating
 * button and slides the bar out. The shared state is cleared only when that slide-out ends or the
 * view is detached, so refresh() has something to reuse only until then.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Environment
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import model.FileItem
import app.dialog.MenuItem2
import dialog.ResultCallback2

import org.dalvero.zipperplus7v2.R
import org.test.flashtest.browser.FileBrowserActivity
import org.test.flashtest.customview.CircleButton
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.UIControlUtil

class BottomMenuBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var menuContainer: LinearLayout
    /**
     * Becomes true when the slide-in starts, not when show() is called, and false only when the
     * slide-out ends, so show() during a slide-out returns early.
     */
    private var menuShown = false

    /**
     * allItems holds everything passed to show(); splitItemsByWidth() divides it into
     * visibleItems, drawn as buttons, and overflowItems, listed in the More popup before the
     * selection-based entries.
     */
    private var allItems: List<MenuItem2> = emptyList()
    private var visibleItems: List<MenuItem2> = emptyList()
    private var overflowItems: List<MenuItem2> = emptyList()
    private var hasMoreButton: Boolean = false

    /**
     * Callback, activity and activityButton belong to one showing and are nulled when the hide
     * animation ends or the view is detached.
     */
    private var callback: ResultCallback2<Any?>? = null
    private var activity: FileBrowserActivity? = null
    /**
     * Read by pickThemeResource() only while views are built, so a change appears only after the
     * next rebuild.
     */
    var lightThemeMode = false

    /**
     * Cleared on every hideMenu() call, even when the bar is not showing.
     */
    var longClickedItem: FileItem? = null

    private val animationDuration = 250L
    /**
     * Shared by the show and hide animations; each new animation cancels the previous one so two
     * never drive translationY at once.
     */
    private var animator: ValueAnimator? = null

    private var pendingIndex: Int = 0

    /**
     * The floating button hidden while the bar is up, kept so hideMenu() can make it visible
     * again.
     */
    private var activityButton: CircleButton? = null

    /**
     * The popup currently open, used by the More button's toggle and closed on hide, on row click
     * and on detach.
     */
    private var popupWindow: PopupWindow? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.fb_view_bottom_menu_bar, this, true)
        findMenuContainer()
        // Starts GONE; show() makes it VISIBLE before the slide-in so the container gets laid out
        // and has a height to animate.
        visibility = GONE
    }

    private fun findMenuContainer() {
        menuContainer = findViewById<LinearLayout>(R.id.menuContainer)!!
    }

    fun hideMenu(){
        longClickedItem = null

        // Nothing to undo when the bar isn't showing; the state reset itself happens in the
        // slide-out's end listener.
        if(!menuShown){
            return
        }

        // Dismiss any existing popup window
        try {
            popupWindow?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "Error dismissing popup: ${e.message}")
        }
        // Dropped even if dismiss() threw, so the next More tap builds a new popup instead of
        // toggling an old one.
        popupWindow = null

        // Show the activity button again
        showActivityButton()

        hideMenuAnimated()
    }

    fun show(lightThemeMode: Boolean, items: List<MenuItem2>, activity: FileBrowserActivity, menuCallback: ResultCallback2<Any?>) {
        // Repeated calls while the bar is up are ignored, and their items and callback are not
        // applied.
        if (menuShown) return

        // viewMode 0 reads listView's width and any other value reads gridView's; a missing view
        // gives 0.
        val width = if (activity.viewMode == 0) {
            activity.listView?.width ?: 0
        } else {
            activity.gridView?.width ?: 0
        }

        this.lightThemeMode = lightThemeMode
        this.allItems = items
        this.callback = menuCallback
        this.activity = activity
        visibility = VISIBLE

        // With a known width the buttons are built now and only the slide-in waits; with width 0
        // the split waits too and then uses this bar's own width after layout.
        if (width > 0) {
            splitItemsByWidth(width)
            rebuildMenuItems()
            post { onDeferredShow(activity) }
        } else {
            post { onDeferredShowWithWidth(activity) }
        }
    }

    /**
     * Creates a "More..." button for bottom menu
     */
    private fun createMoreButton(): View {
        val inflater = LayoutInflater.from(context)
        // Inflated from the same layout as the regular buttons so the More button matches them.
        val spot = inflater.inflate(R.layout.fb_item_bottom_menu, menuContainer, false)

        val icon = spot.findViewById<ImageView>(R.id.menuIcon)!!
        val title = spot.findViewById<TextView>(R.id.menuText)!!

        icon.setImageResource(pickThemeResource(R.drawable.ic_action_more_light, R.drawable.ic_action_more_dark))
        title.text = context.getString(R.string.popup_menuitem_more)

        spot.setOnClickListener { onMoreButtonClicked(it) }
        return spot
    }

    /**
     * Shows popup menu for overflow items
     */
    private fun showMorePopup(anchorView: View) {
        // Check if the activity is still valid
        if (ActivityUtil.isActivityDestroyed(activity)) {
            // The popup is not built when the stored activity is reported destroyed.
            LogUtil.e(LOG_TAG, "Cannot show popup: Activity is not valid")
            return
        }

        // Toggle: if popup is already showing, dismiss it
        if (popupWindow?.isShowing == true) {
            // A second tap on More closes the open popup instead of stacking another.
            popupWindow?.dismiss()
            return
        }

        // Get activity-specific menu items
        val activityMenuItems = buildActivityMenuItems()

        // Combine overflow items with activity-specific items
        val itemsToShow = overflowItems + activityMenuItems

        // Rows are the overflow buttons first, then the entries built from the current selection.
        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.fb_popup_more_menu, null)
        val popupMenuContainer = popupView.findViewById<LinearLayout>(R.id.popupMenuContainer)!!

        // Add all menu items
        itemsToShow.forEach { item ->
            val itemView = createPopupItemView(item)
            popupMenuContainer.addView(itemView)
        }

        // Calculate popup dimensions - allow up to 60% of screen height for scrolling
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // The content is measured with unspecified width and at most 60% of screen height, and the
        // window is created with that capped height.
        val maxPopupHeight = (screenHeight * 0.6).toInt()

        popupView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(maxPopupHeight, MeasureSpec.AT_MOST)
        )

        val popupHeight = popupView.measuredHeight.coerceAtMost(maxPopupHeight)
        val popupWidth = popupView.measuredWidth

        // Create popup window
        val window = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT, // Let width wrap content
            popupHeight,
            true // focusable
        ).apply {
            elevation = 8f // Shadow/elevation
        }

        // The drawable's left and top padding, if it is an InsetDrawable, is read so the window
        // position can be shifted by it.
        val insetDarkDrawable = UIControlUtil.getDialogDarkBackDrawable(context)
        var atLeft = 0
        var atTop = 0
        // Try to use the dark dialog background and take its insets into account
        val setupError = runCatching {
            if(insetDarkDrawable != null){
                window.setBackgroundDrawable(insetDarkDrawable)
                if(insetDarkDrawable is InsetDrawable){
                    val rt = Rect()
                    if(insetDarkDrawable.getPadding(rt)){
                        atTop = rt.top
                        atLeft = rt.left
                    }
                }
            }
        }.exceptionOrNull()
        // Null when the dark drawable is missing or setting it threw; in both cases the window
        // gets a plain theme color instead.
        val appliedDrawable: Drawable? = if (setupError != null) {
            LogUtil.e(setupError)
            null
        } else {
            insetDarkDrawable
        }

        // Fall back to the theme's background color
        if(appliedDrawable == null){
            val typedValue = TypedValue()
            // Resolves the theme's colorBackground; typedValue.data holds the color when the
            // attribute is a color value.
            context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true)
            val color = typedValue.data
            val backDrawable = ColorDrawable(color)
            window.setBackgroundDrawable(backDrawable)
        }

        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]

        // padding is a 3dp gap between anchor and popup. Example with no insets: an anchor at
        // x=900, 100 wide, and a 400px popup give popupX = 900+100-400 = 600, lining up the right
        // edges.
        val padding = ScreenUtil.convertDpToPixel(3f).toInt()
        // Calculate popup position (horizontal) - align right edge of popup with right edge of anchor
        var popupX = anchorX + anchorView.width - popupWidth + atLeft

        // Adjust if popup would go off left edge
        if (popupX < atLeft) {
            popupX = atLeft
        }

        // Adjust if popup would go off right edge
        if (popupX + popupWidth > screenWidth + atLeft) {
            popupX = screenWidth - popupWidth + atLeft
        }

        // Calculate vertical position (try to show above anchor first)
        var popupY = anchorY - popupHeight + atTop - padding

        // If there's not enough space above, show below anchor
        if (popupY < atTop) {
            // Example: anchorY=300 and popupHeight=500 give a negative popupY, so the popup goes
            // below the anchor, then moves up if its bottom would pass screenHeight.
            popupY = anchorY + anchorView.height - atTop + padding
            // But if that goes off screen, clamp it to the bottom of the screen
            if (popupY + popupHeight > screenHeight + atTop) {
                popupY = screenHeight - popupHeight + atTop
            }
        }

        // Show popup at calculated position
        window.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupX, popupY)
        // Kept so the toggle, row clicks, hideMenu() and detach can close it.
        popupWindow = window
    }

    /**
     * Creates a single popup menu item view
     */
    private fun createPopupItemView(item: MenuItem2): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.fb_item_popup_menu, null)
        val textView = itemView.findViewById<TextView>(R.id.popupMenuText)!!
        textView.text = item.title

        // Each row keeps its own item, so the click handler knows which id to send after closing
        // the popup.
        itemView.setOnClickListener { onPopupItemClicked(item, it) }
        return itemView
    }

    /**
     * Pick theme-specific resource
     */
    private fun pickThemeResource(lightResId: Int, darkResId: Int): Int {
        return if (lightThemeMode) lightResId else darkResId
    }

    /**
     * Hides the activity's FAB button if it has one
     */
    private fun hideActivityButton(activity: FileBrowserActivity) {
        // Only the active tab's fabButton is touched; with no active tab or no button,
        // activityButton stays as it was.
        val activityTab = activity.activeTabActivity
        if (activityTab != null) {
            activityTab.fabButton?.run {
                visibility = INVISIBLE
                activityButton = this
            }
        }
    }

    /**
     * Shows the activity's FAB button if it was hidden
     */
    private fun showActivityButton() {
        // Does nothing when no button was hidden.
        activityButton?.visibility = VISIBLE
    }

    /**
     * Builds activity-specific menu items for the popup based on current selected items
     */
    private fun buildActivityMenuItems(): List<MenuItem2> {
        val items = mutableListOf<MenuItem2>()

        // Without a stored activity, or with an empty selection, the popup shows only the overflow
        // buttons.
        val activity = activity ?: return items // Activity needed to get selected items
        val selectedItems = activity.getItemList()
        if (selectedItems.isEmpty()) return items

        // These checks compare mediaType, or its bits under mask 0xf0, with fixed values; one
        // matching item is enough for the any checks, while allQ1 and allQ2 need every selected
        // item to have that type.
        val hasZipOrRar = selectedItems.any {
            it.mediaType.and(0xf0) == 0x50 || it.mediaType.and(0xf0) == 0x80 || it.mediaType == 35
        }
        val hasImages = selectedItems.any { it.mediaType.and(0xf0) == 0x10 }
        val allQ1 = selectedItems.all { it.type == 1 }
        val allQ2 = selectedItems.all { it.type == 2 }

        if (hasZipOrRar) {
            // Entries are added in a fixed order, and id 82 is added once by whichever block
            // qualifies first. Example: a selection of only type-1 items that pass the image check
            // gives 31, 82, 87, 30, 28, 54, 58, then possibly 62.
            items.add(MenuItem2(context.getString(R.string.popup_menitem_extractzip), 56, null, null))
            items.add(MenuItem2(context.getString(R.string.popup_menitem_see_content_zip), 81, null, null))
            items.add(MenuItem2(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
        }
        if (hasImages) {
            items.add(MenuItem2(context.getString(R.string.popup_menitem_imgresize), 31, null, null))
            if (!hasZipOrRar) {
                items.add(MenuItem2(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
            }
        }
        if (allQ1) {
            items.add(MenuItem2(context.getString(R.string.fun_text_editor), 87, null, null))
            items.add(MenuItem2(context.getString(R.string.popup_menitem_hexviewer), 30, null, null))
        }
        if (allQ2) {
            items.add(MenuItem2(context.getString(R.string.popup_menitem_bookmark), 29, null, null))
            items.add(MenuItem2(context.getString(R.string.tooltip_media_scan), 88, null, null))
            items.add(MenuItem2(context.getString(R.string.popup_menitem_prohibitmediascan), 26, null, null))
        }
        // The shortcut entry is added for every non-empty selection.
        items.add(MenuItem2(context.getString(R.string.popup_menitem_shortcut), 28, null, null))
        if (allQ1) {
            items.add(MenuItem2(context.getString(R.string.popup_menitem_batchfilerename), 54, null, null))
            items.add(MenuItem2(context.getString(R.string.popup_menitem_batchfilerename2), 58, null, null))
        }
        try {
            // The entry with id 62 needs the current directory's path to start with the external
            // storage root path; an exception is logged and the list is returned without it.
            val currentDir = activity.currentDir
            if (currentDir != null) {
                val currentDirPath = currentDir.absolutePath
                val externalRoot = Environment.getExternalStorageDirectory().absolutePath
                if (currentDirPath.startsWith(externalRoot)) {
                    items.add(MenuItem2(context.getString(R.string.to_hidden_cabinet), 62, null, null))
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        return items
    }

    private fun rebuildMenuItems() {
        // Old views are removed first so repeated rebuilds from refresh() don't duplicate buttons.
        menuContainer.removeAllViews()

        // Always add visible items
        visibleItems.forEach { menuContainer.addView(createMenuItemView(it)) }

        // Add "More..." button if needed
        if (hasMoreButton) {
            val moreButton = createMoreButton()
            menuContainer.addView(moreButton)
        }
    }

    private fun splitItemsByWidth(containerWidth: Int) {
        // Calculate how many items can fit based on container width
        // Assume each button is about 60dp wide
        val buttonWidthDp = 60f
        val buttonWidthPx = ScreenUtil.convertDpToPixel(buttonWidthDp).toInt()
        // Example at 3 px per dp: 60dp is 180px, and a 1080px bar gives 6, capped to 5. A width
        // under 180px gives 0, raised to 1. A zero width or zero button size falls back to 5.
        val maxVisibleItems = minOf(if (buttonWidthPx > 0 && containerWidth > 0) {
            (containerWidth / buttonWidthPx).coerceAtLeast(1)
        } else {
            5 // Default to showing 5 items
        }, 5).coerceAtLeast(1) // Ensure reasonable bounds

        // The "More..." button is always shown; items that don't fit go to its popup
        if (allItems.size >= maxVisibleItems && maxVisibleItems > 1) {
            hasMoreButton = true
            val actualVisibleCount = maxVisibleItems - 1 // Reserve space for "More..." button
            visibleItems = allItems.take(actualVisibleCount)
            overflowItems = allItems.drop(actualVisibleCount)
        } else {
            // All items fit, or there's not enough space to show any items
            hasMoreButton = true
            // More is still added here; with 3 items and a limit of 5, all 3 are buttons and the
            // popup holds only the selection-based entries. With a limit of 1, every item goes to
            // the popup.
            if(maxVisibleItems > 1) {
                visibleItems = allItems
                overflowItems = emptyList()
            } else {
                // Not enough space to show any items, so show only "More..." button
                visibleItems = emptyList()
                overflowItems = allItems
            }
        }
    }

    private fun createMenuItemView(item: MenuItem2): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.fb_item_bottom_menu, menuContainer, false)
        val icon = itemView.findViewById<ImageView>(R.id.menuIcon)!!
        val text = itemView.findViewById<TextView>(R.id.menuText)!!

        // Use custom drawable from item, or fallback to ic_action_bar
        if (item.icon != null) {
            icon.setImageDrawable(item.icon)
        } else {
            icon.setImageResource(pickThemeResource(R.drawable.ic_action_bar_light, R.drawable.ic_action_bar_dark))
        }
        text.text = item.title

        // A bottom button doesn't hide the bar; it only passes the id to the callback.
        itemView.setOnClickListener { onBottomItemClicked(item) }
        return itemView
    }

    private fun onDeferredShow(activity: FileBrowserActivity) {
        hideActivityButton(activity)
        showMenu()
    }

    private fun onDeferredShowWithWidth(activity: FileBrowserActivity) {
        // Runs after layout, so it uses this bar's own width rather than the activity's list
        // width.
        splitItemsByWidth(width)
        rebuildMenuItems()
        hideActivityButton(activity)
        showMenu()
    }

    private fun showMenu() {
        // Puts the container one full height below its resting place, so the animation slides it
        // up into view.
        menuContainer.translationY = menuContainer.height.toFloat()
        showMenuAnimated()
        menuShown = true
    }

    // Animation methods
    private fun showMenuAnimated() {
        animator?.cancel()
        // The fraction runs from 1 to 0 and is multiplied by the container height each frame, so a
        // 150px container moves from 150 to 0 over 250 ms.
        animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()
            addUpdateListener { onShowAnimationUpdate(it) }
            start()
        }
    }

    private fun onShowAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        menuContainer.translationY = menuContainer.height * value
    }

    private fun hideMenuAnimated() {
        animator?.cancel()
        // Runs from 0 to 1, sliding the container down by its own height.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()
            addUpdateListener { onHideAnimationUpdate(it) }
            addListener(object : AnimatorListenerAdapter() {
                // ValueAnimator also calls onAnimationEnd after a cancel, as from
                // onDetachedFromWindow. Only at this point does the bar count as hidden and can be
                // shown again.
                override fun onAnimationEnd(animation: Animator) {
                    visibility = GONE
                    menuShown = false
                    menuContainer.removeAllViews()
                    allItems = emptyList()
                    visibleItems = emptyList()
                    overflowItems = emptyList()
                    callback = null
                    activity = null
                    activityButton = null
                    pendingIndex = 0
                }
            })
            start()
        }
    }

    private fun onHideAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        menuContainer.translationY = menuContainer.height * value
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cleanup to prevent leaks
        animator?.cancel()
        animator = null

        // Dismiss popup window if showing
        try {
            popupWindow?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "Error dismissing popup in onDetachedFromWindow: ${e.message}")
        }
        popupWindow = null

        // Nulled so the detached view keeps no reference to the activity or its callback.
        callback = null
        activity = null
        activityButton = null
        pendingIndex = 0
    }

    // Click handlers
    private fun onBottomItemClicked(item: MenuItem2) {
        // Does nothing once the callback was cleared by a finished hide or a detach.
        callback?.run(item.id)
    }

    private fun onMoreButtonClicked(view: View) {
        showMorePopup(view)
    }

    private fun onPopupItemClicked(item: MenuItem2, view: View) {
        // Closes the popup before sending the id; the bar itself stays up.
        popupWindow?.dismiss()
        callback?.run(item.id)
    }

    /** Shows the bar again with the items and callback it was last shown with. */
    fun refresh() {
        // Needs the activity and callback from the last show(); after a finished hide or a detach
        // both are null and refresh() returns.
        val a = activity ?: return
        val cb = callback ?: return
        if (visibility == VISIBLE) {
            // While shown, only the split and buttons are redone for the current width, with no
            // animation. If the bar is VISIBLE but the slide-in hasn't started, show() is called
            // again with the stored values.
            if (menuShown) {
                splitItemsByWidth(width)
                rebuildMenuItems()
            } else {
                show(lightThemeMode, allItems, a, cb)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "BottomMenuBar"
    }
}
