/*
 * Hosts a native rendering engine from the tridad library and prepares its script and resource
 * files on disk. The constructor can load the library, copy bundled Lua scripts into rootDir, and
 * extract a named asset zip once per app version. resize must be called first on the rendering
 * thread: it records that thread as owner, creates the engine handle and opens the startup path,
 * and later resize calls only update the size. sendCommand calls from other threads are queued in
 * pendingCalls and delivered at the start of the next draw on the owner thread. Media players are
 * paused, resumed and released around background transitions.
 */
package com.rentanix.adnext.adrra.trid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TriDBrowser {
	
	/**
	 * While false, hitTest accepts every point and regions is not consulted.
	 */
	private boolean regionsEnabled = false;
	private HashMap<Integer, Rect> regions;
	
	/**
	 * Players by id; pausedPlayerIds records the ids paused by pauseAllSounds, key and value both
	 * the id, so resumeAllSounds restarts only those.
	 */
	private HashMap<Integer, MediaPlayer> mediaPlayers;
	private HashMap<Integer, Integer> pausedPlayerIds;
	private SoundPool soundPool = null;
	
	/**
	 * Native engine pointer; 0 means init has not run, which makes onDeviceLost, setInBackground
	 * and markDeviceLost do nothing.
	 */
	private long engineHandle;
	private String rootDir;
	private String resourceDir;
	private String startupPath;
	private String startArgs;
	
	/**
	 * Set by markDeviceLost and consumed by clearDeviceLost during the next resize of an existing
	 * engine.
	 */
	private boolean deviceLostPending;
	
	private Context context;
	
	private boolean debugLogging = false;
	
	TriDBrowser(Context context, String packageName, String startupFile, String startArgs,
			TriDCallback pCallback, String enginePath, boolean useExtraStorage, boolean useOnlyDrawingWindow)
	{
		boolean hasPackageZip, hasStartupFile;
		
		if (debugLogging)
			Log.d("log", "TriDBrowser - creating.");
		// Loads the native library here; any failure returns at once, leaving the collections,
		// paths and startupPath unset, which resize later detects through the null startupPath.
		if (useOnlyDrawingWindow)
		{
			
			try
			{
				if (debugLogging)
					Log.d("log", "TriDBrowser - loading engine directly.");
				System.loadLibrary("tridad");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (debugLogging)
					Log.e("error", "TriDBrowser - can not load engine [1].");
				return;
			}
			catch (StackOverflowError soe)
			{
				if (debugLogging)
					Log.e("error", "TriDBrowser - can not load engine [2]." + String.valueOf(soe));
				return;
			}
			catch (Error ee)
			{
				if (debugLogging)
					Log.e("error", "TriDBrowser - can not load engine [3]." + String.valueOf(ee));
				return;
			}
			catch (Throwable te)
			{
				if (debugLogging)
					Log.e("error", "TriDBrowser - can not load engine [4].");
				return;
			}
		}
		
		hasPackageZip = false;
		hasStartupFile = false;
		// hasPackageZip means a package name was given and its asset zip is extracted under rootDir.
		// hasStartupFile means a startup path was given.
		if (packageName != null && !packageName.equals(""))
			hasPackageZip = true;
		if (startupFile != null && !startupFile.equals(""))
			hasStartupFile = true;
		
		// A null startArgs becomes empty, so goToUrl in resize sends the bare url.
		this.startArgs = startArgs;
		if (startArgs == null)
			this.startArgs = "";
		engineHandle = 0;
		new Paint();
		this.mediaPlayers = new HashMap<Integer, MediaPlayer>();
		this.pausedPlayerIds = new HashMap<Integer, Integer>();
		this.pendingCalls = new Vector<PendingCall>();
		this.regions = new HashMap<Integer, Rect>();
		new HashMap<>();
		
		soundPool = null;
		
		// Must run before startupPath is built because that path starts with rootDir.
		this.initPaths(context, enginePath, useExtraStorage);
		this.startupPath = "";
		// Example: rootDir "/data/eng", packageName "pkg" and startupFile "main.lua" give
		// "/data/eng/pkg/main.lua"; without a package the startup file is used as given.
		if (hasStartupFile)
			startupPath = hasPackageZip ? rootDir + "/" + packageName + "/" + startupFile : startupFile;
		
		this.context = context;
		deviceLostPending = false;
		
		// context is assigned above because copyAsset and unzipCommonResources read the field; the
		// scripts land in rootDir under the new names.
		if (useOnlyDrawingWindow)
		{
			this.copyAsset("tridcommon.lua", "_TriDCommon.lua");
			this.copyAsset("triddynamicdata.lua", "_TriDDynamicData.lua");
			this.copyAsset("tridstartup.lua", "_TriDStartup.lua");
			this.copyAsset("json.lua", "json.lua");
		}
		
		if (hasPackageZip)
			extractPackage(context, packageName);
	}
	
	 /**
	  * Returns the text "null" when versionName is empty or the lookup fails, so the marker file
	  * name can still be built.
	  */
	 private String getAppVersion(Context context) 
	 {
	    String version = "null";
	    try 
	    {
	        PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        String name = i.versionName;
	        
	        if (name != null && !name.equals("")) version = name;      
	    } 
	    catch(PackageManager.NameNotFoundException e) { e.printStackTrace(); }
	    return version;
	 }
	 
	 // Unzips the asset package once per app version; a marker ".info" file records the extraction.
	 private void extractPackage(Context context, String packageName)
	 {
		 boolean extratcted = false;
		 String version = getAppVersion(context);
		 // Example: rootDir "/data/eng", package "pkg" and version "1.2" give
		 // "/data/eng/pkg.1.2.info"; a new version name means a new marker and a fresh extraction.
		 String destPath = rootDir + "/" + packageName  + "." + version + ".info";
		 FileOutputStream fOut = null;
		 BufferedOutputStream bOut = null;
		 File f=new File(destPath);
		 if(!f.exists())
		 {
			 if (debugLogging)
				 Log.d("extract", "extractPackage : " + packageName + " version : " + version);
			 String assetName = packageName;
			 extratcted = unzipCommonResources(assetName);
			 // The marker is written only after a successful unzip, so a failed extraction is
			 // retried on the next construction; only the file's existence is checked.
			 if (extratcted)
			 {
				 byte data[] = new byte[8];
				    try 
				    {
						fOut = new FileOutputStream(destPath);
						bOut = new BufferedOutputStream(fOut, 8);
						bOut.write(data, 0, 8);
						bOut.flush();
				        bOut.close();
				    }
				    catch (Exception e) 
				    {
				        e.printStackTrace();
				        if (debugLogging)
				        	Log.d("error", "can not copy common files.");
				    }
				    		 
			 }
		 }
		 else
		 {
			 if (debugLogging)
				 Log.d("extract", "already exists.");
		 }
	 }
	 
	/**
	 * rootDir is the engine path as given; resourceDir lies either under external storage in a
	 * folder named after the app package, or under the app's files directory, and is created if
	 * absent.
	 */
	private void initPaths(Context context, String pEngRootPath, boolean toEx)
	{
		rootDir = pEngRootPath;
		String extraPath = context.getPackageName();
		
		if (toEx)
			resourceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + extraPath + "/resource/";
		else
			resourceDir = context.getFilesDir().getAbsolutePath() + "/resource/";
		
		File dirs = new File(resourceDir);
		dirs.mkdirs();
	}
	
	/**
	 * Extracts each zip entry under rPath plus tempDir, or under rPath alone when tempDir is null,
	 * and returns false on the first failure.
	 */
	public static boolean unzipStream(InputStream in, String rPath, String tempDir)
	{
		// The source is closed on failure too; on success closing zi has closed it already.
		try (in)
		{
			final int BUFFER = 1024 * 100;
			BufferedInputStream bi = new BufferedInputStream(in, BUFFER);
			ZipEntry ze = null;
			int count;
			// Example: rPath "/r" and tempDir "pkg" put every entry under "/r/pkg/".
			String path = rPath + "/", filename;
			byte[] data;
	         
			if (rPath != null && !rPath.equals("")) new File(rPath).mkdir();
			if (tempDir != null) 
			{
				path += tempDir + "/";
				File tempDirs = new File(path);
				tempDirs.mkdirs();
			}
			ZipInputStream zi = new ZipInputStream(bi);
			File baseDir = new File(path);
			while((ze = zi.getNextEntry()) != null)
			{
				Log.d("GAPPING", "Extracting : " + String.valueOf(ze));
				filename = ze.getName();
				// Entries whose canonical path leaves baseDir, such as "../x", are skipped one by
				// one instead of failing the whole extraction.
				if (!isWithinDirectory(baseDir, new File(path + filename)))
				{
					Log.e("error", "unzipFile - skipping entry outside of target directory: " + filename);
					continue;
				}
				if (ze.isDirectory()) new File(path + filename).mkdirs();
				else
				{
					// create every parent directory of the entry
					int idx = filename.indexOf("/");
					String tPath;
					File f;
					// Example: entry "a/b/c.txt" creates "a/" and then "a/b/" before the file is
					// written.
					while (idx != -1)
					{
						tPath = filename.substring(0, idx + 1);
						f = new File(path + tPath);
						if (!f.exists()) 
						{
							System.out.println("mkdir: " + path + tPath);
							f.mkdirs();
						}
						idx = filename.indexOf("/", idx+1);
					}
					data = new byte[BUFFER];
					// zi.read returns -1 at the end of the current entry, not the whole archive,
					// so each entry gets its own file closed by try-with-resources.
					try (FileOutputStream fOut = new FileOutputStream(path + filename))
					{
						BufferedOutputStream bOut = new BufferedOutputStream(fOut, BUFFER);
						while ((count = zi.read(data, 0, BUFFER)) != -1) 
						{
							bOut.write(data, 0, count);
						}
						bOut.flush();
						bOut.close();
					}
				}
			}
			zi.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("error", "unzipFile - can not unzip files.");
			return false;
		}
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator keeps "/r/pkg2" from
	 * matching base "/r/pkg".
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * The asset is opened by the package name and extracted to rootDir/<name>, the folder the
	 * startup path points into.
	 */
	private boolean unzipCommonResources(String pZipPath)
	{
		try 
		{
			InputStream in = context.getAssets().open(pZipPath);
			return unzipStream(in, rootDir, pZipPath);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("error", "unzipCommonResources - can not unzip common files.");
			return false;
		}
	}
	
	/**
	 * Copies an asset into rootDir under a new name, overwriting any existing file; failures are
	 * logged and otherwise ignored.
	 */
	private void copyAsset(String srcPath, String destFileName)
	{
		try (InputStream in = context.getAssets().open(srcPath))
		{
			final int BUFFER = 1024*100;
			BufferedInputStream bi = new BufferedInputStream(in, BUFFER);
			int count;
			String destPath = rootDir + "/";
			byte data[] = new byte[BUFFER];
			try (FileOutputStream fOut = new FileOutputStream(destPath+destFileName))
			{
				BufferedOutputStream bOut = new BufferedOutputStream(fOut, BUFFER);
				while ((count = bi.read(data, 0, BUFFER)) != -1) 
				{
					bOut.write(data, 0, count);
				}
				bOut.flush();
		        bOut.close();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("error", "can not copy common files.");
		}
	}
	
	/**
	 * Sends _DEVICE_LOST false at most once per markDeviceLost call, then resets the flag.
	 */
	private void clearDeviceLost()
	{		
		if (deviceLostPending)
		{
			if (debugLogging)
				Log.d("initFordeviceLostBody", "initFordeviceLostBody");
			deviceLostPending = false;
			sendCommand("_DEVICE_LOST", "false");
		}
	}

	private void pauseAllSounds()
	{		
		try
		{
			if (debugLogging)
				Log.d("inform", "pauseAllSounds - 1");
			MediaPlayer mp;
			// Only players that are currently playing are recorded, so resume does not start
			// players that were already stopped.
			for (Integer playerId : mediaPlayers.keySet()) 
			{
				mp = mediaPlayers.get(playerId);
				if (mp != null && mp.isPlaying()) 
				{
					if (debugLogging)
						Log.d("inform", "pause " + String.valueOf(playerId));
					pausedPlayerIds.put(playerId, playerId);
					mp.pause();
				}
			}
			if (debugLogging)
				Log.d("inform", "pauseAllSounds - 2");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("error", "pauseAllSounds - [1].");
		}
		catch (StackOverflowError soe)
		{
			Log.e("error", "pauseAllSounds - [2]." + String.valueOf(soe));
		}
		catch (Error ee)
		{
			Log.e("error", "pauseAllSounds - [3]." + String.valueOf(ee));
		}
		catch (Throwable te)
		{
			Log.e("error", "pauseAllSounds - [4].");
		}
	}

	private void resumeAllSounds()
	{		
		try
		{
			if (debugLogging)
				Log.d("inform", "resumeAllSounds - 1");
			MediaPlayer mp;
			for (Integer pausedId : pausedPlayerIds.keySet()) 
			{
				mp = mediaPlayers.get(pausedId);
				if (mp != null && !mp.isPlaying()) 
				{
					if (debugLogging)
						Log.d("inform", "resume " + String.valueOf(pausedId));
					mp.start();
				}
			}
			// Cleared after resuming so the next pause records a fresh set.
			pausedPlayerIds.clear();
			if (debugLogging)
				Log.d("inform", "resumeAllSounds - 2");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("error", "resumeAllSounds - [1].");
		}
		catch (StackOverflowError soe)
		{
			Log.e("error", "resumeAllSounds - [2]." + String.valueOf(soe));
		}
		catch (Error ee)
		{
			Log.e("error", "resumeAllSounds - [3]." + String.valueOf(ee));
		}
		catch (Throwable te)
		{
			Log.e("error", "resumeAllSounds - [4].");
		}
	}

	private long ownerThreadId = -1;
	
	private Vector<PendingCall> pendingCalls;
	
	final class PendingCall
	{
		public String name;
		public String value;
		
		public PendingCall(String pname, String pvalue)
		{
			name = pname;
			value = pvalue;
		}
	};
	
	public void onDeviceLost()
	{
		if (engineHandle != 0) 
        {
			if (debugLogging)
				Log.d("log", "deviceLost");
			// Sent at once on the owner thread, otherwise queued for the next draw.
			sendCommand("_DEVICE_LOST", "true");
        }
	}
	
	public void releasePlayer(int playerId)
	{
		MediaPlayer mp = mediaPlayers.get(playerId);
		// An unknown id does nothing; a released player is also removed from the map.
		if (mp != null) 
		{
			mp.release();
			mediaPlayers.remove(playerId);
		}
	}
	
	public void sendTouchMessage(int operation, long x, long y)
	{
		// A call from another thread is only logged; the touch is still passed on.
		if (ownerThreadId != Thread.currentThread().getId())
		{
			Log.d("error", "TriDBrowser.sendTouchMessage - can not run in other thread.");
		}
		touchMessage(engineHandle, operation, x, y);
	}
	
	public void goToUrl(String url, String setName)
	{
		String com = url;
		// Example: url "a.lua" and setName "x" give the value "\"a.lua\" x".
		if (setName != null && !setName.equals("")) 
			com = "\"" + url + "\" " + setName;
		sendCommand("_GO_TO_URL", com);
	}
	
	public void setInBackground(boolean ib)
	{
		// Before the engine exists neither the sounds nor the engine are touched.
		if (engineHandle == 0) return;
		
		String com = "false";
		if (ib)
		{
			pauseAllSounds();
			com = "true";
		}
		else resumeAllSounds();
		sendCommand("_GO_TO_BACKGROUND", com);
	}
	
	public boolean hitTest(int x, int y)
	{
		if (!regionsEnabled) 
		{
			return true;
		}
		synchronized (regions)
		{
			// An empty map rejects every point; otherwise the point hits when any stored rectangle
			// contains it.
			if (regions.size() == 0) 
			{
				return false;
			}
			for (Integer rect : regions.keySet()) 
			{
				if (regions.get(rect).contains(x, y)) return true;
			}
			return false;
		}
	}
	
	// Calls from a thread other than the engine's are queued and sent on the next draw().
	public int sendCommand(String command, String value)
    {		
		// Queued calls return 0; on the owner thread the engine's own notify result is returned.
		if (ownerThreadId != Thread.currentThread().getId())
		{
			PendingCall pc = new PendingCall(command, value);
			synchronized (pendingCalls)
			{
				pendingCalls.add(pc);
			}
			return 0;
		}
		return notify(engineHandle, command, value);
    }
	
	public void draw()
	{
		if (ownerThreadId != Thread.currentThread().getId())
		{
			Log.d("error", "TriDBrowser.draw - can not run in other thread.");
		}
		// Queued commands reach the engine in arrival order before it draws this frame.
		flushPendingCalls();
		run(engineHandle);
	}
	
	public void resize(int width, int height)
	{	
		// startupPath is null only when the constructor returned early after a library load
		// failure; then resize does nothing.
		if (startupPath == null) return;
		
		// Every resize records the calling thread, so it becomes the owner that later sendCommand
		// and draw calls are checked against.
		ownerThreadId = Thread.currentThread().getId();
        if (engineHandle == 0)
        {
        	engineHandle = init(rootDir, resourceDir, width, height, "", "");
        	// Runs on the owner thread, so the navigation is sent to the engine immediately rather
        	// than queued.
        	if (!startupPath.equals("")) this.goToUrl(startupPath, startArgs);
        }
        else
        {
            this.clearDeviceLost();
            setSize(engineHandle, width, height);
        }
	}
	
	public String getRootDir()
	{
		return rootDir;
	}
	
	public void markDeviceLost()
	{
		if (engineHandle != 0) deviceLostPending = true;
	}
	
	public void releaseAllSounds()
	{		
		try
		{
			if (debugLogging)
				Log.d("inform", "releaseAllSounds - 1");
			// Keys are copied first because releasePlayer removes entries, which would break
			// iteration over the map itself.
			Vector<Integer> keys = new Vector<Integer>();
			for (Integer playerId : mediaPlayers.keySet()) 
			{
				keys.add(playerId);
			}
			for (Integer k : keys) 
			{
				this.releasePlayer(k);
			}
			keys.clear();
			pausedPlayerIds.clear();
			if (soundPool!=null) soundPool.release();
			if (debugLogging)
				Log.d("inform", "releaseAllSounds - 2");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("error", "releaseAllSounds - [1].");
		}
		catch (StackOverflowError soe)
		{
			Log.e("error", "releaseAllSounds - [2]." + String.valueOf(soe));
		}
		catch (Error ee)
		{
			Log.e("error", "releaseAllSounds - [3]." + String.valueOf(ee));
		}
		catch (Throwable te)
		{
			Log.e("error", "releaseAllSounds - [4].");
		}
	}
	
	private void flushPendingCalls()
	{
		synchronized (pendingCalls)
		{
			// Returns early without allocating when nothing is queued.
			if (pendingCalls.size() == 0) return;
		}
		Vector<PendingCall> cp = new Vector<PendingCall>();
		// Copies and clears under the lock, then sends outside it so other threads can keep
		// queueing; on the owner thread each sendCommand goes straight to notify.
		synchronized (pendingCalls)
		{
			for (PendingCall pc : pendingCalls)
			{
				cp.add(new PendingCall(pc.name, pc.value));
			}
			pendingCalls.clear();
		}
		for (PendingCall pc : cp)
		{
			sendCommand(pc.name, pc.value);
		}
		cp.clear();
	}
	
	public static native int getVersion();
	/**
	 * Each per-engine call takes the handle returned by init.
	 */
	private native long init(String rootPath, String resourcePath, int width, int height, String entryFunction, String entryData);
	private native void uninit(long enginePtr);
	private native int notify(long enginePtr, String name, String value);
	private native void setSize(long enginePtr, int width, int height);
	private native void touchMessage(long enginePtr, int operation, long x, long y);
	private native void run(long enginePtr);
	
	@Override
    protected void finalize() throws Throwable 
    {
        // Releases the native engine when the garbage collector reclaims this object.
        uninit(engineHandle);
        super.finalize();
    }

}
