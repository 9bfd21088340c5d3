/*
 * Shows a read-only tip screen whose text comes from a bundled asset chosen by the
 * "intent_help_type" extra: 1 selects the zip guide and 2 the file-move guide in Korean or
 * English. onCreate records in AppSettings and with a marker file that the guide was shown, then
 * starts GuideLoadTask. The task reads the asset in its background step, turns <b>…</b> runs into
 * bold spans and hands the result to the body view. onDestroy stops the task and stores a
 * preference flag for the same help type.
 */
package org.test.flashtest.tutorial.zipfileguide;

import settings.AppSettings;
import prefs.AppPrefs;
import prefs.StoragePaths;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

public class HelpUseGuideAct extends MyActivity {
    
    private LineEditText bodyView;
    private TextView titleView;
    private ProgressBar loadingBar;
    /**
     * Kept as a field so onDestroy can stop a load that is still running.
     */
    private GuideLoadTask guideTask;
    /**
     * Read in onCreate to pick the asset and again in onDestroy to pick the preference key; a
     * value other than 1 or 2 picks neither.
     */
    private int helpType;
    private final String zipGuideFileName = "zip_use_guide_kr.txt";
    private final String moveGuideFileKr = "file_move_use_guide_kr.txt";
    private final String moveGuideFileEn = "file_move_use_guide_en.txt";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        boolean validIntent = false;
        // getIntExtra falls back to 1 only when the key exists but does not hold an int; a missing
        // extra finishes the activity before any layout is set.
        if (intent != null && intent.hasExtra("intent_help_type")) {
            helpType = intent.getIntExtra("intent_help_type", 1);
            validIntent = true;
        }
        if (!validIntent) {
            // The return keeps the code below from touching views that were never inflated.
            finish();
            return;
        }
        
        setContentView(R.layout.zipfile_guide_layout);
        // Must come after setContentView, because the findViewById lookups need the inflated
        // layout.
        initViews();
        
        //set the guide doc file
        String docGuideFileName = "";
        if (helpType == 1) {
            docGuideFileName = zipGuideFileName;
            
            // The in-memory flag is set before the file step, so a failed file creation still
            // leaves it true.
            AppSettings.getInstance().unzipGuideShown = true;
            
            //create the shown file
            try {
                // createNewFile leaves an existing marker untouched, and any failure here is only
                // logged.
                File f = new File(StoragePaths.rootDir, ".unzipExplain");
                f.createNewFile();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            
        } else if (helpType == 2) {
            // Only the move guide has an English asset; the zip guide always uses the Korean file.
            docGuideFileName = (AppSettings.getInstance().isKorean)?moveGuideFileKr:moveGuideFileEn;
            
            AppSettings.getInstance().moveGuideShown = true;
            
            //create the shown file
            try {
                File f = new File(StoragePaths.rootDir, ".moveExplain");
                f.createNewFile();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        
        // The task ignores its argument, so a single null element is passed just to satisfy the
        // varargs signature.
        guideTask = new GuideLoadTask(docGuideFileName);
        guideTask.startTask(new Void[]{null});
    }
    
    private void initViews() {
        bodyView = (LineEditText)findViewById(R.id.body);
        titleView = (TextView)findViewById(R.id.titleTv);
        loadingBar = (ProgressBar)findViewById(R.id.loadingBar);
        
        // With focus and clicks turned off, the EditText body acts as a display-only view, so the
        // user cannot edit the guide text.
        titleView.setFocusable(false);
        titleView.setClickable(false);
        titleView.setText("Tip");
        bodyView.setFocusable(false);
        bodyView.setClickable(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_use_guide, menu);
        return true;
    }
    
    class GuideLoadTask extends CommonTask<Void, Void, Void> {

        boolean cancelled = false;
        String assetName;
        CharSequence loadedText;
        
        public GuideLoadTask(String assetName) {
            this.assetName = assetName;
        }
        
        /**
         * Strips each <b>…</b> pair and records where its inner text lands, then sets a bold
         * StyleSpan on each range. For "ab<b>cd</b>e": start is 5 and end is 7. Deleting the
         * closing tag and then the opening tag gives "abcde", and the range is 2 to 7 - 3 = 4,
         * which covers "cd". The closing tag is removed first so start stays valid, and the next
         * search begins at the adjusted end in the shortened text.
         */
        public CharSequence applyBoldTags(CharSequence text, String openingTag, String closeTag) {
            ArrayList<Point> boldArea = new ArrayList<>();
            StringBuilder strBuilder = new StringBuilder(text);
            int otLen = openingTag.length();
            int ctLen = closeTag.length();
            int start = strBuilder.indexOf(openingTag) + otLen, end = strBuilder.indexOf(closeTag, start);
            while (start > -1 && end > -1) {
                //remove closing tag
                strBuilder.delete(end, end + ctLen);
                
                //remove opening tag
                strBuilder.delete(start - otLen, start);
                
                //add to area
                int adjustedEnd = end - otLen;
                // Point is used only as an (x = start, y = end) pair of a bold range in the final,
                // tag-free text.
                Point pt = new Point(start - otLen, adjustedEnd);
                boldArea.add(pt);
                
                //find next
                start = strBuilder.indexOf(openingTag, adjustedEnd) + otLen;
                end = strBuilder.indexOf(closeTag, start);
            }
            
            SpannableStringBuilder formattedText = new SpannableStringBuilder(strBuilder);
            for (int i = 0; i < boldArea.size(); i++) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a range from
                // becoming bold.
                formattedText.setSpan(new StyleSpan(Typeface.BOLD), boldArea.get(i).x, boldArea.get(i).y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            return formattedText;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The spinner stays visible until onPostExecute hides it.
            loadingBar.setVisibility(View.VISIBLE);
        }
        
        public void stopTask() {
            // The flag makes repeated calls harmless, and doInBackground reads it between lines,
            // so a stop ends the read early.
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (cancelled)
                return null;
            
            //loading the text
            StringBuilder strBuilder = new StringBuilder();
            // The separator is appended after every line, including the last, so the text ends
            // with one.
            String tmp = System.getProperty("line.separator");
            try {
                InputStream is = getAssets().open(assetName);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null || cancelled)
                            break;
                        strBuilder.append(line);
                        strBuilder.append(tmp);
                    }
                } finally {
                    // Closing in finally releases the asset even when a read fails; any failure is
                    // logged and the text read so far is kept.
                    reader.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            
            // Checked again so a stop during reading skips the formatting work.
            if (cancelled)
                return null;
            
            loadedText = strBuilder.toString();
            
            //apply text formatting
            try {
                final String openingTag = "<b>";
                final String closeTag = "</b>";
                // If formatting throws, loadedText keeps the plain string with its tags.
                loadedText = applyBoldTags(loadedText, openingTag, closeTag);
            } catch(Exception e) {
                LogUtil.e(e);
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // When the activity is finishing, the method returns before any view is touched.
            if (isFinishing())
                return;
            
            loadingBar.setVisibility(View.GONE);
            
            // The spinner is hidden before this check, so a cancelled load still removes it.
            if(cancelled || isCancelled())
                return;
            
            bodyView.setText(loadedText);
            // Drops the task's reference once the view holds the text.
            loadedText = null;
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every item is reported as handled by returning true, but only the close item does
        // anything.
        if (item.getItemId() == R.id.menu_close) {
            HelpUseGuideAct.this.finish();
        }
        return true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the load so its result is not applied after the activity is gone.
        if (guideTask != null)
            guideTask.stopTask();
        
        // Persists the shown state under a key that depends on the help type.
        if (helpType == 1) {
            AppPrefs.setBooleanPref(this, "pref_shown_zip_user_guide_key", true);
        } else if (helpType == 2) {
            AppPrefs.setBooleanPref(this, "pref_shown_file_move_user_guide_key", true);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Runs after the base handling to re-apply the app's language through Util.
        Util.changeLanguage(this);
    }
    
}
