/*
 * Creates a ByteSupport logger after making its log directory, parents included; mkdirs does
 * nothing when the directory already exists.
 */
package com.zendero.pay;

import java.io.File;

/**
 * 로거 생성
 */
public final class LoggerFactory {

  private LoggerFactory() {
  }

  /**
   * 로그 디렉토리에 기록하는 로거를 만든다. The directory is made when it is missing.
   * @param tag 로그 줄마다 붙는 이름
   * @param dir 로그 디렉토리 경로(구분자로 끝남)
   * @param name 로그 파일 이름
   */
  public static ByteSupport create(String tag, String dir, String name) {
    new File(dir).mkdirs();
    return new ByteSupport(tag, dir, name);
  }
}
