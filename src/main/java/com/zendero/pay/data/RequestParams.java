package com.zendero.pay.data;

import java.util.HashMap;

/**
 * 요청 항목: String values are posted to the gateway, byte[] values stay on this machine.
 */
public class RequestParams extends HashMap<String, Object> {
}
