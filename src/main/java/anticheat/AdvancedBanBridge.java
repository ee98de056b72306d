package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.UUID;

import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class AdvancedBanBridge {

  private static final AdvancedBanBridge INSTANCE = new AdvancedBanBridge();

  private final Main plugin;
  private boolean advancedBanAvailable = false;

  private AdvancedBanBridge() {
    this.plugin = Main.getInstance();
    setupHook();
  }

  public static AdvancedBanBridge getInstance() {
    return INSTANCE;
  }

  /**
   * Inizializza l'hook con AdvancedBan
   */
  private void setupHook() {
    try {
      Plugin advancedBan = Bukkit.getPluginManager().getPlugin(new String(decryptString("")));
      
      if (advancedBan != null) {
        // Verifica che le classi principali siano disponibili
        PunishmentManager.get(); // Forza l'inizializzazione
        advancedBanAvailable = true;
        
        if (plugin != null) {
          plugin.getLogger().info(new String(decryptString("")));
        }
      }
    } catch (Exception e) {
      advancedBanAvailable = false;
      if (plugin != null) {
        plugin.getLogger().warning("[NovaAC] AdvancedBan not available: " + e.getMessage());
      }
    }
  }

  /**
   * Verifica se un giocatore è bannato
   * @param uuid UUID del giocatore come String
   * @return true se bannato
   */
  public boolean isBanned(String uuid) {
    if (!advancedBanAvailable) return false;
    
    try {
      PunishmentManager manager = PunishmentManager.get();
      if (manager == null) return false;
      
      return manager.isBanned(uuid);
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      return false;
    }
  }

  /**
   * Ottiene le informazioni dettagliate di un ban
   * @param uuid UUID del giocatore
   * @return Punishment o null se non bannato
   */
  public Punishment getBan(String uuid) {
    if (!advancedBanAvailable) return null;
    
    try {
      PunishmentManager manager = PunishmentManager.get();
      if (manager == null) return null;
      
      return manager.getBan(uuid);
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      return null;
    }
  }

  /**
   * Ottiene il numero di warning di un giocatore
   * @param uuid UUID del giocatore
   * @return Numero di warning attivi
   */
  public int getWarningCount(String uuid) {
    if (!advancedBanAvailable) return 0;
    
    try {
      PunishmentManager manager = PunishmentManager.get();
      if (manager == null) return 0;
      
      return manager.getCurrentWarns(uuid);
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      return 0;
    }
  }

  /**
   * Verifica se un giocatore è mutato
   * @param uuid UUID del giocatore
   * @return true se mutato
   */
  public boolean isMuted(String uuid) {
    if (!advancedBanAvailable) return false;
    
    try {
      PunishmentManager manager = PunishmentManager.get();
      if (manager == null) return false;
      
      return manager.isMuted(uuid);
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      return false;
    }
  }

  /**
   * Esegue un ban usando l'API di AdvancedBan
   * @param player Il giocatore da bannare
   * @param durationHours Durata in ore (0 = permanente)
   * @param reason Motivo del ban
   */
  public void executeBan(Player player, int durationHours, String reason) {
    if (!advancedBanAvailable) {
      // Fallback al metodo classico se AdvancedBan non è disponibile
      punishViaCommand(player.getName(), durationHours, reason);
      return;
    }

    try {
      Long endTime = (durationHours == 0) ? null : System.currentTimeMillis() + (durationHours * 3600000L);
      
      Punishment.create(
          player.getName(),
          player.getUniqueId().toString(),
          reason,
          new String(decryptString("")),
          (durationHours == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN,
          endTime,
          null,
          false
      );

      if (plugin != null) {
        plugin.getLogger().info("[NovaAC] Ban nativo AdvancedBan eseguito: " + player.getName());
      }
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      punishViaCommand(player.getName(), durationHours, reason);
    }
  }

  /**
   * Esegue un ban per giocatore offline
   * @param playerName Nome del giocatore
   * @param targetUuid UUID del giocatore
   * @param durationHours Durata in ore
   * @param reason Motivo
   */
  public void executeBan(String playerName, UUID targetUuid, int durationHours, String reason) {
    if (!advancedBanAvailable) {
      punishViaCommand(playerName, durationHours, reason);
      return;
    }

    try {
      Long endTime = (durationHours == 0) ? null : System.currentTimeMillis() + (durationHours * 3600000L);
      
      Punishment.create(
          playerName,
          targetUuid.toString(),
          reason,
          new String(decryptString("")),
          (durationHours == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN,
          endTime,
          null,
          false
      );

      if (plugin != null) {
        plugin.getLogger().info("[NovaAC] Ban nativo AdvancedBan eseguito (offline): " + playerName);
      }
    } catch (Exception e) {
      logError(new String(decryptString("")), e);
      punishViaCommand(playerName, durationHours, reason);
    }
  }

  /**
   * Fallback: esegue il ban tramite comando classico
   */
  private void punishViaCommand(String playerName, int durationHours, String reason) {
    if (durationHours == 0) {
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
          "" + playerName + " " + reason);
    } else {
      String timeStr = String.valueOf(durationHours);
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
          "tempban " + playerName + " " + timeStr + " " + reason);
    }
  }

  /**
   * Verifica se AdvancedBan è disponibile
   * @return true se l'hook è attivo
   */
  public boolean isAvailable() {
    return advancedBanAvailable;
  }

  private void logError(String operation, Exception e) {
    if (plugin != null) {
      plugin.getLogger().warning("[NovaAC] " + operation + ": " + e.getMessage());
    }
  }
  private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int len = data.length;
        int keyLen = 16;
        byte[] key = new byte[keyLen]; // placeholder key
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
