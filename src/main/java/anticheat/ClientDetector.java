/*
 * Builds a per-player profile from the client brand, registered channels, mod list, rotation
 * statistics and packet timing, and turns it into a detected client label with a confidence score.
 * onPlayerJoin must run first, or handshake timings are dropped. Each analyze method then records
 * mods, a platform and indicator tags on the player's PlayerProfile and calls classifyClient,
 * which writes the result to both the profile and the plugin's PlayerData. Every label and keyword
 * is held as Base64 text XORed with a 16-byte key and decoded through decryptString. onPlayerQuit
 * runs the handshake-interval check and then clears all three per-player maps.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class ClientDetector {
    private final Main plugin;
    /**
     * One profile per player UUID, created lazily by whichever analysis runs first, so analyses
     * may arrive in any order after join.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Join timestamp per player; written in onPlayerJoin and removed in cleanup.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * Handshake timestamps per player, capped at 50 by recordHandshakeTiming; the deque only
     * exists between onPlayerJoin and cleanup.
     */
    private final Map<UUID, Deque<Long>> handshakeTimings = new ConcurrentHashMap<>();

    /**
     * Brand keyword groups; in matchBrandKeywords each group adds its own single mod and platform
     * label when any one of its keywords appears in the brand.
     */
    private static final Set<String> clientBrandsA = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsB = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsC = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsD = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsE = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsF = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString(""))
    ));

    private static final Set<String> clientBrandsG = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString(""))
    ));

    /**
     * Mod-list keywords; in analyzeFMLModList the first one found adds an indicator and a mod
     * entry prefixed with "CheatMod:".
     */
    private static final Set<String> cheatModKeywords = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
        new String(decryptString(""))
    ));

    /**
     * Second mod-list keyword group that only adds an indicator, with no mod entry.
     */
    private static final Set<String> cheatIndicatorKeywords = new HashSet<>(Arrays.asList(
        new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))
    ));

    /**
     * Maps a lowercase channel prefix to a platform label; wrapped unmodifiable so the shared
     * static table cannot change after class load.
     */
    private static final Map<String, String> channelPrefixPlatforms = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put(new String(decryptString("")), new String(decryptString("")));
        put(new String(decryptString("")), new String(decryptString("")));
        put(new String(decryptString("")), new String(decryptString("")));
        put(new String(decryptString("")), new String(decryptString("")));
        put(new String(decryptString("")), new String(decryptString("")));
    }});

    /**
     * Compiled patterns shared by every instance and keyed by word, so each keyword is compiled
     * once; a concurrent map lets computeIfAbsent run safely from several threads.
     */
    private static final Map<String, Pattern> wordPatterns = new ConcurrentHashMap<>();
    
    /**
     * The word is quoted, so regex metacharacters in it match literally, and with nothing around
     * the quoted text find() succeeds on any occurrence, including one inside a longer word. For
     * example, "ab" is found in "xaby".
     */
    private boolean containsWord(String text, String word) {
        Pattern pattern = wordPatterns.computeIfAbsent(word, w -> Pattern.compile("" + Pattern.quote(w) + ""));
        return pattern.matcher(text).find();
    }

    public ClientDetector(Main plugin) {
        this.plugin = plugin;
    }

/**
 * Must run before recordHandshakeTiming for this player, because only here is the timing deque
 * created.
 */
public void onPlayerJoin(Player player) {
joinTimes.put(player.getUniqueId(), System.currentTimeMillis());
handshakeTimings.put(player.getUniqueId(), new ConcurrentLinkedDeque<>());
}

/**
 * The interval check runs before cleanup because cleanup removes the timings it reads.
 */
public void onPlayerQuit(Player player) {
checkHandshakeIntervals(player);
cleanup(player.getUniqueId());
}

/**
 * Removes the player from all three maps; calling it for an unknown UUID does nothing.
 */
public void cleanup(UUID uuid) {
profiles.remove(uuid);
joinTimes.remove(uuid);
handshakeTimings.remove(uuid);
}

/**
 * Keeps at most the 50 most recent timestamps: the 51st addition evicts the oldest. Timestamps for
 * players without a deque, such as those never passed to onPlayerJoin, are ignored.
 */
public void recordHandshakeTiming(Player player, long timestamp) {
Deque<Long> timings = handshakeTimings.get(player.getUniqueId());
if (timings != null) {
timings.addLast(timestamp);
if (timings.size() > 50) timings.pollFirst();
}
}

/**
 * The sum of consecutive differences telescopes to last minus first, so the average is (last -
 * first) / (n - 1) in integer division. For example, 11 timestamps 0, 3, ..., 30 give 30 / 10 = 3,
 * which is below 5 and adds the first indicator. Averages from 5 to 50 add nothing, and fewer than
 * 10 samples skip the check.
 */
private void checkHandshakeIntervals(Player player) {
Deque<Long> timings = handshakeTimings.get(player.getUniqueId());
if (timings == null || timings.size() < 10) return;
long avgInterval = 0;
List<Long> timingList = new ArrayList<>(timings);
for (int i = 1; i < timingList.size(); i++) {
avgInterval += (timingList.get(i) - timingList.get(i-1));
}
avgInterval /= (timingList.size() - 1);
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}
if (avgInterval < 5) {
profile.addIndicator(new String(decryptString("")));
} else if (avgInterval > 50) {
profile.addIndicator(new String(decryptString("")));
}
}

/**
 * A channel can match several prefixes; each match adds the mod, platform and indicator, and
 * setPlatform keeps the last match in HashMap iteration order. Null and empty channel names are
 * skipped.
 */
public void analyzeRegisteredChannels(Player player, List<String> channels) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}
for (String ch : channels) {
if (ch == null || ch.isEmpty()) continue;
String lower = ch.toLowerCase(java.util.Locale.ROOT);
for (var entry : channelPrefixPlatforms.entrySet()) {
if (lower.startsWith(entry.getKey())) {
profile.addMod(entry.getValue());
profile.setPlatform(entry.getValue());
profile.addIndicator(new String(decryptString("")));
}
}
}
classifyClient(player);
}

/**
 * modList must be non-null, because it is lowercased at once. Both exit paths store the raw,
 * non-lowercased list and run classifyClient.
 */
public void analyzeFMLModList(Player player, String modList) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}
String lower = modList.toLowerCase();
String[] entries = lower.split(new String(decryptString("")));
for (String entry : entries) {
String modId = entry;
// Only text before the first ':' is kept, so "examplemod:1.2" becomes "examplemod"; an entry that
// starts with ':' (index 0) is kept whole.
int versionSeparator = modId.indexOf(':');
if (versionSeparator > 0) modId = modId.substring(0, versionSeparator);
modId = modId.replaceAll(new String(decryptString("")), new String(decryptString("")));
// Ids that are empty after the regex replacement, or longer than 48 characters, are not recorded.
if (!modId.isEmpty() && modId.length() <= 48) {
profile.addMod(modId);
}
}

// Only the first matching keyword is recorded, because of the break, and which one is first
// depends on HashSet iteration order.
for (String mod : cheatModKeywords) {
if (containsWord(lower, mod)) {
profile.addIndicator(new String(decryptString("")));
profile.addMod("CheatMod:" + mod);
break;
}
}

for (String mod : cheatIndicatorKeywords) {
if (containsWord(lower, mod)) {
profile.addIndicator(new String(decryptString("")));
break;
}
}

if (containsWord(lower, new String(decryptString("")))|| containsWord(lower, new String(decryptString("")))) {
profile.setPlatform(new String(decryptString("")));
profile.addMod(new String(decryptString("")));
}

// When neither marker word is present, the list is stored and classified without the platform and
// mod below.
if (!containsWord(lower, new String(decryptString(""))) && !containsWord(lower, new String(decryptString("")))) {
profile.setModList(modList);
classifyClient(player);
return;
}

// Both marker words are present or only one is; the same marker decides both the platform and the
// mod label.
profile.setPlatform(containsWord(lower, new String(decryptString(""))) ? new String(decryptString("")) : new String(decryptString("")));
profile.addMod(containsWord(lower, new String(decryptString(""))) ? new String(decryptString("")) : new String(decryptString("")));
profile.setModList(modList);
classifyClient(player);
}

/**
 * The brand is normalized before it is stored, so classifyClient and BedrockUtils see the
 * filtered, lowercase form.
 */
public void analyzeHandshake(Player player, String brand) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}
String normalized = normalizeBrand(brand);
profile.setBrand(normalized);

    // Keyword matching runs before pattern analysis, so a platform set by analyzeBrandPatterns
    // overrides one set here.
    matchBrandKeywords(profile, normalized);

    analyzeBrandPatterns(profile, normalized);
classifyClient(player);
}

/**
 * At most one branch runs, so the first matching pattern alone decides the mod, platform and
 * indicator added here.
 */
private void analyzeBrandPatterns(PlayerProfile profile, String brand) {
    String lower = brand.toLowerCase();
    
    if (containsWord(lower, new String(decryptString("")))|| containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
    else if (containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
    else if (containsWord(lower, new String(decryptString("")))|| containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
    else if (containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
    else if (containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
    else if (containsWord(lower, new String(decryptString("")))) {
        profile.addMod(new String(decryptString("")));
        profile.setPlatform(new String(decryptString("")));
        profile.addIndicator(new String(decryptString("")));
    }
}

/**
 * The seven groups are checked independently, so several mods can be added; because each match
 * calls setPlatform, a later group wins, e.g. a G match overrides an A match.
 */
private void matchBrandKeywords(PlayerProfile profile, String brand) {
String lower = brand.toLowerCase();
for (String mod : clientBrandsA) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsB) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsC) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsD) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsE) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsF) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}

for (String mod : clientBrandsG) {
if (containsWord(lower, mod)) {
profile.addMod(new String(decryptString("")));
profile.setPlatform(new String(decryptString("")));
break;
}
}
}

/**
 * The profile is created even if the sample check below returns early, and that early return skips
 * classifyClient.
 */
public void analyzeRotationPatterns(Player player, PlayerData data) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}

List<Float> yawDeltasFloat = data.getAllYawDeltas();
List<Float> pitchDeltasFloat = data.getPitchDeltas();

List<Double> yawDeltas = new ArrayList<>();
List<Double> pitchDeltas = new ArrayList<>();

   for (Float value : yawDeltasFloat) {
       yawDeltas.add(value.doubleValue());
   }
   
   for (Float value : pitchDeltasFloat) {
       pitchDeltas.add(value.doubleValue());
   }

// Both yaw and pitch need at least 15 deltas before GCD and variance are computed.
if (yawDeltas.size() < 15 || pitchDeltas.size() < 15) return;

double yawGcd = MotionMath.calculateGCD(yawDeltas);
double pitchGcd = MotionMath.calculateGCD(pitchDeltas);
double yawVariance = MotionMath.variance(yawDeltas);
double pitchVariance = MotionMath.variance(pitchDeltas);

profile.setYawGcd(yawGcd);
profile.setPitchGcd(pitchGcd);
profile.setYawVariance(yawVariance);
profile.setPitchVariance(pitchVariance);


// A GCD strictly between 0.01 and 5.0 adds an indicator; values at or outside these bounds add
// none.
if (yawGcd > 0.01 && yawGcd < 5.0 && yawDeltas.size() >= 15) {
profile.addIndicator(new String(decryptString("")));
}
if (pitchGcd > 0.01 && pitchGcd < 5.0 && pitchDeltas.size() >= 15) {
profile.addIndicator(new String(decryptString("")));
}

// A near-constant yaw, with variance under 0.00001, counts only over 50 or more samples.
if (yawVariance < 0.00001 && yawDeltas.size() >= 50) profile.addIndicator(new String(decryptString("")));

checkAimViolations(player, data, profile);

checkPacketIntervals(player, data, profile);
classifyClient(player);
}

/**
 * Each counter must exceed 5, so exactly 5 violations add nothing.
 */
private void checkAimViolations(Player player, PlayerData data, PlayerProfile profile) {
int snapCount = data.getSnapAimViolations();
int smoothCount = data.getSmoothAimViolations();

if (snapCount > 5) {
profile.addIndicator(new String(decryptString("")));
}
if (smoothCount > 5) {
profile.addIndicator(new String(decryptString("")));
}
}

/**
 * Counts consecutive intervals that differ by 1 or 2 units. Equal intervals (difference 0) do not
 * count. For example, intervals 50, 51, 50, 52 give differences 1, 1, 2 and three suspicious
 * steps; five or more add the indicator.
 */
private void checkPacketIntervals(Player player, PlayerData data, PlayerProfile profile) {
List<Long> moveIntervals = data.getPacketIntervals();
if (moveIntervals.size() < 20) return;

int suspicious = 0;
for (int i = 1; i < moveIntervals.size(); i++) {
long delta = Math.abs(moveIntervals.get(i) - moveIntervals.get(i-1));
if (delta > 0 && delta < 3) suspicious++;
}

if (suspicious >= 5) profile.addIndicator(new String(decryptString("")));
}

public void analyzePacketTiming(Player player, PlayerData data) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) {
profile = new PlayerProfile();
profiles.put(player.getUniqueId(), profile);
}

long lastMoveTime = data.getLastMovePacketTime();
long lastAttackTime = data.getLastAttackTime();

// A value of 0 or less for either time skips the check; otherwise the absolute gap is stored, and
// a gap under 5 adds an indicator.
if (lastMoveTime > 0 && lastAttackTime > 0) {
long delta = Math.abs(lastMoveTime - lastAttackTime);
profile.setMoveAttackDelta(delta);
if (delta < 5) profile.addIndicator(new String(decryptString("")));
}
classifyClient(player);
}

/**
 * Confidence only rises within one call because every step uses Math.max, while the label is
 * overwritten by whichever later step matches. The result goes to the profile and, when present,
 * to PlayerData.
 */
private void classifyClient(Player player) {
PlayerProfile profile = profiles.get(player.getUniqueId());
if (profile == null) return;
PlayerData data = plugin.getData(player);
// Bedrock detection, from either the player or the stored brand, short-circuits everything else
// with confidence 1.0 and also marks PlayerData as Bedrock.
if (BedrockUtils.isBedrockPlayer(player) || BedrockUtils.isBedrockBrand(profile.getBrand())) {
profile.setDetectedClient(new String(decryptString("")));
profile.setConfidence(1.0);
if (data != null) {
data.setBedrockPlayer(true);
data.setClientType(new String(decryptString("")));
data.setClientTypeConfidence(1.0);
}
return;
}

String detectedClient = new String(decryptString(""));
double confidence = 0.0;
String brandClient = classifyBrand(profile.getBrand());
if (brandClient != null && !new String(decryptString("")).equalsIgnoreCase(brandClient)) {
detectedClient = brandClient;
// A brand label gives 0.90, or 0.75 for one particular label.
confidence = Math.max(confidence, brandClient.equals(new String(decryptString(""))) ? 0.75 : 0.90);
}

// A recorded platform replaces the brand label and raises confidence to at least 0.90.
if (profile.getPlatform() != null && !profile.getPlatform().isEmpty()) {
    detectedClient = profile.getPlatform();
    confidence = Math.max(confidence, 0.90);
}

boolean severeIndicator = false;
// These three indicators mark the result severe, which later prevents the early return for a
// specific client.
if (profile.hasIndicator(new String(decryptString("")))) {
detectedClient = new String(decryptString(""));
confidence = Math.max(confidence, 0.95);
severeIndicator = true;
}
if (profile.hasIndicator(new String(decryptString("")))) {
detectedClient = new String(decryptString(""));
confidence = Math.max(confidence, 0.99);
severeIndicator = true;
}

if (profile.hasIndicator(new String(decryptString("")))) {
    boolean corroborated = profile.hasIndicator(new String(decryptString("")))
        || profile.hasIndicator(new String(decryptString("")))
        || profile.hasIndicator(new String(decryptString("")))
        || profile.hasIndicator(new String(decryptString("")));
    detectedClient = new String(decryptString(""));
    // Without one of four corroborating indicators, this label gets only 0.45 instead of 0.79.
    confidence = Math.max(confidence, corroborated ? 0.79 : 0.45);
    severeIndicator = true;
}

// A client is specific when the label is non-null and not one of five generic labels.
boolean isSpecificClient = detectedClient != null && !detectedClient.equals(new String(decryptString("")))
    && !detectedClient.equals(new String(decryptString("")))
    && !detectedClient.equals(new String(decryptString("")))
    && !detectedClient.equals(new String(decryptString("")))
    && !detectedClient.equals(new String(decryptString("")));
int behavioralCorroboration = 0;
if (profile.hasIndicator(new String(decryptString("")))) behavioralCorroboration++;
if (profile.hasIndicator(new String(decryptString("")))) behavioralCorroboration++;
if (profile.hasIndicator(new String(decryptString("")))) behavioralCorroboration++;
if (profile.hasIndicator(new String(decryptString("")))) behavioralCorroboration++;
// A specific client with no severe indicator and at most one of the four behavioural indicators is
// final. For example, a brand label at 0.90 with no indicators returns here with 0.90.
if (isSpecificClient && !severeIndicator && behavioralCorroboration < 2) {
profile.setDetectedClient(detectedClient);
profile.setConfidence(confidence);
if (data != null) {
data.setClientType(detectedClient);
data.setClientTypeConfidence(confidence);
}
return;
}

// Rotation indicators only matter when confidence is still under 0.7, and later blocks can
// relabel. For example, smooth and highSnap without both robotic flags gives 0.88 here, then
// relabels at 0.88 in the smooth block, then ends at 0.95 with the highSnap label.
if (confidence < 0.7) {
boolean bothRobotic = profile.hasIndicator(new String(decryptString("")))
    && profile.hasIndicator(new String(decryptString("")));
boolean oneRobotic = profile.hasIndicator(new String(decryptString("")))|| profile.hasIndicator(new String(decryptString("")));
boolean smooth = profile.hasIndicator(new String(decryptString("")));
boolean highSnap = profile.hasIndicator(new String(decryptString("")));
if (bothRobotic && highSnap) {
    detectedClient = new String(decryptString(""));
    confidence = Math.max(confidence, 0.97);
} else if (bothRobotic || (smooth && highSnap)) {
    detectedClient = new String(decryptString(""));
    confidence = Math.max(confidence, 0.88);
} else if (oneRobotic) {
    detectedClient = new String(decryptString(""));
    confidence = Math.max(confidence, 0.72);
}
if (smooth && !oneRobotic && !bothRobotic) {
    detectedClient = new String(decryptString(""));
    confidence = Math.max(confidence, 0.82);
}
if (highSnap && !bothRobotic) {
    detectedClient = new String(decryptString(""));
    confidence = Math.max(confidence, 0.95);
}
}

// Relabels only when confidence is under 0.5, but always raises it to at least 0.72.
if (profile.hasIndicator(new String(decryptString("")))) {
    if (confidence < 0.5) {
        detectedClient = new String(decryptString(""));
    }
    confidence = Math.max(confidence, 0.72);
}
if (profile.hasIndicator(new String(decryptString("")))) {
    confidence = Math.max(confidence, 0.62);
}

// A profile with no mods, no indicators and this default label is given a floor of 0.20.
if (profile.getMods().isEmpty() && profile.getIndicators().isEmpty() && new String(decryptString("")).equals(detectedClient)) {
    confidence = Math.max(confidence, 0.20);
}

profile.setDetectedClient(detectedClient);
profile.setConfidence(confidence);

if (data != null) {
    data.setClientType(detectedClient);
    data.setClientTypeConfidence(confidence);
}
}

private String normalizeBrand(String input) {
if (input == null) return new String(decryptString(""));
StringBuilder clean = new StringBuilder();
for (char c : input.toCharArray()) {
if (c >= 32 && c <= 126) clean.append(c);
}
return clean.toString().replace(new String(decryptString("")), new String(decryptString("")))
.trim()
.toLowerCase(java.util.Locale.ROOT);
}

/**
 * Exact matches are tested first, then substring checks in a fixed order where the first hit
 * returns, so reordering changes results. Unmatched brands fall back to a title-cased display
 * name.
 */
String classifyBrand(String brand) {
if (brand == null) return new String(decryptString(""));
String normalized = normalizeBrand(brand);
if (normalized.isBlank()) return new String(decryptString(""));
String lower = normalized.toLowerCase(java.util.Locale.ROOT);

if (lower.equals(new String(decryptString("")))
|| lower.equals(new String(decryptString("")))) {
return new String(decryptString(""));
}
if (lower.equals(new String(decryptString("")))
|| lower.equals(new String(decryptString("")))
|| lower.equals(new String(decryptString("")))
|| lower.equals(new String(decryptString("")))) {
return new String(decryptString(""));
}

if (lower.contains(new String(decryptString("")))) {
if (lower.contains(new String(decryptString("")))
|| lower.contains(new String(decryptString("")))
|| lower.contains(new String(decryptString("")))) {
return lower.contains(new String(decryptString("")))
? new String(decryptString(""))
: (lower.contains(new String(decryptString("")))
? new String(decryptString(""))
: new String(decryptString("")));
}
}

if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))
|| lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))
|| lower.contains(new String(decryptString("")))) return new String(decryptString(""));

if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));
if (lower.contains(new String(decryptString("")))) return new String(decryptString(""));

String displayName = toTitleCase(lower);
// A blank title, or one of three excluded names compared case-insensitively, maps to a fixed label
// instead of the display name.
return displayName == null || displayName.isBlank() || displayName.equalsIgnoreCase(new String(decryptString("")))
    || displayName.equalsIgnoreCase(new String(decryptString("")))
    || displayName.equalsIgnoreCase(new String(decryptString("")))
    ? new String(decryptString(""))
    : displayName;
}

/**
 * Underscores and hyphens become spaces, and each character after whitespace is uppercased, so
 * "my_cool-brand" gives "My Cool Brand". Empty text, or text over 32 characters after trimming,
 * returns a fixed label.
 */
private String toTitleCase(String raw) {
String trimmed = raw.replace('_', ' ').replace('-', ' ').trim();
if (trimmed.isEmpty() || trimmed.length() > 32) return new String(decryptString(""));
StringBuilder result = new StringBuilder();
boolean nextUpper = true;
for (char c : trimmed.toCharArray()) {
if (Character.isWhitespace(c)) {
nextUpper = true;
result.append(c);
} else if (nextUpper) {
result.append(Character.toUpperCase(c));
nextUpper = false;
} else {
result.append(c);
}
}
return result.toString();
}

/**
 * Base64-decodes the text and XORs byte i with key byte i % 16, so the key repeats every 16 bytes.
 * Callers build Strings from the result with the platform default charset.
 */
private static byte[] decryptString(String encoded) {
byte[] input = Base64.getDecoder().decode(encoded);
byte[] output = new byte[input.length];
// placeholder: the 16-byte XOR key goes here
byte[] k = new byte[16];
for (int i = 0; i < input.length; i++) {
output[i] = (byte) (input[i] ^ k[i % 16]);
}
return output;
}

/**
 * Mutable per-player record. mods and indicators are sets, so repeated additions collapse and
 * classifyClient only sees whether a tag is present. Their getters return the live sets
 * themselves.
 */
public static class PlayerProfile {
private String brand;
private String platform;
private String modList;
private final Set<String> mods = new HashSet<>();
private final Set<String> indicators = new HashSet<>();
private double yawGcd;
private double pitchGcd;
private double yawVariance;
private double pitchVariance;
private long moveAttackDelta;
/**
 * Written only by classifyClient, together with confidence.
 */
private String detectedClient;
private double confidence;

public void setBrand(String brand) { this.brand = brand; }
public String getBrand() { return brand; }
public void setPlatform(String platform) { this.platform = platform; }
public String getPlatform() { return platform; }
public void setModList(String modList) { this.modList = modList; }
public String getModList() { return modList; }
public void addMod(String mod) { mods.add(mod); }
public Set<String> getMods() { return mods; }
public void addIndicator(String indicator) { indicators.add(indicator); }
public boolean hasIndicator(String indicator) { return indicators.contains(indicator); }
public Set<String> getIndicators() { return indicators; }
public void setYawGcd(double gcd) { this.yawGcd = gcd; }
public double getYawGcd() { return yawGcd; }
public void setPitchGcd(double gcd) { this.pitchGcd = gcd; }
public double getPitchGcd() { return pitchGcd; }
public void setYawVariance(double variance) { this.yawVariance = variance; }
public double getYawVariance() { return yawVariance; }
public void setPitchVariance(double variance) { this.pitchVariance = variance; }
public double getPitchVariance() { return pitchVariance; }
public void setMoveAttackDelta(long delta) { this.moveAttackDelta = delta; }
public long getMoveAttackDelta() { return moveAttackDelta; }
public void setDetectedClient(String client) { this.detectedClient = client; }
public String getDetectedClient() { return detectedClient; }
public void setConfidence(double confidence) { this.confidence = confidence; }
public double getConfidence() { return confidence; }
}
}
