/* Stand-in for the host's HytaleLogger (stubs/, not the real server): printf-style logging into the stand-in's terminal. */
package com.hypixel.hytale.logger;

import com.hypixel.hytale.standin.Host;

import java.util.logging.Level;

public class HytaleLogger {
    public Api at(Level level) {
        return new Api(level, null);
    }

    public final class Api {
        private final Level level;
        private final Throwable cause;

        private Api(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String format, Object... args) {
            String text = args.length == 0 ? format : String.format(format, args);
            Host.out("[" + level.getName() + "] " + text + (cause != null ? " (" + cause + ")" : ""));
        }
    }
}
