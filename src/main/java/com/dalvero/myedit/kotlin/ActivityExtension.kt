/*
 * Extensions that check whether an Activity is still usable and pad a root view so its content
 * stays clear of the system bars.
 */
package com.dalvero.myedit.kotlin

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.dalvero.myedit.util.LogUtil

fun Activity?.isAlive(): Boolean {
    return !this.isDestroyedCompat()
}

/**
 * A null or finishing activity counts as destroyed. A NullPointerException raised during the check
 * is logged and also treated as destroyed, so isAlive then returns false.
 */
fun Activity?.isDestroyedCompat(): Boolean {
    try {
        if (this == null || this.isFinishing) {
            return true
        }
        return this.isDestroyed
    } catch (e: NullPointerException) {
        LogUtil.e(e)
        return true
    }
}

fun AppCompatActivity.self(): AppCompatActivity = this

fun AppCompatActivity.setupWindowInsets(
    root: View
) {
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        // 获取系统窗口 insets（状态栏、导航栏等）
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // 为根视图设置填充，以避免内容显示在系统栏后面
        // 顶部和底部的 padding 设置为 systemBars 的顶部和底部 inset
        v.updatePadding(
            left = 0,
            top = systemBars.top,
            right = 0,
            bottom = systemBars.bottom
        )

        // 返回处理过的 insets，以便其他子视图可以进一步处理或消费它们
        insets
    }
}
