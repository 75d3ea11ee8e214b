/*
 * Keeps a single registry of named IFSIController objects and routes command Bundles to them by
 * their "controllerName" key. After controllers are registered with addController, init and deinit
 * run on every one of them, and deinit also empties the registry. runCommand runs a command on the
 * caller's thread, on a new thread, or on a named looper thread, depending on the "asynchrone" and
 * "thread" keys. runCommandWithMainThread runs the command on the activity's UI thread instead.
 * Commands normally hold the controller's monitor, so they do not overlap on the same controller;
 * the "noLock" key lifts this on the caller-thread and new-thread paths.
 */
package com.raltario.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

public class IFSControllerManager {

    public static final String TAG = "IFSControllerManager";
    /**
     * Keyed by each controller's getName(); adding a second controller with the same name replaces
     * the first.
     */
    private Map<String, IFSIController> m_mControllers = new HashMap<String, IFSIController>();
    /**
     * Named looper threads, created on first use by runAsyncLooperCommand and kept for reuse; this
     * class never stops or removes them.
     */
    private Map<String, LooperThread> m_mLooperThread = new HashMap<String,LooperThread>();

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static IFSControllerManager getInstance() {
    	if (m_instance == null) {
    		m_instance = new IFSControllerManager();
    	}
    	return m_instance;
	}
	
	/**
	 * A controller added after init is not initialised by this class; init would have to run
	 * again.
	 */
	public void addController(IFSIController _controller) {
	    m_mControllers.put(_controller.getName(), _controller);
	}
    
    private IFSControllerManager() {
    }
    
    private static IFSControllerManager m_instance;
    
    public void init(IFSNativeActivityImpl _nativeActivity) {
    	for (Map.Entry<String, IFSIController> entry : m_mControllers.entrySet()) {
    		IFSIController controller = entry.getValue();
    		// Holding the controller's monitor keeps init from overlapping a command running on
    		// the same controller.
    		synchronized(controller) {
    			controller.init(_nativeActivity);
    		}
    	}
    }
    
    public void deinit() {
        for (Map.Entry<String, IFSIController> entry : m_mControllers.entrySet()) {
            IFSIController controller = entry.getValue();
            synchronized (controller) {
                controller.deinit();
            }
        }
        // Once cleared, findController returns null, so later commands only log an unknown
        // controller until controllers are added again.
        m_mControllers.clear();
    }

    public IFSIController findController(String _controllerName) {
        return m_mControllers.get(_controllerName);
    }

    /**
     * In synchronous mode the caller blocks in task.get() until the UI thread has run the command,
     * then gets the filled bundle. In asynchronous mode it returns null at once, and the
     * controller's output is dropped. When called from the UI thread itself,
     * Activity.runOnUiThread runs the task immediately, so m_bDone is already true and get() does
     * not wait.
     */
    public Bundle runCommandWithMainThread(final Bundle _commandToExecute) {
        final Boolean bAsynchrone = _commandToExecute.getBoolean("asynchrone", false);
        IFSLog.d(BuildConfig.TAG, "BEGIN runCommandWithMainThread " + _commandToExecute + " from thread" + Thread.currentThread().getName());
        Bundle bundleResult = null;

        // A hand-made future whose completion is a flag plus wait/notifyAll on the task's own
        // monitor.
        RunnableFuture<Bundle> task = new RunnableFuture<Bundle>() {
            private Bundle m_result = new Bundle();
            private boolean m_bDone = false;

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return m_bDone;
            }

            @Override
            public Bundle get() {
                synchronized (this) {
                    if (!isDone()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return m_result;
            }

            @Override
            public Bundle get(long timeout, TimeUnit unit) {
                // Returns null without waiting or running anything.
                return null;
            }

            @Override
            public void run() {
                // The controller is looked up when the UI thread runs the task, not when the
                // command is submitted.
                IFSIController controller = findController(_commandToExecute.getString("controllerName"));
                if (controller == null) {
                    IFSLog.e(TAG, "unknown controller : '" + _commandToExecute.getString("controllerName") + "'");
                    // release a caller waiting in get()
                    synchronized (this) {
                        m_bDone = true;
                        notifyAll();
                    }
                    return;
                }
                // Only this synchronous branch sets m_bDone, because only a synchronous caller
                // waits in get().
                if(!bAsynchrone) {
                    synchronized (controller) {
                        controller.runCommand(_commandToExecute, m_result);
                    }
                    // The flag is set after the controller's monitor is released, so a woken
                    // caller sees a fully written m_result.
                    synchronized (this) {
                        m_bDone = true;
                        notifyAll();
                    }
                }
                else {
                    synchronized (controller) {
                        controller.runCommand(_commandToExecute, m_result);
                    }
                }

            }
        };

        IFSNativeActivityImpl.getInstance().runOnUiThread(task);

        if(bAsynchrone) {
            bundleResult = null;
        }
        else {
            try {
                // Any exception is logged and turns into a null result.
                bundleResult = task.get();
            } catch (Exception e) {
                e.printStackTrace();
                bundleResult = null;
            }
        }
        IFSLog.d(BuildConfig.TAG, "END runCommandWithMainThread " + _commandToExecute + ", result is " + bundleResult);

        return bundleResult;
    }

    /**
     * Starts one new thread per command and discards the controller's result bundle; it returns
     * true without waiting.
     */
    private boolean runAsyncCommand(final Bundle _commandToExecute, final IFSIController _controller)
    {
        IFSLog.d(BuildConfig.TAG, "BEGIN runAsyncCommand " + _commandToExecute);
        Thread threadAsynch = new Thread(){
            public void run( ) {
                // The controller's monitor is held unless "noLock" is true, the same rule
                // runCommand uses.
                if(!_commandToExecute.getBoolean("noLock",false)) {
                    synchronized (_controller) {
                        _controller.runCommand(_commandToExecute, new Bundle());
                    }
                }
                else {
                    _controller.runCommand(_commandToExecute, new Bundle());
                }
            }
        };

        threadAsynch.start();
        return true;
    }

    private boolean runAsyncLooperCommand(String strLooperThread,Bundle CommandToExecute ,IFSIController _controller)
    {
        IFSLog.d(BuildConfig.TAG, "BEGIN runAsyncLooperCommand " + CommandToExecute + " Thread : "+ strLooperThread);

        // Creates the thread on first use of a name. Commands sent before its Handler exists are
        // queued inside LooperThread.send, so commands sharing a name run one after another, in
        // order.
        if(!m_mLooperThread.containsKey(strLooperThread)) {
            m_mLooperThread.put(strLooperThread,new LooperThread());
            m_mLooperThread.get(strLooperThread).start();
            IFSLog.d(BuildConfig.TAG, "Looper Thread Created "+ strLooperThread);
        }
        m_mLooperThread.get(strLooperThread).send(_controller,CommandToExecute);
        return true;
    }

    /**
     * Always returns a Bundle, empty for an unknown controller or an asynchronous command. For
     * example, "asynchrone" true with "thread" set to "" takes the new-thread path, and the caller
     * gets an empty bundle back at once.
     */
    public Bundle runCommand(Bundle CommandToExecute) {

        IFSLog.d(BuildConfig.TAG, "BEGIN runCommand " + CommandToExecute);
        final Bundle result = new Bundle();

        IFSIController controller = findController(CommandToExecute.getString("controllerName"));
        if (controller == null) {
            IFSLog.e(TAG, "unknown controller : '" + CommandToExecute.getString("controllerName") + "'");
            return result;
        }

        Boolean bAsynchrone = CommandToExecute.getBoolean("asynchrone", false);
        if(bAsynchrone) {
            String strLooperThread = CommandToExecute.getString("thread");
            if(strLooperThread == null || strLooperThread.isEmpty()) {
                runAsyncCommand(CommandToExecute, controller);
            }
            else {
                runAsyncLooperCommand(strLooperThread, CommandToExecute, controller);
            }
        }
        else {
            // With "noLock" set, the command can run at the same time as another command on the
            // same controller.
            if(!CommandToExecute.getBoolean("noLock",false)) {
                synchronized (controller) {
                    controller.runCommand(CommandToExecute, result);
                }
            }
            else {
                controller.runCommand(CommandToExecute, result);
            }
        }

        IFSLog.d(TAG, "END runCommand " + CommandToExecute + ", result is " + result);

        return result;
    }

    /**
     * A thread with its own Looper. Because send may be called before run() has created the
     * Handler, messages are parked in m_lMsgPostponedInit under this object's monitor.
     */
    class LooperThread extends Thread {
        public Handler m_Handler;
        private List<Message> m_lMsgPostponedInit = new ArrayList<Message>();

        public void run() {
            // Must come before new Handler(), which binds to the current thread's Looper.
            Looper.prepare();

            // Uses the same monitor as send, so each message is either posted directly or queued
            // and flushed below; none is lost between the two.
            synchronized (this) {
                m_Handler = new Handler() {
                    public void handleMessage(Message msg) {

                        LooperThread.CtrlMsg ctrlMsgMessage = (LooperThread.CtrlMsg) msg.obj;
                        if (ctrlMsgMessage == null || ctrlMsgMessage.IController == null) {
                            IFSLog.e(BuildConfig.TAG, "Error dispatch message ");
                            return;
                        }
                        final Bundle result = new Bundle();
                        IFSLog.d(BuildConfig.TAG, "Looper HandleMessage ");
                        // Looper commands always hold the controller's monitor; the "noLock" key
                        // is not read on this path.
                        synchronized (ctrlMsgMessage.IController) {
                            ctrlMsgMessage.IController.runCommand(ctrlMsgMessage.BundleCommand, result);
                        }
                    }
                };

                // Queued messages are flushed in the order send received them.
                for (Message msg : m_lMsgPostponedInit) {
                    m_Handler.sendMessage(msg);
                }
            }
            // Blocks and processes messages for the life of the thread.
            Looper.loop();
        }

        public void send(IFSIController _controller, Bundle _BundleCommand) {
            Message msg = new Message();

            LooperThread.CtrlMsg ctrlMsgMessage = new LooperThread.CtrlMsg(_controller, _BundleCommand);
            msg.obj = ctrlMsgMessage;

            synchronized (this) {
                if (m_Handler != null) {
                    m_Handler.sendMessage(msg);
                } else {
                    m_lMsgPostponedInit.add(msg);
                }
            }
        }

        /**
         * Pairs a controller with its command so both travel together in Message.obj.
         */
        private class CtrlMsg {
            public IFSIController IController;
            public Bundle BundleCommand;

            public CtrlMsg(IFSIController _controller, Bundle _BundleCommand) {
                IController = _controller;
                BundleCommand = _BundleCommand;
            }
        }

    }

} // class IFSControllerManager
