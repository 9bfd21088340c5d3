/*
 * Handles each HTTP request on a background executor: non-/plupload paths go to ServletHandler,
 * upload requests store multipart file parts into the directory named by the "dir" parameter, and
 * other /plupload paths stream a file from the web root. Chunked uploads keep a running byte count
 * per file name in a static table shared by all handlers, so progress can be reported across
 * separate chunk requests. Uploads post start, progress and end events on the event bus. Each copy
 * loop stops once HttpServerService reports it is not running.
 */
package app.http.server;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import concurrent.TaskExecutor;

import config.AppPaths;

import core.Container;

import http.Form;
import http.Part;
import http.Path;
import http.Request;
import http.Response;

import i18n.LocaleCharsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.EventBusHelper.Event;
import org.test.flashtest.util.EventBusHelper.EventType;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MimeTypes;
import org.test.flashtest.util.StringUtil;
import org.test.flashtest.util.SystemInfo;

import servlet.DownloadFileServlet;
import servlet.FileListServlet;
import servlet.FileUploadServlet;
import servlet.ServletEntry;

import storage.DeviceUtil;
import storage.SafFileHelper;

public class FileServer implements Container {
	/**
	 * Shared by every instance; each constructor call replaces it, and service submits to
	 * whichever executor was set last.
	 */
	static TaskExecutor executor;

	static Vector entries = new Vector();
	
	/**
	 * Pairs each servlet name with its servlet class.
	 */
	protected static ServletEntry[] servlets = {
		new ServletEntry("FileListServlet", FileListServlet.class),
		new ServletEntry("DownloadFileServlet", DownloadFileServlet.class),
		new ServletEntry("FileUploadServlet", FileUploadServlet.class)
	};
	

	public FileServer(TaskExecutor ex) {
		executor = ex;
	}
	
	/**
	 * One handler is created per request and runs on an executor thread.
	 */
	public static class RequestHandler implements Runnable {
		private final Request request;
		private final Response response;
		private String requestUri;
		/**
		 * Once a storage-access-framework open succeeds, later opens by this handler try that
		 * route first; a failed attempt resets it to plain file streams.
		 */
		private boolean useDocumentStream = false;
		private boolean permissionDenied = false;
		/**
		 * Makes the write-permission check run at most once per handler.
		 */
		private boolean permissionChecked = false;
		/**
		 * Static because each chunk arrives in its own request and handler; maps a file name to
		 * the bytes already stored from earlier chunks.
		 */
		private static Hashtable uploadedSizes = new Hashtable();
		
		public RequestHandler(Request request, Response response) {
			this.response = response;
			this.request = request;
		}
		
		/**
		 * Opens a plain FileOutputStream, or the storage-access-framework stream when the flag is
		 * set. If the plain open throws on API 21+ for a path needing that access, it checks
		 * permission once and retries through it. When the flagged route fails, its exception is
		 * swallowed, so the flag is reset and the null stream reaches the IOException below.
		 */
		private OutputStream openOutputStream(Context context, File fout, boolean append) throws IOException {
			OutputStream os = null;
			try {
				if (useDocumentStream) {
					try {
						os = SafFileHelper.openOutputStream(context, fout.getParentFile(), fout.getName(), append);
					} catch (Exception e) {
						LogUtil.error(e);
						useDocumentStream = false;
					}
				} else {
					os = new FileOutputStream(fout, append);
				}
			} catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileHelper.requiresSafAccess(context, fout.getParentFile().getAbsolutePath())) {
					try {
						if (!permissionChecked) {
							permissionChecked = true;
							if (!DeviceUtil.canWrite(context, fout.getParentFile())) {
								SafFileHelper.resetPermission(context, fout);
								permissionDenied = true;
								// Caught at the inner catch and only logged, so the caller sees
								// the generic IOException below rather than this message.
								throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
							}
						}
						os = SafFileHelper.openOutputStream(context, fout.getParentFile(), fout.getName(), append);
						useDocumentStream = true;
					} catch (Exception e2) {
						LogUtil.error(e2);
					}
				}
			}

			// Every failing route ends here with os still null.
			if (os == null) {
				throw new IOException(context.getString(R.string.msg_failed_to_copy));
			}

			return os;
		}
		
		/**
		 * Returns defValue when the parameter is absent or not numeric; for example, a missing
		 * "chunk" makes parseInt(null) throw, giving 0.
		 */
		private int getIntParameter(Request request, String name, int defValue) {
			int r = defValue;
			try {
				r = Integer.parseInt(request.getParameter(name));
			} catch (Exception e) {
				LogUtil.error(e);
			}
			return r;
		}
		
		/**
		 * Same fallback as getIntParameter, for long values.
		 */
		private long getLongParameter(Request request, String name, long defValue) {
			long r = defValue;
			try {
				r = Long.parseLong(request.getParameter(name));
			} catch (Exception e) {
				LogUtil.error(e);
			}
			return r;
		}
		
		/**
		 * Writes one chunk of a multi-chunk upload and returns the bytes written, or -1 on an I/O
		 * error. Chunk 0 creates or truncates the file and later chunks append. partSize is the
		 * request's content length, which also counts the multipart framing, so it only bounds the
		 * read.
		 */
		private long saveChunk(Part part, File dir, String filename, int chunk, long partSize, int chunks, long totalFileSize, long totalReadSize) {
			String fname = filename; 
			// Keeps only the text after the last separator when something follows it: "a/b.txt"
			// becomes "b.txt", while "a/" is left as is.
			if (fname.lastIndexOf(File.separator) != -1 && fname.length() > fname.lastIndexOf(File.separator)+1) {
				try {
					fname = fname.substring(fname.lastIndexOf(File.separator)+1);
				} catch (Exception e) {
				}
			}
			OutputStream os = null;
			InputStream is = null;
			int rlen = 0;
			long total = 0;
			LogUtil.debug(HttpServerActivity.TAG, "file upload start> "+fname);
			File f = new File(dir, fname);
			try {
				is = part.getInputStream();
				if (chunk == 0) {
					EventBusHelper.post(new Event(EventType.StartFileCopyInHttpServer, new String[] {f.getAbsolutePath(), String.valueOf(0)}));
					os = openOutputStream(ImageViewerApp.appContext, f, false);
				} else {
					os = openOutputStream(ImageViewerApp.appContext, f, true);
				}

				byte[] buf = new byte[65536];
				int readSize = 65536;
				// For a part smaller than the buffer, each read is limited to partSize; for
				// example, 1000 bytes instead of 65536.
				if (buf.length > partSize) {
					readSize = (int)partSize;
				}
				long lastVisitTime = 0L;
				while ((rlen = is.read(buf, 0, readSize)) > 0 && partSize > total) {
					try { Thread.sleep(1); } catch (InterruptedException e) {LogUtil.error(e);}
					if (HttpServerService.isRunning()) {
						os.write(buf, 0, rlen);
						os.flush();
						total += rlen;
						// Throttles progress events to one per 200 ms or a short read. Percent
						// covers earlier chunks too: 2 MB stored before plus 3 MB now out of 10 MB
						// gives 50.
						if (System.currentTimeMillis() - lastVisitTime > 200 || rlen < 65536) {
							final double percentage = (double)(total+totalReadSize) / (double)totalFileSize;
							EventBusHelper.post(new Event(EventType.StartFileCopyInHttpServer, new String[] {f.getAbsolutePath(), String.valueOf((int)(percentage*100))}));
							lastVisitTime = System.currentTimeMillis();
						}
						LogUtil.debug(HttpServerActivity.TAG, "file uploading> "+total+"byte");
						// Ends the loop once total reaches partSize.
						if (Math.min(buf.length, (int)(partSize-total)) <= 0) {
							break;
						}
					} else {
						// When the server stops, the bytes already written stay in the file.
						break;
					}
				}
			} catch (IOException e) {
				LogUtil.debug(HttpServerActivity.TAG, "file upload error");
				LogUtil.error(e);
				if (os != null) try {os.close();} catch (Exception ee) {}
				if (is != null) try {is.close();} catch (Exception ee) {}
				LogUtil.debug(HttpServerActivity.TAG, "file upload completed");
				// The finally block still runs, so the streams are closed and, on the last chunk,
				// the end event is posted.
				return -1;
			} finally {
				if (os != null) try {os.close();} catch (Exception ee) {}
				if (is != null) try {is.close();} catch (Exception ee) {}
				// The end event is posted only after the last chunk; with chunks=4, chunk 3 gives
				// 4 >= 4.
				if ((chunk+1) >= chunks) {
					EventBusHelper.post(new Event(EventType.EndFileCopyInHttpServer));
				}
			}
			LogUtil.debug(HttpServerActivity.TAG, "file upload completed");
			return total;
		}

		/**
		 * Stores a whole upload under the part's own file name. Progress is reported only when the
		 * part is backed by a file that exists on disk.
		 */
		private boolean saveFile(Part part, File dir, long partSize) {
			String fname = part.getFileName(); 
			Event ev;
			if (fname.lastIndexOf(File.separator) != -1 && fname.length() > fname.lastIndexOf(File.separator) + 1) {
				try {
					fname = fname.substring(fname.lastIndexOf(File.separator)+1);
				} catch (Exception e) {
				}
			}
			OutputStream os = null;
			InputStream is = null;
			int rlen = 0;
			long total = 0;
			LogUtil.debug(HttpServerActivity.TAG, "file upload start> "+fname);
			File f = new File(dir, fname);
			try {
				File partFile = part.getFile();
				EventBusHelper.post(new Event(EventType.StartFileCopyInHttpServer, new String[] {f.getAbsolutePath(), String.valueOf(0)}));
				is = part.getInputStream();
				os = openOutputStream(ImageViewerApp.appContext, f, false);
				byte[] buf = new byte[65536];
				long lastVisitTime = 0L;
				int percentage;
				while ((rlen = is.read(buf)) > 0) {
					try { Thread.sleep(1); } catch (InterruptedException e) {LogUtil.error(e);}
					if (HttpServerService.isRunning()) {
						os.write(buf, 0, rlen);
						os.flush();
						total += rlen;
						if (partFile != null && partFile.exists()) {
							// A partSize of 0 reports 0 percent instead of dividing by zero.
							if (partSize > 0) {
								percentage = (int) ((double)total / (double)partSize * 100);
							} else {
								percentage = 0;
							}
							if (System.currentTimeMillis() - lastVisitTime > 200 || rlen < 65536) {
								EventBusHelper.post(new Event(EventType.StartFileCopyInHttpServer, new String[] {f.getAbsolutePath(), String.valueOf(percentage)}));
								lastVisitTime = System.currentTimeMillis();
							}
						}
					} else {
						break;
					}
				}

			} catch (IOException e) {
				LogUtil.debug(HttpServerActivity.TAG, "file upload error");
				LogUtil.error(e);
				if (os != null) try {os.close();} catch (Exception ee) {}
				if (is != null) try {is.close();} catch (Exception ee) {}
				LogUtil.debug(HttpServerActivity.TAG, "file upload completed");
				return false;
			} finally {
				if (os != null) try {os.close();} catch (Exception ee) {}
				if (is != null) try {is.close();} catch (Exception ee) {}
				// Posted on every outcome, including the error return.
				ev = new Event(EventType.EndFileCopyInHttpServer);
				EventBusHelper.post(ev);
			}
			LogUtil.debug(HttpServerActivity.TAG, "file upload completed");
			return false;
		}
		
		
		/**
		 * Sets a 200 response with content type, disposition and length headers, then streams the
		 * file in buffer-sized reads.
		 */
		private void sendFile(Request request, Response r, File file) throws IOException {
			OutputStream os = null;
			FileInputStream fis = null;
			
			byte[] buff;
			// A memory class above 50 gets a 65535-byte buffer; otherwise 10240 bytes.
			if (ImageViewerApp.getCurrentContext() != null && SystemInfo.getMemoryClass(ImageViewerApp.getCurrentContext()) > 50) {
				buff = new byte[65535];
			} else {
				buff = new byte[10240];
			}

			long now = System.currentTimeMillis();

			r.setCode(200);
			r.setText("OK");
			List<Locale> lles = request.getLocales();
			String encoding = "";
			if (lles.size() > 0) {
				encoding = LocaleCharsets.getCharset(lles.get(0), "");
			}
			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF-8";
			}

			String type = guessContentType(file.getName());
			// Unknown or missing extensions also arrive here, since guessContentType falls back to
			// text/plain.
			if (type.equals("text/plain")) {
				// text responses are always sent as UTF-8
				r.setContentType("text/plain; charset=" + "UTF-8");
				r.setValue("charset", "UTF-8");
				r.setHeader("Content-Disposition", "inline;filename=\"temp.txt\"");
			} else {
				r.setContentType(type);
				r.setHeader("Content-Disposition", "inline;filename=\""+file.getName()+"\"");
			}
			r.setValue("Server", "Apache/1.3.27 (Unix) mod_perl/1.27");
			// File.length() is 0 for a missing file, so the header is then 0.
			r.setLong("Content-Length", file.length());
			r.setValue("Connection", "keep-alive");

			r.setDate("Date", now);
			r.setDate("Last-Modified", now);
			os = r.getOutputStream();
			try {
				fis = new FileInputStream(file);
				int len = fis.read(buff, 0, buff.length);
				while (len != -1) {
					// The 5 ms pause per buffer caps throughput; with 65535-byte reads it is at
					// most about 13 MB/s.
					try { Thread.sleep(5); } catch (InterruptedException e) {}
					os.write(buff, 0, len);
					len = fis.read(buff, 0, buff.length);
				}
				os.flush();
				r.close();
			} catch (FileNotFoundException e) { 
				r.setCode(404);
				r.setText("File Not Found");
				r.setContentType("text/html");
				r.setLong("Content-Length", 23);
				os.write("<h1>File Not Found</h1>".getBytes());
			} catch (Exception e) {
				// Any other failure writes a raw 406 response text straight into the output
				// stream.
				os.write("HTTP/1.1 406 Not Acceptable\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>Not Acceptable</h1>".getBytes());
			} finally {
				if (os!=null) try{os.close();} catch(Exception ee){}
				if (fis!=null) try{fis.close();} catch(Exception ee){}
			}
		}
		
		/**
		 * Looks up the lower-cased text after the last dot, so "Photo.JPG" looks up "jpg". No dot,
		 * a trailing dot or an unknown extension gives text/plain.
		 */
		private String guessContentType(String path) {
			String ftype = "";
			String fpath = path.toLowerCase();
			int n = fpath.lastIndexOf('.');
			if (n >= 0 && n < (fpath.length()-1)) {
				ftype = MimeTypes.getMimeType(fpath.substring(n+1));
			}
			if(TextUtils.isEmpty(ftype))return "text/plain";
			return ftype;
		}
		
		@Override
		public void run() {
			Path rpath;
			try {
				rpath = request.getPath();
				String dirRoot = rpath.getDirectory();
				String dirVirtual = rpath.getName();
				if (dirVirtual == null) {
					dirVirtual = "";
				}
				// For example, "/plupload/" plus "fileupload.do" gives "/plupload/fileupload.do".
				requestUri = dirRoot+dirVirtual;
				//이제 /plupload/ 아래에 있는 경로만 파일 전송을 받아들인다.
				if (!requestUri.startsWith("/plupload")) {
					new ServletHandler().handle(request, response);
					return;
				}
				// Uploads need POST and an existing directory in "dir"; otherwise the handler
				// returns without writing any response.
				if ("fileupload.do".equals(dirVirtual)) {
					File dir = null;
					if ("POST".equalsIgnoreCase(request.getMethod())) {
						String dst = request.getParameter("dir");
						if (StringUtil.isNotEmpty(dst)) {
							dir = new File(dst);
							if (!dir.exists() || !dir.isDirectory()) return;
						} else {
							return;
						}
					} else {
						return;
					}

					int chunk=0, chunks=0;
					long csize=0L, filesize = 0L;
					boolean isFileDataUploading = false;
					long totalReadSize = 0;
					try {
						chunk = getIntParameter(request, "chunk", 0);
						csize = request.getContentLength();
						chunks = getIntParameter(request, "chunks", 0);
						filesize = getLongParameter(request, "filesize", 0L);
						// Only more than one chunk uses the chunk path, so a single-chunk upload
						// is stored by saveFile.
						isFileDataUploading = (chunks>1);
					} catch (Exception e) {
						LogUtil.error(e);
					}
					
					Form reqBody = request.getForm();
					List<Part> lparts = reqBody.getParts();
					// The form's "name", else "filename", is both the target name and the key in
					// uploadedSizes.
					String fn = (String)reqBody.get("name");
					if (TextUtils.isEmpty(fn)) {
						fn = (String)reqBody.get("filename");
					}
					long readSize = 0;
					for (Part part :  lparts) {
						// A stopped server ends the request; parts that are not files are skipped.
						if (HttpServerService.isRunning()) {
							if (!part.isFile()) continue;
						} else {
							return;
						}
						if (isFileDataUploading) {
							// Chunk 0 clears any count left by an earlier upload with the same
							// name.
							if (chunk == 0) uploadedSizes.remove(fn);
							if (uploadedSizes.containsKey(fn)) {
								try {
									totalReadSize = (long)((Long)uploadedSizes.get(fn));
								} catch (Exception e) {
									LogUtil.error(e);
									totalReadSize = 0;
								}
							} else {
								totalReadSize = 0;
							}
							readSize = saveChunk(part, dir, fn, chunk, csize, chunks, filesize, totalReadSize);
							// Only positive results are added: 2 MB stored plus a 1 MB chunk
							// records 3 MB, while -1 leaves the count unchanged.
							if (readSize > 0) {
								uploadedSizes.put(fn, totalReadSize+readSize);
							}
							// The count is dropped after the final chunk.
							if ((chunk+1) >= chunks) uploadedSizes.remove(fn);
						} else {
							// Without a "filesize" parameter, the content length is used for the
							// percentage.
							if (filesize == 0) {
								filesize = (long) request.getContentLength();
							}
							saveFile(part, dir, filesize);
						}
					}
					File file = new File("");
					sendFile(request, response, file);
				} else {
					// Other /plupload paths resolve against the web root.
					File file = new File(AppPaths.webRoot, requestUri);
					sendFile(request, response, file);
				}
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}
	
	@Override
	public void service(Request request, Response response) {
		RequestHandler rh = new RequestHandler(request, response);
		executor.execute(rh);
	}
	
}
