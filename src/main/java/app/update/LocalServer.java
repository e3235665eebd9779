package app.update;

import android.content.Context;

import com.xway.app.MigratorHandler;
import com.xway.app.OneDriveHandler;
import com.xway.app.StreamServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one shared StreamServer for the whole process. Every helper here returns a neutral value
 * (false, -1, "", or nothing) while it is null, so callers must call start first.
 */
public abstract class LocalServer {

	private static StreamServer server = null;

	/**
	 * Does nothing unless start has already succeeded. Sizes are in bytes: 24 MiB chunks, a 256
	 * MiB cache, and a 128 MiB buffer.
	 */
	public static void configure(){
		if(server!=null){
			server.setChunkSize(24*1024*1024);
			server.setMaxCacheSize(256*1024*1024);
			server.setMaxBufferSize(128*1024*1024);
			server.setTimeout(5000);
			server.setRetryDelay(1000);
		}

	}

	/**
	 * Copies the "home" asset into the server's cache directory under the given name,
	 * unless a cached file whose name starts with it already exists.
	 * */
	static public void extractAsset(Context context, String url) {
		String basePath, filepath;
		int len;
		InputStream is = null;
		OutputStream os = null;

		if (server == null) return;

		File cacheDirectory = new File(server.getCacheDir());
		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}

		// The match is against the lowercased file name, so a url containing upper-case letters
		// never matches and the asset is copied again.
		File[] files = cacheDirectory.listFiles(
				(dir, name) -> matchesPrefix(url, dir, name));

		// found file (cached) , break
		if(files != null && files.length > 0)
			return;

		basePath = "home";

		try {
			is = context.getAssets().open(basePath);
			if (is == null)
				return;

			//copy the asset into the cache directory, named after url
			filepath = cacheDirectory.getAbsolutePath() + "/" + url;
			// An IOException partway through closes both streams and deletes the partial file,
			// so later calls copy again.
			os = new FileOutputStream(filepath);
			byte[] b = new byte[64 * 1024];
			while ((len = is.read(b)) > 0) {
				os.write(b, 0, len);
			}
			is.close();
			os.flush();
			os.close();
		} catch (IOException e) {
			//then no file is found
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException ignored) {
			}
			if (os != null) new File(cacheDirectory, url).delete();
		}
	}

	private static boolean matchesPrefix(final String url, File dir, String name) {
		String lowercase = name.toLowerCase();
		return lowercase.startsWith(url);
	}

	static public boolean isCached(String url){
		if(server==null)
			return false;
		return server.isCached(url);
	}

	public static int getFileStatus(String url, boolean checkCache){
		if(server==null)
			return -1;
		return server.getFileStatus(url,checkCache);
	}
	
	/**
	 * Idempotent: the first successful call wins and later calls return true without rebuilding
	 * the handlers.
	 */
	static public boolean start(Context context){

		if(server!=null)
			return true;

		try{
			// Port 0 lets the system choose a free port. Any exception here, not only IOException,
			// sends control to the fixed-port fallback.
			server = new StreamServer(context, "127.0.0.1", 0,90000);
		}
		catch(Exception e){
		}
		
		//fallback
		if(server==null){
			//find next available port starting from 10090
			for(int p=10090; p<10099; p++){
				try{
					server = new StreamServer(context, "127.0.0.1", p,30000);
				}
				catch(IOException e){
					server = null;
				}

				if(server!=null)
					break;
			}
		}

		if(server==null) {
			return false;
		}

		// Handlers are registered only on the path that creates a new server.
		server.addHandler("OneDrive", new OneDriveHandler());
		server.addHandler("migrator", new MigratorHandler(context));
		
		return true;
	}
	
	static public void closeFile(String url) {
		if(server!=null){
			server.closeFile(url);
		}		
	}

	public static StreamServer getServer() {
		return server;
	}

	public static String getPath() {
		String ret="";
		if(server!=null) {
			ret = server.getPath();
		}
		return ret;
	}
}
