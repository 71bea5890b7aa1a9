// Stand-in for the Yandex ads SDK's internal network response: body b and headers c.
package com.yandex.mobile.ads.impl;

import java.util.Map;

public class km {
    public byte[] b;
    public Map<String, String> c;
}
