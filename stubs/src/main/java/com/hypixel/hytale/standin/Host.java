/*
 * Part of the host stand-in (stubs/, not the real server): the running server's shared state —
 * its output, language texts, UI documents, event listeners, commands, ECS systems, task executor
 * and entity names — which the stand-in API types reach through these static methods.
 */
package com.hypixel.hytale.standin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommand;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.logging.Level;

public final class Host {
    private static volatile Consumer<String> sink = System.out::println;
    private static final Map<String, String> LANG = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> UI_DOCUMENTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractCommand> COMMANDS = new ConcurrentHashMap<>();
    private static final List<EntityEventSystem<EntityStore, ?>> EVENT_SYSTEMS = new CopyOnWriteArrayList<>();
    private static final List<EntityTickingSystem<EntityStore>> TICKING_SYSTEMS = new CopyOnWriteArrayList<>();
    private static final Map<Ref<EntityStore>, String> NAMES = new ConcurrentHashMap<>();
    private static volatile ScheduledThreadPoolExecutor executor;
    private static volatile TaskRegistry taskRegistry;

    private Host() {}

    /** Clears everything for a new start, with the output going to the sink. */
    static void reset(Consumer<String> out) {
        sink = out;
        LANG.clear();
        UI_DOCUMENTS.clear();
        LISTENERS.clear();
        COMMANDS.clear();
        EVENT_SYSTEMS.clear();
        TICKING_SYSTEMS.clear();
        NAMES.clear();
        executor = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "Scheduler");
            t.setDaemon(true);
            return t;
        });
        taskRegistry = new TaskRegistry(executor);
    }

    static void shutdown() {
        executor.shutdownNow();
    }

    public static void out(String line) {
        synchronized (Host.class) {
            sink.accept(line);
        }
    }

    public static void log(Level level, String name, String text) {
        out("[" + level.getName() + "] [" + name + "] " + text);
    }

    public static String translate(String key) {
        return LANG.getOrDefault(key, key);
    }

    static Map<String, String> lang() {
        return LANG;
    }

    /** The element ids an UI document declares, or null when there is no such document. */
    public static Set<String> uiDocument(String path) {
        return UI_DOCUMENTS.get(path);
    }

    static Map<String, Set<String>> uiDocuments() {
        return UI_DOCUMENTS;
    }

    @SuppressWarnings("unchecked")
    public static <E> void listen(Class<E> type, Consumer<E> listener) {
        LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    static void fire(Object event) {
        for (Consumer<Object> l : LISTENERS.getOrDefault(event.getClass(), List.of())) l.accept(event);
    }

    public static Map<String, AbstractCommand> commands() {
        return COMMANDS;
    }

    public static List<EntityEventSystem<EntityStore, ?>> eventSystems() {
        return EVENT_SYSTEMS;
    }

    public static List<EntityTickingSystem<EntityStore>> tickingSystems() {
        return TICKING_SYSTEMS;
    }

    public static TaskRegistry taskRegistry() {
        return taskRegistry;
    }

    static void name(Ref<EntityStore> ref, String name) {
        NAMES.put(ref, name);
    }

    public static String nameOf(Ref<EntityStore> ref) {
        return NAMES.getOrDefault(ref, "entity" + ref.getIndex());
    }

    /** "x,y,z" with at most two decimals. */
    public static String xyz(double x, double y, double z) {
        return num(x) + "," + num(y) + "," + num(z);
    }

    private static String num(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return s.equals("-0") ? "0" : s;
    }
}
