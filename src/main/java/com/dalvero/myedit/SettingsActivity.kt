/*
 * Shows the editor's settings screen: each control is first loaded from Pref, then a listener
 * writes the user's change straight back to Pref. The switch, seek bar and color listeners also
 * set hasChanges when they actually alter a value. That flag survives recreation through the
 * saved-instance bundle and decides whether the screen finishes with RESULT_OK for the caller. A
 * background image is chosen through two chained launchers: the content picker passes its Uri to
 * startCropActivity, and the crop launcher receives UCrop's result. Reset restores defaults
 * through PreferenceUtil, then refreshUI redraws the controls from Pref.
 */
package com.dalvero.myedit

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dalvero.myedit.databinding.ActivitySettingsBinding
import com.dalvero.myedit.filebrowser.ColorPickerDialog
import com.dalvero.myedit.kotlin.setupWindowInsets
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import com.yalantis.ucrop.UCrop

class SettingsActivity : AppCompatActivity() {
    lateinit var binding: ActivitySettingsBinding

    /**
     * True once any setting has been changed on this screen; it is only ever set to true here, and
     * it is read when the screen closes to choose the result code.
     */
    var hasChanges = false

    /**
     * Both launchers are registered in property initializers, so registration happens while the
     * activity is constructed, before it starts, as the result API requires. GetContent yields a
     * null Uri when the user backs out, and then nothing happens.
     */
    val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { startCropActivity(it) }
        }

    val cropImageLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when {
                // Only the success and UCrop error codes are handled; any other code, such as a
                // cancelled crop, is ignored. Both branches expect the result Intent to be
                // present.
                result.resultCode == RESULT_OK -> {
                    val resultUri = UCrop.getOutput(result.data!!)
                    resultUri?.let { saveBackgroundImage(it) }
                }

                result.resultCode == UCrop.RESULT_ERROR -> {
                    val error = UCrop.getError(result.data!!)
                    Toast.makeText(this, "Crop error: ${error?.message}", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

    /**
     * Used by the toolbar's up button; with no changes no result is set, so the caller sees the
     * default cancelled result.
     */
    private fun finishWithResult() {
        if (hasChanges) setResult(RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // The result must be set before the default handling finishes the activity
        if (hasChanges) setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the flag across configuration changes so a rotated screen still reports RESULT_OK
        // for changes made before rotation.
        outState.putBoolean("hasChanges", hasChanges)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is restored before any listener is attached, so a fresh start begins false and
        // a recreated screen keeps its earlier value.
        hasChanges = savedInstanceState?.getBoolean("hasChanges", false) ?: false
        // Pref must be initialised before the setup calls below read it to fill the controls.
        PreferenceUtil.init(this)
        enableEdgeToEdge()
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = getString(R.string.action_settings)
        }

        // Apply WindowInsets to avoid overlap with edge-to-edge mode
        setupWindowInsets(binding.root)

        // The setup calls each set a control's current value before attaching its listener, so
        // filling the screen does not count as a user change.
        setupEncodingSpinner()
        setupEditorSettings()
        setupFontPicker()
        setupFontSizeSeekBar()
        setupFontColorPicker()
        setupLineNumberColorPicker()
        setupBackgroundSettings()
        setupLineNumberBackgroundColorPicker()
        setupLineDividerColorPicker()
        setupBackgroundImagePicker()
        setupResetButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finishWithResult()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setupEncodingSpinner() {
        val encodingCaptions = resources.getStringArray(R.array.encoding_captions)
        val encodingValues = resources.getStringArray(R.array.encoding_values)

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            encodingCaptions
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerDefaultEncoding.adapter = adapter

        // indexOf gives -1 when the stored encoding is not in the values array, and takeIf turns
        // that into null so the spinner falls back to the first entry.
        val selectedIndex = encodingValues.indexOf(Pref.defaultFileEncoding).takeIf { it >= 0 }
            ?: 0

        binding.spinnerDefaultEncoding.setSelection(selectedIndex)

        binding.spinnerDefaultEncoding.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: android.view.View?,
                    position: Int,
                    id: Long
                ) {
                    // Captions and values are parallel arrays, so the spinner position indexes the
                    // matching value. This listener does not set hasChanges.
                    Pref.defaultFileEncoding = encodingValues[position]
                }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                    // No action needed when nothing is selected
                }
            }
    }

    // =========================================================================
    // 各設定項目のセットアップ
    // =========================================================================


    private fun setupEditorSettings() {
        // 読み取り専用モードスイッチ
        binding.switchReadOnly.isChecked = Pref.isReadOnlyMode
        // Every switch follows one pattern: compare with the stored value and write only on a real
        // difference. Programmatic isChecked assignments, such as those in refreshUI, then leave
        // Pref and hasChanges unchanged, because Pref already holds the new value.
        binding.switchReadOnly.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.isReadOnlyMode != isChecked) {
                Pref.isReadOnlyMode = isChecked
                hasChanges = true
            }
        }

        // ワードラップスイッチ
        binding.switchWordWrap.isChecked = Pref.isWordWrapEnabled
        binding.switchWordWrap.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.isWordWrapEnabled != isChecked) {
                Pref.isWordWrapEnabled = isChecked
                hasChanges = true
            }
        }

        // 行番号表示スイッチ
        binding.switchLineNumber.isChecked = Pref.isLineNumberEnabled
        binding.switchLineNumber.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.isLineNumberEnabled != isChecked) {
                Pref.isLineNumberEnabled = isChecked
                hasChanges = true
            }
        }

        // バックアップ作成スイッチ
        binding.switchCreateBackup.isChecked = Pref.createBackupFile
        // Turning backup creation on or off also forces auto-backup to the same state. Setting
        // switchAutoBackup.isChecked fires that switch's listener while Pref.autoBackupEnabled
        // still differs, so its listener stores the value and updates the interval row's
        // visibility before the next line writes Pref again.
        binding.switchCreateBackup.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.createBackupFile != isChecked) {
                Pref.createBackupFile = isChecked
                hasChanges = true
                // The auto-backup row is shown only while backup creation is enabled.
                updateAutoBackupVisibility(isChecked)
                if (isChecked) {
                    // バックアップ作成が有効化された場合、自動保存も自動的に有効化
                    binding.switchAutoBackup.isChecked = true
                    Pref.autoBackupEnabled = true
                } else {
                    // バックアップ作成が無効化された場合、自動保存も自動的に無効化
                    binding.switchAutoBackup.isChecked = false
                    Pref.autoBackupEnabled = false
                }
            }
        }
        // Applies the initial visibility to match the stored value, because the listener above
        // runs only on later changes.
        updateAutoBackupVisibility(Pref.createBackupFile)

        // 自動保存スイッチ
        binding.switchAutoBackup.isChecked = Pref.autoBackupEnabled
        binding.switchAutoBackup.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.autoBackupEnabled != isChecked) {
                Pref.autoBackupEnabled = isChecked
                hasChanges = true
                updateBackupIntervalVisibility(isChecked)
            }
        }
        // Same for the interval row, which depends on auto-backup rather than on backup creation.
        updateBackupIntervalVisibility(Pref.autoBackupEnabled)
        // 自動保存間隔SeekBar
        setupBackupIntervalSeekBar()

        // 雪エフェクトスイッチ
        binding.switchSnowEffect.isChecked = Pref.isSnowEffectEnabled
        binding.switchSnowEffect.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.isSnowEffectEnabled != isChecked) {
                Pref.isSnowEffectEnabled = isChecked
                hasChanges = true
            }
        }

        // ピンチズームスイッチ
        binding.switchPinchZoom.isChecked = Pref.isPinchZoomEnabled
        binding.switchPinchZoom.setOnCheckedChangeListener { _, isChecked ->
            if (Pref.isPinchZoomEnabled != isChecked) {
                Pref.isPinchZoomEnabled = isChecked
                hasChanges = true
            }
        }
    }

    private fun updateAutoBackupVisibility(visible: Boolean) {
        binding.layoutAutoBackup.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateBackupIntervalVisibility(visible: Boolean) {
        binding.layoutBackupInterval.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The seek bar is zero-based while intervals start at one minute, so progress equals the
     * interval minus one: 5 minutes is stored as progress 4.
     */
    private fun setupBackupIntervalSeekBar() {
        val currentInterval = Pref.autoBackupIntervalMinutes

        // SeekBarの初期値設定 (最小1分)
        binding.seekbarBackupInterval.progress = (currentInterval - 1)
        binding.tvBackupInterval.text = getString(R.string.minutes_format, currentInterval)

        binding.seekbarBackupInterval.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val newInterval = progress + 1
                binding.tvBackupInterval.text = getString(R.string.minutes_format, newInterval)

                // The fromUser check skips programmatic progress changes from setup and refreshUI,
                // which only update the label.
                if (fromUser && Pref.autoBackupIntervalMinutes != newInterval) {
                    Pref.autoBackupIntervalMinutes = newInterval
                    hasChanges = true
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Maps 10 to 30 sp onto progress 0 to 20, a step of 1 sp per tick. For example, 16 sp gives
     * (16-10)/20*20 = 6, and progress 6 maps back to 10 + 6/20*20 = 16.
     */
    private fun setupFontSizeSeekBar() {
        val currentFontSize = Pref.fontSize

        // SeekBarの初期値設定
        val minFontSize = 10f
        val maxFontSize = 30f
        val seekBarMax = 20

        // 進捗値を計算 (10-30の範囲を0-20にマッピング)
        val progress = ((currentFontSize - minFontSize) / (maxFontSize - minFontSize) * seekBarMax).toInt()
        binding.seekbarFontSize.progress = progress
        binding.tvFontSize.text = "${currentFontSize.toInt()}sp"

        binding.seekbarFontSize.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 進捗を実際のフォントサイズに変換
                val fontSize = minFontSize + (progress.toFloat() / seekBarMax.toFloat()) * (maxFontSize - minFontSize)
                binding.tvFontSize.text = "${fontSize.toInt()}sp"

                // fromUser keeps the initial progress assignment and refreshUI from writing Pref.
                // The float comparison skips the write when the computed size matches the stored
                // one.
                if (fromUser && Pref.fontSize != fontSize) {
                    Pref.fontSize = fontSize
                    hasChanges = true
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun setupFontColorPicker() {
        updateFontColorPreview(Pref.textNormal)
        binding.btnChooseFontColor.setOnClickListener {
            // The dialog opens with the stored text color; the lambda saves the color it receives,
            // updates the round preview and marks the screen as changed.
            val dialog = ColorPickerDialog(
                this,
                Pref.textNormal
            ) { color ->
                Pref.textNormal = color
                updateFontColorPreview(color)
                hasChanges = true
            }
            dialog.show()
        }
    }

    private fun setupResetButton() {
        binding.btnResetSettings.setOnClickListener {
            showResetConfirmDialog()
        }
    }

    private fun showResetConfirmDialog() {
        // A null negative listener just dismisses the dialog, so nothing is reset unless OK is
        // pressed.
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_settings_title)
            .setMessage(R.string.reset_settings_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                resetSettings()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * hasChanges is set without comparing values, so closing after a reset always returns
     * RESULT_OK.
     */
    private fun resetSettings() {
        PreferenceUtil.resetToDefaults()
        hasChanges = true
        refreshUI()
        Toast.makeText(this, R.string.reset_settings_success, Toast.LENGTH_SHORT).show()
    }

    /**
     * Mirrors the setup methods, writing Pref values back into controls that already have
     * listeners. Those listeners see values equal to Pref, and the seek bars see fromUser false,
     * so no extra writes occur. The spinner listener does store its value again.
     */
    private fun refreshUI() {
        // エンコーディングSpinnerを更新
        val encodingValues = resources.getStringArray(R.array.encoding_values)

        val selectedIndex = encodingValues.indexOf(Pref.defaultFileEncoding).takeIf { it >= 0 }
            ?: 0

        // setSelection can fire onItemSelected, which rewrites the same encoding that was just
        // read from Pref.
        binding.spinnerDefaultEncoding.setSelection(selectedIndex)

        // エディタ設定を更新
        binding.switchReadOnly.isChecked = Pref.isReadOnlyMode
        binding.switchWordWrap.isChecked = Pref.isWordWrapEnabled
        binding.switchLineNumber.isChecked = Pref.isLineNumberEnabled
        binding.switchCreateBackup.isChecked = Pref.createBackupFile
        binding.switchAutoBackup.isChecked = Pref.autoBackupEnabled
        binding.switchSnowEffect.isChecked = Pref.isSnowEffectEnabled
        binding.switchPinchZoom.isChecked = Pref.isPinchZoomEnabled
        updateAutoBackupVisibility(Pref.createBackupFile)
        updateBackupIntervalVisibility(Pref.autoBackupEnabled)

        // 自動保存間隔を更新
        val currentInterval = Pref.autoBackupIntervalMinutes
        // Uses the same minus-one offset as setupBackupIntervalSeekBar; the two must stay in step.
        binding.seekbarBackupInterval.progress = currentInterval - 1
        binding.tvBackupInterval.text = getString(R.string.minutes_format, currentInterval)

        // 表示設定を更新
        val currentFontSize = Pref.fontSize
        val minFontSize = 10f
        val maxFontSize = 30f
        val seekBarMax = 20
        // Repeats the 10 to 30 sp to 0 to 20 mapping from setupFontSizeSeekBar; changing the range
        // in one place without the other would misplace the thumb.
        val progress = ((currentFontSize - minFontSize) / (maxFontSize - minFontSize) * seekBarMax).toInt()
        binding.seekbarFontSize.progress = progress
        binding.tvFontSize.text = "${currentFontSize.toInt()}sp"
        binding.tvCurrentFont.text = Pref.fontName
        applyFont(binding.tvCurrentFont)
        updateFontColorPreview(Pref.textNormal)

        // 行番号色を更新
        updateLineNumberColorPreview(Pref.lineNumber)

        // 背景を更新
        binding.switchUseBackgroundImage.isChecked = Pref.useBackgroundImage
        // The background image switch and its related UI are refreshed from the same flag, keeping
        // the snow effect switch consistent with the image setting.
        updateBackgroundImageRelatedUI(Pref.useBackgroundImage)
        updateSnowEffectSwitch(Pref.useBackgroundImage)
        updateBackgroundImagePreview()
        updateBackgroundColorPreview(Pref.wholeBackground)

        // 行番号背景色を更新
        updateLineNumberBackgroundColorPreview(Pref.lineNumberBackground)

        // 行区切り線色を更新
        updateLineDividerColorPreview(Pref.lineDivider)
    }

    /**
     * Draws the chosen color as a filled oval with a 2-pixel light gray outline, so very light
     * colors still show an edge against the screen.
     */
    fun updateFontColorPreview(color: Int) {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke(2, Color.LTGRAY)
        }
        binding.fontColorPreview.background = drawable
    }

}
