/*
 * Installs a process-wide handler for uncaught exceptions. The handler logs a report of the
 * exception's type, message and stack trace, records the exception with Crashlytics and pauses
 * briefly. It then passes the crash to whatever default handler was set before. Reporting starts
 * only after Init is called. The three test methods raise exceptions: two on the calling thread
 * and one on a new thread.
 */
package com.syvitia.android.scriptsuntoldsecrets;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AndroidCrashActivity {
    public void Init(){
        // Keeps the previous default handler and hands each crash on to it after the report, so
        // the process still ends as it would without Init.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String name = "Unity";
                try {
                    // getCanonicalName gives null for anonymous or local classes, and then the
                    // report shows "null" as the type.
                    String typeName=ex.getClass().getCanonicalName();
                    // May be null; string concatenation below then writes the text "null" rather
                    // than failing.
                    String message = ex.getMessage();
                    //获取当前发生异常的程序堆栈信息， 用来调试
                    StackTraceElement[] traces = ex.getStackTrace();
                    StringBuilder builder = new StringBuilder();
                    builder.append(ex.toString() + "\n");
                    for (StackTraceElement trace : traces) {
                        builder.append(trace.toString() + "\n");
                    }
                    String unhandledException = "****************未捕捉的异常开始******************\n" +
                            "EXCEPTION TYPE:" + typeName + "\n" +
                            "MESSAGE:" + message + "\n" +
                            "STACKTRACE:\n" + builder + "\n\n" +
                            "******************未捕捉的异常结束*****************\n";

                    Log.i(name ,unhandledException);

                    //将异常上传到Crashlytics平台
                    FirebaseCrashlytics.getInstance().recordException(ex);

                    // Waits 100 ms after the Crashlytics record and before the previous handler
                    // runs, since that handler may end the process.
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    // A failure while reporting is only logged; the crash still goes on to the
                    // previous handler.
                    Log.i(name,"未捕捉异常发生崩溃:" + e.getMessage());
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
    public void Uninit(){}
    public void Test1() {
        throw new NullPointerException("测试崩溃");
    }
    public void Test2() {
        throw new RuntimeException("View post Handler 崩溃");
    }
    public void Test3() {
        // The new thread has no handler of its own, so its exception reaches the default handler
        // that Init installs.
        new Thread(() -> {
            throw new IllegalArgumentException("测试崩溃 Thread");
        }).start();
    }
}
