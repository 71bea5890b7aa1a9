// Stand-in for the IMA ads loader; the code only declares a field of this type.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
}
