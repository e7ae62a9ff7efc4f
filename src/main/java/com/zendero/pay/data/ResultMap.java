package com.zendero.pay.data;

import java.util.HashMap;

/**
 * 응답 항목: decoded values of the reply's name=value pairs.
 */
public class ResultMap extends HashMap<String, String> {
}
