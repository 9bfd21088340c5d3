/*
 * Builds the settings screen that picks the app's display language. The "pref_language_setting"
 * entry shows the current choice, taken from the select_language array at
 * AppSettings.languageIndex, and a click on it opens a dialog with one flagged row per language.
 * Picking a different row stores its position in AppSettings and writes it as a string to the
 * default shared preferences. That write fires onSharedPreferenceChanged, which rebuilds the
 * summary. The listener is registered in onCreate and removed in onDestroy.
 */
package org.test.flashtest.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

import settings.AppSettings;
import app.dialog.DialogHelper2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.Util;

public class LanguagePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled in onCreate and indexed by AppSettings.languageIndex for both the summary and the
     * dialog rows, so that index must lie inside the array.
     */
    String[] languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds any views, or it would not apply to
        // this screen.
        if (AppSettings.getInstance().appTheme == 1)
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.pref_language));
        addPreferencesFromResource(R.xml.language_setting);

        languages = getResources().getStringArray(R.array.select_language);
        Preference languagePref = findPreference("pref_language_setting");
        if (languagePref != null) {
            String str = getString(R.string.pref_language_force_setting_summary);
            // The current name is quoted and put after a "-->" line. With index 2 the summary ends
            // with a newline, "-->", another newline and then languages[2] in quotes.
            String ex_str = "\"" + languages[AppSettings.getInstance().languageIndex] + "\"";
            str += ("\n-->\n" + ex_str);
            languagePref.setSummary(str);

            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLanguageDialog();
                    return true;
                }
            });
        }

        // Registered once the preferences exist, so the write made from the dialog reaches
        // onSharedPreferenceChanged and the summary stays current.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The dialog updates AppSettings.languageIndex before it writes the preference, so the
        // index read here is already the new one.
        if ("pref_language_setting".equals(key)) {
            Preference languagePref = findPreference("pref_language_setting");
            if (languagePref != null) {
                String str = getString(R.string.pref_language_force_setting_summary);
                String ex_str = "\"" + languages[AppSettings.getInstance().languageIndex] + "\"";
                str += ("\n-->\n" + ex_str);
                languagePref.setSummary(str);
            }
        }
    }

    /**
     * Creates a row only for indices 0 to 16. Any later index gets a null item and is skipped. A
     * row's position equals its array index only while no earlier index was skipped, and the click
     * handler relies on that.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(this);
        builder.setTitle(R.string.pref_language);
        LanguageAdapter adapter = new LanguageAdapter();

        ArrayList<LanguageItem> items = new ArrayList<LanguageItem>();
        for (int i = 0; i < languages.length; i++) {
            LanguageItem item = null;
            // Each case pairs an array index with a flag drawable, so this order must match the
            // order of the select_language array.
            switch (i) {
                case 0: // default
                    item = new LanguageItem(languages[i], R.drawable.flag_android);
                    break;
                case 1: // zh-china
                    item = new LanguageItem(languages[i], R.drawable.flag_zh_china);
                    break;
                case 2: // fr-france
                    item = new LanguageItem(languages[i], R.drawable.flag_fr_france);
                    break;
                case 3: // de-german
                    item = new LanguageItem(languages[i], R.drawable.flag_de_german);
                    break;
                case 4: // el-greece
                    item = new LanguageItem(languages[i], R.drawable.flag_el_greece);
                    break;
                case 5: // in-indonesia
                    item = new LanguageItem(languages[i], R.drawable.flag_in_indonesia);
                    break;
                case 6: // it-italy
                    item = new LanguageItem(languages[i], R.drawable.flag_it_italy);
                    break;
                case 7: // ja-JAPAN
                    item = new LanguageItem(languages[i], R.drawable.flag_ja_japan);
                    break;
                case 8: // ko-korea
                    item = new LanguageItem(languages[i], R.drawable.flag_kr_korea);
                    break;
                case 9: // ms_malaysia
                    item = new LanguageItem(languages[i], R.drawable.flag_ms_malaysia);
                    break;
                case 10: // pl-POLAND
                    item = new LanguageItem(languages[i], R.drawable.flag_pl_poland);
                    break;
                case 11: // pt-PT
                    item = new LanguageItem(languages[i], R.drawable.flag_pt_portugal);
                    break;
                case 12: // ru-RUSSIA
                    item = new LanguageItem(languages[i], R.drawable.flag_ru_russia);
                    break;
                case 13: // es-SPAIN
                    item = new LanguageItem(languages[i], R.drawable.flag_es_spain);
                    break;
                case 14: // th-THAILAND
                    item = new LanguageItem(languages[i], R.drawable.flag_th_thailand);
                    break;
                case 15: // en-USA
                    item = new LanguageItem(languages[i], R.drawable.flag_usa);
                    break;
                case 16: // vi-vietnam
                    item = new LanguageItem(languages[i], R.drawable.flag_vi_vietnam);
                    break;
            }
            if (item != null) {
                // Marks the current language so that getView shows its row as checked.
                if (AppSettings.getInstance().languageIndex == i)
                    item.selected = true;
                items.add(item);
            }
        }
        adapter.setItems(items);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Here "which" is the row position, and it is saved as the new languageIndex. Nothing is
        // written when the current language is picked again. The value is stored as a string under
        // the same key the summary listener watches.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppSettings.getInstance().languageIndex != which) {
                    AppSettings.getInstance().languageIndex = which;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LanguagePreferences.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("pref_language_setting", String.valueOf(AppSettings.getInstance().languageIndex));
                    editor.apply();

                    // The new language is only stored here, so the user is told to restart the
                    // app.
                    DialogHelper2.showErrorDialog(LanguagePreferences.this, getString(R.string.title), getString(R.string.pref_have_to_restart_thisapp));
                }
            }
        });

        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen language after a configuration change. Without this, the system
        // locale could replace it on this screen.
        Util.changeLanguage(this);
    }

    /**
     * Holds a row's views so that a recycled row skips the findViewById lookups; it is attached
     * with setTag.
     */
    class ViewHolder {
        ImageView flagView;
        CheckedTextView countryView;
    }

    class LanguageItem {
        public int flagResId;
        public String name;
        /**
         * Read by getView to set the checked mark. Only showLanguageDialog sets it.
         */
        private boolean selected;

        public LanguageItem(String name, int resId) {
            this.name = name;
            this.flagResId = resId;
        }
    }

    /**
     * Keeps its own list. setItems replaces its contents instead of sharing the caller's list.
     */
    class LanguageAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<LanguageItem> items = new ArrayList<LanguageItem>();

        public LanguageAdapter() {
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<LanguageItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null. getView then returns the row without changing
            // its views.
            if (position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // New rows are inflated and get a holder. Recycled rows reuse the holder stored in
            // their tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.pref_select_lang_list_item, null);
                holder.flagView = (ImageView)view.findViewById(R.id.flagIv);
                holder.countryView = (CheckedTextView)view.findViewById(R.id.countryTv);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }

            LanguageItem item = (LanguageItem)getItem(position);
            if (item != null) {
                holder.flagView.setImageResource(item.flagResId);
                holder.countryView.setText(item.name);
                holder.countryView.setChecked(item.selected);
            }
            return view;
        }

    }

}
