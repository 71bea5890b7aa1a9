// Stand-in for the Yandex ads load error.
package com.yandex.mobile.ads;

public class AdRequestError {
    private final String description;

    AdRequestError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
