// Stand-in for Fabric's Kit: a component handed to Fabric.with; the kits here report nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
