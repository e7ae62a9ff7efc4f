/*
 * Stand-in for the payment gateway, which these machines lack. It listens on 127.0.0.1, opens what
 * PayClient.sendRequest posts with its private key and answers from what it decrypted; it also makes
 * the notification messages that EasyPayClient.decryptNotiMsg opens. JDK only:
 *
 *   java stubs/GatewayStub.java <port> <keyDir>
 *   java stubs/GatewayStub.java noti <keyDir> name=value ...
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStub {

  private static final String FIELD = "\u001f";
  private static final String SECTION = "\u001c";
  private static final Set<String> approved = ConcurrentHashMap.newKeySet();
  private static final AtomicLong sequence = new AtomicLong();
  private static final Charset EUC_KR = Charset.forName("EUC-KR");

  public static void main(String[] args) throws Exception {
    if (args[0].equals("noti")) {
      System.out.println(notification(args[1], Arrays.copyOfRange(args, 2, args.length)));
    } else {
      start(Integer.parseInt(args[0]), args[1]);
      System.out.println("gateway stand-in on 127.0.0.1:" + args[0] + ", keys in " + args[1]);
    }
  }

  /** Starts the server; port 0 takes a free one. */
  public static HttpServer start(int port, String keyDir) throws Exception {
    PrivateKey key = privateKey(keyDir);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      int status = 200;
      byte[] reply;
      try {
        reply = answer(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
      } catch (Exception e) {
        // Without rcv_key no reply can be encrypted: the client sees an HTTP error.
        status = 400;
        reply = e.toString().getBytes(StandardCharsets.UTF_8);
      }
      exchange.sendResponseHeaders(status, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    return server;
  }

  /** A 19-byte header, then the key and IV under the private key, ':', and the telegram under them. */
  public static String notification(String keyDir, String... pairs) throws Exception {
    byte[] keyIv = new byte[32];
    new SecureRandom().nextBytes(keyIv);
    String[] flat = Arrays.stream(pairs).flatMap(p -> Arrays.stream(p.split("=", 2))).toArray(String[]::new);
    String header = String.format("%-19s", "N" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    return header + base64(rsa(Cipher.ENCRYPT_MODE, privateKey(keyDir), keyIv)) + ":"
        + base64(aes(Cipher.ENCRYPT_MODE, keyIv, telegram(flat).getBytes(StandardCharsets.US_ASCII)));
  }

  private static byte[] answer(PrivateKey key, String body) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
    }
    byte[] rcv = rsa(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(form.get("rcv_key")));
    String reply;
    try {
      byte[] snd = rsa(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(form.get("snd_key")));
      byte[] data = Base64.getDecoder().decode(form.get("enc_data").substring("encrypt_data=".length()));
      reply = reply(new String(aes(Cipher.DECRYPT_MODE, snd, data), EUC_KR));
    } catch (Exception e) {
      reply = telegram("res_cd", "E001", "res_msg", "복호화 오류");
    }
    return base64(aes(Cipher.ENCRYPT_MODE, rcv, reply.getBytes(StandardCharsets.US_ASCII))).getBytes(StandardCharsets.US_ASCII);
  }

  private static String reply(String request) {
    // Nested records are read flat: each field is the last name=value of its token.
    Set<String> sections = new HashSet<>();
    Map<String, String> fields = new HashMap<>();
    for (String section : request.split(SECTION)) {
      sections.add(section.split("=", 2)[0]);
      for (String token : section.split("[\\x1d\\x1e\\x1f]")) {
        String[] kv = token.split("=");
        if (kv.length >= 2) {
          fields.put(kv[kv.length - 2], kv[kv.length - 1]);
        }
      }
    }
    Date now = new Date();
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
    String cno = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%06d", sequence.incrementAndGet());
    if (sections.contains("mgr_data")) {
      String original = fields.get("org_cno");
      if (!approved.contains(original)) {
        return telegram("res_cd", "R201", "res_msg", "원거래 없음", "org_cno", original);
      }
      return telegram("res_cd", "0000", "res_msg", "정상취소", "cno", cno, "org_cno", original, "tran_date", time);
    }
    if (!sections.contains("pay_data")) {
      return telegram("res_cd", "R101", "res_msg", "결제정보 없음");
    }
    approved.add(cno);
    return telegram("res_cd", "0000", "res_msg", "정상승인", "cno", cno, "amount", fields.get("amount"),
        "order_no", fields.get("order_no"), "tran_date", time);
  }

  private static String telegram(String... pairs) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      sb.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), EUC_KR)).append(FIELD);
    }
    return sb.toString();
  }

  private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(mode, key);
    return cipher.doFinal(data);
  }

  private static byte[] aes(int mode, byte[] keyIv, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(keyIv, 16, 16));
    return cipher.doFinal(data);
  }

  private static String base64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Makes the key pair when the directory has none; the client reads gateway_pub.der from there. */
  private static PrivateKey privateKey(String keyDir) throws Exception {
    Path privateFile = Paths.get(keyDir, "gateway_priv.der");
    if (!Files.exists(privateFile)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      Files.createDirectories(privateFile.getParent());
      Files.write(Paths.get(keyDir, "gateway_pub.der"), pair.getPublic().getEncoded());
      Files.write(privateFile, pair.getPrivate().getEncoded());
    }
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile)));
  }
}
