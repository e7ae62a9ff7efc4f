/*
 * Writes time-stamped log lines and exception stack traces to one file per day. Both writeLog
 * methods go through one synchronized write, which opens the file in append mode and closes it on
 * every call.
 */
package com.zendero.pay;

import com.zendero.util.TextUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 연동 모듈 로거. Appends time-stamped lines to one file a day, named after the logger, in the log
 * directory given to LoggerFactory.create.
 */
public class ByteSupport {

  private final String tag;
  private final String dir;
  private final String name;

  ByteSupport(String tag, String dir, String name) {
    this.tag = tag;
    this.dir = dir;
    this.name = name;
  }

  /**
   * 로그 한 줄을 기록한다.
   * @param message 로그 내용
   */
  public void writeLog(String message) {
    write(message, null);
  }

  /**
   * 예외와 그 stack trace를 기록한다.
   * @param th 예외
   */
  public void writeLog(Throwable th) {
    write(String.valueOf(th), th);
  }

  /**
   * Synchronized on this logger, so threads that share it never interleave a line with a trace;
   * separate loggers on the same file are not serialized.
   */
  private synchronized void write(String message, Throwable th) {
    Date now = new Date();
    // dir is joined with no separator, so it must end in one; dir "logs/" and name "pay" give
    // logs/pay_ plus yyyyMMdd plus .log, and a new day starts a new file.
    File file = new File(dir + name + "_" + TextUtil.formatDate(now, "yyyyMMdd") + ".log");
    try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
      out.println(TextUtil.formatDate(now, "yyyy-MM-dd HH:mm:ss.SSS") + " [" + tag + "] " + message);
      if (th != null) {
        th.printStackTrace(out);
      }
    } catch (IOException e) {
      // A log that cannot be written must not break the payment that is being logged.
    }
  }

  /**
   * 문자배열 복사함
   */
  public static byte[] copyRange(byte[] source, int offset, int length) {
    return TextUtil.copyBytes(source, offset, length);
  }
}
