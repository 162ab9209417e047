/* Stand-in for the host's Message (stubs/, not the real server): chat text, raw or translated with params, with inserted children; rendered through the language files. */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.standin.Host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Message {
    private final String text;
    private final boolean translated;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final List<Message> children = new ArrayList<>();
    private String color;
    private boolean bold;

    private Message(String text, boolean translated) {
        this.text = text;
        this.translated = translated;
    }

    public static Message raw(String text) {
        return new Message(text, false);
    }

    public static Message translation(String key) {
        return new Message(key, true);
    }

    public Message param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Message param(String key, int value) {
        params.put(key, value);
        return this;
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    /** The text a client shows: the translation with its params filled in, then the children. */
    public String render() {
        StringBuilder sb = new StringBuilder();
        String base = translated ? Host.translate(text) : text;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            base = base.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        sb.append(base);
        for (Message child : children) sb.append(child.render());
        return sb.toString();
    }

    @Override
    public String toString() {
        return render();
    }
}
