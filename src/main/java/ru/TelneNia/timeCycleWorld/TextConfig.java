/*
 * Loads player-facing messages from textconfig.yml and sends them in the sender's language. A key
 * is looked up under languages.<lang>, then the base language, then the configured default, then
 * en. The prefix is prepended, {name} placeholders are substituted, and & colour codes become §
 * codes before sending. reload() must run before get or send, because the configuration is null
 * until then.
 */
package ru.TelneNia.timeCycleWorld;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class TextConfig {
    private final TimeCycleWorld plugin;
    private FileConfiguration cfg;

    TextConfig(TimeCycleWorld plugin) {
        this.plugin = plugin;
    }

    void reload() {
        File file = new File(plugin.getDataFolder(), "textconfig.yml");
        this.cfg = YamlConfiguration.loadConfiguration(file);
    }

    void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String msg = get(sender, key, placeholders);
        if (msg == null || msg.isBlank()) return;
        sender.sendMessage(color(msg));
    }

    /**
     * Example: a player with locale ru_RU resolves to ru_ru, so the text is searched in
     * languages.ru_ru, languages.ru, the default language and languages.en in that order; the
     * first non-null value wins, even an empty string.
     */
    String get(CommandSender sender, String key, Map<String, String> placeholders) {
        String lang = resolveLang(sender);

        // A prefix missing in every language falls back to an empty string, so the message still
        // goes out without one.
        String prefix = firstNonNull(
                cfg.getString("languages." + lang + ".prefix"),
                cfg.getString("languages." + baseLang(lang) + ".prefix"),
                cfg.getString("languages." + defaultLang() + ".prefix"),
                ""
        );

        String raw = firstNonNull(
                cfg.getString("languages." + lang + "." + key),
                cfg.getString("languages." + baseLang(lang) + "." + key),
                cfg.getString("languages." + defaultLang() + "." + key),
                cfg.getString("languages.en." + key)
        );

        // Caller sees null. A blank text is returned without the prefix and send() drops it, so a
        // key can be silenced by setting it to "".
        if (raw == null || raw.isBlank()) return raw;

        String out = prefix + raw;
        // Placeholders are replaced in the prefix as well as the text, one map entry after
        // another.
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        return out;
    }

    private String defaultLang() {
        String def = cfg.getString("languages.default", "en");
        return normalizeLang(def);
    }

    /**
     * Console and other non-player senders, and players whose locale cannot be read, use the
     * default language.
     */
    private String resolveLang(CommandSender sender) {
        if (sender instanceof Player p) {
            // Локаль игрока, если её удаётся прочитать
            try {
                String loc = readPlayerLocale(p);
                if (loc != null && !loc.isBlank()) {
                    return normalizeLang(loc);
                }
            } catch (Throwable ignored) {
            }
        }
        return defaultLang();
    }

    /**
     * Tries a reflective locale() call that returns a java.util.Locale first, then falls back to
     * getLocale(); returns null if neither yields a value.
     */
    private static String readPlayerLocale(Player p) {
        // сначала пытаемся как Locale (Paper)
        try {
            Method m = p.getClass().getMethod("locale");
            Object o = m.invoke(p);
            if (o instanceof Locale l) {
                return l.toString(); // "ru_RU"
            }
        } catch (Throwable ignored) {}

        // потом как String (старый Bukkit API)
        try {
            return p.getLocale(); // "ru_ru"
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Trims, turns hyphens into underscores and lower-cases, so en-US and EN_us both become en_us.
     */
    private static String normalizeLang(String s) {
        return s.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    private static String baseLang(String lang) {
        int idx = lang.indexOf('_');
        return idx == -1 ? lang : lang.substring(0, idx);
    }

    private static String firstNonNull(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    /**
     * Each & followed by a digit, a to f, k to o, r or x, in either case, is rewritten to the
     * section-sign form.
     */
    private static String color(String s) {
        String out = s.replace("&r", "§r");
        for (char c : "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".toCharArray()) {
            out = out.replace("&" + c, "§" + c);
        }
        return out;
    }
}
