/*
 * Hosts a TriDBrowser in a GLSurfaceView. The constructor builds the browser, attaches an EGL
 * context factory, a config chooser and a Renderer that all hold that browser, and registers an
 * accelerometer listener. Touch input is turned into packed-coordinate events on the UI thread.
 * The Renderer queues those events under a lock and replays them to the browser on the GL thread
 * around each draw. Accelerometer changes are throttled and sent as a text command through
 * notifyApp, and onPause and onResume switch rendering, sensor delivery and the browser's
 * background state together.
 */
package com.rentanix.adnext.adrra.trid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TriDContentsView extends GLSurfaceView {

	/**
	 * Tag used by the EGL error logging and the context factory, which log without checking
	 * logEnabled.
	 */
	private static String logTag = "TriDContentsView";
	private Renderer renderer;
	/**
	 * Gates only the logging done in the outer class's own methods; Renderer, ConfigChooser and
	 * ContextFactory log unconditionally.
	 */
	private boolean logEnabled = false;

	/**
	 * Starting at -1 means the first reading always passes the 100 ms gate, and the zero
	 * accelerations mean it is forwarded unless every axis is within 0.1 of zero.
	 */
	private long lastSensorTime = -1;
	private float lastAccelX = 0, lastAccelY = 0, lastAccelZ = 0;
	private TriDBrowser browser;
	private SensorManager sensorManager;
	private AccelerometerListener sensorListener;
	private Sensor accelerometer;

	/**
	 * Id of the pointer whose release is reported as MOTION_EVENT_UP, or -1 when no finger holds
	 * that role.
	 */
	private int activePointerId;
	/**
	 * initialPinchDistance is the finger spacing when the second finger lands and pinchDistance
	 * the spacing at the last two-finger move; -1 means no pinch has started.
	 */
	private float initialPinchDistance, pinchDistance;
	private boolean pinching;
	/**
	 * Last packed position sent per pointer id, used to drop repeated moves; ACTION_DOWN clears it
	 * so ids from an earlier gesture are forgotten.
	 */
	private HashMap<Integer, Integer> pointerPositions;
	
	/**
	 * When true, coordinates are relative to this view; when false, screen coordinates are sent,
	 * from getRawX/getRawY or from local coordinates plus the first pointer's offset.
	 */
	public boolean useLocalCoords = true;	
	
	/**
	 * When useInternalStorage is set, the app's files directory replaces path as the browser root.
	 * If the browser can't be built, the constructor throws IllegalStateException, so no view is
	 * left without its browser, renderer and sensor setup.
	 */
	public TriDContentsView(Context context, String packageName, String startupFile, String startArgs, TriDCallback callback, String path, boolean useExtraStorage, boolean useInternalStorage) {
		super(context);
		
		try {
			String rootDir = path;
			if(useInternalStorage) {
				rootDir = context.getFilesDir().getAbsolutePath();
			}
			browser = new TriDBrowser(getContext(), packageName, startupFile, startArgs, callback, rootDir, useExtraStorage, useInternalStorage);
		} catch(Exception e) {
			e.printStackTrace();
			if (logEnabled) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [1].");
			throw new IllegalStateException(e);
		} catch(StackOverflowError e) {
			if (logEnabled) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [2]." + e);
			throw new IllegalStateException(e);
		} catch(Error e) {
			if (logEnabled) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [3]." + e);
			throw new IllegalStateException(e);
		} catch(Throwable t) {
			if (logEnabled) Log.e("GAPPING", "TriDContentsView - error on TriDContentsView [4].");
            throw new IllegalStateException(t);
        }
		
		// The sensor fields stay null until configure has attached the GL pieces, so onPause and
		// onResume skip the sensor if setup stops before the listener exists.
		sensorManager = null;
		sensorListener = null;
		accelerometer = null;
		
		activePointerId = -1;
		initialPinchDistance = pinchDistance = -1;
		pinching = false;
		pointerPositions = new HashMap<Integer, Integer>();

		// Must run after the browser exists, because ContextFactory and Renderer capture the
		// browser reference when they are built; this asks for an 8/8/8/8 translucent surface with
		// at least 16 depth bits and no stencil minimum.
		configure(true, 16, 0);
		
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on a device with no accelerometer; onResume checks for
		// that before registering again.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new AccelerometerListener();
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

    /**
     * Puts x in the low 16 bits and y in the high 16 bits, masking each so a negative value cannot
     * spill into the other half; x=10, y=20 gives (20 << 16) | 10 = 1310730, and x=-1 fills the
     * low half with 0xFFFF.
     */
    private static int packCoords(short x, short y) {
		return ((y & 0xFFFF) << 16) | (x & 0xFFFF);
	}
	
	/**
	 * GLSurfaceView accepts the context factory and config chooser only before setRenderer, so
	 * these calls must stay in this order; the non-translucent branch picks a 5/6/5 surface with
	 * no alpha.
	 */
	private void configure(boolean translucent, int depth, int stencil) {
		if(translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextFactory(new ContextFactory(browser));
		if(translucent) {
			setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
		} else {
			setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
		}
		renderer = new Renderer(browser);
		setRenderer(renderer);
	}

	/**
	 * Loops until eglGetError reports success, logging each code in hex, so an error left from an
	 * earlier call is drained and not blamed on the next one.
	 */
	private static void checkEglErrors(String prompt, EGL10 egl) {
		int error;
		while((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e(logTag,
					String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}
	
	/**
	 * Only the browser's sounds are released; rendering and the sensor listener are left as they
	 * are.
	 */
	public void release() {
		browser.releaseAllSounds();
	}

	/**
	 * A null address is ignored; any throwable from the browser is swallowed so a failed
	 * navigation never reaches the caller.
	 */
	public void goToApp(String appaddr, String args) {
		if (appaddr == null) {
			return;
		}
		try{
			if (logEnabled) Log.d("log", "goToApp - " + appaddr + ", " + args);
			browser.goToUrl(appaddr, args);
		} catch(Exception e) {
			e.printStackTrace();
			if (logEnabled) Log.e("error", "TriDContentsView - error on goToApp [1].");
		} catch(StackOverflowError e) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on goToApp [2]." + e);
        } catch(Error e) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on goToApp [3]." + e);
        } catch(Throwable t) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on goToApp [4].");
        }
	}
	
	public boolean hitTest(MotionEvent event) {
		// Coordinates are truncated to int and taken from the view or the screen according to
		// useLocalCoords, matching what the touch events send.
		int x = (int)(useLocalCoords ? event.getX() : event.getRawX());
		int y = (int)(useLocalCoords ? event.getY() : event.getRawY());
		if(!browser.hitTest(x, y)){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Any throwable from the browser is swallowed; the accelerometer listener sends its readings
	 * through here.
	 */
	public void notifyApp(String app, String param) {
		try{
			browser.sendCommand(app, param);
		} catch(Exception e) {
			e.printStackTrace();
			if (logEnabled) Log.e("error", "TriDContentsView - error on notify [1].");
			return;
		} catch(StackOverflowError e) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on notify [2]." + e);
        } catch(Error e) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on notify [3]." + e);
        } catch(Throwable t) {
			if (logEnabled) Log.e("error", "TriDContentsView - error on notify [4].");
        }
	}
	
	/**
	 * With useInternalStorage this is the app's files directory, since the constructor put that in
	 * place of path.
	 */
	public String getPath() {
		return browser.getRootDir();
	}

	@Override
	public void onPause() {
		// The paused flag makes onDrawFrame return early, and RENDERMODE_WHEN_DIRTY stops the
		// continuous frame loop; onResume reverses both.
		renderer.paused = true;
		browser.setInBackground(true);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		if (sensorManager != null && sensorListener != null)
			sensorManager.unregisterListener(sensorListener);
		if (logEnabled) Log.d("log", "onPause");
	}

	@Override
	public void onResume() {
		renderer.paused = false;
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		browser.setInBackground(false);
		// The listener is registered again only when the device has an accelerometer.
		if (sensorManager != null && sensorListener != null)
			if (accelerometer != null)
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		if (logEnabled) Log.d("log", "onResume");
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A release always reaches the browser, wherever the finger lifts, so no pointer stays
		// pressed there.
		int masked = event.getActionMasked();
		boolean release = masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_POINTER_UP || masked == MotionEvent.ACTION_CANCEL;
		// Returning false leaves a press or move outside the browser's content unconsumed.
		if(!release && !hitTest(event)) {
			return false;
		}
		
		// getRawX/getRawY cover only the first pointer, so this offset turns any pointer's view
		// coordinates into screen coordinates when useLocalCoords is false.
		float offsetX = event.getRawX() - event.getX();
		float offsetY = event.getRawY() - event.getY();
		int action = event.getAction();
		
		switch(action & MotionEvent.ACTION_MASK)
		{
		// The first finger starts a new gesture: pinch state and remembered positions are reset,
		// and it is sent both as a single-pointer DOWN and as a per-pointer POINTER_DOWN.
		case MotionEvent.ACTION_DOWN: {
			float x = (useLocalCoords ? event.getX() : event.getRawX());
			float y = (useLocalCoords ? event.getY() : event.getRawY());
			activePointerId = event.getPointerId(0);
			pinching = false;
			// Casting to short truncates the fraction and wraps values beyond 32767.
			int xy = packCoords((short)x, (short)y);
			pointerPositions.clear();
			pointerPositions.put(activePointerId, xy);
			renderer.enqueueEvent(Renderer.MOTION_EVENT_DOWN, 0, xy);
			renderer.enqueueEvent(Renderer.MOTION_EVENT_ACTION_POINTER_DOWN, activePointerId, xy);
		} break;

		case MotionEvent.ACTION_MOVE: {
			int pointerId = event.getPointerId(0);
			// Uses the first pointer; offsetX/offsetY convert it to screen coordinates when
			// useLocalCoords is false.
			int xy = packCoords((short)(useLocalCoords ? event.getX(0) : event.getX(0) + offsetX), (short)( useLocalCoords ? event.getY(0) : event.getY(0) + offsetY ));
			int numPointers = event.getPointerCount();
			
			// Collects the pointers whose packed position changed; each is sent as a POINTER_MOVE
			// at the end of this case.
			HashMap<Integer, Integer> active = new HashMap<Integer, Integer>();
			// A move to the same packed position is dropped. The entry can be missing for a finger
			// that took over from a lifted one before it moved.
			if (numPointers == 1 && activePointerId == pointerId) {
				if (Integer.valueOf(xy).equals(pointerPositions.get(pointerId))) {
					// this event has already been handled
					return true;
				}
				
				pointerPositions.put(pointerId, xy);
				renderer.enqueueEvent(Renderer.MOTION_EVENT_MOVE, 1, xy);
				active.put(pointerId, xy);
			}
			// With two or more fingers, each pointer's position is compared with the one last
			// sent; the whole event is dropped only when every pointer is unchanged.
			if (numPointers >= 2) {
				int num = 0;
				for (int i = 0; i < numPointers; ++i) {
					pointerId = event.getPointerId(i);
					xy = packCoords((short)(useLocalCoords ? event.getX(i) : event.getX(i) + offsetX), (short)(useLocalCoords ? event.getY(i) : event.getY(i) + offsetY));
					Integer existed = pointerPositions.get(pointerId);
					// existed is unboxed here, so this compares values; a pointer first seen on a
					// move has no entry and counts as changed.
					if (existed != null && existed == xy)
						++num;
					else {
						pointerPositions.put(pointerId, xy);
						active.put(pointerId, xy);
					}
				}
				if (num == numPointers) {     // all pointers are stationary
					// this event has already been handled
					return true;
				}
			}
			// Example: fingers 200 px apart at POINTER_DOWN, last spacing 220, now 230; |230 -
			// 200| = 30 is not under 20, so a scroll of (230 - 220) * 120 / 10 = 120 is sent at
			// the midpoint.
			if( numPointers == 2) {
				float x0 = useLocalCoords ? event.getX(0) : event.getX(0) + offsetX;
				float y0 = useLocalCoords ? event.getY(0) : event.getY(0) + offsetY;
				float x1 = useLocalCoords ? event.getX(1) : event.getX(1) + offsetX;
				float y1 = useLocalCoords ? event.getY(1) : event.getY(1) + offsetY;
				
				float xmd = x0 - x1, ymd = y0 - y1;
				float dist = (float)Math.sqrt(xmd * xmd + ymd * ymd);
				
				float xmid = 0.5f * (float)(x0 + x1);
				float ymid = 0.5f * (float)(y0 + y1);
				
				// The 20 px threshold is measured from the spacing at the start of the pinch, not
				// from the last move.
				if (Math.abs(dist - initialPinchDistance) < 20) {
					// distance nearly unchanged: report a move at the midpoint
					renderer.enqueueEvent(Renderer.MOTION_EVENT_MOVE, 16, packCoords((short)xmid, (short)ymid));
				}
				else {
					// distance change is reported as a scroll amount at the midpoint
					float pinch = (float)(dist - pinchDistance) * 120 /10;
					// The amount goes in the high half of arg1; closing fingers give a negative
					// value, e.g. -120, which packCoords stores as 0xFF88 in that half.
					renderer.enqueueEvent(Renderer.MOTION_EVENT_SCROLL, packCoords((short)0, (short)pinch),
										  packCoords((short)xmid, (short)ymid));
				}
				
				// Updated on every two-finger move, including midpoint moves, so the next scroll
				// is measured from this spacing.
				pinchDistance = dist;
				pinching = true;
			}
			
			// HashMap order is not defined, so pointer moves from one event may reach the queue in
			// any order.
			for (Integer i : active.keySet()) {
				Integer c = active.get(i);
				renderer.enqueueEvent(Renderer.MOTION_EVENT_ACTION_POINTER_MOVE, i, c);
			}
			
		} break;
			
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// ACTION_UP and ACTION_CANCEL carry no index bits, so they give index 0.
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int xPointer = event.getPointerId(pointerIndex);
			float x = (useLocalCoords ? event.getX(pointerIndex) : event.getX(pointerIndex) + offsetX);
			float y = (useLocalCoords ? event.getY(pointerIndex) : event.getY(pointerIndex) + offsetY);
			int numPointers = event.getPointerCount();
			// Example: ids 0 and 1 are down and id 0 lifts at index 0; UP is sent for it and id 1,
			// at index 1, becomes the active pointer.
			if (activePointerId == xPointer) {
				renderer.enqueueEvent(Renderer.MOTION_EVENT_UP, 0, packCoords((short)x, (short)y));
				// A finger still down takes over, so its moves keep reaching the browser.
				activePointerId = numPointers > 1 ? event.getPointerId(pointerIndex == 0 ? 1 : 0) : -1;
			}
			// A pinch ends with a plain move at the two fingers' midpoint, or at the first pointer
			// alone if more than two are down; pinchDistance keeps its last value until the next
			// POINTER_DOWN seeds it.
			if (pinching) {
				initialPinchDistance = -1;
				float xmid = (useLocalCoords ? event.getX(0) : event.getX(0) + offsetX);
				float ymid = (useLocalCoords ? event.getY(0) : event.getY(0) + offsetY);
				// The lifting finger is still counted in this event, so 2 means one of two fingers
				// is leaving.
				if (numPointers == 2) {
					float xr = (useLocalCoords ? event.getX(1) : event.getX(1) + offsetX);
					float yr = (useLocalCoords ? event.getY(1) : event.getY(1) + offsetY);
					xmid = (0.5f * (xmid + xr));
					ymid = (0.5f * (ymid + yr));
				}
				renderer.enqueueEvent(Renderer.MOTION_EVENT_MOVE, 0, packCoords((short)xmid, (short)ymid));
				pinching = false;
			}
			// Every release, including a cancel, also sends a per-pointer POINTER_UP for the
			// lifted pointer.
			renderer.enqueueEvent(Renderer.MOTION_EVENT_ACTION_POINTER_UP, xPointer, packCoords((short)x, (short)y));
		} break;
			
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Only the finger that makes the count two seeds both pinch distances; a third finger
			// leaves them unchanged.
			if (event.getPointerCount() == 2) {
				float x0 = useLocalCoords ? event.getX(0) : event.getX(0) + offsetX;
				float y0 = useLocalCoords ? event.getY(0) : event.getY(0) + offsetY;
				float x1 = useLocalCoords ? event.getX(1) : event.getX(1) + offsetX;
				float y1 = useLocalCoords ? event.getY(1) : event.getY(1) + offsetY;

				float xmd = x0 - x1, ymd = y0 - y1;
				pinchDistance = initialPinchDistance = (float)Math.sqrt(xmd * xmd + ymd * ymd);
			}
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int xPointer = event.getPointerId(pointerIndex);
			float x = (useLocalCoords ? event.getX(pointerIndex) : event.getX(pointerIndex) + offsetX);
			float y = (useLocalCoords ? event.getY(pointerIndex) : event.getY(pointerIndex) + offsetY);
			// The new pointer gets no entry in pointerPositions, so its first move is always
			// reported.
			renderer.enqueueEvent(Renderer.MOTION_EVENT_ACTION_POINTER_DOWN, xPointer, packCoords((short)x, (short)y));
		} break;
		}
		return true;
	}
	
	/**
	 * Runs browser calls on the GL thread; UI-thread touch handlers add events through
	 * enqueueEvent, and onDrawFrame delivers them.
	 */
	final static class Renderer implements GLSurfaceView.Renderer	{
		private TriDBrowser browser;
		/**
		 * These type codes are passed unchanged to browser.sendTouchMessage as the event type.
		 */
		static final int MOTION_EVENT_MOVE = 512;          // 0x0200
		static final int MOTION_EVENT_DOWN = 513;          // 0x0201
		static final int MOTION_EVENT_UP = 514;            // 0x0202
		static final int MOTION_EVENT_SCROLL = 522;        // 0x020A
		
		static final int MOTION_EVENT_ACTION_POINTER_DOWN = 0x0401;
		static final int MOTION_EVENT_ACTION_POINTER_MOVE = 0x0402;
		static final int MOTION_EVENT_ACTION_POINTER_UP = 0x0403;
		
		/**
		 * Filled from the UI thread and emptied on the GL thread, both while holding this vector's
		 * lock.
		 */
		private Vector<RenderEvent> queuedEvents;
		/**
		 * Set under the lock; flushEvents reads it first without the lock so a frame with no new
		 * input skips locking.
		 */
		private boolean dirty = false;
		
		final class RenderEvent {
			int type;
			long arg1;
			long arg2;
			
			public RenderEvent(int type, long arg1, long arg2) {
				this.type = type;
				this.arg1 = arg1;
				this.arg2 = arg2;
			}
			
			public RenderEvent(RenderEvent event) {
				this.type = event.type;
				this.arg1 = event.arg1;
				this.arg2 = event.arg2;
			}
			
			/**
			 * Any two MOVE events merge whatever their arguments, while POINTER_MOVE events merge
			 * only when arg1, the pointer id, matches.
			 */
			public boolean canMerge(RenderEvent event) {
				if (event.type != this.type)
					return false;
				
				if (this.type == MOTION_EVENT_MOVE)
					return true;
				
				if (this.type == MOTION_EVENT_ACTION_POINTER_MOVE &&
					event.arg1 == this.arg1) {
					return true;
				}
				
				return false;
			}
		};
		
		/**
		 * Used only on the GL thread, so browser calls run after the lock on queuedEvents has been
		 * released.
		 */
		Vector<RenderEvent> pendingEvents = new Vector<RenderEvent>();
	    /**
	     * Written by onPause/onResume on the UI thread and read by onDrawFrame.
	     */
	    boolean paused = false;		
		
		public Renderer(TriDBrowser browser) {
			this.browser = browser;
			queuedEvents = new Vector<RenderEvent>();
		}
		
    private boolean isCoalescable(int type) {
			// move events may replace an earlier queued move event of the same kind
			// (for pointer moves: of the same pointer), as long as only move events lie between them.
			return type == MOTION_EVENT_MOVE || type == MOTION_EVENT_ACTION_POINTER_MOVE;
		}        
		
		/**
		 * Example: the queue holds DOWN, MOVE(a), POINTER_MOVE(p1) and MOVE(b) arrives; the scan
		 * skips p1, removes MOVE(a) and stops, leaving DOWN, POINTER_MOVE(p1), MOVE(b). The search
		 * stops at the first non-move event, so a move is never carried past a down or up.
		 */
		public final void enqueueEvent(int type, long arg1, long arg2) 
		{
			synchronized(this.queuedEvents) {
				RenderEvent event = new RenderEvent(type, arg1, arg2);
				if (isCoalescable(type)) {
					int i = queuedEvents.size() - 1;
					for (; i >= 0; --i) {
						RenderEvent old = queuedEvents.get(i);
						if (!isCoalescable(old.type))
							break;
						if (old.canMerge(event)) {
							// the older event is dropped; the newer one is appended below
							queuedEvents.remove(i);
							break;
						}
					}
				}
				queuedEvents.add(event);
				dirty = true;
			}
		}	
		
		/**
		 * Events are copied while the lock is held, then sent after it is released, so the UI
		 * thread can keep adding events while the browser handles them.
		 */
		private void flushEvents() {
			if (!dirty)
				return;
			
			// Copy the queued events while holding the lock
			synchronized(this.queuedEvents) {
				for (RenderEvent event : this.queuedEvents)
					this.pendingEvents.add(new RenderEvent(event));
				this.queuedEvents.clear();
				dirty = false;
			}
			
			// Process all the pending events 
			for (RenderEvent event : this.pendingEvents) {
				// Events reach the browser in queue order; a throwable here ends onDrawFrame
				// before pendingEvents is cleared.
				browser.sendTouchMessage(event.type, event.arg1, event.arg2);
			}
			
			pendingEvents.clear();
		}		

		public final void onDrawFrame(GL10 gl) {
			if(paused)
				return;
			
			try {
				// Input that arrived since the last frame is sent before drawing; the second flush
				// delivers events added while the browser drew.
				flushEvents();
				if(browser != null) {
					browser.draw();
				}
				flushEvents();
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("error", "Renderer - error on onDrawFrame [1].");
			} catch(StackOverflowError e) {
				Log.e("error", "Renderer - error on onDrawFrame [2]." + e);
            } catch(Error e) {
				Log.e("error", "Renderer - error on onDrawFrame [3]." + e);
            } catch(Throwable t) {
				Log.e("error", "Renderer - error on onDrawFrame [4].");
            }
		}

		/**
		 * Nothing is set up here; the browser is told of each new context by
		 * ContextFactory.createContext.
		 */
		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public final void onSurfaceChanged(GL10 gl, int width, int height) {
			try {
				// Gives the browser the surface's new pixel size; failures are logged and
				// swallowed.
				browser.resize(width, height);
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("error", "Renderer - error on onSurfaceChanged [1].");
			} catch(StackOverflowError e) {
				Log.e("error", "Renderer - error on onSurfaceChanged [2]." + e);
            } catch(Error e) {
				Log.e("error", "Renderer - error on onSurfaceChanged [3]." + e);
            } catch(Throwable t) {
				Log.e("error", "Renderer - error on onSurfaceChanged [4].");
            }
		}
	}

	/**
	 * Chooses a config whose RGBA sizes equal the requested ones and whose depth and stencil sizes
	 * meet the minimums. The first such config with at least 24 depth bits and multisampling is
	 * returned at once; otherwise the one with the most depth bits is used.
	 */
	static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser	{

		/**
		 * Shared by every instance as the initial eglChooseConfig filter; the per-instance sizes
		 * are checked afterwards on the configs it returns.
		 */
		private static int[] configSpec = {
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_RENDERABLE_TYPE, 4,
			EGL10.EGL_NONE
		};
		protected int redSize, greenSize, blueSize, alphaSize;
		protected int minDepth, minStencil;

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			minDepth = depth;
			minStencil = stencil;
		}

		private int[] valueBuffer = new int[1];
		/**
		 * valueBuffer is reused by every call on this chooser; a failed query returns 0, so it
		 * counts as no bits or no samples.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			if(egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) {
				return valueBuffer[0];
			}
			return 0;
		}
		
		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			
			int[] num_config = new int[1];
			// With a null array this call only counts the matching configs.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];
			if (numConfigs <= 0) {
				Log.d("error", "chooseConfig - No configs match configSpec");
				return null;
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

			EGLConfig result = null;
			int maxDepthSize = 0;
			for (int i = 0; i < numConfigs; i++) {
				EGLConfig config = configs[i];
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);

				if ((d >= minDepth) && (s >= minStencil)) {
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
					int spp = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);

					// Example with (8,8,8,8,16,0): an 8888 config with d=24 and 4 samples is
					// returned at once; given 8888 configs with d=16 and d=24 and no samples, the
					// d=24 one wins, and the strict comparison keeps the first of equal depths.
					if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
						if (d >= 24 && spp > 0) {
							Log.d("log", "chooseConfig - selected sampling size = " + spp + ", d=" + d);
							return config;
						}
						if (maxDepthSize < d) {
							Log.d("log", "chooseConfig - selected depth size = " + d);
							maxDepthSize = d;
							result = config;
						}
					}
				}
			}

			if (result == null) {
				Log.d("error", "chooseConfig - nothing.");
			}

			return result;
		}
	}

    /**
     * Inner class, so it reads and writes the outer view's lastSensorTime and lastAccel fields.
     */
    final class AccelerometerListener implements SensorEventListener{

    	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}

    	public final void onSensorChanged(SensorEvent event) {
    	
    		long currentTime = System.currentTimeMillis();

    		// Throttles by wall-clock time to at most one forwarded check per 100 ms; the
    		// timestamp advances even when the reading is then dropped.
    		if(currentTime - lastSensorTime > 100) {

    			lastSensorTime = currentTime;

    			float accelX = event.values[0];
				float accelY = event.values[1];
				float accelZ = event.values[2];

				// A reading is forwarded only when at least one axis moved by 0.1 or more since
				// the last forwarded reading.
				if(!(Math.abs(lastAccelX - accelX) < 0.1f &&
					Math.abs(lastAccelY - accelY) < 0.1f &&
					Math.abs(lastAccelZ - accelZ) < 0.1f)) {
					lastAccelX = accelX;
					lastAccelY = accelY;
					lastAccelZ = accelZ;

					// Dividing the m/s² values by -9.81 gives signed g units; a device lying flat
					// with z near 9.81 sends about -1.0 as the last of the three space-separated
					// numbers.
					String param = Float.toString(accelX / -9.81f) + " ";
					param = param + Float.toString(accelY / -9.81f) + " ";
					param = param + Float.toString(accelZ / -9.81f);

					notifyApp("_SENSOR_ACCELERATION", param);
				}
    		}
		}
	}
	
	final static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		
		private TriDBrowser browser;
		/**
		 * Attribute key placed in createContext's attribute list with the value 2.
		 */
		private static int contextClientVersion = 0x3098;
		
		public ContextFactory(TriDBrowser browser) {
			this.browser = browser;
		}
		
		/**
		 * Creates an unshared context, logs any EGL errors from before and after the call, then
		 * calls markDeviceLost on the browser for each new context.
		 */
		public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int context[] = {
				contextClientVersion, 2, EGL10.EGL_NONE
			};
			
			Log.w(logTag, "creating OpenGL ES 2.0 context");
			checkEglErrors("Before eglCreateContext", egl);
			EGLContext result = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, context);
			checkEglErrors("After eglCreateContext", egl);
			browser.markDeviceLost();
			return result;
		}

		/**
		 * The browser's onDeviceLost runs before eglDestroyContext, so it is called while the
		 * context still exists.
		 */
		public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {			
			Log.w(logTag, "destroyContext");
			browser.onDeviceLost();
			egl.eglDestroyContext(display, context);
		}
	}
}
