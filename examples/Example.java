/*
 * A merchant's use of EasyPayClient against the gateway stand-in: a card payment, its cancel, and a
 * notification message opened.
 *
 *   java -cp target/classes examples/Example.java <port> <keyDir> <notification message>
 */
import com.zendero.EasyPayClient;

public class Example {

  public static void main(String[] args) {
    EasyPayClient client = new EasyPayClient();
    client.easypay_setenv_init("http://127.0.0.1", args[0], args[1], "logs", 1);

    // easypay_item returns an int handle, and each easypay_deli_us call adds one name=value field
    // to the record that the handle names.
    int pay = client.easypay_item("pay_data");
    client.easypay_deli_us(pay, "pay_type", "11");
    client.easypay_deli_us(pay, "amount", "51000");
    int card = client.easypay_item("card");
    client.easypay_deli_us(card, "card_no", "4111111111111111");
    client.easypay_deli_us(card, "expire_date", "2812");
    // This call nests the card record inside pay_data, so the card fields are sent as part of the
    // payment.
    client.easypay_deli_rs(pay, card);
    int order = client.easypay_item("order_data");
    client.easypay_deli_us(order, "order_no", "ORD-0001");
    client.easypay_deli_us(order, "product_nm", "도서");
    client.easypay_run("M0001", "00101000", "ORD-0001");
    // res_cd and res_msg are client fields filled by the last call, so they are printed before the
    // next call.
    System.out.println("payment: " + client.res_cd + " " + client.res_msg + " " + client.getEasypayResData());

    client.easypay_reqdata_init();
    int mgr = client.easypay_item("mgr_data");
    client.easypay_deli_us(mgr, "mgr_txtype", "40");
    // This value is the cno from the payment reply, which ties this cancel to that payment.
    client.easypay_deli_us(mgr, "org_cno", client.easypay_get_res("cno"));
    client.easypay_run("M0001", "00201000", "ORD-0001");
    System.out.println("cancel: " + client.res_cd + " " + client.res_msg + " cno=" + client.easypay_get_res("cno"));

    // The third argument is a notification message, and its decoded fields come back through the
    // same res_cd, res_msg and getEasypayResData as a run.
    client.decryptNotiMsg(args[2]);
    System.out.println("notification: " + client.res_cd + " " + client.res_msg + " " + client.getEasypayResData());
  }
}
