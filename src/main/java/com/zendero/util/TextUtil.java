package com.zendero.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Static helpers; strings use the platform default charset except where DEFAULT_CHARSET is passed.
 */
public final class TextUtil {

  public static final String DEFAULT_CHARSET = "EUC-KR";
  
  /**
   * SimpleDateFormat is not thread-safe, so every use of this shared instance locks on it.
   */
  private static final SimpleDateFormat timestampFormat =
             new SimpleDateFormat("yyyyMMddHHmmss");

  /**
   * 현재의 시각을 yyyyMMddHHmmss 형식으로 반환한다.
   */
  private static String currentTimestamp() {

    synchronized (timestampFormat) {
      return timestampFormat.format(new Date());
    }
  }

  /**
   * 지정된 Date 객체의 값을 yyyyMMddHHmmss 형식으로 변환해서 반환한다.
   * @param date 대상 Date 객체
   */
  private static String formatTimestamp(Date date) {

    synchronized (timestampFormat) {
      return timestampFormat.format(date);
    }
  }

  /**
   * 현재 시각을 지정된 형식으로 변환해서 반환한다.
   * @param pattern 지정된 형식
   */
  private static String formatNow(String pattern) {
 
    // A fresh formatter per call needs no lock.
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    return formatter.format(new Date());
  }

  /**
   * Date 객체를 지정된 형식으로 변환해서 반환한다.
   * @param date 주어진 Date 객체
   * @param pattern 지정된 형식
   */
  public static String formatDate(Date date, String pattern) {
 
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    return sdf.format(date);
  }

  /**
   * 현재의 시각을 yyyyMMddHHmmss 형식으로 반환한다. 단 입력될 시간만큼
   * 뺀 셋팅을 한다.
   * @param m 입력될 값(현재 시간으로부터 뺄 분(분) 등)
   */
  private static String timestampMinutesAgo(int m) {
 
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    Date dat = new Date();
    // m * 60 * 1000 is int arithmetic: m = 30 gives 1,800,000 ms, and m must stay at or below
    // 35791 to keep the product in range.
    Date minus = new Date(dat.getTime() - (m * 60 * 1000));
    return sdf.format(minus);
  }

  /**
   * yyyyMMddHHmmss 형식의 타임스탬프 문자열을 Date 객체로 반환한다.
   * @param timeStamp 지정된 타임스탬프 문자열
   */
  private static Date parseTimestamp(String timeStamp) {

    synchronized (timestampFormat) {
      try {
        // Parse failures come back as null, not an exception.
        return timestampFormat.parse(timeStamp);
      } catch (Exception pe) {
        return null;
      }
    }
  }

  /**
   * 지정된 시간 형식이 전달된 형식의 문자열을 Date 객체로 반환한다.
   * @param dateString 지정되는 시간
   * @param pattern 지정된 형식
   */
  private static Date parseDate(String dateString, String pattern) {

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    try {
      return simpleDateFormat.parse(dateString);
    } catch (Exception pe) {
      return null;
    }
  }

  /**
   * yyyyMMddHHmmss 형식의 날짜를 	yyyy년 MM월dd일 형식으로 변환한다
   */
  private static String formatKoreanDate(String date) {

    // Needs at least 8 characters; shorter input throws StringIndexOutOfBoundsException.
    String year = date.substring(0,4);
    String month = date.substring(4,6);
    String day = date.substring(6,8);
    return year + "년 " + month + "월" + day + "일";
  }

  /**
   * yyyyMMddHHmmss 형식의 날짜를 yyyy-MM-dd HH:mm:ss 형식으로 변환한다.
   */
  private static String formatDateTime(String date) {
    // Input shorter than 14 characters is returned unchanged.
    try {
      String year = date.substring(0,4);
      String month = date.substring(4,6);
      String day = date.substring(6,8);
      String hour = date.substring(8,10);
      String min = date.substring(10,12);
      String sec = date.substring(12,14);
      return year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + sec;
    }catch(Exception e){
      return date;
    }
  }

  /**
   * yyyy-MM-dd HH:mm:ss 형식의 날짜를 yyyyMMddHHmmss 형식으로 변환한다.
   */
  private static String compactDateTime(String date) {
    try{
      String year = date.substring(0,4);
      // Expects separators at indexes 4, 7, 10, 13 and 16; they are skipped, not checked.
      String month = date.substring(5,7);
      String day = date.substring(8,10);
      String hour = date.substring(11,13);
      String min = date.substring(14,16);
      String sec = date.substring(17,19);
      return year + month + day + hour + min + sec;
    }catch(Exception e){
      if(date.length()<15){
        return date;
      }else{
        return date.substring(0,14);
      }
    }
  }

  /*
   *  바이트 배열을 16진수 문자열로 변환한다.
   */
  private static String toHex(byte[] bytes) {

      StringBuffer sbuf = null;
      char        hex[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                             '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

      if (bytes == null) {
          return null;
      } else {
         sbuf = new StringBuffer();

         for (byte b : bytes) {
            // Masking with 0x0f drops the sign bits a negative byte brings through >>; (byte)0xAB
            // gives "ab". Output has two characters per byte.
            sbuf.append(hex[(b >> 4) & 0x0f]);
            sbuf.append(hex[b & 0x0f]);
         }
      }

      return sbuf.toString();
  }

  /*
   *  문자열의 MD5 해시를 16진수 문자열로 반환한다.
   */
  private static String md5Hex(String str) {

      MessageDigest md;
      try {
          md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            return null;
        }

        // getBytes() uses the default charset, so the hash of non-ASCII text depends on the
        // platform.
        md.update(str.getBytes());
        byte b[] = md.digest();

        StringBuffer sbuf = null;
        char        hex[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                              '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        if (b == null) {
             return null;
        } else {
             sbuf = new StringBuffer();
             for (byte bt : b) {
                 sbuf.append(hex[(bt >> 4) & 15]);
                 sbuf.append(hex[bt  & 15]);
             }
        }

        return sbuf.toString();

  }

  //한글을 byte단위로 잘라주는 함수

  private static String truncateBytes(String fullString, int bytes) {

    String result = null;
    String str = fullString.trim();
    Charset charset = Charset.forName(DEFAULT_CHARSET);
    byte[] allBytes = str.getBytes(charset);

    if(allBytes.length <= bytes) {
      result = str;
    } else {
      result = new String(allBytes, 0, bytes, charset);
      // A limit inside a two-byte character leaves its lead byte, which decodes to U+FFFD.
      if(result.endsWith("\uFFFD")) result = new String(allBytes, 0, bytes-1, charset);
    }

    return result;
  }

  private static String repeatString(int num, String str) {

    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < num; i++) {
      buff.append(str);
    }
    return buff.toString();
  }

  private static String padWithSpaces(int totSize, String str, String acs) {

    // Padding counts bytes of the truncated text, but the untruncated str is returned; totSize 10
    // and "abc" give 7 spaces, and a str at or over totSize gets none.
    int byteLen = byteLength(truncateBytes(str, totSize));
    int diff = totSize - byteLen;
    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < diff; i++) {
      buff.append(" ");
    }
    // "ACS" pads on the right; any other value pads on the left.
    if( acs.equals("ACS") ) {
      return str + buff.toString();
    }else {
      return buff.toString() + str;
    }
  }

  private static String padWithString(int totSize, String str, String acs, String padString) {
    int byteLen = byteLength(truncateBytes(str, totSize));
    int diff = totSize - byteLen;
    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < diff; i++) {
      buff.append(padString);
    }
    if( acs.equals("ACS") ) {
      return str + buff.toString();
    }else {
      return buff.toString() + str;
    }
  }

  /**
   *  String의 길이를 byte단위로 알려준다
   */
  private static int byteLength(String value) {

    int byteNum = 0;
    try{
      // Returns 0 when the conversion fails.
      byteNum = value.getBytes("KSC5601").length;
    }catch(Exception e){
      System.out.println("[exp]=[" + e.toString() + "]");
    }
    return byteNum;
  }

  /**
   * 문자배열 복사함
   */

  public static byte[] copyBytes(byte[] source, int offset, int targetLen) {
 
    byte[] targetArr = new byte[targetLen];
    // arraycopy throws if offset + targetLen exceeds the source length.
    System.arraycopy(source, offset, targetArr, 0, targetLen);
 
    return targetArr;
  }

  /**
   * EUC-KR문자열을 가져옴
   */

  private static String decodeRange(byte[] source, int offset, int targetLen) {
    byte[] arr = new byte[targetLen];
    System.arraycopy(source, offset, arr, 0, targetLen);

    return decodeEucKr(arr);
  }

  /**
   * EUC-KR문자열을 가져옴
   */

  private static String decodeEucKr(byte[] source) {
 
    // Null input gives an empty string; an unsupported charset gives null.
    if(source == null) {
      return "";
    }
    try {
      return new String(source,  DEFAULT_CHARSET);
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  
  }

   //Sha1 --> BASE64(20)
    private static String sha1Base64(String buf){

        try{

            MessageDigest digest;

            digest = MessageDigest.getInstance("SHA-1");

            digest.update(buf.getBytes());

            byte msgDigest[] = digest.digest();

            // A 20-byte SHA-1 digest gives 28 characters.
            return Base64.getEncoder().encodeToString(msgDigest);

        }catch ( Exception ex ){

            System.out.println("Sha1-1 exception: "+ex);

            throw sneakyThrow(ex);
        }

    }


   //Md5 --> BASE64
    private static String md5Base64(String buf){

        try{

            MessageDigest digest;

            digest = MessageDigest.getInstance("MD5");

            digest.update(buf.getBytes());

            byte msgDigest[] = digest.digest();

            // The 16-byte MD5 digest gives 24 characters.
            return Base64.getEncoder().encodeToString(msgDigest);

        }catch ( Exception ex ){
            System.out.println("MD5 exception: "+ex);
            throw sneakyThrow(ex);
        }

    }

    // 검사 예외를 감싸지 않고 그대로 다시 던진다
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so a checked exception leaves without a throws clause;
        // the RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
