/*
 * Shows a list dialog of CPU information lines and refreshes the current-frequency entry every two
 * seconds until the dialog is closed. show finds or inserts the frequency entry, fills a
 * TextLinesAdapter and starts a Timer. The timer task reads per-core frequencies on the timer
 * thread and posts a rebuild of the adapter to the main handler. The cancelled flag is shared by
 * the timer thread, the posted runnables and the close handlers, so work already queued stops once
 * the dialog closes. Each line is a title, optionally followed by a newline and content, which the
 * adapter shows in two text views.
 */
package app.sysinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sellatec.app.CpuStatusReader;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class CpuMonitorDialog {
    private TextLinesAdapter lineAdapter;
    /**
     * Holds the lines as shown, including any inserted frequency entry; each refresh rebuilds the
     * list from this array.
     */
    private String[] lines;
    /**
     * Position in lines of the entry that is replaced with live frequencies on each refresh.
     */
    private int freqIndex;
    private Timer timer;
    private TimerTask refreshTask;
    /**
     * Set by either close handler and read on both threads; AtomicBoolean makes the write visible
     * to the timer thread.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public void show(Context context, String[] lines) {
        // Null or empty input shows nothing and starts no timer.
        if (lines == null || lines.length == 0) {
            return;
        }

        this.lines = lines;

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(null);
        lineAdapter = new TextLinesAdapter(context);
        int idx = -1;
        // The first line containing this localized label becomes the frequency entry.
        String keyFreq = context.getString(R.string.cur_freq);
        for (int i = 0; i < lines.length; i++) {
            if (idx == -1 && lines[i].contains(keyFreq)) {
                idx = i;
                break;
            }
        }
        freqIndex = idx;
        // Because of the non-empty guard, both branches yield index 1: with 4 lines the label goes
        // between the first and second, and with 1 line it is appended. The trailing newline makes
        // the adapter show the label as a title with empty content.
        if (freqIndex == -1) {// not found
            List<String> newLines = new ArrayList<String>(Arrays.asList(lines));
            if (newLines.size() >= 2)
                freqIndex = 1;
            else
                freqIndex = newLines.size();
            newLines.add(freqIndex, keyFreq + "\n");
            lines = newLines.toArray(new String[newLines.size()]);
            this.lines = lines;
        }

        for (int i = 0; i < lines.length; i++) {
            lineAdapter.addLine(lines[i]);
        }
        // Tapping any row stops the timer and closes the dialog; the row index is ignored.
        builder.setAdapter(lineAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    cancelled.set(true);
                    timer.cancel();
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }

            }
        });
        // By the time cancel fires the dialog is already being dismissed, so this handler only
        // stops the timer.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    cancelled.set(true);
                    timer.cancel();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        AlertDialog dialog = builder.create();
        // A touch outside the dialog cancels it and so reaches the cancel listener above.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Runs on the Timer thread, so it only reads frequencies here and hands every UI change to
        // the main handler.
        refreshTask = new TimerTask() {

            @Override
            public void run() {
                if (cancelled.get()) {
                    return;
                }
                ArrayList<String> lines = CpuStatusReader.readCurrentFrequencies(ImageViewerApp.instance);
                boolean executed = false;
                // At most one runnable is posted per tick, as soon as any line passes
                // StringUtils.isNotNull; the posted code then uses the whole list.
                for (String line : lines) {
                    if (StringUtils.isNotNull(line)) {
                        executed = true;
                        ImageViewerApp.instance.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the main thread, because the dialog may close
                                // between posting and running.
                                if (cancelled.get()) {
                                    return;
                                }
                                try {
                                    lineAdapter.clearLines();
                                    for (int i = 0; i < CpuMonitorDialog.this.lines.length; i++) {
                                        // Keeps the title part of the frequency entry (the text
                                        // before its first newline) and appends one "CPUj: value"
                                        // line per core, showing blank values as Stopped. For
                                        // example, title "Freq" and readings ["1200 MHz", ""] give
                                        // "Freq\nCPU0: 1200 MHz\nCPU1: Stopped", which the adapter
                                        // splits into a title and content.
                                        if (i == freqIndex) {
                                            String t = "";
                                            int idx = CpuMonitorDialog.this.lines[i].indexOf("\n");
                                            if (idx > 0) {
                                                t = CpuMonitorDialog.this.lines[i].substring(0, idx);
                                            }

                                            StringBuilder sb = new StringBuilder();
                                            if (StringUtils.isNotNull(t)) {
                                                sb.append(t);
                                            }
                                            // lines here is the frequency list read on this tick,
                                            // not the field.
                                            for (int j = 0; j < lines.size(); j++) {
                                                String l = lines.get(j);
                                                if (sb.length() > 0) {
                                                    sb.append("\n");
                                                }
                                                if (l == null || TextUtils.isEmpty(l.trim())) {
                                                    l = "Stopped";
                                                }
                                                sb.append("CPU" + j + ": " + l);
                                            }
                                            t = sb.toString();
                                            lineAdapter.addLine(t);
                                        } else {
                                            lineAdapter.addLine(CpuMonitorDialog.this.lines[i]);
                                        }
                                    }
                                    // Without this call the list would not redraw after being
                                    // cleared and refilled.
                                    lineAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }

                            }
                        });
                        break;
                    }

                }
                // When no line passes the check, the timer is cancelled and the dialog keeps
                // showing the values last displayed.
                if (!executed) {// stop timer if no frequency was read
                    timer.cancel();
                }
            }
        };
        timer = new Timer();
        // The first refresh comes after 1 s and then every 2 s.
        timer.schedule(refreshTask, 1000, 2000);
    }

    /**
     * Backs the dialog list with plain strings; the refresh clears and refills them on the main
     * thread and then notifies the list.
     */
    private static class TextLinesAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;
        private Context context;

        public TextLinesAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList();
            inflater = LayoutInflater.from(context);
        }

        public void addLine(String line) {
            this.items.add(line);
        }

        public void clearLines() {
            this.items.clear();
        }

        @Override
        public String getItem(int position) {
            return (String) this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in the tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.system_detail_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = convertView.findViewById(R.id.iconIv);
                holder.titleView = (TextView) convertView.findViewById(R.id.titleTv);
                holder.contentView = (TextView) convertView.findViewById(R.id.contentTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String line = getItem(position);

            // icon
            holder.iconView.setVisibility(View.GONE);
            {
                // Splits at the first newline, with the title before it and the content after it.
                // With no newline, or one at position 0, the whole line is the title and the
                // content view is hidden; for example, "Model\nX1" shows title Model and content
                // X1.
                int idx = line.indexOf('\n');
                if (idx > 0) {
                    String title = line.substring(0, idx);
                    String content = line.substring(idx + 1);
                    holder.titleView.setText(title);
                    holder.titleView.setVisibility(View.VISIBLE);

                    holder.contentView.setText(content);
                    holder.contentView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText(line);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.contentView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        static class ViewHolder {
            View iconView;
            TextView titleView;
            TextView contentView;
        }
    }

}
