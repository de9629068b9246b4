// Stands in for the Paper server's chat: each line a sender sees, as plain text; a clickable part adds what it runs
// and shows on hover.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public abstract class HostSender implements CommandSender {
    public final List<String> seen = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        // Records text with colours and styles dropped, so coloured and plain messages give the
        // same line.
        StringBuilder text = new StringBuilder();
        render(message, text);
        seen.add(text.toString());
    }

    private static void render(Component component, StringBuilder text) {
        if (component instanceof TextComponent part) {
            text.append(part.content());
        }
        if (component.clickEvent() != null) {
            text.append(" [click: ").append(component.clickEvent().action()).append(' ')
                    .append(component.clickEvent().value()).append(']');
        }
        if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) {
            text.append(" [hover: ");
            render(hover, text);
            text.append(']');
        }
        component.children().forEach(child -> render(child, text));
    }
}
