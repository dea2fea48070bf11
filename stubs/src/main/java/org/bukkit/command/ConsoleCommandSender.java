// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The server console: holds every permission and prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println(text);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Host side: the messages the console received, as plain text. */
    public List<String> messages() {
        return messages;
    }
}
