// Stands in for Paper's BossBar.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HostPlayer;
import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private String title;
    private double progress = 1.0;

    /**
     * The style argument is dropped here, whereas Paper's bar keeps it for getStyle.
     */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException(String.valueOf(progress));
        }
        this.progress = progress;
    }

    public BarColor getColor() {
        return color;
    }

    public void addPlayer(Player player) {
        players.add(player);
        ((HostPlayer) player).bossBars.add(this);
    }

    public void removeAll() {
        players.forEach(player -> ((HostPlayer) player).bossBars.remove(this));
        players.clear();
    }
}
