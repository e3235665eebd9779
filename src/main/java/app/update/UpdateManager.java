/*
 * Reads a compressed version list from app storage, compares each listed file with what is on
 * disk, and downloads the ones that differ. prepareUpdate builds the files list, and getTotalSize
 * and resumeUpdate read that same list, so they need prepareUpdate to have run first.
 * downloadFiles sends server ids in batches through Bumper.Figure, inflates each reply, and passes
 * it to a new Downloader. The Downloader callbacks fill three shared sets, activeIds, reportKeys
 * and seenIds. The batching loop reads those sets to choose which ids to request, which status
 * keys to report and whether another pass is needed.
 */
package app.update;

import android.content.Context;
import android.util.Base64;

import com.stacks.app.DownloadService;
import com.xway.app.Bumper;
import com.xway.app.Catalog;
import com.xway.app.Downloader;
import com.xway.app.Media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

public class UpdateManager {
	
	/**
	 * When set, finishUpdate is called on it after a download succeeds; its exceptions are
	 * ignored.
	 */
	public static DownloadService service=null;
	public static void prepare() {
	}
	
	/**
	 * Rows split from the version list: index 0 is the type, 1 the short hash, 2 the full hash, 3
	 * the server id, 4 the size and 5 the relative path.
	 */
	private ArrayList<String[]> files = null;
	private Downloader downloader = null;
	
	/**
	 * Ids the downloader reported as done; later passes do not request them again. Cleared each
	 * time downloadFiles starts.
	 */
	private final HashSet activeIds = new HashSet();
	private final HashSet reportKeys = new HashSet(); //entries of the form type$key$status
	/**
	 * Ids whose status was reported in the current pass; if any remain at the end of a pass,
	 * another pass runs.
	 */
	private final HashSet seenIds = new HashSet();
	/**
	 * downloadFiles checks this before each file and returns 0 once it is true.
	 */
	private boolean stopped = false;

	/**
	 * Deleting the versionUpdated marker stops it counting as an update in progress on later
	 * prepareUpdate calls; the maycrash marker is left untouched.
	 */
	private void clearUpdateMarker(Context context){
		String appData = context.getFilesDir().getAbsolutePath();
		File f = new File(appData + "/versionUpdated");
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * Return codes: -25 when there is no version data, 5 when already up to date, 7 when
	 * downloading is not allowed, 4 when the download completes, otherwise the code from
	 * downloadFiles, or -26 when external storage is unavailable.
	 */
	public int prepareUpdate(Context context, Downloader.Listener listener){
		// Either marker file makes this true, which switches the type 1 and 2 checks to short
		// hashes and the type 9 and 11 checks from a size match to a full hash.
		boolean updatingNow = false;

		String appData = context.getFilesDir().getAbsolutePath();
		File f = new File(appData + "/versionUpdated");
		if(f.exists()){
			updatingNow = true;
		}
		else{
			f = new File(appData + "/maycrash");
			if(f.exists()){
				updatingNow = true;
			}
		}

		String versionText = readCompressedFile(appData + "/version.dat");
		// readCompressedFile returns the "" literal on failure, and this reference check matches
		// it because string literals are interned.
		if(versionText == null || versionText == ""){
			return -25;
		}

		// Each line is one entry whose fields are separated by '|'; a first field that is not a
		// number throws out of this method.
		StringTokenizer tokens = new StringTokenizer(versionText,"\n");
		
		appData = appData + "/";
		// getExternalFilesDir returns null when external storage is unavailable, which fails the
		// update with -26.
		File extDir = context.getExternalFilesDir(null);
		if(extDir == null){
			return -26;
		}
		String extFilesDir = extDir.getAbsolutePath();
		extFilesDir = extFilesDir + "/";
		// When a UserData folder already exists on external storage, type 9 and 11 entries under
		// UserData/ are skipped.
		boolean isUserDataOnExt = new File(extFilesDir + "UserData").exists();

		listener.onStart();

		String[] ver;
		String fileOnDisk;
		files = new ArrayList<>();
		boolean isAppUpgraded = false;

		while(tokens.hasMoreTokens()){
			ver = Bumper.split(tokens.nextToken(), '|');
			// Types 1 and 2 cover a file in internal storage and the app archive, types 9 and 11
			// cover external files; other types are ignored. A null hash always counts as changed.
			switch(Integer.parseInt(ver[0])){
				case 1:
					if(updatingNow){
						fileOnDisk = Bumper.shortHash(new File(appData + ver[5]));
						if(fileOnDisk == null || fileOnDisk.compareTo(ver[1]) != 0){
							files.add(ver);
						}
					}
					else{
						fileOnDisk = Bumper.fileHash(appData + ver[5]);
						if(fileOnDisk == null || fileOnDisk.compareTo(ver[2]) != 0){
							files.add(ver);
						}
					}
					break;
				case 2:
					if(updatingNow){
						fileOnDisk = Bumper.shortHash(new File(Bumper.getAppArchivePath(context)));
						if(fileOnDisk == null || fileOnDisk.compareTo(ver[1]) != 0){
							files.add(ver);
							isAppUpgraded = true;
						}
					}
					else{
						fileOnDisk = Bumper.fileHash(Bumper.getAppArchivePath(context));
						if(fileOnDisk == null || fileOnDisk.compareTo(ver[2]) != 0){
							files.add(ver);
							isAppUpgraded = true;
						}
					}
					break;
				case 9:
				case 11:
					if(isUserDataOnExt && ver[5].startsWith("UserData/")){
						//ignore userdata
					}
					else{
						fileOnDisk = extFilesDir + ver[5];

						if(updatingNow){
							fileOnDisk = Bumper.fileHash(fileOnDisk);
							if(fileOnDisk == null || fileOnDisk.compareTo(ver[2]) != 0){
								files.add(ver);
							}
						}
						else{
							f = new File(fileOnDisk);
							// Outside an update, an external file is re-fetched only when it is
							// missing or its length differs from ver[4].
							if(!f.exists() || f.length() != Long.parseLong(ver[4])){
								files.add(ver);
							}
						}
					}
					break;
			}
		}

		//no new version
		if(files.size() == 0) {
			listener.onUpToDate();
			clearUpdateMarker(context);
			Bumper.markUpToDate(context);
			return 5;
		}

		// The pending mark is set before the canDownload check, so it stays even when 7 is
		// returned.
		if(isAppUpgraded) {
			Bumper.markUpdatePending(context);
		}

		if(!Bumper.canDownload(context)){
			return 7;
		}

		listener.onFilesFound(files);

		// A result of 5 from downloadFiles becomes 4 here. Any other code leaves the markers in
		// place, so the next run still compares short hashes.
		int ret = downloadFiles(context, listener, files);

		if(ret == 5){
			try{
				if(service != null){
					service.finishUpdate();
				}
			}catch(Exception ignore){

			}

			clearUpdateMarker(context);
			return 4;
		}

		//Keep update mark
		return ret;
	}

	public long getTotalSize(){
		long totalSize = 0;
		for(String[] row : files) {
			totalSize = totalSize + Long.parseLong(row[4]);
		}
		return totalSize;
	}
	
	/**
	 * Runs up to 30 passes over files. Ids not yet done are gathered and sent once 20 are queued
	 * or the last file is reached. For example, 45 pending files send batches at the 20th, 40th
	 * and 45th file. Failures map to -26, and onFinish always runs, even on the 0 return.
	 */
	private int downloadFiles(Context context, Downloader.Listener l, ArrayList<String[]> files){
	    
		try{
		    stopped = false;

	        long totalSize = 0;

			Iterator<String[]> iterator = files.iterator();
		    while (iterator.hasNext()) {
		        totalSize = totalSize + Long.parseLong(iterator.next()[4]);
		    }

		    //notify listener
			l.onTotal(files.size(),totalSize);
		
			activeIds.clear();
	        String tx = "";
	        String report;
	        
	        ArrayList<String> ids = new ArrayList<String>();
	        int cnt = 0;
	        int sent;
	        boolean isLast;
	        String serverId, key;
		    // The ids list is declared outside this loop, so ids still queued carry over into the
		    // next pass.
		    for(int i=0; i<30; i++) {
		        reportKeys.clear();
				seenIds.clear();

		        cnt = files.size();
		        for(int x=0; x<cnt; x++) {
		        	if(stopped)
		        		return 0;
		        	
		            serverId = files.get(x)[3];
		            isLast = (x == cnt - 1);
		            // A file whose id was already reported in this pass is queued but does not
		            // trigger a send by itself.
		            if (!activeIds.contains(serverId) && !ids.contains(serverId)) {
		                ids.add(serverId);
		            }
					//ids are requested in batches of 20, or with the last file
					if(seenIds.contains(serverId) || !isLast && ids.size()<20){
						continue;
					}

		            // Reaching a send point with nothing queued means every id is done, so i is
		            // set to 30 to end all passes.
		            if (ids.size() == 0) {
		                i = 30;
		                break;
		            }
	
		            tx = "";
		            for (String id : ids) {
		                tx += id + "|";
		            }
		                    		                	
		            ids.clear();
		            
		            if (tx.endsWith("|")) {
		                tx = tx.substring(0, tx.length() - 1);
		            }
		    		
		            //pending report keys go along with the request
		            report = "";
		            Iterator<String> reportKeysIter = reportKeys.iterator();
		            sent = 0;
		            // The counter is checked after appending, so at most 102 keys are sent; the
		            // clear below drops any keys beyond that without sending them.
		            while (reportKeysIter.hasNext()) {
		                if (report.length() > 0) {
		                    report = report + ",";
		                }
		                key = reportKeysIter.next();
		                report = report + key;
		                if (sent++ > 100) {
		                    break;
		                }
		            }

		            reportKeys.clear();

		            String buffer = Bumper.Figure(tx, report);

					// An empty reply skips this batch, but its ids are already cleared, so they
					// are only requested again in a later pass.
					if(buffer == null || buffer.length() == 0) {
						continue;
					}

		            // The reply is Base64 text holding deflate-compressed UTF-8, which is inflated
		            // in 8 KiB reads.
		            byte[] buf = Base64.decode(buffer, Base64.DEFAULT);
		            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		            //feed inflater
		            InflaterInputStream inflate = new InflaterInputStream(bais);
		            byte[] chunk = new byte[8192];

		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            while (true) {
		                int length = inflate.read(chunk);
		                if (length <= 0) {
		                    break;
		                }
		                baos.write(chunk, 0, length);
		            }
		            baos.flush();
		            inflate.close();
		            baos.close();
		            
		            buffer = baos.toString("UTF-8");
		            if(buffer.length()==0){
		            	continue;
		            }

		            String[] fileInfo = Bumper.split(buffer,'|');
		            
		            downloader = new Downloader(context, new Downloader.Listener() {
		                    @Override
		                    public void onStart() {
		                        l.onStart();
		                    }
		                                
		                    @Override
		                    public void onPartStatus(int index, Catalog.Entry entry, Media.Item item, int status) {
								// The callbacks share these sets with the loop, so each update is
								// made under the set's own lock. Part keys have the form
								// 2$trackId$status.
								synchronized (reportKeys) {
									String entryKey = "2$" + item.trackId + "$" + status;
									if (!reportKeys.contains(entryKey))
										reportKeys.add(entryKey);
								}
								l.onPartStatus(index, entry, item, status);
		                    }
		                                
		                    @Override
		                    public void onProgress(int index, long bytes, long size, long batchBytes) {
		                        l.onProgress(index, bytes, size, batchBytes);
		                    }

		                    @Override
		                    public boolean shouldDownload(Catalog.Entry entry, String oldDigest) {
		                        return l.shouldDownload(entry, oldDigest);
		                    }
		                
		                    @Override
		                    public void onTotal(int count, long bytes) {
		                        l.onTotal(count, bytes);                 
		                    }
		                
							@Override
		                    public void onEntryDone(Catalog.Entry entry, int index, int count, int done, int failed) {
								// Done ids go into activeIds, which keeps them out of later
								// batches.
								synchronized (activeIds) {
									if (!activeIds.contains(entry.id))
										activeIds.add(entry.id);
								}
								l.onEntryDone(entry, index, count, done, failed);
		                    }
		                
		                    @Override
		                    public void onEntryStatus(Catalog.Entry entry, int index, int status) {
								synchronized (seenIds) {
									if(!seenIds.contains(entry.id)){
										seenIds.add(entry.id);
									}
								}
								// Card entries still mark their id as seen but add no 1$ report
								// key.
								if(!(entry instanceof Catalog.Card)) {
									synchronized (reportKeys) {
										String entryKey = "1$" + entry.trackId + "$" + status;
										if (!reportKeys.contains(entryKey))
											reportKeys.add(entryKey);
									}
								}
								l.onEntryStatus(entry, index, status);
		                    }
		                
		                    @Override
		                    public void onUpToDate() {
		                        l.onUpToDate();
		                    }

							@Override
							public void onFilesFound(ArrayList files) {
								l.onFilesFound(files);
							}

							@Override
							public void onFinish() {
								l.onFinish();
							}
		            });
		            downloader.setFiles(fileInfo);
		            downloader.start(Bumper.getDownloadDir(context));
		        }
	
				//flush report keys left after the last batch
				if (reportKeys.size() > 0) {
					Iterator<String> reportKeysIter = reportKeys.iterator();
					tx = "";
					sent = 0;
					while (reportKeysIter.hasNext()) {
						if (tx.length() > 0) {
							tx = tx + ",";
						}
						key = reportKeysIter.next();
						tx = tx + key;
						if (sent++ > 100) {
							break;
						}
					}

					reportKeys.clear();

					Bumper.Figure("", tx);
				}

		        if (seenIds.size() == 0)
		            break;
	
		    }

			// Success means the final pass saw no entry status; after 30 busy passes the result is
			// -11.
			if (seenIds.size() == 0)
				return 5;
			else
				return -11;
		}
		catch(Exception e){
			return -26;
		}
		finally {
			l.onFinish();
		}
	}

	public int resumeUpdate(Context context, Downloader.Listener listener){
		// Uses the files list from the last prepareUpdate. activeIds is cleared at the start, so
		// every id is requested again.
		return downloadFiles(context, listener, files);
	}

	/**
	 * Returns "" on a missing or corrupt file, closing the stream. The text is decoded with the
	 * platform default charset.
	 */
	public static String readCompressedFile(String fileName){
		int cnt=0;
		// The whole file is inflated into memory in 256 KiB reads, and closing the inflater also
		// closes the file stream on success.
		byte[] buf = new byte[256*1024];
		FileInputStream file= null;
		try {
			file = new FileInputStream(fileName);
			InflaterInputStream inflate = new InflaterInputStream(file);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			
			while(true){
				cnt=inflate.read(buf);
				if(cnt<=0){
					break;
				}
				baos.write(buf, 0, cnt);
			}	
			baos.flush();
			inflate.close();
			baos.close();
			return baos.toString();
		} catch (IOException e) {
			//do nothing. The calling code will handle error.
			if(file != null){
				try{
					file.close();
				}catch(IOException ignore){
				}
			}
		}
		return "";
	}
}
