/*
 * Template base for the plugin. onEnable loads settings.yml, then runs the subclass's start and
 * Startup.report; any exception from start is logged with the config path, and the plugin disables
 * itself. onDisable delegates to stop. The message helpers read messages.<key>, prepend the
 * prefix, apply placeholders and chat formatting, and send nothing when the key is missing or
 * empty.
 */
package net.beltaza.pointshop;

import java.util.Map;

import net.beltaza.pointshop.lib.SKModule;
import net.beltaza.pointshop.lib.config.ConfigFile;
import net.beltaza.pointshop.lib.platform.Startup;
import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.command.CommandSender;

/** Base: config, startup report and message lines. */
public abstract class PointShopBase extends SKModule {

    /** Keys handed to every load of settings.yml. */
    static final String[] USER_OWNED = {"returns"};

    private ConfigFile config;

    protected abstract void start() throws Exception;

    protected void stop() {}

    @Override
    public final void onEnable() {
        // Loaded before start so start can read settings, and so config is set when the catch
        // block calls realPath.
        config = new ConfigFile(this, "settings.yml").load(true, USER_OWNED);
        try {
            start();
            Startup.report(this);
        } catch (Exception problem) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            problem.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    public ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config.load(true, USER_OWNED);
    }

    /** The prefix stored in the configuration. */
    public String prefix() {
        String value = config.yaml().getString("prefix", "");
        return value != null ? value : "";
    }

    public String line(String key, Map<String, String> values) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or empty message yields null, so message sends nothing instead of a bare
        // prefix.
        if (text == null || text.isEmpty()) return null;
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are replaced too.
        return Text.chat(Text.apply(prefix() + text, values));
    }

    public void message(CommandSender recipient, String key, Map<String, String> values) {
        String text = line(key, values);
        if (text != null) recipient.sendMessage(text);
    }

    public void message(CommandSender recipient, String key) {
        message(recipient, key, Map.of());
    }
}
