/*
 * Builds player feedback as coloured toast notifications from translation keys, with chat as a
 * fallback. The public methods and Sink all funnel into send or deliver, and parameters travel as
 * key/value pairs. Gate-name values are upper-cased, and text turns the pairs into title and
 * detail translation messages. iconFor picks a cached item icon, and send shows only warnings and
 * errors unless the call comes from a command sink.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.Locale;
import java.util.Set;

/**
 * Retours aux joueurs sous forme de <em>toasts</em> (titre + détail colorés, icône, style)
 * envoyés via {@link NotificationUtil}, avec repli sur le chat si l'envoi échoue.
 *
 * <p>Les messages sont des clés de traduction ({@code stargate.msg.<id>.title|.detail})
 * portant des paramètres nommés, passés par paires clé/valeur :
 * <pre>{@code
 * Notify.warn(player, "some_id", "origin", "Earth", "destination", "Mars");
 * }</pre>
 * Les paramètres dont la clé est un nom de porte ({@link #NAME_PARAMS}) sont mis en majuscules
 * à l'affichage. Hors commande, les succès et informations ne sont pas affichés.
 *
 * <p>Les icônes reprennent les items stargate (porte / DHD).
 */
public final class Notify {

    /** Icône des toasts de porte et de DHD. */
    private static final String ICON_ITEM_GATE = "Stargate_Gate";
    private static final String ICON_ITEM_DHD = "Stargate_DHD";
    /**
     * Built on first use by iconFor and then reused; they stay null while building fails.
     */
    private static ItemWithAllMetadata gateIcon;
    private static ItemWithAllMetadata dhdIcon;

    /** Toasts pour les messages non essentiels (succès et informations) ; désactivés. */
    private static final boolean GAMEPLAY_INFO_TOASTS = false;

    /** Style et couleurs (titre, détail) du toast selon la sévérité. */
    private enum Kind {
        /**
         * Each kind carries the toast style plus the #RRGGBB colours applied to the title and to
         * the detail.
         */
        SUCCESS(NotificationStyle.Success, "#4ade80", "#4f9a6a"),
        INFO(NotificationStyle.Default, "#e6ebf2", "#8f9bad"),
        WARNING(NotificationStyle.Warning,"#f5b94a", "#a68a52"),
        ERROR(NotificationStyle.Danger, "#f06a6a", "#a05a5a");

        final NotificationStyle style;
        final String titleColor, detailColor;

        Kind(NotificationStyle style, String titleColor, String detailColor) {
            this.style = style;
            this.titleColor = titleColor;
            this.detailColor = detailColor;
        }
    }

    /** Identifiant de message et ses paramètres nommés, à envoyer plus tard. Cf. {@link #note(String, Object...)}. */
    public record Note(String id, Object... params) {}

    private Notify() {}

    /**
     * Captures an id and its key/value parameters so a warning can be built now and sent later
     * through warn(PlayerRef, Note).
     */
    public static Note note(String id, Object... params) {
        return new Note(id, params);
    }

    public static void success(PlayerRef player, String id, Object... params) {
        // force is false here, so success and info calls made outside a command show nothing; only
        // warn and error reach the player.
        send(player, Kind.SUCCESS, id, params, false);
    }

    public static void info(PlayerRef player, String id, Object... params) {
        send(player, Kind.INFO, id, params, false);
    }

    public static void warn(PlayerRef player, String id, Object... params) {
        send(player, Kind.WARNING, id, params, false);
    }

    public static void error(PlayerRef player, String id, Object... params) {
        send(player, Kind.ERROR, id, params, false);
    }

    /** Variante de {@code warn} prenant une {@link Note}. */
    public static void warn(PlayerRef player, Note note) {
        send(player, Kind.WARNING, note.id(), note.params(), false);
    }

    /**
     * Cible de retour pour une commande. {@link #player} non nul (via
     * {@link #sink(CommandContext)}) active les toasts avec icônes ; {@code null} (source qui
     * n'est pas un joueur) replie sur du chat coloré {@code #RRGGBB}.
     */
    public static final class Sink {
        /**
         * context serves the chat fallback and raw lines; player, when set, receives toasts
         * instead.
         */
        private final CommandContext context;
        private final PlayerRef player;

        private Sink(CommandContext context, PlayerRef player) {
            this.context = context;
            this.player = player;
        }

        public void success(String id, Object... params) {
            deliver(Kind.SUCCESS, id, params);
        }

        public void info(String id, Object... params) {
            deliver(Kind.INFO, id, params);
        }

        public void warn(String id, Object... params) {
            deliver(Kind.WARNING, id, params);
        }

        public void error(String id, Object... params) {
            deliver(Kind.ERROR, id, params);
        }

        /** Ligne chat brute (listes, affichages multi-lignes). */
        public void chat(com.hypixel.hytale.server.core.Message message) {
            context.sendMessage(message);
        }

        private void deliver(Kind kind, String id, Object[] params) {
            if (player != null) {
                // Command feedback passes force true, so success and info toasts are shown too.
                send(player, kind, id, params, true);
            } else {
                // Non-player sources get title and detail as two chat lines; here the parameters
                // are used as given, without the upper-casing applied to toasts.
                context.sendMessage(text(id, "title", params).color(kind.titleColor));
                context.sendMessage(text(id, "detail", params).color(kind.detailColor));
            }
        }
    }

    /** Retour de commande pour la source de {@code context} (voir {@link Sink}). */
    public static Sink sink(CommandContext context) {
        // The sender is resolved once, when the sink is created.
        return new Sink(context, playerOf(context));
    }

    /** Le {@link PlayerRef} lorsque la source est un vrai joueur, sinon {@code null}. */
    private static PlayerRef playerOf(CommandContext context) {
        try {
            CommandSender sender = context.sender();
            // Only a Player sender yields a PlayerRef; any other sender, and any failure while
            // resolving, gives null and therefore chat output.
            if (!(sender instanceof Player p)) {
                return null;
            }
            return p.getPlayerRef();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Envoie un toast à {@code player} (rien s'il est {@code null}) ; succès et informations
     * ne passent que si {@code force}. Repli chat si la notification échoue.
     */
    private static void send(PlayerRef player, Kind kind, String id, Object[] params, boolean force) {
        // A null player turns every direct call into a no-op.
        if (player == null) {
            return;
        }
        if (!force && (kind == Kind.SUCCESS || kind == Kind.INFO)) {
            return;
        }

        // Names are upper-cased on a copy before both title and detail are built, so origin
        // "Earth" shows as "EARTH".
        Object[] shown = upperNames(params);
        Message title = text(id, "title", shown);
        Message detail = text(id, "detail", shown);

        try {
            NotificationUtil.sendNotification(
                    player.getPacketHandler(),
                    title.color(kind.titleColor), // fragment primary
                    detail.color(kind.detailColor).bold(true), // fragment secondary
                    null,
                    iconFor(id), // icône d'item sous forme d'ItemWithAllMetadata, ou null
                    kind.style
            );
        } catch (Throwable t) {
            // Only the title is sent in the chat fallback; the detail line is dropped.
            player.sendMessage(title); // si le toast échoue, on se rabat sur le chat
        }
    }

    /** Icône d'après l'identifiant : {@code dhd_*} → item DHD, sinon icône de porte. */
    private static ItemWithAllMetadata iconFor(String id) {
        // Ids starting with "dhd_" get the DHD icon, and every other id gets the gate icon.
        boolean dhd = id.startsWith("dhd_");
        try {
            if (dhd) {
                if (dhdIcon == null) {
                    dhdIcon = toIcon(ICON_ITEM_DHD);
                }
                return dhdIcon;
            }
            if (gateIcon == null) {
                gateIcon = toIcon(ICON_ITEM_GATE);
            }
            return gateIcon;
        } catch (Throwable t) {
            // On failure the toast is sent without an icon, and the cache stays empty so the next
            // call tries again.
            return null;
        }
    }

    private static ItemWithAllMetadata toIcon(String itemId) {
        // The item stack's packet form is cast to the icon type; if the cast fails, iconFor
        // catches the error.
        Object packet = new ItemStack(itemId, 1).toPacket();
        return (ItemWithAllMetadata) packet;
    }

    /** Paramètres dont la clé est un <em>nom</em> de porte, affichés en majuscules. */
    private static final Set<String> NAME_PARAMS =
            Set.of("name", "origin", "destination", "gate");

    private static Object[] upperNames(Object[] params) {
        // The clone leaves the caller's array intact, and a trailing key without a value is
        // ignored. For example, ("origin", "Earth", "count", 3) becomes ("origin", "EARTH",
        // "count", 3).
        Object[] out = params.clone();
        for (int i = 0; i + 1 < out.length; i += 2) {
            if (NAME_PARAMS.contains(String.valueOf(out[i]))) {
                out[i + 1] = String.valueOf(out[i + 1]).toUpperCase(Locale.ROOT);
            }
        }
        return out;
    }

    /** Message de traduction {@code stargate.msg.<id>.<part>} avec les paramètres nommés {@code key,value,…} — localisé au rendu. */
    private static Message text(String id, String part, Object[] params) {
        // For id "some_id" and part "title" the key is stargate.msg.some_id.title.
        Message m = Message.translation("stargate.msg." + id + "." + part);
        for (int i = 0; i + 1 < params.length; i += 2) {
            String key = String.valueOf(params[i]);
            Object value = params[i + 1];
            // Integer values stay numeric parameters; anything else, including null, is passed as
            // its String.valueOf text.
            m = value instanceof Integer n ? m.param(key, n) : m.param(key, String.valueOf(value));
        }
        return m;
    }
}
