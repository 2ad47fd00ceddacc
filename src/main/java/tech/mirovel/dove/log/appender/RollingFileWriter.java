package tech.mirovel.dove.log.appender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import tech.mirovel.dove.util.TimestampUtil;

/**
 * <pre>
 * Comment:RollingFileWriter.java
 * 用于用 java 直接运行模式时的调式日志输出
 * </pre>
 */
public final class RollingFileWriter implements LogWriter{
  
  /**
   * TAG.
   */
  private static final String TAG = "RollingFileWriter";

  /**
   * The default maximum file size is 512000 bytes.
   */
  public static long maxFileSize = 512000;
  
  /**
   * There are two backup files by default.
   */
  public static int maxBackupIndex = 2;

  /**
   * Default file name used when writing the log
   */
  public static String fileName = "log.txt";

  /** 默认地址 */
  public String DEAFULT_LOG_DIR = null;

  /**
   * <pre>
   * A Rolling file appender.
   * </pre>
   */
  public RollingFileWriter(String logFileDir){
    // The directory is not checked here. It is created on the first write if missing.
    DEAFULT_LOG_DIR = logFileDir;
  }

  @Override
  public final void writeLogToFile(String tag, String msg) {

    try {

      // The directory and file are checked on every write, so if they are deleted at run time the
      // next message recreates them.
      File fileDir = new File(DEAFULT_LOG_DIR);
      if(!fileDir.exists()){
        fileDir.mkdirs();
      }

      // fileName, maxFileSize and maxBackupIndex are static, so they apply to every writer
      // instance.
      File file = new File(DEAFULT_LOG_DIR, fileName);
      if(!file.exists()){
        file.createNewFile();
      }

      // 判断文件大小
      if(file.length() > maxFileSize){
        // Rollover happens only once the file is already over maxFileSize (512000 bytes by
        // default). A file can therefore exceed the limit by up to one entry.
        log(TAG, "rollover");
        rollOver();
        // 值已经发生改变
        file = new File(DEAFULT_LOG_DIR, fileName);
      }

      // 时间戳
      String timestamp = TimestampUtil.getTimeStamp("yyyy-MM-dd HH:mm:ss");
      StringBuilder sb_content = new StringBuilder();
      // Each entry is a "----- timestamp -----" line, then "tag:msg", then two line breaks,
      // leaving a blank line between entries.
      sb_content.append("----- ").append(timestamp).append(" -----\n");
      sb_content.append(tag).append(":").append(msg);

      // The file is opened in append mode for each message and closed afterwards. Nothing stays
      // open between calls.
      try (FileWriter fw = new FileWriter(file, true); BufferedWriter bw = new BufferedWriter(fw)) {
        bw.write(sb_content.toString());
        bw.newLine();
        bw.newLine();
        bw.flush();
      }
    } catch (Exception e) {
      // Write failures are caught here, so writing a log entry never throws into the caller.
      log("WriteFileError", e.getMessage(), e);
    }
  }

  /**
   * <pre>
   * 暂未实现输出
   * </pre>
   *
   * @param tag
   * @param message
   */
  private void log(String tag, String message) {

  }

  /**
   * <pre>
   * 暂未实现输出
   * </pre>
   *
   * @param tag
   * @param message
   * @param e
   */
  private void log(String tag, String message, Exception e) {

  }

  /**
   * 滚动备份日志文件
   */
  public final synchronized void rollOver() {

    // With maxBackupIndex 0 or less no rollover takes place, and the main file keeps growing.
    if (maxBackupIndex > 0) {

      // 删除最旧的备份文件
      File file = new File(DEAFULT_LOG_DIR, fileName + '.' + maxBackupIndex);

      if (file.exists()){
        file.delete();
      }

      // 修改，名称,分组排序做移动
      for (int i = maxBackupIndex - 1; i > 0; i--) {
        // Order matters. The oldest backup is deleted first, and the loop runs from high to low so
        // no rename overwrites an existing backup. With 2 backups: delete log.txt.2, rename
        // log.txt.1 to log.txt.2, then log.txt to log.txt.1.
        File file2 = new File(DEAFULT_LOG_DIR, fileName + "." + i);
        if (file2.exists()) {
          // 以新名称进行移动
          file2.renameTo(new File(DEAFULT_LOG_DIR, fileName + '.' + (i + 1)));
        }
      }

      // 当前文件重命名为 .1
      File mainFile = new File(DEAFULT_LOG_DIR, fileName);
      File file2 = new File(DEAFULT_LOG_DIR, fileName + ".1");
      mainFile.renameTo(file2);

      // 新建一个同名文件继续使用
      file = new File(DEAFULT_LOG_DIR, fileName);
      if (!file.exists()) {
        try {
          file.createNewFile();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static void main(String[] args) {

  }
}
