/*
 * Part of the host stand-in (stubs/, not the real server): starts a plain server with the plug-in
 * loaded — manifest Main with a JavaPluginInit, setup(), the asset pack from the classpath, then the
 * worlds — and runs console verbs from standard input, one a line.
 * Usage: StandInServer [runDir] [--worlds a,b]
 */
package com.hypixel.hytale.standin;

import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.builtin.mounts.vehicle.BoatComponent;
import com.hypixel.hytale.builtin.mounts.vehicle.MinecartComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.protocol.RailConfig;
import com.hypixel.hytale.protocol.RailPoint;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommand;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;

public final class StandInServer {
    private static final Pattern UI_ID = Pattern.compile("#(\\w+)");

    private final Path runDir;
    private final List<String> worldNames;
    private final Consumer<String> sink;
    private final Map<String, Ref<EntityStore>> entities = new ConcurrentHashMap<>();
    private Universe universe;
    private boolean stopped;

    public StandInServer(Path runDir, List<String> extraWorlds, Consumer<String> sink) {
        this.runDir = runDir;
        this.worldNames = new ArrayList<>(List.of("default"));
        this.worldNames.addAll(extraWorlds);
        this.sink = sink;
    }

    public static void main(String[] args) throws Exception {
        Path run = Paths.get("run");
        List<String> worlds = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--worlds") && i + 1 < args.length) worlds.addAll(Arrays.asList(args[++i].split(",")));
            else run = Paths.get(args[i]);
        }
        StandInServer server = new StandInServer(run, worlds, line -> {
            System.out.println(line);
            System.out.flush();
        });
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.exec(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---- start ----

    public void start() throws Exception {
        Host.reset(sink);
        PermissionsModule.get().reset();
        installLogHandler();
        universe = new Universe(runDir.resolve("universe"));
        BlockType.register(new BlockType("Empty", null, null), List.of());
        BlockType.register(new BlockType("Rock_Stone", null, null), List.of());
        BlockType.register(new BlockType("Rail", new RailConfig(new RailPoint[] {
                new RailPoint(new Vector3f(0.5f, 0.1f, 0f)), new RailPoint(new Vector3f(0.5f, 0.1f, 1f))}), null), List.of());
        Interaction.CODEC.register("OpenCustomUI", OpenCustomUIInteraction.class, OpenCustomUIInteraction.CODEC);

        Path root = resourceRoot();
        BsonDocument manifest = BsonDocument.parse(Files.readString(root.resolve("manifest.json")));
        String group = manifest.getString("Group").getValue();
        String name = manifest.getString("Name").getValue();
        JavaPluginInit init = new JavaPluginInit(runDir.resolve("mods").resolve(group + "_" + name));
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.getString("Main").getValue())
                .getConstructor(JavaPluginInit.class).newInstance(init);
        Host.log(java.util.logging.Level.INFO, "Server", "Loading " + group + ":" + name + " "
                + manifest.getString("Version", new BsonString("")).getValue());
        plugin.runSetup();
        if (manifest.getBoolean("IncludesAssetPack", org.bson.BsonBoolean.FALSE).getValue()) loadAssets(root);

        for (String w : worldNames) addWorld(w);
        Host.fire(new AllWorldsLoadedEvent());
        Host.log(java.util.logging.Level.INFO, "Server", "Started in " + runDir.toAbsolutePath().normalize());
    }

    /** The classpath folder (or jar) that holds the plug-in's manifest.json. */
    private static Path resourceRoot() throws Exception {
        URL url = StandInServer.class.getClassLoader().getResource("manifest.json");
        if (url == null) throw new IllegalStateException("manifest.json not on the classpath");
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.getPath("/");
        }
        return Paths.get(uri).getParent();
    }

    private static List<Path> files(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    private static String baseName(Path p, String suffix) {
        String f = p.getFileName().toString();
        return f.substring(0, f.length() - suffix.length());
    }

    private void loadAssets(Path root) throws IOException {
        for (Path p : files(root.resolve("Server/Item/Items"), ".json")) {
            BsonDocument item = BsonDocument.parse(Files.readString(p));
            BsonDocument block = item.getDocument("BlockType", null);
            if (block == null) continue;
            List<String> states = new ArrayList<>();
            BsonDocument state = block.getDocument("State", new BsonDocument());
            states.addAll(state.getDocument("Definitions", new BsonDocument()).keySet());
            BsonDocument interactions = block.getDocument("Interactions", new BsonDocument());
            Interaction use = interactions.containsKey("Use") ? Interaction.CODEC.decode(interactions.get("Use")) : null;
            BlockType.register(new BlockType(item.getString("Id").getValue(), null, use), states);
        }
        for (Path p : files(root.resolve("Server/Audio/SoundEvents"), ".json")) {
            String id = baseName(p, ".json");
            SoundEvent.getAssetMap().register(id, new SoundEvent(id));
        }
        for (Path p : files(root.resolve("Server/Languages/en-US"), ".lang")) {
            String prefix = baseName(p, ".lang");
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
                Host.lang().put(prefix + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        Path ui = root.resolve("Common/UI/Custom");
        for (Path p : files(ui, ".ui")) {
            Set<String> ids = ConcurrentHashMap.newKeySet();
            Matcher m = UI_ID.matcher(Files.readString(p));
            while (m.find()) ids.add(m.group(1));
            Host.uiDocuments().put(ui.relativize(p).toString().replace('\\', '/'), ids);
        }
    }

    private void installLogHandler() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        SimpleFormatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = formatter.formatMessage(r);
                if (r.getThrown() != null) text += " (" + r.getThrown() + ")";
                Host.out("[" + r.getLevel().getName() + "] " + text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private World addWorld(String name) throws IOException {
        World world = new World(name);
        Path file = worldFile(name);
        BsonDocument saved = BsonUtil.readDocument(file).join();
        if (saved != null) {
            for (BsonValue v : saved.getArray("Blocks")) {
                BsonDocument b = v.asDocument();
                int x = b.getInt32("X").getValue(), y = b.getInt32("Y").getValue(), z = b.getInt32("Z").getValue();
                world.getChunkStore().columns().computeIfAbsent(
                        com.hypixel.hytale.math.util.ChunkUtil.indexChunk(x >> 5, z >> 5), i -> new BlockSection())
                        .set(x, y, z, b.getString("Id").getValue(), b.getInt32("Rotation").getValue());
            }
        }
        universe.getWorlds().put(name, world);
        world.start();
        Host.fire(new AddWorldEvent(world));
        return world;
    }

    private Path worldFile(String name) {
        return universe.getPath().resolve("worlds").resolve(name).resolve("blocks.json");
    }

    public void stop() throws InterruptedException {
        if (stopped) return;
        stopped = true;
        Thread.sleep(100); // lets each world apply what its last tick left pending
        for (World w : universe.getWorlds().values()) {
            w.runAndWait(() -> { });
            BsonArray blocks = new BsonArray();
            for (BlockSection section : w.getChunkStore().columns().values()) {
                for (Map.Entry<Long, BlockSection.Cell> e : section.cells().entrySet()) {
                    long k = e.getKey();
                    int x = (int) (k >> 42) << 10 >> 10, y = (int) (k >> 22 & 0xFFFFF) << 12 >> 12, z = (int) (k & 0x3FFFFF) << 10 >> 10;
                    blocks.add(new BsonDocument("X", new BsonInt32(x)).append("Y", new BsonInt32(y)).append("Z", new BsonInt32(z))
                            .append("Id", new BsonString(e.getValue().id())).append("Rotation", new BsonInt32(e.getValue().rotation())));
                }
            }
            BsonUtil.writeDocument(worldFile(w.getName()), new BsonDocument("Blocks", blocks)).join();
            w.stop();
        }
        Host.shutdown();
        Host.log(java.util.logging.Level.INFO, "Server", "Stopped");
    }

    // ---- console ----

    /** Runs one console verb; an error prints one line and the console goes on. */
    public void exec(String line) {
        List<String> w = words(line.trim());
        if (w.isEmpty()) return;
        try {
            verb(w);
        } catch (Throwable t) {
            Host.out("[error] " + line.trim() + ": " + (t.getMessage() != null ? t.getMessage() : t));
        }
    }

    /** Splits on spaces; a double-quoted run of words stays one word, quotes kept. */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
        while (m.find()) out.add(m.group());
        return out;
    }

    private void verb(List<String> w) throws Exception {
        switch (w.get(0)) {
            case "as" -> {
                Ref<EntityStore> ref = player(w.get(1));
                Player player = ref.getStore().getComponent(ref, Player.getComponentType());
                worldOf(ref).runAndWait(() -> command(player, w.subList(2, w.size())));
            }
            case "join" -> join(w);
            case "op" -> PermissionsModule.get().op(uuidOf(w.get(1)));
            case "place" -> place(w);
            case "break" -> breakBlock(w);
            case "use" -> use(w);
            case "click" -> fire(w.get(1), CustomUIEventBindingType.Activating, String.join(" ", w.subList(2, w.size())), null);
            case "type" -> fire(w.get(1), CustomUIEventBindingType.ValueChanged, w.get(2), String.join(" ", w.subList(3, w.size())));
            case "close" -> {
                Ref<EntityStore> ref = player(w.get(1));
                worldOf(ref).runAndWait(() -> ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager().close());
            }
            case "move" -> move(w);
            case "spawn" -> spawn(w);
            case "ride" -> ride(w.get(1), w.get(2));
            case "setblock" -> {
                World world = world(w.get(1));
                int rotation = w.size() > 6 ? Integer.parseInt(w.get(6)) : 0;
                world.runAndWait(() -> world.setBlock(i(w.get(2)), i(w.get(3)), i(w.get(4)), block(w.get(5)), rotation));
            }
            case "block" -> {
                World world = world(w.get(1));
                world.runAndWait(() -> Host.out("[block " + world.getName() + " " + w.get(2) + "," + w.get(3) + "," + w.get(4) + "] "
                        + world.getBlockId(i(w.get(2)), i(w.get(3)), i(w.get(4)))));
            }
            case "map" -> map(w.get(1));
            case "addworld" -> addWorld(w.get(1));
            case "where" -> {
                Ref<EntityStore> ref = entity(w.get(1));
                Vector3d p = ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
                Host.out("[where " + w.get(1) + "] " + worldOf(ref).getName() + " " + Host.xyz(p.x, p.y, p.z));
            }
            case "wait" -> Thread.sleep(Long.parseLong(w.get(1)));
            default -> command(CONSOLE, w);
        }
    }

    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(Message message) {
            Host.out("[chat console] " + message.render());
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    private static void command(CommandSender sender, List<String> w) {
        AbstractCommand root = Host.commands().get(w.get(0).toLowerCase().replaceFirst("^/", ""));
        if (root == null) {
            sender.sendMessage(Message.raw("Unknown command: " + w.get(0)));
            return;
        }
        root.dispatch(sender, w.subList(1, w.size()), "");
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static String block(String id) {
        if (BlockType.getAssetMap().getAsset(id) == null) throw new IllegalArgumentException("unknown block " + id);
        return id;
    }

    public static UUID uuidOf(String playerName) {
        return UUID.nameUUIDFromBytes(("player:" + playerName).getBytes(StandardCharsets.UTF_8));
    }

    private World world(String name) {
        World world = universe.getWorld(name);
        if (world == null) throw new IllegalArgumentException("unknown world " + name);
        return world;
    }

    private Ref<EntityStore> entity(String name) {
        Ref<EntityStore> ref = entities.get(name);
        if (ref == null || !ref.isValid()) throw new IllegalArgumentException("unknown entity " + name);
        return ref;
    }

    private Ref<EntityStore> player(String name) {
        Ref<EntityStore> ref = entity(name);
        if (ref.getStore().getComponent(ref, Player.getComponentType()) == null) throw new IllegalArgumentException(name + " is not a player");
        return ref;
    }

    private static World worldOf(Ref<EntityStore> ref) {
        return ref.getStore().getExternalData().getWorld();
    }

    private Ref<EntityStore> newEntity(String name, World world, Vector3d pos) {
        if (entities.containsKey(name)) throw new IllegalArgumentException(name + " already exists");
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(pos, new Rotation3f(0f, 0f, 0f)));
        entities.put(name, ref);
        Host.name(ref, name);
        return ref;
    }

    private void join(List<String> w) {
        String name = w.get(1);
        World world = world(w.size() > 2 ? w.get(2) : "default");
        Vector3d pos = w.size() > 5 ? new Vector3d(d(w.get(3)), d(w.get(4)), d(w.get(5))) : new Vector3d(0, 64, 0);
        world.runAndWait(() -> {
            Ref<EntityStore> ref = newEntity(name, world, pos);
            PlayerRef playerRef = new PlayerRef(uuidOf(name), name, ref);
            ref.getStore().putComponent(ref, PlayerRef.getComponentType(), playerRef);
            ref.getStore().putComponent(ref, Player.getComponentType(), new Player(playerRef));
            world.loadAround(pos);
        });
        Host.log(java.util.logging.Level.INFO, "Server", name + " joined " + world.getName());
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(Ref<EntityStore> ref, Object event) {
        Store<EntityStore> store = ref.getStore();
        for (EntityEventSystem<EntityStore, ?> system : Host.eventSystems()) {
            if (!system.getEventType().isInstance(event) || !system.getQuery().test(store.getArchetype(ref))) continue;
            ((EntityEventSystem<EntityStore, Object>) system).handle(0, new ArchetypeChunk<>(store, List.of(ref)),
                    store, new CommandBuffer<>(), event);
        }
    }

    private void place(List<String> w) {
        Ref<EntityStore> ref = player(w.get(1));
        String item = block(w.get(2));
        Vector3i pos = new Vector3i(i(w.get(3)), i(w.get(4)), i(w.get(5)));
        RotationTuple rotation = RotationTuple.ofYawDegrees(w.size() > 6 ? i(w.get(6)) : 0);
        World world = worldOf(ref);
        world.runAndWait(() -> {
            PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(item, 1), pos, rotation);
            dispatch(ref, event);
            if (!event.isCancelled()) world.setBlock(pos.x, pos.y, pos.z, item, rotation.index());
        });
    }

    private void breakBlock(List<String> w) {
        Ref<EntityStore> ref = player(w.get(1));
        Vector3i pos = new Vector3i(i(w.get(2)), i(w.get(3)), i(w.get(4)));
        World world = worldOf(ref);
        world.runAndWait(() -> {
            BreakBlockEvent event = new BreakBlockEvent(pos);
            dispatch(ref, event);
            if (!event.isCancelled()) world.setBlock(pos.x, pos.y, pos.z, "Empty", 0);
        });
    }

    private void use(List<String> w) {
        Ref<EntityStore> ref = player(w.get(1));
        int x = i(w.get(2)), y = i(w.get(3)), z = i(w.get(4));
        World world = worldOf(ref);
        world.runAndWait(() -> {
            BlockType type = BlockType.getAssetMap().getAsset(world.getBlockId(x, y, z));
            if (type == null || type.getUseInteraction() == null) {
                Host.out("[error] use: nothing to use at " + x + "," + y + "," + z);
                return;
            }
            type.getUseInteraction().run(new InteractionContext(ref, new BlockPosition(x, y, z)));
        });
    }

    private void fire(String playerName, CustomUIEventBindingType type, String selector, String value) {
        Ref<EntityStore> ref = player(playerName);
        worldOf(ref).runAndWait(() -> {
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            if (!player.getPageManager().fire(type, selector, value)) {
                Host.out("[error] no open page with " + selector + " for " + playerName);
            }
        });
    }

    private void move(List<String> w) {
        Ref<EntityStore> ref = entity(w.get(1));
        Vector3d to = new Vector3d(d(w.get(2)), d(w.get(3)), d(w.get(4)));
        World from = worldOf(ref);
        World target = w.size() > 5 ? world(w.get(5)) : from;
        from.runAndWait(() -> from.moveWithRiders(ref, target, new Transform(to,
                ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getRotation()), false));
    }

    private void spawn(List<String> w) {
        String kind = w.get(1);
        World world = world(w.size() > 6 ? w.get(6) : "default");
        Vector3d pos = new Vector3d(d(w.get(3)), d(w.get(4)), d(w.get(5)));
        world.runAndWait(() -> {
            Ref<EntityStore> ref = newEntity(w.get(2), world, pos);
            Store<EntityStore> store = ref.getStore();
            switch (kind) {
                case "npc" -> store.putComponent(ref, NPCComponent.getComponentType(), new NPCComponent());
                case "mount" -> {
                    store.putComponent(ref, NPCComponent.getComponentType(), new NPCComponent());
                    store.putComponent(ref, NPCMountComponent.getComponentType(), new NPCMountComponent());
                }
                case "boat" -> store.putComponent(ref, BoatComponent.getComponentType(), new BoatComponent());
                case "minecart" -> store.putComponent(ref, MinecartComponent.getComponentType(), new MinecartComponent());
                default -> throw new IllegalArgumentException("unknown kind " + kind);
            }
            if (kind.equals("boat") || kind.equals("minecart")) {
                store.putComponent(ref, MountedByComponent.getComponentType(), new MountedByComponent(ref));
            }
        });
    }

    private void ride(String riderName, String targetName) {
        Ref<EntityStore> rider = entity(riderName);
        Ref<EntityStore> target = entity(targetName);
        worldOf(rider).runAndWait(() -> {
            NPCMountComponent mount = target.getStore().getComponent(target, NPCMountComponent.getComponentType());
            Player player = rider.getStore().getComponent(rider, Player.getComponentType());
            if (mount != null && player != null) {
                player.setMountEntityId(target.getIndex());
                mount.setOwnerPlayerRef(player.getPlayerRef());
            } else if (target.getStore().getComponent(target, MountedByComponent.getComponentType()) != null) {
                rider.getStore().putComponent(rider, MountedComponent.getComponentType(), MountedComponent.forEntity(
                        target, 0, "Seat", new Vector3f(0f, 0.5f, 0f), MovementControllerType.Default));
            } else {
                throw new IllegalArgumentException(targetName + " can't be ridden");
            }
        });
    }

    private void map(String playerName) {
        Ref<EntityStore> ref = player(playerName);
        World world = worldOf(ref);
        world.runAndWait(() -> {
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            MarkersCollector collector = new MarkersCollector();
            for (WorldMapManager.MarkerProvider provider : world.getWorldMapManager().getMarkerProviders().values()) {
                provider.update(world, player, collector);
            }
            for (MapMarker m : collector.getMarkers()) {
                Vector3d p = m.transform.getPosition();
                Host.out("[marker " + playerName + "] " + m.id + " " + m.name + " " + Host.xyz(p.x, p.y, p.z));
            }
        });
    }
}
