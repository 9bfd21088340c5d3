package dk.andsen.asqlitemanager;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Stand-in for aSQLiteManager's DBViewer (an outside SQLite viewer that no registry serves):
 * opens the database named by the "db" extra read-only, lists its tables, and shows a picked
 * table's rows (the first 500), one row a line as "column=value, ...". "file_caption" titles it.
 */
public class DBViewer extends Activity implements AdapterView.OnItemClickListener {
    public ListView listView;
    private SQLiteDatabase database;
    private final ArrayList<String> tables = new ArrayList<>();
    private boolean showingRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("db");
        String caption = getIntent().getStringExtra("file_caption");
        setTitle(caption != null ? caption : path);
        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        if (path == null) {
            finish();
            return;
        }
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        showTables();
    }

    private void showTables() {
        tables.clear();
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
        try {
            while (c.moveToNext()) tables.add(c.getString(0));
        } finally {
            c.close();
        }
        showingRows = false;
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tables));
    }

    private void showRows(String table) {
        ArrayList<String> rows = new ArrayList<>();
        Cursor c = database.query("\"" + table.replace("\"", "\"\"") + "\"", null, null, null, null, null, null, "500");
        try {
            String[] columns = c.getColumnNames();
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(columns[i]).append('=');
                    sb.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i));
                }
                rows.add(sb.toString());
            }
        } finally {
            c.close();
        }
        showingRows = true;
        setTitle(table);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!showingRows) showRows(tables.get(position));
    }

    @Override
    public void onBackPressed() {
        if (showingRows) {
            showTables();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }
}
