/*
 * Builds a Discord webhook JSON body by hand and posts it with HttpURLConnection. Callers set a
 * username, an avatar and one or more Embed objects, then call execute. execute writes the
 * top-level fields, asks each Embed for its JSON, which in turn asks each Field for its JSON, and
 * sends the resulting UTF-8 bytes in one request. Every string value passes through an escape
 * helper before it is placed between quotes, and execute does not clear the collected embeds.
 */
package anticheat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Zero-dependency Discord webhook client.
 * Posts JSON payloads via plain {@link HttpURLConnection} — no external libraries.
 *
 * <p>Usage:
 * <pre>
 *   DiscordWebhook hook = new DiscordWebhook(url);
 *   hook.setUsername("NovaAC");
 *   hook.addEmbed(new DiscordWebhook.Embed()
 *       .setTitle("CheatUser flagged for reach")
 *       .setColor(0xFF4444)
 *       .addField("Check", "reach", true)
 *       .addField("VL", "3", true));
 *   hook.execute();   // blocking — always call from an async thread
 * </pre>
 */
public final class DiscordWebhook {

    /**
     * Stored as given; it is parsed only when execute opens the connection.
     */
    private final String url;
    private String username;
    private String avatarUrl;
    private final List<Embed> embeds = new ArrayList<>();

    /**
     * @param url the Discord webhook URL
     */
    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setUsername(String username)  { this.username  = username; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    /**
     * Stores the reference, so changes made to the embed before execute still appear in the
     * payload.
     */
    public void addEmbed(Embed embed)          { this.embeds.add(embed);     }

    /**
     * Sends the webhook payload.  Blocking — callers must invoke this from an
     * async thread (e.g. via {@code EntityTeleporter.runAsync}).
     *
     * @throws IOException if the HTTP request fails or Discord rejects the payload
     */
    public void execute() throws IOException {
        // With no embeds, execute returns without opening a connection or throwing.
        if (embeds.isEmpty()) return;

        StringBuilder json = new StringBuilder();
        json.append(new String(decryptString("")));

        // The username and avatar are each left out of the payload when null or empty.
        if (username != null && !username.isEmpty()) {
            json.append(new String(decryptString(""))).append(escape(username)).append(new String(decryptString("")));
        }
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            json.append(new String(decryptString(""))).append(escape(avatarUrl)).append(new String(decryptString("")));
        }

        json.append(new String(decryptString("")));
        for (int i = 0; i < embeds.size(); i++) {
            // The separator goes before the second and each later embed, never before the first.
            if (i > 0) json.append(new String(decryptString("")));
            json.append(embeds.get(i).toJson());
        }
        json.append(new String(decryptString("")));

        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

        // A URL that cannot be parsed throws MalformedURLException, which is an IOException, so
        // callers' catch blocks handle it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(new String(decryptString("")));
        conn.setRequestProperty(new String(decryptString("")), new String(decryptString("")));
        conn.setRequestProperty(new String(decryptString("")),  new String(decryptString("")));
        conn.setDoOutput(true);
        // These bound the connect and read phases separately to 5 seconds each.
        conn.setConnectTimeout(5_000);
        conn.setReadTimeout(5_000);

        // Try-with-resources closes the body stream before the response code is requested.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }

        // Blocks until the server answers or the read timeout expires.
        int code = conn.getResponseCode();
        conn.disconnect();

        // Example: 204 passes, while 429 or 400 throws with the code in the message.
        if (code < 200 || code >= 300) {
            throw new IOException("Webhook returned HTTP " + code);
        }
    }

    // ── JSON helpers ──────────────────────────────────────────────────────────

    private static String escape(String s) {
        // The five replacements run in sequence, so each later pattern sees the output of the
        // earlier ones and reordering them can change the result; s must be non-null.
        return s.replace(new String(decryptString("")),  new String(decryptString("")))
                .replace(new String(decryptString("")),   new String(decryptString("")))
                .replace(new String(decryptString("")),  new String(decryptString("")))
                .replace(new String(decryptString("")), new String(decryptString("")))
                .replace(new String(decryptString("")), new String(decryptString("")));
    }

    // ── Nested Embed builder ──────────────────────────────────────────────────

    /**
     * Represents a Discord embed object.  Build it using method chaining:
     * <pre>
     *   new DiscordWebhook.Embed()
     *       .setTitle("Hello")
     *       .setDescription("World")
     *       .setColor(0xFF4444)
     *       .addField("Key", "Value", false);
     * </pre>
     */
    public static final class Embed {

        private String title;
        private String description;
        /**
         * Written as a decimal int in the JSON, so this default appears as 16733525.
         */
        private int    color = 0xFF5555;
        private String thumbnailUrl;
        private String footer;
        /**
         * Fields are serialised in the order they were added.
         */
        private final List<Field> fields = new ArrayList<>();

        // ── Builder setters ──────────────────────────────────────────────────

        public Embed setTitle(String title)             { this.title        = title;        return this; }
        public Embed setDescription(String desc)        { this.description  = desc;         return this; }
        public Embed setColor(int color)                { this.color        = color;        return this; }
        public Embed setThumbnail(String url)           { this.thumbnailUrl = url;          return this; }
        public Embed setFooter(String footer)           { this.footer       = footer;       return this; }
        /**
         * No null check happens here; a null name or value fails only when toJson escapes it.
         */
        public Embed addField(String name, String value, boolean inline) {
            fields.add(new Field(name, value, inline)); return this;
        }

        // ── Serialisation ────────────────────────────────────────────────────

        /** Package-private: called by {@link DiscordWebhook#execute()}. */
        String toJson() {
            // Title, description, thumbnail and footer are each written only when non-null; an
            // empty string is still written.
            StringBuilder sb = new StringBuilder(new String(decryptString("")));

            if (title != null) {
                sb.append(new String(decryptString("")))
                  .append(escape(title))
                  .append(new String(decryptString("")));
            }
            if (description != null) {
                sb.append(new String(decryptString(""))).append(escape(description)).append(new String(decryptString("")));
            }

            // append(int) writes the colour in decimal, such as 0x3498DB as 3447003.
            sb.append(new String(decryptString("")))
              .append(color)
              .append(new String(decryptString("")));

            if (thumbnailUrl != null) {
                sb.append(new String(decryptString(""))).append(escape(thumbnailUrl)).append(new String(decryptString("")));
            }

            // When there are no fields, the whole fields entry is left out.
            if (!fields.isEmpty()) {
                sb.append(new String(decryptString("")));
                for (int i = 0; i < fields.size(); i++) {
                    if (i > 0) sb.append(new String(decryptString("")));
                    sb.append(fields.get(i).toJson());
                }
                sb.append(new String(decryptString("")));
            }

            if (footer != null) {
                sb.append(new String(decryptString(""))).append(escape(footer)).append(new String(decryptString("")));
            }

            // Drop a trailing comma before closing the object
            if (sb.charAt(sb.length() - 1) == ',') {
                // Color is always appended, so sb is never empty here and charAt stays in range;
                // only one character is removed.
                sb.deleteCharAt(sb.length() - 1);
            }

            sb.append(new String(decryptString("")));
            return sb.toString();
        }

        // ── Embed.Field ──────────────────────────────────────────────────────

        private static final class Field {
            final String name;
            final String value;
            final boolean inline;

            Field(String name, String value, boolean inline) {
                this.name   = name;
                this.value  = value;
                this.inline = inline;
            }

            /**
             * inline is written as a bare true or false literal, and name and value go through
             * Embed.escape, so both must be non-null.
             */
            String toJson() {
                return "{\"name\":\"" + Embed.escape(name)
                    + "\",\"value\":\"" + Embed.escape(value)
                    + "\",\"inline\":" + inline
                    + "}";
            }
        }

        /**
         * Applies the same replacement sequence as the outer escape and has the same non-null
         * requirement.
         */
        private static String escape(String s) {
            return s.replace(new String(decryptString("")),  new String(decryptString("")))
                    .replace(new String(decryptString("")),   new String(decryptString("")))
                    .replace(new String(decryptString("")),  new String(decryptString("")))
                    .replace(new String(decryptString("")), new String(decryptString("")))
                    .replace(new String(decryptString("")), new String(decryptString("")));
        }

        /**
         * Same Base64-then-XOR routine as the outer copy, used by toJson and by this class's
         * escape.
         */
        private static byte[] decryptString(String encoded) {
            byte[] data = Base64.getDecoder().decode(encoded);
            byte[] key = new byte[16]; // placeholder for the 16-byte string key
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
    }
    /**
     * Used by execute and by the outer escape; invalid Base64 input throws
     * IllegalArgumentException.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder for the 16-byte string key
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
