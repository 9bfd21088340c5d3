/*
 * Lets the user view and overwrite the bytes at one offset of the file open in HexEditorActivity,
 * as hex digits, an unsigned decimal or characters, 1, 2 or 4 bytes wide, in big or little byte
 * order. onCreate binds the views, and loadValue then reads the bytes through the read helpers and
 * fills the input field; any radio change runs refreshFilters, which swaps the input length filter
 * and reloads the value. The read helpers leave the raw bytes in cachedBytes, and saveValue turns
 * the typed text back into bytes through hexToBytes, decimalToBytes or textToBytes, compares them
 * with that cache and skips editor.editBytes when they match. The left and right buttons step the
 * offset and keep the new position only if reading there succeeds.
 */
package org.test.flashtest.editor.hex.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import filter.DecimalInputFilter;
import filter.HexLengthInputFilter;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * Hex editing dialog
 */
public class HexInputEditDialog extends RoundCornerDialog implements View.OnClickListener {

    /**
     * Whether the option panel with the format, size and byte-order groups is shown; it starts
     * folded and the fold icon toggles it.
     */
    private boolean expanded = false;
    /**
     * Position in the file of the first byte shown; it is kept as a long although the constructor
     * takes an int.
     */
    private long offset;
    private TextView offsetLabel;
    private TextView offsetValueView;
    private Button leftButton;
    private Button rightButton;
    private EditText inputEdit;
    private ViewGroup optionLayout;
    private ViewGroup foldIconLayout;
    private ImageView foldIconView;
    private ImageButton saveButton;

    private RadioGroup formatGroup;
    private RadioButton hexRadio;
    private RadioButton decimalRadio;
    private RadioButton textRadio;

    private RadioGroup byteSizeGroup;
    private RadioButton byteSize1Radio;
    private RadioButton byteSize2Radio;
    private RadioButton byteSize4Radio;

    private RadioGroup endianGroup;
    private RadioButton bigEndianRadio;
    private RadioButton littleEndianRadio;
    private RadioButton spareRadio;

    /**
     * Raw bytes last read at offset or last written by saveValue, in file order, so that saveValue
     * can skip writing an unchanged value; four slots cover the widest size.
     */
    private byte[] cachedBytes = new byte[4];
    /**
     * How many leading entries of cachedBytes are valid; it is 0 after clearCache.
     */
    private int cachedLength;

    private HexEditorActivity editor;

    public HexInputEditDialog(HexEditorActivity editor, int offset) {
        super(editor);
        this.editor = editor;
        this.offset = offset;
    }

    /**
     * Must run after setContentView, since it looks up every view in the dialog's layout.
     */
    private void bindViews() {
        offsetLabel = (TextView) findViewById(R.id.offsetTv);
        offsetValueView = (TextView) findViewById(R.id.offsetValueTv);
        leftButton = (Button) findViewById(R.id.leftBtn);
        rightButton = (Button) findViewById(R.id.rightBtn);
        inputEdit = (EditText) findViewById(R.id.inputEd);
        formatGroup = (RadioGroup) findViewById(R.id.radiogroup1);
        byteSizeGroup = (RadioGroup) findViewById(R.id.radiogroup2);
        endianGroup = (RadioGroup) findViewById(R.id.radiogroup3);
        hexRadio = (RadioButton) findViewById(R.id.radio1);
        decimalRadio = (RadioButton) findViewById(R.id.radio2);
        textRadio = (RadioButton) findViewById(R.id.radio3);
        byteSize1Radio = (RadioButton) findViewById(R.id.radio4);
        byteSize2Radio = (RadioButton) findViewById(R.id.radio5);
        byteSize4Radio = (RadioButton) findViewById(R.id.radio6);
        bigEndianRadio = (RadioButton) findViewById(R.id.radio7);
        littleEndianRadio = (RadioButton) findViewById(R.id.radio8);
        spareRadio = (RadioButton) findViewById(R.id.radio9);

        optionLayout = (ViewGroup) findViewById(R.id.optionLayout);
        foldIconLayout = (ViewGroup) findViewById(R.id.foldIconLayout);
        foldIconView = (ImageView) findViewById(R.id.foldIconIv);
        saveButton = (ImageButton) findViewById(R.id.saveBtn);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        foldIconLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // All three groups route changes through refreshFilters, so the input limit and the shown
        // value follow the new settings.
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshFilters();
            }
        });
        byteSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshFilters();
            }
        });
        endianGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshFilters();
            }
        });

        // Two hex digits, the same filter refreshFilters sets for hex at one byte, until a radio
        // change replaces it.
        inputEdit.setFilters(new InputFilter[]{new HexLengthInputFilter(2)});
    }

    /**
     * Picks the input filter for the chosen format and width, then reloads the bytes at offset so
     * the field shows them in the new form. If no size radio matches, the width stays 1.
     */
    private void refreshFilters() {
        int id1 = formatGroup.getCheckedRadioButtonId();
        int id2 = byteSizeGroup.getCheckedRadioButtonId();
        int id3 = endianGroup.getCheckedRadioButtonId();
        int byteSize = 1;
        if (id2 == byteSize1Radio.getId()) {
            byteSize = 1;
        } else if (id2 == byteSize2Radio.getId()) {
            byteSize = 2;
        } else if (id2 == byteSize4Radio.getId()) {
            byteSize = 4;
        }

        if (id1 == hexRadio.getId()) {
            // Two hex digits per byte, so 2, 4 or 8 characters.
            inputEdit.setFilters(new InputFilter[]{new HexLengthInputFilter(byteSize * 2)});
        } else if (id1 == decimalRadio.getId()) {
            // Digit counts of the largest unsigned value for each width: 255 has 3 digits, 65535
            // has 5 and 4294967295 has 10.
            int maxLength = 0;
            if (byteSize == 1) {
                maxLength = 3;
            } else if (byteSize == 2) {
                maxLength = 5;
            } else {
                maxLength = 10;
            }
            inputEdit.setFilters(new InputFilter[]{new DecimalInputFilter(maxLength)});
        } else if (id1 == textRadio.getId()) {
            // One character per byte, since textToBytes stores each character as one byte.
            inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(byteSize)});
        }
        if (id3 == bigEndianRadio.getId()) {
        } else if (id3 == littleEndianRadio.getId()) {

        }
        loadValue(offset);
    }

    /**
     * Stores the low 8 bits of each character as one byte. Returns null for empty text, or after a
     * toast when there are more characters than byteSize. Shorter text leaves the remaining bytes
     * 0: with byteSize 4, "A" gives A,0,0,0 when isSwap is set and 0,0,0,A when it is not.
     */
    private byte[] textToBytes(String valText, int byteSize, boolean isSwap) {
        if (valText == null || valText.length() == 0) {
            //do nothing
        } else {
            int dataLength = valText.length();
            if (byteSize == 1 && dataLength > 1) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, dataLength);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }
            if (byteSize == 2 && dataLength > 2) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, dataLength);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }
            if (byteSize == 4 && dataLength > 4) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, dataLength);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }
            byte[] saveVal = new byte[byteSize];
            if (isSwap) {
                int idx = 0;
                if (idx < 0)
                    idx = 0;
                for (int i = idx; i < byteSize; i++) {
                    if (i >= dataLength)
                        break;
                    saveVal[i] = (byte) valText.charAt(i);
                }
            } else {
                int idx = 0;
                if (idx < 0)
                    idx = 0;
                // Fills from the end backwards, so with byteSize 2 the text "AB" becomes B,A in
                // file order.
                int saveIdx = byteSize - 1;
                for (int i = idx; i < byteSize; i++) {
                    if (i >= dataLength)
                        break;
                    saveVal[saveIdx - idx] = (byte) valText.charAt(i);
                    saveIdx--;
                }
            }
            return saveVal;
        }
        return null;
    }

    /**
     * Zeroes all four slots and the length, so a narrower read leaves behind no bytes from an
     * earlier, wider one.
     */
    private void clearCache() {
        for (int i = 0; i < cachedBytes.length; i++) {
            cachedBytes[i] = 0;
        }
        cachedLength = 0;
    }

    /**
     * Parses an unsigned decimal and packs it into byteSize bytes. Values above 4294967295, and
     * values too wide for the chosen size, give a toast and null. For example, "4660" (0x1234)
     * with byteSize 2 gives 0x12,0x34 when isSwap is set and 0x34,0x12 when it is not.
     */
    private byte[] decimalToBytes(String valText, int byteSize, boolean isSwap) {
        if (valText == null || valText.length() == 0) {
            //do nothing
        } else {
            long val = Long.parseLong(valText);
            if (val > 4294967295L) {
                ToastUtil.show(editor, R.string.too_big_overflow, Toast.LENGTH_LONG);
                return null;
            }
            // In the four-byte branch, values from 2^31 up to 4294967295 become negative here but
            // keep their 32-bit pattern, which the masks pull apart byte by byte.
            int saveVal = (int) val;//val<=4294967295 UINT_MAX
            if (byteSize == 1) {
                // Names the width the value would need: 256 to 65535 need 2 bytes and anything
                // larger needs 4, so 300 with byteSize 1 reports "need: 2".
                if (saveVal > 255 && saveVal <= 65535) {
                    String msg = String.format("Wrong byte length %d: need: %d", byteSize, 2);
                    ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                    return null;
                } else if (saveVal > 65535) {
                    String msg = String.format("Wrong byte length %d: need: %d", byteSize, 4);
                    ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                    return null;
                }
                return new byte[]{(byte) saveVal};
            } else if (byteSize == 2) {
                if (saveVal > 65535) {
                    String msg = String.format("Wrong byte length %d: need: %d", byteSize, 4);
                    ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                    return null;
                }
                byte[] v = new byte[2];
                if (isSwap) {
                    v[0] = (byte) ((saveVal & 0xFF00) >> 8);
                    v[1] = (byte) (saveVal & 0xFF);
                    return v;
                } else {
                    v[0] = (byte) (saveVal & 0xFF);
                    v[1] = (byte) ((saveVal & 0xFF00) >> 8);
                    return v;
                }
            } else if (byteSize == 4) {
                if (val > 4294967295L) {
                    ToastUtil.show(editor, R.string.too_big_overflow, Toast.LENGTH_LONG);
                    return null;
                }
                byte[] v = new byte[4];
                if (isSwap) {
                    // isSwap puts the most significant byte first; otherwise the least significant
                    // byte comes first.
                    v[0] = (byte) ((saveVal & 0xFF000000) >> 24);
                    v[1] = (byte) ((saveVal & 0xFF0000) >> 16);
                    v[2] = (byte) ((saveVal & 0xFF00) >> 8);
                    v[3] = (byte) (saveVal & 0xFF);
                    return v;
                } else {
                    v[0] = (byte) (saveVal & 0xFF);
                    v[1] = (byte) ((saveVal & 0xFF00) >> 8);
                    v[2] = (byte) ((saveVal & 0xFF0000) >> 16);
                    v[3] = (byte) ((saveVal & 0xFF000000) >> 24);
                    return v;
                }
            }

        }
        return null;
    }

    /**
     * Reads the 32 bits of an int as unsigned, so -1 becomes 4294967295; this lets four-byte
     * values show in decimal without a sign.
     */
    public static long toUnsignedLong(int x) {
        return ((long) x) & 0xffffffffL;
    }

    /**
     * Left-pads short input with zeros to byteSize*2 digits, then turns each pair of hex digits
     * into one byte; empty text, or more bytes than byteSize, gives null. For example, "ABC" with
     * byteSize 2 becomes "0ABC" and then 0x0A,0xBC when isSwap is set, or 0xBC,0x0A when it is
     * not.
     */
    private byte[] hexToBytes(String valText, int byteSize, boolean isSwap) {
        if (valText == null || valText.length() == 0) {
            //do nothing
        } else {
            int pre = byteSize * 2 - valText.length();
            for (int i = 0; i < pre; i++) {
                valText = "0" + valText;
            }
            int size = valText.length() / 2;
            if (valText.length() % 2 == 1)
                valText = "0" + valText;
            if (byteSize == 1 && size > 1) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, size);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }
            if (byteSize == 2 && size > 2) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, size);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }
            if (byteSize == 4 && size > 4) {
                String msg = String.format("Wrong byte length %d: need: %d", byteSize, size);
                ToastUtil.show(editor, msg, Toast.LENGTH_LONG);
                return null;
            }

            byte[] saveVal = new byte[size];
            // isSwap keeps the typed order, so the first digit pair goes to the lowest address.
            if (isSwap) {
                for (int i = 0; i < size; i++) {
                    String hex = valText.substring(i * 2, (i * 2) + 2);
                    saveVal[i] = (byte) Integer.parseInt(hex, 16);
                }
            } else {
                // Otherwise the first digit pair goes to the highest index, which reverses the
                // order.
                int saveIdx = size - 1;
                for (int i = 0; i < size; i++) {
                    String hex = valText.substring(i * 2, (i * 2) + 2);
                    saveVal[saveIdx] = (byte) Integer.parseInt(hex, 16);
                    saveIdx--;
                }
            }
            return saveVal;
        }
        return null;
    }

    /**
     * Shows or hides the option panel and switches the arrow icon to match; the field is stored so
     * the fold click can toggle it.
     */
    private void setExpanded(boolean value) {
        this.expanded = value;
        if (value) {
            optionLayout.setVisibility(View.VISIBLE);
            foldIconView.setImageResource(R.drawable.hex_up_arrow1);
        } else {
            optionLayout.setVisibility(View.GONE);
            foldIconView.setImageResource(R.drawable.hex_down_arrow1);
        }
    }

    /**
     * Prints the offset as eight upper-case hex digits; 255, for example, prints as 000000FF.
     */
    private void showOffset(long offset) {
        String off = String.format("%08X", offset);
        offsetValueView.setText(off);
    }

    /**
     * Reads byteSize bytes at offset in the chosen order and format into the input field, then
     * selects all of the text so that typing replaces it. When a read throws, for instance because
     * the editor returns fewer bytes than requested, it returns false and leaves the field
     * unchanged; onClick relies on this to undo an offset step.
     */
    private boolean loadValue(long offset) {
        int id1 = formatGroup.getCheckedRadioButtonId();
        int id2 = byteSizeGroup.getCheckedRadioButtonId();
        int id3 = endianGroup.getCheckedRadioButtonId();
        int byteSize = 1;
        if (id2 == byteSize1Radio.getId()) {
            byteSize = 1;
        } else if (id2 == byteSize2Radio.getId()) {
            byteSize = 2;
        } else if (id2 == byteSize4Radio.getId()) {
            byteSize = 4;
        }
        try {
            boolean isSwap = false;
            // The big-order radio is the isSwap case throughout, with the first byte most
            // significant. If no endian radio is checked, isSwap stays false.
            if (id3 == bigEndianRadio.getId()) {
                isSwap = true;
            } else if (id3 == littleEndianRadio.getId()) {
                isSwap = false;
            }

            String text = "";
            if (id1 == hexRadio.getId()) {
                if (byteSize == 1) {
                    int val = readByte(offset);
                    text = String.format("%02X", val);
                } else if (byteSize == 2) {
                    int val = readShort(offset, isSwap);
                    text = String.format("%04X", val);
                } else if (byteSize == 4) {
                    int val = readInt(offset, isSwap);
                    text = String.format("%08X", val);
                }
                inputEdit.setText(text);
            } else if (id1 == decimalRadio.getId()) {

                if (byteSize == 1) {
                    int val = readByte(offset);
                    text = String.valueOf(val);
                } else if (byteSize == 2) {
                    int val = readShort(offset, isSwap);
                    text = String.valueOf(val);
                } else if (byteSize == 4) {
                    int val = readInt(offset, isSwap);
                    // Shows the four-byte value as unsigned, so bytes FF FF FF FF read as
                    // 4294967295 rather than -1; one- and two-byte reads are already non-negative.
                    long lval = toUnsignedLong(val);
                    text = String.valueOf(lval);
                }
                inputEdit.setText(text);
            } else if (id1 == textRadio.getId()) {

                if (byteSize == 1) {
                    String ch = readChar(offset);
                    text = ch;
                } else if (byteSize == 2) {
                    String ch = readTwoChars(offset, isSwap);
                    text = ch;
                } else if (byteSize == 4) {
                    String ch = readFourChars(offset, isSwap);
                    text = ch;
                }
                inputEdit.setText(text);
            }
            int len = inputEdit.length();
            inputEdit.setSelection(0, len);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Converts the trimmed text with the converter for the chosen format and writes it at offset,
     * unless it equals the bytes last read or saved there. Empty or rejected text makes the
     * converter return null, and nothing is written.
     */
    private void saveValue() {
        String text = inputEdit.getText().toString();
        int id1 = formatGroup.getCheckedRadioButtonId();
        int id2 = byteSizeGroup.getCheckedRadioButtonId();
        int id3 = endianGroup.getCheckedRadioButtonId();
        int byteSize;
        if (id2 == byteSize1Radio.getId()) {
            byteSize = 1;
        } else if (id2 == byteSize2Radio.getId()) {
            byteSize = 2;
        } else if (id2 == byteSize4Radio.getId()) {
            byteSize = 4;
        } else {
            byteSize = 1;
        }
        text = text.trim();
        boolean isSwap = false;
        if (id3 == bigEndianRadio.getId()) {
            isSwap = true;
        } else if (id3 == littleEndianRadio.getId()) {
            isSwap = false;
        }

        byte[] value = null;
        if (id1 == hexRadio.getId()) {
            value = hexToBytes(text, byteSize, isSwap);
        } else if (id1 == decimalRadio.getId()) {
            value = decimalToBytes(text, byteSize, isSwap);
        } else if (id1 == textRadio.getId()) {
            value = textToBytes(text, byteSize, isSwap);
        }
        if (value != null) {

            //check if the value is same as it is from file
            boolean isSameMem = false;
            // The comparison happens only when the whole value lies inside the file and the cached
            // width equals byteSize; otherwise isSameMem stays false and the bytes are written.
            if (offset + value.length <= editor.getFileLength()) {
                if (cachedLength == byteSize) {    //size must be equal
                    // isSameMem becomes true only on reaching the last index with every earlier
                    // byte equal.
                    for (int ix = 0; ix < cachedLength; ix++) {
                        if (cachedBytes[ix] != value[ix]) {
                            isSameMem = false;
                            break;
                        }
                        if (ix == cachedLength - 1) {
                            isSameMem = true;
                        }
                    }
                }
            }

            if (!isSameMem) {
                // After the write the cache holds the saved bytes, so pressing save again with the
                // same text writes nothing and shows no toast.
                editor.editBytes(offset, value, value.length);
                clearCache();
                System.arraycopy(value, 0, cachedBytes, 0, value.length);
                cachedLength = value.length;
                ToastUtil.show(editor, R.string.saved, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Like the other read helpers, this clears the cache, asks the editor for exactly its width at
     * off and throws if a different count comes back, then copies the raw bytes into cachedBytes
     * for saveValue's comparison.
     */
    public final String readChar(long off) throws Exception {
        clearCache();
        byte[] bytes = new byte[1];
        int len = editor.readBytes(off, bytes, 1, true);

        if (len != 1)
            throw new Exception();
        cachedBytes[0] = bytes[0];
        cachedLength = len;
        return String.valueOf((char) bytes[0]);
    }

    public final String readTwoChars(long off, boolean isSwap) throws Exception {
        clearCache();
        byte[] bytes = new byte[2];
        int len = editor.readBytes(off, bytes, 2, true);

        if (len != 2)
            throw new Exception();
        for (int i = 0; i < 2; i++) {
            cachedBytes[i] = bytes[i];
        }
        cachedLength = len;
        // isSwap keeps file order; otherwise the characters are shown reversed, matching how
        // textToBytes stores them.
        if (isSwap) {
            String ret = "" + (char) bytes[0] + (char) bytes[1];
            return ret;
        } else {
            String ret = "" + (char) bytes[1] + (char) bytes[0];
            return ret;
        }
    }

    public final String readFourChars(long off, boolean isSwap) throws Exception {
        clearCache();
        byte[] bytes = new byte[4];
        int len = editor.readBytes(off, bytes, 4, true);

        if (len != 4)
            throw new Exception();
        for (int i = 0; i < 4; i++) {
            cachedBytes[i] = bytes[i];
        }
        cachedLength = len;
        if (isSwap) {
            String ret = "" + (char) bytes[0] + (char) bytes[1] + (char) bytes[2] + (char) bytes[3];
            return ret;
        } else {
            String ret = "" + (char) bytes[3] + (char) bytes[2] + (char) bytes[1] + (char) bytes[0];
            return ret;
        }
    }

    /**
     * The 0xff mask makes the byte read as 0 to 255 rather than as a signed value.
     */
    public final int readByte(long off) throws Exception {
        clearCache();
        byte[] bytes = new byte[1];
        int len = editor.readBytes(off, bytes, 1, true);

        if (len != 1)
            throw new Exception();
        cachedBytes[0] = bytes[0];
        cachedLength = len;
        int ret = bytes[0] & 0xff;
        return ret;
    }

    public final int readShort(long off, boolean isSwap) throws Exception {
        clearCache();
        byte[] bytes = new byte[2];
        int len = editor.readBytes(off, bytes, 2, true);

        if (len != 2)
            throw new Exception();
        for (int i = 0; i < 2; i++) {
            cachedBytes[i] = bytes[i];
        }
        cachedLength = len;
        // For example, bytes 0x12,0x34 give 0x1234 with isSwap and 0x3412 without it.
        if (isSwap) {
            int ret = ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
            return ret;
        } else {
            int ret = ((bytes[1] & 0xff) << 8) + (bytes[0] & 0xff);
            return ret;
        }
    }

    public final int readInt(long off, boolean isSwap) throws Exception {
        clearCache();
        byte[] bytes = new byte[4];
        int len = editor.readBytes(off, bytes, 4, true);

        if (len != 4)
            throw new Exception();
        for (int i = 0; i < 4; i++) {
            cachedBytes[i] = bytes[i];
        }
        cachedLength = len;
        if (isSwap) {
            // The same combination over four bytes: 0x12,0x34,0x56,0x78 give 0x12345678 with
            // isSwap and 0x78563412 without it. The result is negative when the top bit is set,
            // and loadValue converts it to unsigned for decimal display.
            int ret = ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
            return ret;
        } else {
            int ret = ((bytes[3] & 0xff) << 24) + ((bytes[2] & 0xff) << 16) + ((bytes[1] & 0xff) << 8) + (bytes[0] & 0xff);
            return ret;
        }
    }

    @Override
    public void onClick(View v) {
        if (leftButton == v) {
            // Stops at 0. The step is undone if nothing can be read at the new offset, so the
            // offset and its label stay on the last readable position.
            if (offset > 0) {
                offset--;
                if (loadValue(offset)) {
                    showOffset(offset);
                } else {
                    offset++;
                }
            }
        } else if (rightButton == v) {
            // There is no upper bound here: stepping past the data makes loadValue fail, and the
            // increment is undone.
            offset++;
            if (loadValue(offset)) {
                showOffset(offset);
            } else {
                offset--;
            }
        } else if (foldIconLayout == v) {
            setExpanded(!expanded);
        } else if (saveButton == v) {
            saveValue();
        }
    }


    /**
     * Order matters: the layout must be set before bindViews looks up the views, and the views
     * must be bound before the value is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor_input_edit);
        bindViews();
        showOffset(offset);
        loadValue(offset);
        // Applies the initial folded state to the panel and the icon.
        setExpanded(expanded);
    }

}
