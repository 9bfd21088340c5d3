/*
 * Keeps a numeric input field formatted with a comma every three integer digits. After each edit,
 * the text watcher normalizes a leading zero or dot, strips the old commas, regroups the digits
 * and moves the caret to the end. getIntValue strips the commas again to parse the number. The
 * watcher detaches itself around its own setText calls so they do not trigger it again.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.StringTokenizer;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class ThousandCommaEditText extends AppCompatEditText {

    public ThousandCommaEditText(Context context) {
        super(context);
        addTextWatcher(context);
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextWatcher(context);
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextWatcher(context);
    }

    /**
     * Walks the integer part from right to left, putting a comma before each full group of three,
     * then appends the fractional part. For example, 1234567.89 splits into 1234567 and 89 and
     * becomes 1,234,567.89, while 1234 followed by a dot stays one token, keeps its trailing dot
     * and becomes 1,234 with the dot kept.
     */
    private String formatWithCommas(String str) {
        //separate digits with commas
        String formattedString="";
        String decimalPart="";
        StringTokenizer sT=new StringTokenizer(str, ".");
        int numberOfTokens=sT.countTokens();

        // A dot between digits gives two tokens, the integer and fractional parts; a trailing dot
        // alone gives one token and is handled just below.
        if(numberOfTokens>1){
            str=sT.nextToken();
            decimalPart=sT.nextToken();
        }

        int len=str.length();
        int y=len-1;
        int x=0;
        if(str.charAt(str.length()-1)=='.'){
            y=len-2;
            formattedString=".";
        }

        for(;y>=0;y--){
            if(x==3){
                formattedString=","+formattedString;
                x=0;
            }
            formattedString=str.charAt(y)+formattedString;
            x++;
        }
        if(decimalPart.length()>0){
            formattedString=formattedString+"."+decimalPart;
        }

        return formattedString;
    }

    private void addTextWatcher(Context context) {
        // implement the thousand (or 3 digit) separator
        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                try {
                    // Without removing the watcher first, each setText below would call
                    // afterTextChanged again and recurse.
                    removeTextChangedListener(this);
                    String str = getText().toString();

                    if ((str != null) && (!str.equals(""))) {
                        // Text starting with a dot is replaced outright by 0 and a dot; text
                        // starting with 0 but not 0 and a dot is then cleared, so 05 becomes
                        // empty.
                        if (str.startsWith(".")) {
                            setText("0.");
                        }
                        if (str.startsWith("0") && !str.startsWith("0.")) {
                            setText("");
                        }

                        // Re-reads the field because the branches above may have replaced its
                        // text, and drops existing commas so the grouping starts from plain
                        // digits.
                        String digits = getText().toString().replaceAll(",", "");

                        if (!str.equals("")) setText(formatWithCommas(digits));

                        // setText resets the caret, so it is moved back to the end, where typing
                        // continues.
                        setSelection(getText().toString().length());
                    }
                    addTextChangedListener(this);
                } catch (Exception ex) {
                    LogUtil.e(ex);
                    // The watcher is re-attached on failure too; otherwise formatting would stop
                    // for the rest of the field's life.
                    addTextChangedListener(this);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        });
    }

    /**
     * Removes the commas and parses what is left as an int; empty text, a decimal such as 1,234.5,
     * or a value beyond the int range all end in 0.
     */
    public int getIntValue() {
        String str = getText().toString().trim();
        if (str.contains(",")) {
            str = str.replace(",", "");
        }
        if (StringUtils.isNotNull(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                LogUtil.e(e);
            }
        }
        return 0;
    }
}
