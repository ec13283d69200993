// Stand-in for the event bus (Otto's Bus) under its obfuscated name; the app only takes its
// shared instance.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
