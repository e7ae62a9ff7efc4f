/*
 * Runs EasyPayClient end to end against a GatewayStub server. The server starts once per class on
 * a free local port, and its RSA key pair is made in a temporary keys folder that every client
 * also reads. Each test gets a fresh client from client(), with a log directory of its own, so
 * log() reads only that client's file.
 */
package com.zendero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zendero.pay.util.PayClient;
import com.zendero.pay.util.RandomUtils;
import stubs.GatewayStub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasyPayClientTest {

  private static final String US = PayClient.fieldSeparator;

  /**
   * The class rule makes the folder before startGateway runs and deletes it after the last test.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static HttpServer gateway;
  private static String keyDir;
  private static String port;

  private String logDir;

  @BeforeClass
  public static void startGateway() throws Exception {
    keyDir = folder.newFolder("keys").getPath();
    // Port 0 lets the system choose a free port, which the next line reads back.
    gateway = GatewayStub.start(0, keyDir);
    port = String.valueOf(gateway.getAddress().getPort());
  }

  @AfterClass
  public static void stopGateway() {
    gateway.stop(0);
  }

  private EasyPayClient client(String port, int level) throws IOException {
    // The random suffix keeps the logs of different clients apart; logDir keeps only the latest
    // client's directory.
    logDir = new File(folder.getRoot(), "logs" + RandomUtils.randomString(8)).getPath();
    EasyPayClient client = new EasyPayClient();
    client.easypay_setenv_init("http://127.0.0.1", port, keyDir, logDir, level);
    return client;
  }

  private static void pay(EasyPayClient client) {
    int pay = client.easypay_item("pay_data");
    client.easypay_deli_us(pay, "amount", "51000");
    int card = client.easypay_item("card");
    client.easypay_deli_us(card, "card_no", "4111111111111111");
    client.easypay_deli_rs(pay, card);
    int order = client.easypay_item("order_data");
    client.easypay_deli_us(order, "order_no", "ORD-1");
    client.easypay_run("M0001", "00101000", "ORD-1");
  }

  private void cancel(EasyPayClient client, String cno) {
    client.easypay_reqdata_init();
    client.easypay_deli_us(client.easypay_item("mgr_data"), "org_cno", cno);
    client.easypay_run("M0001", "00201000", "ORD-1");
  }

  private String log() throws IOException {
    // Takes the first file it lists, so it expects one log file: one logger name and one day.
    return new String(Files.readAllBytes(new File(logDir).listFiles()[0].toPath()));
  }

  @Test
  public void sectionsAreComposedWithTheirSeparators() {
    EasyPayClient client = new EasyPayClient();
    client.easypay_reqdata_init();
    int pay = client.easypay_item("pay_data");
    client.easypay_deli_us(pay, "a", "1");
    client.easypay_deli_us(pay, "empty", "");
    client.easypay_deli_gs(pay, "b", "2");
    int card = client.easypay_item("card");
    client.easypay_deli_us(card, "no", "9");
    client.easypay_deli_rs(pay, card);
    // A second pay_data item appends to the same section, and easypay_deli_no_rs nests card
    // without the closing RS.
    client.easypay_deli_no_rs(client.easypay_item("pay_data"), card);

    // Traced: a=1 US; the empty value is dropped; b=2 ends with GS from easypay_deli_gs; card=no=9
    // US ends with RS from easypay_deli_rs; then card=no=9 US with no RS; the section name comes
    // once, in front.
    assertEquals("pay_data=a=1" + US + "b=2\u001dcard=no=9" + US + "\u001ecard=no=9" + US,
        client.easypay_set_data("pay_data"));
    assertEquals("", client.easypay_set_data("order_data"));
  }

  @Test
  public void paymentIsApprovedAndLoggedWithTheCardMasked() throws IOException {
    EasyPayClient client = client(port, 1);
    pay(client);

    assertEquals("0000", client.res_cd);
    assertEquals("정상승인", client.res_msg);
    assertEquals("51000", client.easypay_get_res("amount"));
    assertEquals("ORD-1", client.getEasypayResData().get("order_no"));
    assertTrue(client.easypay_get_res("cno").matches("\\d{20}"));
    assertTrue(client.easypay_get_res("tran_date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    String log = log();
    assertTrue(log.contains("START - mall_id=[M0001]"));
    // Level 1 logs the sent telegram with the card's middle six digits starred; the key directory
    // appears only at level 99.
    assertTrue(log.contains("SEND  - pay_data=amount=51000" + US + "card=card_no=411111******1111"));
    assertTrue(log.contains("RECV  - res_cd=0000"));
    assertTrue(log.contains("] END"));
    assertFalse(log.contains("4111111111111111"));
    assertFalse(log.contains("easypay_keydir"));
  }

  @Test
  public void dataEncryptedElsewhereIsSentAsItIs() throws Exception {
    byte[] key = RandomUtils.randomString(16).getBytes();
    byte[] iv = RandomUtils.randomString(16).getBytes();
    String sndKey = new String(new PayClient().encryptEnvelope(key, iv, keyDir, null));
    EasyPayClient client = client(port, 0);

    // easypay_encdata_set hands over enc_data and snd_key ready-made, and the client sends them as
    // they are.
    client.easypay_encdata_set(PayClient.encryptToBase64(key, iv, "pay_data=amount=700" + US + "\u001c"), sndKey);
    client.easypay_run("M0001", "00101000", "ORD-2");
    assertEquals("0000", client.res_cd);
    assertEquals("700", client.easypay_get_res("amount"));

    // Same envelope, but data that GatewayStub fails to decrypt, so it answers E001.
    client.easypay_encdata_set("bm90IGVuY3J5cHRlZA==", sndKey);
    client.easypay_run("M0001", "00101000", "ORD-2");
    assertEquals("E001", client.res_cd);
  }

  @Test
  public void onlyAnApprovedTransactionIsCancelled() throws IOException {
    EasyPayClient client = client(port, 0);
    // GatewayStub remembers approved cnos for its whole run, so this payment's cno can be
    // cancelled.
    pay(client);
    String cno = client.easypay_get_res("cno");

    cancel(client, cno);
    assertEquals("0000", client.res_cd);
    assertEquals(cno, client.easypay_get_res("org_cno"));

    // A cno that was never approved is refused with R201.
    cancel(client, "99999999999999999999");
    assertEquals("R201", client.res_cd);
    assertEquals("원거래 없음", client.res_msg);
  }

  @Test
  public void traceNumberAndKeysReachTheLogAtLevel99() throws IOException {
    // Level 99 adds ">>>>>" lines with the key directory, snd_key and enc_data, and the trace
    // number takes the tag's place on every line.
    EasyPayClient client = client(port, 99);
    client.easypay_set_trace_no("TRACE0001");
    pay(client);

    String log = log();
    assertTrue(log.contains("[TRACE0001] START"));
    assertTrue(log.contains("[TRACE0001] >>>>> - easypay_keydir=[" + keyDir + "]"));
    assertTrue(log.contains("[TRACE0001] >>>>> - snd_key=["));
    assertTrue(log.contains("[TRACE0001] >>>>> - enc_data=["));
    assertTrue(log.contains("[TRACE0001] END"));
  }

  @Test(timeout = 10000)
  public void failuresComeBackAsM114() throws IOException {
    EasyPayClient client = new EasyPayClient();
    // Running before easypay_setenv_init gives M114 instead of throwing.
    client.easypay_run("M0001", "00101000", "ORD-1");
    assertEquals("M114", client.res_cd);
    assertEquals("연동 모듈 실행 오류", client.res_msg);

    client.easypay_setenv_init("http://127.0.0.1", port, keyDir + "/missing", folder.getRoot().getPath());
    client.easypay_run("M0001", "00101000", "ORD-1");
    assertEquals("Key 디렉토리 존재하지 않습니다.!!", client.res_msg);

    String closedPort;
    // The socket is closed at once, leaving a port where nothing listens, so the connection is
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = String.valueOf(socket.getLocalPort());
    }
    client = client(closedPort, 0);
    pay(client);
    assertEquals("M114", client.res_cd);
    assertEquals("Exception 오류가 발생되었습니다.!!", client.res_msg);

    // A gateway that accepts the connection and never answers is given up after the read timeout.
    try (ServerSocket silent = new ServerSocket(0)) {
      client = client(String.valueOf(silent.getLocalPort()), 0);
      client.setReadTimeout("300");
      // A non-numeric connect timeout is not kept: getConnectTimeout reads "5000" afterwards.
      client.setConnectTimeout("not a number");
      pay(client);
    }
    assertEquals("M114", client.res_cd);
    assertEquals("5000", client.getConnectTimeout());
    // Even at level 0 the exception reaches the log.
    assertTrue(log().contains("java.net.SocketTimeoutException"));
  }

  @Test
  public void notificationIsOpened() throws Exception {
    EasyPayClient client = client(port, 0);
    client.decryptNotiMsg(GatewayStub.notification(keyDir, "res_cd=0000", "res_msg=인증완료", "cno=123"));
    assertEquals("0000", client.res_cd);
    assertEquals("인증완료", client.res_msg);
    assertEquals("123", client.easypay_get_res("cno"));
    assertTrue(log().contains("END   - resdata=[res_cd=0000"));

    client = client(port, 0);
    // A 201-character message that cannot be opened leaves res_cd empty instead of setting an
    // error code.
    client.decryptNotiMsg("N" + "x".repeat(200));
    assertEquals("", client.res_cd);

    // A 19-character header (N, 14 digits, 4 spaces) followed by a 9-character body gives M114
    // with a length error.
    client.decryptNotiMsg("N20261215000000    AAAA:BBBB");
    assertEquals("M114", client.res_cd);
    assertEquals("전문길이 오류", client.res_msg);
  }

  @Test
  public void logKeepsLinesAndStackTraces() throws IOException {
    EasyPayClient client = client(port, 0);
    pay(client);
    IllegalStateException boom = new IllegalStateException("boom");
    // println and printStackTrace write through the client's logger under the tag kicc, and level
    // 0 leaves out SEND lines.
    client.println("hello");
    client.printStackTrace(boom);

    String log = log();
    assertTrue(log.contains("[kicc] hello"));
    assertTrue(log.contains("java.lang.IllegalStateException: boom\n\tat com.zendero.EasyPayClientTest"));
    assertFalse(log.contains("SEND"));
    assertTrue(client.getStackTrace(boom).startsWith("java.lang.IllegalStateException: boom"));
    // getStackTrace returns "" for null.
    assertEquals("", client.getStackTrace(null));
  }
}
