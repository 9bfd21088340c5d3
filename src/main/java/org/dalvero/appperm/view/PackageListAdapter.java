package org.dalvero.appperm.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;

/**
 * The apps that hold one permission: icon, name and package, with a menu button whose tag is the
 * row's PackageInfo.
 */
public class PackageListAdapter extends BaseAdapter {
    private final Context context;
    private final PackageManager packageManager;
    private List<PackageInfo> items = new ArrayList<>();
    private View.OnClickListener menuClickListener;

    public PackageListAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public List<PackageInfo> getItems() {
        return items;
    }

    public void setItems(List<PackageInfo> items) {
        this.items = items;
    }

    public void setMenuClickListener(View.OnClickListener listener) {
        this.menuClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.appperm_item_package, parent, false);
        PackageInfo pinfo = items.get(position);
        ((ImageView) view.findViewById(R.id.image_icon)).setImageDrawable(pinfo.applicationInfo.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.text_name)).setText(pinfo.applicationInfo.loadLabel(packageManager));
        ((TextView) view.findViewById(R.id.text_package)).setText(pinfo.packageName);
        View menu = view.findViewById(R.id.image_menu);
        menu.setTag(pinfo);
        menu.setOnClickListener(menuClickListener);
        return view;
    }
}
