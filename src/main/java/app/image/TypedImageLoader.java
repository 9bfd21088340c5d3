/*
 * Turns a source string into a thumbnail Bitmap by the kind of source the loader was built with: a
 * video, an audio file, an APK archive, an installed application, an SVG file or a content URI
 * read through a file descriptor. Each constructor fixes the kind and, where needed, the
 * MediaStore video id or the ApplicationInfo and PackageManager that later branches read.
 * decodeImage picks one branch by that kind and returns null whenever the branch yields no image.
 */
package app.image;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import com.caverock.androidsvg.SVG;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThumbnailUtilEx;
import resolver.UriPathResolver;

public class TypedImageLoader extends BaseImageLoader {
	public enum ImageType {
		Video, Audio , Apk, SVG, Application, FileDesc, UnDefine 
	}
	
	/**
	 * -1 means no MediaStore id is known, and the Video branch then resolves a file path from the
	 * URI instead.
	 */
	private int videoId = -1;
	private ImageType imageType;
	/**
	 * Filled lazily by the Apk and Application branches when not passed in, then reused on later
	 * calls of the same loader.
	 */
	private ApplicationInfo appInfo;
	private PackageManager packageManager;
    
	/**
	 * For Apk and Application sources; both of those branches call packageManager.
	 */
	TypedImageLoader(ImageLoaderEngine engine, LoadingInfo holder, Handler handler, ImageType type, ApplicationInfo appInfo, PackageManager packageManager) {
        super(engine, holder, handler);
        imageType = type;
        this.appInfo = appInfo;
        this.packageManager = packageManager;
    }
	
    TypedImageLoader(ImageLoaderEngine engine, LoadingInfo holder, Handler handler, ImageType type, int videoId) {
    	super(engine, holder, handler);
        imageType = type;
        this.videoId = videoId;
    }
    
    TypedImageLoader(ImageLoaderEngine engine, LoadingInfo holder, Handler handler, ImageType type) {
    	super(engine, holder, handler);
        imageType = type;
    }
    
    /**
     * Every branch logs and swallows its own failure. The result is null on any error, for
     * UnDefine, or when imageType is null.
     */
    @Override
    protected Bitmap decodeImage(String imageUri) {
    	Bitmap bmp = null;
    	if(imageType != null) {
    		if(imageType == ImageType.Video) {
    			try {
    				if(videoId != -1) {
    					ContentResolver crThumb = imageAware.getWrappedView().getContext().getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // MICRO_KIND asks MediaStore for its smallest stored video thumbnail,
                        // looked up by id rather than by URI.
                        bmp = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
    				} else {
     					Uri u = Uri.parse(imageUri);
                        // The video fallback and the audio branch both need a filesystem path; if
                        // the URI resolves to none, bmp stays null.
                        String md = UriPathResolver.getPath(ImageViewerApp.instance, u);
                        if(StringUtils.isNotNull(md)) {
                        	bmp = ThumbnailUtilEx.createVideoThumbnail(md);
                        }
    				}
                } catch (Exception e) {
                    LogUtil.e(e);
                }
    		} else if(imageType == ImageType.Audio) {
    			try {
    				Uri u = Uri.parse(imageUri);
                    String md = UriPathResolver.getPath(ImageViewerApp.instance, u);
                    if(StringUtils.isNotNull(md)) {
                    	bmp = ThumbnailUtilEx.createAudioThumbnail(md, 90, 90);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
    		} else if(imageType == ImageType.Apk) {
    			try {
    				if(appInfo == null) {
    					// Apk reads the inherited uri field as the archive path, not the imageUri
    					// argument.
    					appInfo = packageManager.getPackageArchiveInfo(uri, 0).applicationInfo;
    				}
    				if(appInfo != null) {
    					// Info read from an archive has no installed source dir, so
    					// publicSourceDir is pointed at the archive for loadIcon to read the icon
    					// from that file.
    					if (appInfo.publicSourceDir == null) {
    						appInfo.publicSourceDir = uri;
                        }
                        Drawable icon = appInfo.loadIcon(packageManager);
                        // A BitmapDrawable's bitmap is returned as is; any other drawable is drawn
                        // at its intrinsic size into a new ARGB_8888 bitmap whose bounds cover the
                        // whole canvas.
                        if (icon instanceof BitmapDrawable) {
                        	bmp = ((BitmapDrawable)icon).getBitmap();
        				} else {
        					bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        					Canvas canvas = new Canvas(bmp);
        					icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        					icon.draw(canvas);
        				}
    				}
                } catch (Exception e) {
                    LogUtil.e(e);
                }
    		} else if(imageType == ImageType.Application) {
    			try {
    				if(appInfo == null) {
    					// Here uri holds an installed package name; if none matches,
    					// getApplicationInfo throws and the catch below leaves the result null.
    					appInfo = packageManager.getApplicationInfo(uri, 0);
    				}
    				if(appInfo != null) {
                        Drawable icon = packageManager.getApplicationIcon(appInfo);
                        if (icon instanceof BitmapDrawable) {
                    		bmp = ((BitmapDrawable)icon).getBitmap();
    					} else {
    						bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    						Canvas canvas = new Canvas(bmp);
    						icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    						icon.draw(canvas);
    					}
    				}
                } catch (Exception e) {
                    LogUtil.e(e);
                }
    		} else if(imageType == ImageType.SVG) {
    			try {
    				// With no target size nothing is rendered and the result is null.
    				if(targetSize != null) {
    					int targetWidth = targetSize.getWidth();
    					int targetHeight = targetSize.getHeight();
    					SVG svg = SVG.getFromInputStream(new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri));
    					Picture picture = svg.renderToPicture();
    					// Determine size of SVG
                        int w = picture.getWidth();
                        int h = picture.getHeight();

                        float scale;
                        float scaleX = targetWidth / (float) w;
                        float scaleY = targetHeight / (float) h;

                        // The smaller ratio fits the whole picture inside the target and keeps its
                        // aspect: a 200x100 picture with a 400x400 target gives scaleX 2 and
                        // scaleY 4, so scale 2 and a 400x200 bitmap.
                        scale = Math.min(scaleX, scaleY);
                        if (scale < 0) {
                            scale = 1 / scale;
                        }

                        float scaledWidth = w * scale;
                        float scaledHeight = h * scale;

                        // Rounding up keeps fractional sizes inside the bitmap: 100x33 at scale
                        // 1.5 is 150x49.5, giving a 150x50 bitmap.
                        Bitmap b = Bitmap.createBitmap((int)Math.ceil(scaledWidth), (int)Math.ceil(scaledHeight),
                                                       Bitmap.Config.ARGB_8888);
                        bmp = b;
                        Canvas c = new Canvas(b);
                        c.drawPicture(picture, new RectF(0, 0, scaledWidth, scaledHeight));
    				}
    			} catch (Exception e) {
                    LogUtil.e(e);
                }
    		} else if(imageType == ImageType.FileDesc) {
    			ParcelFileDescriptor fd = null;
    			try {
    				BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass fills only outWidth and outHeight and returns no bitmap;
					// pixels come from the second pass.
					options.inJustDecodeBounds = true;
    				Uri u = Uri.parse(imageUri);
                    ContentResolver crThumb = ImageViewerApp.getInstance().getContentResolver();
                    fd = crThumb.openFileDescriptor(u, "r");
                    FileDescriptor descriptor = fd.getFileDescriptor();
                    if(descriptor != null) {
            			bmp = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
            			// This local limit shadows the field, hence this.targetSize below; it is
            			// 1024 unless a target size gives its larger side.
            			int targetSize = 1024;
            			if(this.targetSize != null) {
            				targetSize = Math.max(this.targetSize.getWidth(), this.targetSize.getHeight());
            			}
            			if (options.outWidth > targetSize || options.outHeight > targetSize) {
            				// Each side divided by the limit, plus one, gives a factor that brings
            				// that side under the limit, and the larger factor wins: 3000x2000
            				// with limit 1024 gives max(2+1, 1+1) = 3. BitmapFactory may round the
            				// sample size to a power of two.
            				int scale = Math.max((options.outWidth / targetSize) + 1, (options.outHeight / targetSize) + 1);
            				options.inSampleSize = scale;
            			}
            			options.inJustDecodeBounds = false;
            			bmp = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
            		}
				} catch (Exception e) {
					LogUtil.e(e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
	            } finally {
	            	if(fd != null) {
	            		try {
	            			fd.close();
	            		} catch (Exception e) {
	            			LogUtil.e(e);
	            		}
	            	}
	            }
    		}
    	}
    	return bmp;
	}

}
