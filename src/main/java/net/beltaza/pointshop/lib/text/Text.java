package net.beltaza.pointshop.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Placeholders and colour codes: {@code &} codes and {@code &#RRGGBB} colours
 * become the server's {@code §} form.
 */
public final class Text {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern ANY_CODE =
            Pattern.compile("[&§]#[0-9a-fA-F]{6}|§x(?:§[0-9a-fA-F]){6}|[&§][0-9a-fk-orxA-FK-ORX]");

    private Text() {}

    /** Replaces each {@code %key%} that values holds; other {@code %...%} stay. */
    public static String apply(String text, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }

    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(apply(line, values));
        return result;
    }

    /** {@code &a} gives {@code §a}, {@code &#FF2121} gives {@code §x§F§F§2§1§2§1}. */
    public static String chat(String text) {
        Matcher hex = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char digit : hex.group(1).toCharArray()) code.append('§').append(digit);
            hex.appendReplacement(result, Matcher.quoteReplacement(code.toString()));
        }
        return CODE.matcher(hex.appendTail(result)).replaceAll("§$1");
    }

    /** An item's name in the server's colour form. */
    public static String item(String text) {
        return chat(text);
    }

    /** Each lore line in the server's colour form. */
    public static List<String> lore(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(chat(line));
        return result;
    }

    /** The text without any colour code. */
    public static String strip(String text) {
        return ANY_CODE.matcher(text).replaceAll("");
    }

    /** The coloured line in the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.sendActionBar(chat(text));
    }
}
