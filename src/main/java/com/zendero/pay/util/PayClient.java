/*
 * Carries the gateway exchange. encryptEnvelope wraps a 16-byte AES key and IV under the gateway's
 * RSA public key, and encryptToBase64 turns telegram text into AES-CBC Base64. sendRequest posts
 * the String parameters as a form, then decrypts the reply with the byte[] key and IV kept in the
 * same map. decryptEnvelope runs the path backwards for notifications. The public key is read from
 * the key directory on every call, and maskCardNumber serves the logs.
 */
package com.zendero.pay.util;

import com.zendero.pay.ByteSupport;
import com.zendero.pay.data.RequestParams;
import com.zendero.util.TextUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 게이트웨이 통신 규약: the telegram's separators, the session encryption, the key envelope and the
 * HTTP exchange with the gateway.
 */
public class PayClient {

  /** 필드 구분자 (US) */
  public static final String fieldSeparator = "\u001f";
  /** 레코드 구분자 (RS): closes a nested record */
  public static final String fieldTerminator = "\u001e";
  /** 그룹 구분자 (GS) */
  public static final String groupSeparator = "\u001d";
  /** 파일 구분자 (FS): closes each section */
  public static final String sectionSeparator = "\u001c";

  /** The gateway's RSA public key (X.509, DER) in the key directory. */
  public static final String PUBLIC_KEY_FILE = "gateway_pub.der";

  private static final String RSA = "RSA/ECB/PKCS1Padding";
  private static final String AES = "AES/CBC/PKCS5Padding";
  /**
   * Lookarounds force a whole digit run, and its 6, 3..9 and 4 digit groups cover runs of 13 to 19
   * digits: 16 digits split 6, 6 and 4 into 411111******1111, while 12 or 20 digits match nowhere.
   */
  private static final Pattern CARD_NUMBER = Pattern.compile("(?<!\\d)(\\d{6})(\\d{3,9})(\\d{4})(?!\\d)");

  /**
   * 세션 키로 암호화한 EUC-KR 텍스트를 Base64로 반환한다.
   * @param key 16-byte session key
   * @param iv 16-byte session IV
   * @param text 평문
   */
  public static String encryptToBase64(byte[] key, byte[] iv, String text) throws Exception {
    return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(TextUtil.DEFAULT_CHARSET)));
  }

  /**
   * 세션 키와 IV를 게이트웨이 공개키로 암호화한다.
   * @return the Base64 text of the RSA block, as bytes
   */
  public byte[] encryptEnvelope(byte[] key, byte[] iv, String keyDir, ByteSupport logger) throws Exception {
    Cipher rsa = Cipher.getInstance(RSA);
    rsa.init(Cipher.ENCRYPT_MODE, publicKey(keyDir));
    // Key first, then IV, 16 + 16 bytes, which is the order decryptEnvelope reads back; the result
    // is the Base64 text as bytes.
    return Base64.getEncoder().encode(rsa.doFinal(ByteBuffer.allocate(key.length + iv.length).put(key).put(iv).array()));
  }

  /**
   * 통보 메시지를 복호화한다. The data is the Base64 RSA block that the gateway made with its private
   * key over the 16-byte key and 16-byte IV, a ':', then the Base64 telegram encrypted under them.
   * @return the telegram, or null when it cannot be opened
   */
  public String decryptEnvelope(String keyDir, byte[] data) {
    try {
      // Only the first two ':' pieces are used; a message without ':' fails on parts[1] and ends
      // as null below.
      String[] parts = new String(data, StandardCharsets.US_ASCII).split(":");
      Cipher rsa = Cipher.getInstance(RSA);
      rsa.init(Cipher.DECRYPT_MODE, publicKey(keyDir));
      byte[] keyIv = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
      // Bytes 0 to 15 are the AES key and 16 to 31 the IV, the order encryptEnvelope writes.
      return decrypt(ByteSupport.copyRange(keyIv, 0, 16), ByteSupport.copyRange(keyIv, 16, 16), parts[1]);
    } catch (Exception e) {
      // A missing key file, bad Base64 and a wrong padding all become the same null.
      return null;
    }
  }

  /**
   * 요청 전송. Posts the String entries to easypay_serverurl:easypay_serverport and decrypts the reply,
   * which the gateway encrypts under the session key and IV that rcv_key carries.
   * @return the reply telegram
   */
  public String sendRequest(RequestParams params, ByteSupport logger) throws Exception {
    StringBuilder body = new StringBuilder();
    // Only String values go on the wire, so byte[] entries such as session_key stay local; HashMap
    // order is not fixed, so field order in the body varies.
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      if (entry.getValue() instanceof String) {
        body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
            .append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
      }
    }
    URL url = new URL(params.get("easypay_serverurl") + ":" + params.get("easypay_serverport"));
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Timeouts are milliseconds held as strings; a missing or non-numeric value throws here,
    // before any connection is made.
    conn.setConnectTimeout(Integer.parseInt((String) params.get("conn_timeout")));
    conn.setReadTimeout(Integer.parseInt((String) params.get("read_timeout")));
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = conn.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
    }
    // getInputStream throws for an HTTP error status.
    try (InputStream in = conn.getInputStream()) {
      // trim drops a trailing newline, which the Base64 decoder would reject.
      String reply = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
      // session_key and session_iv must be present as byte[]; a null key makes SecretKeySpec
      // throw.
      return decrypt((byte[]) params.get("session_key"), (byte[]) params.get("session_iv"), reply);
    }
  }

  /**
   * 카드번호 마스킹: every run of 13 to 19 digits keeps its first 6 and last 4 digits, at any level.
   */
  public static String maskCardNumber(String text, int level) {
    Matcher m = CARD_NUMBER.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // The replacement holds only digits and '*', none of which appendReplacement treats as a
      // group reference.
      m.appendReplacement(sb, m.group(1) + "*".repeat(m.group(2).length()) + m.group(3));
    }
    return m.appendTail(sb).toString();
  }

  private static String decrypt(byte[] key, byte[] iv, String base64) throws Exception {
    return new String(aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(base64)), TextUtil.DEFAULT_CHARSET);
  }

  private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance(AES);
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher.doFinal(data);
  }

  private static PublicKey publicKey(String keyDir) throws Exception {
    byte[] der = Files.readAllBytes(Paths.get(keyDir, PUBLIC_KEY_FILE));
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }
}
