// Stand-in for the Fabric kit base type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
