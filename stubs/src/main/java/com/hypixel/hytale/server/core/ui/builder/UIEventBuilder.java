/* Stand-in for the host's UIEventBuilder (stubs/, not the real server): the event bindings a page sends to the client. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {
    /** One binding: when the element fires the type, the data goes back to the page. */
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {
        @Override
        public String toString() {
            return "bind " + type + " " + selector + " " + data;
        }
    }

    private final List<Binding> bindings = new ArrayList<>();

    public List<Binding> bindings() {
        return bindings;
    }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
        return this;
    }
}
