package yy.pak1314;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 全局崩溃兜底：未捕获异常转到 :crash 进程的崩溃页显示，主进程随即退出。 */
public final class CrashGuard {
    private CrashGuard() {}
    private static final String TAG = "CrashGuard";
    static final String EXTRA = "yy.crash.text";

    public static void install(Application app) {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Installing again replaces the earlier guard and keeps the system handler behind it.
        if (old instanceof Handler) old = ((Handler) old).old;
        Thread.setDefaultUncaughtExceptionHandler(new Handler(app, old));
    }

    /** 只记日志，不抛出。 */
    public static void logOnly(String where, Throwable t) {
        try { Log.e(TAG, String.valueOf(where), t); } catch (Throwable ignored) {}
    }

    static String 堆栈(Thread th, Throwable t) {
        StringWriter sw = new StringWriter();
        sw.append("线程: ").append(th == null ? "?" : th.getName()).append('\n');
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final Application app;
        private final Thread.UncaughtExceptionHandler old;
        Handler(Application app, Thread.UncaughtExceptionHandler old) { this.app = app; this.old = old; }

        @Override public void uncaughtException(Thread th, Throwable t) {
            logOnly("未捕获异常", t);
            String name = App.getProcessName();
            // A crash inside the crash screen itself goes to the system handler instead of looping.
            if (name != null && name.contains(":crash")) { if (old != null) old.uncaughtException(th, t); return; }
            try {
                Intent i = new Intent(app, CrashActivity.class)
                        .putExtra(EXTRA, 堆栈(th, t))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(i);
            } catch (Throwable e) {
                if (old != null) { old.uncaughtException(th, t); return; }
            }
            Process.killProcess(Process.myPid());
        }
    }

    /** 崩溃页（:crash 进程，Theme.Crash），显示错误堆栈。 */
    public static final class CrashActivity extends Activity {
        @Override protected void onCreate(Bundle b) {
            setTheme(R.style.Theme_Crash);
            super.onCreate(b);
            setTitle("程序出错了");
            TextView tv = new TextView(this);
            int p = (int) (12 * getResources().getDisplayMetrics().density);
            tv.setPadding(p, p, p, p);
            tv.setTextIsSelectable(true);
            tv.setTextSize(12);
            String s = getIntent().getStringExtra(EXTRA);
            tv.setText(s != null ? s : "未知错误");
            ScrollView sv = new ScrollView(this);
            sv.addView(tv);
            setContentView(sv);
        }
    }
}
