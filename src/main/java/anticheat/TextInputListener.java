/*
 * Listens for book edits, sign changes and anvil preparation, blocks text that goes over fixed
 * size limits, and scores offenders in a per-player buffer that can raise an alert. Each handler
 * first checks the plugin's enable flag and a bypass permission, then looks up PlayerData, and a
 * missing PlayerData skips the check. The book and sign handlers decay their buffer on clean
 * input; the anvil handler returns early on a valid rename, so its buffer is only raised here.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.view.AnvilView;

/**
 * Validates text input and flags oversized book, sign and anvil rename payloads,
 * using PlayerEditBookEvent, SignChangeEvent, and PrepareAnvilEvent.
 */
public class TextInputListener implements Listener {
    /**
     * All limits count characters as String.length does, in UTF-16 units, so a supplementary
     * character counts as two.
     */
    private static final int MAX_PAGES = 100;
    private static final int MAX_PAGE_CHARS = 1024;
    /**
     * Far below 100 pages times 1024, so a book can pass every per-page test and still fail on its
     * total.
     */
    private static final int MAX_BOOK_CHARS = 12_800;
    private static final int MAX_SIGN_LINE_LENGTH = 384;
    private static final int MAX_ANVIL_RENAME_LENGTH = 256;

    private final Main plugin;

    public TextInputListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEditBook(PlayerEditBookEvent event) {
        if (!plugin.isCheckEnabled((new String(decryptString(""))),
                (new String(decryptString(""))))) return;

        Player player = event.getPlayer();
        if (player.hasPermission((new String(decryptString(""))))) return;

        BookMeta meta = event.getNewBookMeta();
        if (meta == null) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        List<String> pages = meta.getPages();
        int pageCount = pages.size();
        int totalChars = 0;
        boolean oversizedPage = false;
        // The loop does not stop at the first oversized page, so totalChars stays complete for the
        // alert text.
        for (String page : pages) {
            // A null page counts as zero length.
            int pageLength = page == null ? 0 : page.length();
            totalChars += pageLength;
            if (pageLength > MAX_PAGE_CHARS) {
                oversizedPage = true;
            }
        }

        // For example 50 pages of 300 characters each gives 15,000, which is cancelled even though
        // every page is under 1024.
        if (pageCount > MAX_PAGES || oversizedPage || totalChars > MAX_BOOK_CHARS) {
            event.setCancelled(true);
            // From zero, one violation brings the buffer to exactly 4.0, which is not above 4, so
            // the second violation alerts; after the reset to 2, each further violation reaches at
            // least 6 and alerts.
            data.incrementBuffer((new String(decryptString(""))), 4.0);
            if (data.getBuffer((new String(decryptString(""))))
                    > 4.0) {
                // The message template is filled with the page count and total characters through
                // String.formatted.
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString("")))
                                .formatted(pageCount, totalChars),
                        null);
                data.setBuffer((new String(decryptString(""))), 2.0);
            }
            return;
        }

        // At 0.5 per clean edit, eight clean edits undo one violation.
        data.decrementBuffer((new String(decryptString(""))), 0.5);
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!plugin.isCheckEnabled((new String(decryptString(""))),
                (new String(decryptString(""))))) return;

        Player player = event.getPlayer();
        if (player.hasPermission((new String(decryptString("")))))
            return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        boolean oversized = false;
        // Null lines are skipped and the scan stops at the first line over the limit.
        for (String line : event.getLines()) {
            if (line != null && line.length() > MAX_SIGN_LINE_LENGTH) {
                oversized = true;
                break;
            }
        }

        if (oversized) {
            // Cancelling keeps the oversized text from being applied to the sign.
            event.setCancelled(true);
            data.incrementBuffer((new String(decryptString(""))), 4.0);
            if (data.getBuffer((new String(decryptString("")))) > 4.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString(""))),
                        null);
                data.setBuffer((new String(decryptString(""))), 2.0);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.5);
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!plugin.isCheckEnabled((new String(decryptString(""))),
                (new String(decryptString("")))))
            return;

        // Viewers that are not players are ignored.
        if (!(event.getView().getPlayer() instanceof Player player))
            return;

        if (player.hasPermission((new String(decryptString("")))))
            return;

        AnvilView view = event.getView();
        if (!(view instanceof AnvilView)) return;

        String rename = view.getRenameText();
        // A rename of exactly 256 characters is allowed.
        if (rename == null || rename.length() <= MAX_ANVIL_RENAME_LENGTH) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Null the result so the oversized rename never produces output.
        event.setResult(null);
        // This buffer is never decremented in this class, so it only falls through code elsewhere.
        data.incrementBuffer((new String(decryptString(""))), 4.0);
        if (data.getBuffer((new String(decryptString(""))))
                > 4.0) {
            plugin.sendAlert(player, (new String(decryptString(""))),
                    (new String(decryptString("")))
                            .formatted(rename.length()),
                    null);
            data.setBuffer((new String(decryptString(""))), 2.0);
        }
    }

    /**
     * Base64-decodes the argument and XORs each byte with the key byte at index modulo 16,
     * returning the decoded array for callers to wrap in a String.
     */
    private static byte[] decryptString(String encoded) {
            byte[] data = Base64.getDecoder().decode(encoded);
            // 16-byte XOR key (placeholder)
            byte[] key = new byte[16];
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
}
