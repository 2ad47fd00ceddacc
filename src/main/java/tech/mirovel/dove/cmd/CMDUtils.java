package tech.mirovel.dove.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tech.mirovel.dove.log.CLog;
import tech.mirovel.dove.util.SystemConst;

public final class CMDUtils {

	/**
	 * Runs the command through cmd.exe, so it needs Windows. Returns standard output with a
	 * separator after every line, or "" after any exception, which is logged.
	 */
	public static String cmdRun(String cmd) {
		try {
			Runtime run = Runtime.getRuntime();
			Process p = run.exec("cmd.exe /c " + cmd);
			// The error stream is read off and dropped on its own thread, or a command that writes
			// much to it would block with its output still open.
			InputStream es = p.getErrorStream();
			new Thread(() -> { try { while (es.read() != -1) { } } catch (IOException ignored) { } }).start();
			InputStream is = p.getInputStream();
			if (is == null) {
				is = p.getErrorStream();
			}

			StringBuilder sb = new StringBuilder();

			try (BufferedReader bf = new BufferedReader(new InputStreamReader(is))){
				String msg = null;
				while ((msg = bf.readLine()) != null) {
					sb.append(msg).append(SystemConst.CR);
				}

				return sb.toString();
			}
		} catch (Exception e) {
			CLog.w("CMDUtils", e.getMessage());
		}

		return "";
	}

}
