// Stand-in for the Yandex ads SDK's internal request base class that ll.java extends.
package com.yandex.mobile.ads.impl;

public abstract class kn<T> {
    public kn(int method, String url, kp.a errorListener) {
    }

    protected abstract kp<T> a(km response);

    protected abstract void b(T response);
}
