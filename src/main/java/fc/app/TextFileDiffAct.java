/*
 * Shows a side-by-side line diff of two text files whose paths arrive in the intent extras
 * "left_path" and "right_path". In the task's doInBackground, a DiffTask reads both files line by
 * line, runs difflib's DiffUtils.diff and flattens the resulting patch into a Vector of DiffLine
 * rows numbered from 1, colouring changed, deleted and inserted text. When the task completes, the
 * rows are handed to a DiffAdapter bound to the ListView; if the task failed with a message, a
 * toast is shown and the activity finishes instead. onDestroy stops the task, and onPostExecute
 * skips all UI work once the task has been stopped or cancelled.
 */
package fc.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import settings.AppSettings;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

public class TextFileDiffAct extends MyActivity
{
    private DiffTask diffTask;

    private String leftPath;
    private String rightPath;
    private ListView listView;
    private ProgressBar progressBar;
    private DiffAdapter diffAdapter;
    /**
     * These row kinds are stored in DiffLine.kind. Because they are final fields with constant
     * initialisers, they can be used as case labels in getView's switch.
     */
    private final int kindEqual = 0;
    private final int kindInsert = 1;
    private final int kindDelete = 2;
    private final int kindChange = 3;

    /**
     * The same charset is passed to readLines for both files.
     */
    private String charset = "UTF-8";

    /**
     * One displayed row. Rows of kind kindEqual carry their text in left only, with right set to
     * "".
     */
    class DiffLine
    {
        int lineNo;
        CharSequence left;
        CharSequence right;
        int kind;

        public DiffLine(int lineNo, CharSequence left, CharSequence right, int kind)
        {
            super();
            this.lineNo = lineNo;
            this.left = left;
            this.right = right;
            this.kind = kind;
        }
    }

    class DiffTask extends CommonTask
    {
        private boolean stopped = false;
        /**
         * Rows are built in the background and given to the adapter only after the task completes.
         */
        private Vector lines = new Vector();
        private boolean failed = false;
        private String errorMessage = "";

        protected Void diffInBackground(String... params)
        {

            String leftPath = params[0];
            String rightPath = params[1];
            try
            {
                // readLines logs read errors and returns whatever lines it got, so an unreadable
                // file is diffed as empty or partial text rather than failing the task.
                List a_text = readLines(leftPath, charset);
                List b_text = readLines(rightPath, charset);

                Patch vp = DiffUtils.diff(a_text, b_text);

                // A patch with no deltas means the files are equal, so every left line becomes an
                // equal row.
                if (vp.getDeltas().size() > 0)
                {
                    // posA is the index of the next left line not yet emitted. no is the next row
                    // number, which counts display rows, not line numbers in either file.
                    int posA = 0;

                    int no = 1;

                    for (int j = 0; j < vp.getDeltas().size(); j++)
                    {
                        Delta delta = (Delta) vp.getDeltas().get(j);
                        switch (delta.getType())
                        {
                            case CHANGE:
                                // Copies the unchanged left lines up to the start of the delta.
                                // Example: for a = [A,B,C,D] and b = [A,X,C,D], one CHANGE at
                                // position 1 gives row 1 A (equal), row 2 B|X (change), then posA
                                // = 1 + 1 = 2, and the tail loop adds C and D as rows 3 and 4.
                                int endPosA = delta.getOriginal().getPosition();

                                while (posA < endPosA && posA < a_text.size())
                                {
                                    lines.add(new DiffLine(no, (CharSequence) a_text.get(posA), "", kindEqual));
                                    no++;
                                    posA++;
                                }
                                new BackgroundColorSpan(Color.parseColor("#fce636"));
                                Object fgspan = new ForegroundColorSpan(Color.RED);

                                List aChanges = delta.getOriginal().getLines();
                                List bChanges = delta.getRevised().getLines();
                                // Old and new lines are paired by index, up to the longer list;
                                // the shorter side is left empty.
                                for (int k = 0; k < aChanges.size() || k < bChanges.size(); k++)
                                {
                                    // For example, 2 old lines and 3 new lines produce 3 change
                                    // rows, the third with an empty left side.
                                    CharSequence left = "";
                                    CharSequence right = "";
                                    if (k < aChanges.size())
                                    {
                                        SpannableString aSpan = new SpannableString((CharSequence) aChanges.get(k));
                                        aSpan.setSpan(fgspan, 0, ((String) aChanges.get(k)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        left = aSpan;
                                    }
                                    if (k < bChanges.size())
                                    {
                                        SpannableString bSpan = new SpannableString((CharSequence) bChanges.get(k));
                                        bSpan.setSpan(fgspan, 0, ((String) bChanges.get(k)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        right = bSpan;
                                    }
                                    lines.add(new DiffLine(no, left, right, kindChange));
                                    no++;
                                }

                                // The next delta continues copying after the changed left lines.
                                posA = endPosA + aChanges.size();
                                break;

                            case DELETE:
                                // Deleted left lines become rows with an empty right side. posA
                                // then jumps past them, just as in the CHANGE case.
                                endPosA = delta.getOriginal().getPosition();
                                while (posA < endPosA && posA < a_text.size())
                                {
                                    lines.add(new DiffLine(no, (CharSequence) a_text.get(posA), "", kindEqual));
                                    no++;
                                    posA++;
                                }
                                new BackgroundColorSpan(Color.parseColor("#ff854a"));
                                fgspan = new ForegroundColorSpan(Color.parseColor("#ff9900"));

                                aChanges = delta.getOriginal().getLines();
                                for (int k = 0; k < aChanges.size(); k++)
                                {
                                    SpannableString aSpan = new SpannableString((CharSequence) aChanges.get(k));
                                    aSpan.setSpan(fgspan, 0, ((String) aChanges.get(k)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    lines.add(new DiffLine(no, aSpan, "", kindDelete));
                                    no++;
                                }
                                posA = endPosA + aChanges.size();
                                break;

                            case INSERT:
                                endPosA = delta.getOriginal().getPosition();
                                while (posA < endPosA && posA < a_text.size())
                                {
                                    lines.add(new DiffLine(no, (CharSequence) a_text.get(posA), "", kindEqual));
                                    no++;
                                    posA++;
                                }
                                new BackgroundColorSpan(Color.parseColor("#efefff"));
                                fgspan = new ForegroundColorSpan(Color.BLUE);

                                aChanges = delta.getRevised().getLines();
                                for (int k = 0; k < aChanges.size(); k++)
                                {
                                    SpannableString aSpan = new SpannableString((CharSequence) aChanges.get(k));
                                    aSpan.setSpan(fgspan, 0, ((String) aChanges.get(k)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    lines.add(new DiffLine(no, "", aSpan, kindInsert));
                                    no++;
                                }
                                // An insert uses up no left lines, so posA moves only to the
                                // delta's position and is not advanced past it.
                                posA = endPosA;
                                break;
                        }
                    }
                    // The left lines after the last delta are unchanged rows.
                    for (; posA < a_text.size(); posA++)
                    {
                        lines.add(new DiffLine(no, (CharSequence) a_text.get(posA), "", kindEqual));
                        no++;
                    }

                } else
                {
                    int lineno = 1;
                    for (int i = 0; i < a_text.size(); i++)
                    {
                        lines.add(new DiffLine(lineno, (CharSequence) a_text.get(i), "", kindEqual));
                        lineno++;
                    }
                }

                // The input lists are emptied once all rows are built; the rows still hold the
                // line text they need.
                a_text.clear();
                b_text.clear();
            } catch (Exception e)
            {
                LogUtil.e(e);
                failed = true;
                errorMessage = e.getMessage();
            } catch (OutOfMemoryError e)
            {
                LogUtil.e(e);
                failed = true;
                errorMessage = e.getMessage();
            }
            return null;
        }

        /**
         * Bridges the raw Object[] signature to diffInBackground. The cast requires the task to be
         * started with a String[], which onCreate does.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return diffInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Routes the untyped callback to the typed overload below.
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * The stopped flag makes repeated calls request cancellation only once, and it also makes
         * onPostExecute skip its UI work.
         */
        public void stopTask()
        {
            if (!stopped)
            {
                stopped = true;
                cancel(false);
            }
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // After a stop or cancellation the views belong to a finishing activity, so they are
            // not touched.
            if (!stopped && !isCancelled())
            {
                progressBar.setVisibility(View.GONE);
                if (!failed || TextUtils.isEmpty(errorMessage))
                {
                    diffAdapter = new DiffAdapter();
                    diffAdapter.setLines(lines);
                    listView.setAdapter(diffAdapter);
                } else
                {
                    ToastUtil.show(TextFileDiffAct.this, errorMessage, Toast.LENGTH_SHORT);
                    TextFileDiffAct.this.finish();
                }
            }
        }
    }

    /**
     * Caches each row's views in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder
    {
        TextView leftTv;
        TextView rightTv;
        TextView lineTv;
    }

    /**
     * setLines must be called before the adapter is used, because getCount reads lines directly;
     * onPostExecute calls it before setAdapter.
     */
    class DiffAdapter extends BaseAdapter
    {
        private Vector lines;
        private LayoutInflater inflater;

        public DiffAdapter()
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setLines(Vector lines)
        {
            this.lines = lines;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return lines.size();
        }

        @Override
        public Object getItem(int position)
        {
            Object ret = null;
            // A position outside the range returns null rather than throwing.
            if (position >= 0 && position < lines.size())
            {
                ret = lines.get(position);
            }
            return ret;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View row_view = convertView;

            if (row_view == null)
            {
                holder = new ViewHolder();
                row_view = inflater.inflate(R.layout.fc_textdiff_list_item, null);

                holder.leftTv = (TextView) row_view.findViewById(R.id.leftTv);
                holder.rightTv = (TextView) row_view.findViewById(R.id.rightTv);
                holder.lineTv = (TextView) row_view.findViewById(R.id.lineTv);

                row_view.setTag(holder);
            } else
            {
                holder = (ViewHolder) row_view.getTag();
            }

            DiffLine line = (DiffLine) getItem(position);
            // Equal rows have "" on the right, so their left text is shown in both columns; every
            // other kind shows each side as stored.
            switch (line.kind)
            {
                case kindEqual:
                    holder.leftTv.setText(line.left);
                    holder.rightTv.setText(line.left);
                    break;
                case kindInsert:
                    holder.leftTv.setText(line.left);
                    holder.rightTv.setText(line.right);
                    break;
                case kindDelete:
                    holder.leftTv.setText(line.left);
                    holder.rightTv.setText(line.right);
                    break;
                case kindChange:
                    holder.leftTv.setText(line.left);
                    holder.rightTv.setText(line.right);
                    break;
            }
            holder.lineTv.setText(String.valueOf(line.lineNo));
            return row_view;
        }

    }

    private void initViews()
    {
        listView = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.loadingBar);
    }

    /**
     * Returns the file's lines without line terminators through an 8 KB buffer. When encoding is
     * null, FileReader's platform default is used. On an IOException, including an unsupported
     * encoding, the error is logged and the lines read so far are returned, which may be none.
     */
    private List readLines(String fpath, String encoding)
    {
        List lines = new LinkedList();

        BufferedReader reader = null;
        try
        {
            if (encoding != null)
            {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fpath)), encoding), 1024 * 8);
            } else
            {
                reader = new BufferedReader(new FileReader(new File(fpath)), 1024 * 8);
            }

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                lines.add(line);
            }
        } catch (IOException e)
        {
            LogUtil.e(e);
        } finally
        {
            // An error while closing is ignored, because the lines have already been collected.
            try
            {
                if (reader != null)
                {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e2)
            {
            }
        }
        return lines;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so that it takes effect.
        if (AppSettings.getInstance().appTheme == 1)
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_textdiff_layout);

        Intent intent = getIntent();
        leftPath = intent.getExtras().getString("left_path");
        rightPath = intent.getExtras().getString("right_path");

        // With either path missing, the activity closes before any views are looked up or the task
        // is started.
        if (TextUtils.isEmpty(leftPath) || TextUtils.isEmpty(rightPath))
        {
            finish();
            return;
        }

        initViews();

        diffTask = new DiffTask();
        diffTask.startTask(new String[]{leftPath, rightPath});
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the task keeps its result from being applied after the activity is gone.
        if (diffTask != null)
            diffTask.stopTask();
    }
}
