/*
 * Part of the host stand-in (stubs/, not the real server): what the client holds of one page or
 * HUD — the element ids its appended documents declare, the element values and the bindings — and
 * the check a client makes of each command (unknown document or element id = refused).
 */
package com.hypixel.hytale.standin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiState {
    private static final Pattern ID = Pattern.compile("#(\\w+)");

    private final Set<String> declared = new HashSet<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, UIEventBuilder.Binding> bindings = new HashMap<>();

    /** Applies the commands and bindings; returns the refusal reason, or null when all were taken. */
    public String apply(UICommandBuilder cmd, UIEventBuilder events, List<String> rendered) {
        for (UICommandBuilder.Command c : cmd.commands()) {
            String doc = c.op().startsWith("append") ? (String) c.value() : null;
            if (c.selector() != null) {
                String bad = undeclared(c.selector());
                if (bad != null) return "unknown element #" + bad + " in " + c.selector();
            }
            if (doc != null) {
                Set<String> ids = Host.uiDocument(doc);
                if (ids == null) return "unknown document " + doc;
                declared.addAll(ids);
            }
            if ("set".equals(c.op())) values.put(c.selector(), c.value());
            if ("clear".equals(c.op())) bindings.keySet().removeIf(k -> k.contains(" " + c.selector() + "["));
            rendered.add(c.toString());
        }
        if (events != null) {
            for (UIEventBuilder.Binding b : events.bindings()) {
                String bad = undeclared(b.selector());
                if (bad != null) return "unknown element #" + bad + " in binding " + b.selector();
                bindings.put(b.type() + " " + b.selector(), b);
                rendered.add(b.toString());
            }
        }
        return null;
    }

    private String undeclared(String selector) {
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1))) return m.group(1);
        }
        return null;
    }

    public boolean declares(String selector) {
        return undeclared(selector) == null;
    }

    public UIEventBuilder.Binding binding(CustomUIEventBindingType type, String selector) {
        return bindings.get(type + " " + selector);
    }

    public void setValue(String property, String value) {
        values.put(property, value);
    }

    /** An element value as text (a Message is rendered), or null when never set. */
    public String value(String property) {
        Object v = values.get(property);
        return v instanceof Message m ? m.render() : v == null ? null : String.valueOf(v);
    }

    public static String join(List<String> rendered) {
        return String.join("; ", rendered);
    }
}
