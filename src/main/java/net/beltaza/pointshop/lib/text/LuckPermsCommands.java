package net.beltaza.pointshop.lib.text;

import java.util.regex.Pattern;

/**
 * Rewrites LuckPerms commands so they find a player by account, not by name.
 */
public final class LuckPermsCommands {

    private static final Pattern USER_BY_NAME = Pattern.compile(
            "^(\\s*/*\\s*(?:luckperms:)?(?:lp|luckperms)\\s+user\\s+)%player%(?=\\s|$)", Pattern.CASE_INSENSITIVE);

    private LuckPermsCommands() {}

    /** {@code lp user %player% ...} gives {@code lp user %uuid% ...}; other commands stay as they are. */
    public static String useUuid(String command) {
        return USER_BY_NAME.matcher(command).replaceFirst("$1%uuid%");
    }
}
