// Stand-in for the event bus, Otto's Bus; the app only takes its shared instance.
package com.squareup.otto;

public class Bus {
    public static final Bus a = new Bus();
}
