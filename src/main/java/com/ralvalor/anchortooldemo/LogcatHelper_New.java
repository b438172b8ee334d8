/*
 * Records this process's logcat output to timestamped files in a RalvalorLogs directory. That
 * directory is on external storage when it is mounted and in the app's files directory otherwise.
 * One instance is created lazily. start() stops any running dumper, resolves and creates the
 * directory, and launches a fresh LogDumper thread. That thread clears the logcat buffer, deletes
 * files older than LOG_HOLD_DAYS, then runs logcat -f into a new file. stop() destroys that
 * process and discards the dumper, so each start runs on a new thread.
 */
package com.ralvalor.anchortooldemo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 日志设置
public class LogcatHelper_New {
	// 日志文件保存时间为1天
	private static final int LOG_HOLD_DAYS = 1;
	/**
	 * Created on the first getInstance and kept, so context arguments passed to later calls are
	 * ignored.
	 */
	private static LogcatHelper_New mInstance = null;
	private LogDumper mLogDumper = null;
	private Context mContext;
	private String mLocation;// 日志文件所在地址
	private int mProcessId;// 设备当前进程Id

	private LogcatHelper_New(Context context) {
		mContext = context;
		mProcessId = android.os.Process.myPid();
	}

	public static LogcatHelper_New getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LogcatHelper_New(context);
		}
		return mInstance;
	}

	public void initLogLocation(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RalvalorLogs";
		} else {
			mLocation = context.getFilesDir().getAbsolutePath() + File.separator + "RalvalorLogs";
		}

		File file = new File(mLocation);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// 开始记录当前设备日志
	public void start() {
		// Stopping first means that calling start twice ends the earlier logcat process before a
		// new one is spawned.
		stop();
		initLogLocation(mContext);
		mLogDumper = new LogDumper(String.valueOf(mProcessId), mLocation);
		mLogDumper.start();
	}

	// 停止记录当前设备日志
	public void stop() {
		if (mLogDumper != null) {
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}

	// 线程-运行获取设备日志
	private class LogDumper extends Thread {
		private volatile Process mProcess = null;
		private String mLogDir = null;
		private boolean mRunning = false;
		/**
		 * Written by stopLogs from the caller's thread and read by run after exec. Volatile makes
		 * that write visible across threads.
		 */
		private volatile boolean mStopped = false;

		public LogDumper(String pid, String dir) {
			mLogDir = dir;
		}

		// 获取设备新日志文件
		public String getLogFile() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String logFileName = sdf.format(new Date()) + ".log";
			return mLogDir + File.separator + logFileName;
		}

		public void run() {
			// Makes run one-shot for each LogDumper, and a dumper stopped before it ran never starts logcat.
			if (mRunning || mStopped)// 已经启动或已经停止
				return;
			mRunning = true;
			// 清空旧log、删除旧log文件
			clearLogCache();
			clearLogFiles();
			List<String> commandList = new ArrayList<String>();
			commandList.add("logcat");
			commandList.add("-f");
			commandList.add(getLogFile());
			commandList.add("-v");
			commandList.add("time");
			commandList.add("*:v");

			try {
				String[] cmds = commandList.toArray(new String[commandList.size()]);
				mProcess = Runtime.getRuntime().exec(cmds);
				// If stopLogs ran while exec was in progress, the process it could not yet see is
				// destroyed here.
				if (mStopped) {
					mProcess.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopLogs();
			}

		}

		// 日志文件是否已过期
		public boolean canDelete(String fileName) {
			// The part before the first dot is parsed as yyyyMMdd-HHmmss and compared with now
			// minus one day. A name that fails to parse yields false, so the file is kept.
			String dateStr = fileName.substring(0, fileName.indexOf("."));
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -LOG_HOLD_DAYS);
			Date expiredDate = calendar.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
			boolean canDel = false;
			try {
				Date createDate = sdf.parse(dateStr);
				canDel = createDate.before(expiredDate);
			} catch (ParseException e) {

			}

			return canDel;
		}

		// 删除日志文件
		private void clearLogFiles() {
			File logsDir = new File(mLogDir);
			if (logsDir.exists() && logsDir.isDirectory()) {
				File[] allFiles = logsDir.listFiles();
				for (File logFile : allFiles) {
					String fileName = logFile.getName();
					if (canDelete(fileName)) {
						logFile.delete();
					}
				}
			}
		}

		// 清空旧的log
		private void clearLogCache() {
			// Runs logcat -c and waits for it to finish, so the new file starts from an empty
			// buffer. Any failure is ignored.
			Process proc = null;
			List<String> commandList = new ArrayList<String>();
			commandList.add("logcat");
			commandList.add("-c");

			try {
				proc = Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]));
				proc.waitFor();
			} catch (Exception e) {

			} finally {
				try {
					proc.destroy();
				} catch (Exception e) {
				}
			}
		}

		// 关闭获取设备日志
		public void stopLogs() {
			// Setting mStopped before destroying covers both cases: a dumper not yet run never
			// starts logcat, and one inside exec destroys its process there.
			mRunning = false;
			mStopped = true;
			if (mProcess != null) {
				mProcess.destroy();
			}
		}
	}

}
