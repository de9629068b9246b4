// Stands in for an economy plug-in behind Vault: a balance per player, kept in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(Player player, double balance) {
        balances.put(player.getUniqueId(), balance);
    }

    @Override
    public boolean has(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    /** Refuses a withdrawal above the balance. */
    @Override
    public EconomyResponse withdrawPlayer(Player player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(false, "Insufficient funds");
        }
        setBalance(player, getBalance(player) - amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(Player player, double amount) {
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(true, null);
    }
}
