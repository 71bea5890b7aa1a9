// Stand-in for the Yandex ads banner size.
package com.yandex.mobile.ads;

public final class AdSize {
    private AdSize() {
    }

    public static AdSize flexibleSize() {
        return new AdSize();
    }
}
