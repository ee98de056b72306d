package anticheat;

import com.alpha.novaac.Main;

/**
 * Whether simulation-tier checks may judge moves right now: the plugin runs, checks are on
 * and a simulation engine exists.
 */
public final class SimulationGate {

    private SimulationGate() {}

    public static boolean simulationAllowed(Main plugin) {
        return plugin != null && plugin.isAnticheatEnabled() && plugin.getSimulationEngine() != null;
    }
}
