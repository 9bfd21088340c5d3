package org.test.flashtest.resizeimg;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.image.ImageInfo;
import app.image.ImageResizeDialog;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import resolver.UriPathResolver;

/**
 * The image resizer: the images to resize (handed over by the caller, or picked here), the resize
 * options (ImageResizeDialog writes them into the public fields), and the job that writes a resized
 * copy of each image into the save folder, registered in the media store when asked.
 */
public class ImagePreViewActivity extends MyAppCompatActivity implements View.OnClickListener {
    /** Paths a caller hands over before starting this screen with "hasImagePash". */
    public static final ArrayList<String> pendingImagePaths = new ArrayList<String>();

    private static final int REQUEST_PICK_IMAGES = 1;
    /** The preset sizes of R.array.image_resizes; any other sizeType is the custom size. */
    private static final int[][] PRESET_SIZES = {{160, 120}, {320, 240}, {640, 480}, {800, 600}, {1024, 768}};

    public int sizeType = 2;
    /** 0 stretches to the size, 1 keeps the aspect ratio inside it, 2 keeps it and crops to fill. */
    public int fitMode = 1;
    public int customWidth = 640;
    public int customHeight = 480;
    public String workingDir;
    public boolean saveToMediaStore = true;

    final ArrayList<String> imagePaths = new ArrayList<String>();
    private GridView gridView;
    private TextView summaryView;
    private Button addButton, optionButton, resizeButton;
    private ImageAdapter adapter;
    private ResizeTask resizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_resize_preview);
        setTitle(R.string.fun_image_resize);
        workingDir = new File(Environment.getExternalStorageDirectory(), "Temp").getAbsolutePath();

        gridView = (GridView) findViewById(R.id.imageGrid);
        summaryView = (TextView) findViewById(R.id.resizeSummary);
        addButton = (Button) findViewById(R.id.addImageBtn);
        optionButton = (Button) findViewById(R.id.resizeOptionBtn);
        resizeButton = (Button) findViewById(R.id.resizeStartBtn);
        addButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("hasImagePash", false)) {
            addImages(pendingImagePaths);
            pendingImagePaths.clear();
        } else if (intent.getStringExtra("imagepath") != null) {
            ArrayList<String> one = new ArrayList<String>();
            one.add(intent.getStringExtra("imagepath"));
            addImages(one);
        }
        updateSummary();
        if (imagePaths.isEmpty() && savedInstanceState == null) {
            pickImages();
        }
    }

    @Override
    protected void onDestroy() {
        if (resizeTask != null) {
            resizeTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            pickImages();
        } else if (v == optionButton) {
            showOptions();
        } else if (v == resizeButton) {
            startResize();
        }
    }

    void addImages(ArrayList<String> paths) {
        for (String path : paths) {
            if (path != null && new File(path).isFile() && !imagePaths.contains(path)) {
                imagePaths.add(path);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGES);
        } catch (Exception e) {
            LogUtil.e(e);
            ToastUtil.show(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                paths.add(UriPathResolver.getPath(this, clip.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            paths.add(UriPathResolver.getPath(this, data.getData()));
        }
        addImages(paths);
    }

    private void showOptions() {
        ImageResizeDialog.newInstance(this, getString(R.string.fun_image_resize), workingDir, customWidth, customHeight,
                sizeType, fitMode, saveToMediaStore, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        updateSummary();
                    }
                });
    }

    private void updateSummary() {
        int[] size = targetSize();
        summaryView.setText(size[0] + " x " + size[1] + "\n" + workingDir);
    }

    /** The width and height the images are resized to. */
    int[] targetSize() {
        if (sizeType >= 0 && sizeType < PRESET_SIZES.length) {
            return PRESET_SIZES[sizeType];
        }
        return new int[]{customWidth, customHeight};
    }

    /** The copy of src in the save folder: name_WxH.ext, numbered when that name is taken. */
    File targetFile(File src, int width, int height) {
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : ".jpg";
        File dest = new File(workingDir, base + "_" + width + "x" + height + ext);
        for (int i = 1; dest.exists(); i++) {
            dest = new File(workingDir, base + "_" + width + "x" + height + "(" + i + ")" + ext);
        }
        return dest;
    }

    /** Writes the resized copy of one image; returns it, or null when the image could not be resized. */
    File resizeImage(String path) {
        File src = new File(path);
        int[] size = targetSize();
        Bitmap bitmap;
        if (fitMode == 0) {
            bitmap = ImageFileHelper.decodeFileWithSize(this, path, size[0], size[1], new int[2]);
        } else {
            bitmap = ImageFileHelper.decodeFileScaled(this, path, size[0], size[1],
                    fitMode == 2 ? BitmapResizer.ScaleMode.CROP : BitmapResizer.ScaleMode.FIT);
        }
        if (bitmap == null) {
            return null;
        }
        File folder = new File(workingDir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            bitmap.recycle();
            return null;
        }
        File dest = targetFile(src, bitmap.getWidth(), bitmap.getHeight());
        ImageInfo info = new ImageInfo(dest);
        if (!ImageFileHelper.saveBitmap(this, info, bitmap)) {
            return null;
        }
        if (saveToMediaStore) {
            ImageFileHelper.insertIntoMediaStore(getContentResolver(), dest.getName(), dest, System.currentTimeMillis(), info);
        }
        return dest;
    }

    private void startResize() {
        if (imagePaths.isEmpty()) {
            ToastUtil.show(this, R.string.msg_noselect_file, Toast.LENGTH_SHORT);
            return;
        }
        if (resizeTask != null && resizeTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            return;
        }
        resizeTask = new ResizeTask(new ArrayList<String>(imagePaths));
        resizeTask.startTask();
    }

    private class ResizeTask extends CommonTask<Void, Void, Integer> {
        private final ArrayList<String> paths;

        ResizeTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            resizeButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int done = 0;
            for (String path : paths) {
                if (isCancelled()) {
                    break;
                }
                if (resizeImage(path) != null) {
                    done++;
                }
            }
            return done;
        }

        @Override
        protected void onPostExecute(Integer done) {
            if (isFinishing()) {
                return;
            }
            resizeButton.setEnabled(true);
            ToastUtil.show(ImagePreViewActivity.this, done + " / " + paths.size() + "\n" + workingDir, Toast.LENGTH_LONG);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.images_resize_preview_item, parent, false);
            }
            String path = imagePaths.get(position);
            ImageView thumb = (ImageView) view.findViewById(R.id.thumbImage);
            TextView name = (TextView) view.findViewById(R.id.thumbName);
            name.setText(new File(path).getName());
            thumb.setImageBitmap(ImageFileHelper.decodeFileScaled(ImagePreViewActivity.this, path, 160, 160,
                    BitmapResizer.ScaleMode.CROP));
            return view;
        }
    }
}
