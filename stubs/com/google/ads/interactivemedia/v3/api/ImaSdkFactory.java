// Stand-in for the IMA SDK factory; the code only declares a field of this type.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkFactory {
}
