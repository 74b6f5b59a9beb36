/*
 * Checks that a versioned engine's native libraries and Lua scripts exist under the app's files
 * directory, loads the native library, and accepts it only if the version it reports equals the
 * requested one, trying the 64-bit library when the device supports it. The whole check runs in
 * the constructor, which then posts an empty message to onLoaded or onFailed; isLoaded and
 * getStatus report the outcome afterwards.
 */
package com.rentanix.adnext.adrra.trid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.ad.engine.EngineChecker;

import java.io.File;

public class TriDLoader
{
	private final String engineBuild = "1127";

	private boolean loaded = false;
	/**
	 * 0 before a result, 1 loaded, 2 missing files or version mismatch, 3 Exception, 4
	 * StackOverflowError, 5 other Error, 6 other Throwable.
	 */
	private int status = 0;

	private String engineVersion;
	private Handler onLoaded, onFailed;

	private Context context;
	private String[] requiredFiles = {"libtridadrra" + engineBuild + ".so", "_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua"};

	public TriDLoader(Context context, Handler onLoaded, String engineVersion, Handler onFailed) {
		load(context, onLoaded, engineVersion, onFailed);
	}

	/**
	 * Passing null for onLoaded means only failure is signalled.
	 */
	public TriDLoader(Context context, String engineVersion, Handler onFailed) {
		load(context, null, engineVersion, onFailed);
	}

	private void load(Context context, Handler onLoaded, String engineVersion, Handler onFailed) {
		status = 0;
		this.context = context;
		this.onLoaded = onLoaded;
		this.onFailed = onFailed;
		this.engineVersion = engineVersion;

		// Both libraries must exist whatever the device; for engineVersion "5" these are
		// libtridadrra5.so and libtridadrra5_64.so under the files directory's tridadrra5 folder.
		requiredFiles = new String[]{
				"libtridadrra" + this.engineVersion + ".so",
				"libtridadrra" + this.engineVersion + "_64.so",
				"_TriDCommon.lua",
				"_TriDDynamicData.lua",
				"_TriDStartup.lua",
				"json.lua"
		};

		loaded = loadEngine();
		if(loaded){
			status = 1;
			if (this.onLoaded != null) {
				// The handler receives the message on its own looper, after this constructor has
				// returned.
				this.onLoaded.sendMessage(this.onLoaded.obtainMessage());
			}
		}else{
			if (this.onFailed != null) {
				this.onFailed.sendMessage(this.onFailed.obtainMessage());
			}
		}
	}

	private boolean loadEngine()
	{
		EngineChecker.getInstance();
		boolean has64Bit = EngineChecker.is64BitSupported();

		String engineDir = getEngineDir()+"/";
		// A single missing file sets status 2, asks EngineChecker to delete the engine and ends
		// the attempt.
		for(String file : requiredFiles) {
			File fd = new File(engineDir+file);
			if(!fd.exists()) {
				status = 2;
				Log.e("GAPPING", "TriDLoader - invalid engine files");
				EngineChecker.getInstance().deleteEngine(context);
				return false;
			}
		}

		String engine = getEngineDir()+"/"+requiredFiles[0];
		try
		{
			System.load(engine);
			// getVersion can run only once a library is loaded; the versions are compared as
			// strings, ignoring case.
			String ver = String.valueOf(TriDBrowser.getVersion());
			if(ver.equalsIgnoreCase(engineVersion)) {
				return true;
			} else {
				// With 64-bit support, a mismatch or any throwable in the 32-bit attempt falls
				// through to the 64-bit library, leaving status at its error code.
				if(!has64Bit) {
					Log.e("GAPPING", "TriDLoader - version mismatch." + ver + " != " + engineVersion);
				}
				status = 2;
			}
		} catch(Exception e) {
			status = 3;
			if(!has64Bit) {
				Log.e("GAPPING", "TriDLoader - can not load engine [1].");
				return false;
			}
        } catch(StackOverflowError e) {
			status = 4;
			if(!has64Bit) {
				Log.e("GAPPING", "TriDLoader - can not load engine [2]." + e);
				return false;
			}
		} catch(Error e) {
			status = 5;
			if(!has64Bit) {
				Log.e("GAPPING", "TriDLoader - can not load engine [3]." + e);
				return false;
			}
		} catch(Throwable t) {
			status = 6;
			if(!has64Bit) {
				Log.e("GAPPING", "TriDLoader - can not load engine [4].");
				return false;
			}
		}

		// Success returns true here, and load then sets status to 1.
		if(has64Bit) {
			try {
				engine = getEngineDir() + "/" + requiredFiles[1];
				System.load(engine);
				String ver = String.valueOf(TriDBrowser.getVersion());
				if (ver.equalsIgnoreCase(engineVersion))
					return true;
				else
					Log.e("GAPPING", "TriDLoader - version mismatch." + ver + " != " + engineVersion);
				status = 2;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [1].");
				status = 3;
				return false;
			} catch (StackOverflowError e) {
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [2]." + e);
				status = 4;
				return false;
			} catch (Error e) {
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [3]." + e);
				status = 5;
				return false;
			} catch (Throwable t) {
				Log.e("GAPPING", "TriDLoader - can not load engine 64 [4].");
				status = 6;
				return false;
			}
		}
		// Reached after a 32-bit version mismatch on a device without 64-bit support, or after a
		// 64-bit version mismatch.
		return false;
	}

	public String getEngineDir() {
		// Depends on the context and engineVersion set in load.
		return context.getFilesDir().getAbsolutePath()+"/tridadrra"+engineVersion;
	}

	public int getStatus() {
		return status;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
