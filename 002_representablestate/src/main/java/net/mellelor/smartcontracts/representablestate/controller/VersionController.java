package net.mellelor.smartcontracts.representablestate.controller;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-Controller um Build-/Version-Informationen bereitzustellen.
 * Nutzt BuildProperties mit Fallbacks.
 */
@RestController
@ConditionalOnProperty(prefix = "api.version", name = "enabled", havingValue = "true", matchIfMissing = true)
public class VersionController {

    private final BuildProperties build;

    /**
     * Erzeugt den Controller und versucht ein BuildProperties-Bean zu injizieren.
     * Verwendet ObjectProvider, damit die Anwendung startet, wenn das Bean fehlt.
     *
     * @param buildProvider Provider für BuildProperties (kann leer sein)
     */
    public VersionController(ObjectProvider<BuildProperties> buildProvider) {
        // getIfAvailable yields null when no BuildProperties bean exists; build then stays null
        // and every request takes the fallback path.
        this.build = buildProvider.getIfAvailable();
    }

    /**
     * Liefert Version- und Build-Informationen als JSON.
     *
     * @return Map mit keys wie group, artifact, name, version, time oder Fallback-Daten
     */
    @GetMapping(value = "/version", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> getVersion() {
        // LinkedHashMap keeps insertion order, so the JSON keys come out as group, artifact, name,
        // version, time.
        Map<String, Object> res = new LinkedHashMap<>();

        if (build != null) {
            res.put("group", build.getGroup());
            res.put("artifact", build.getArtifact());
            res.put("name", build.getName());
            res.put("version", build.getVersion());
            // Build time may be absent; the key is still written, with a null value, rather than
            // calling toString on null.
            res.put("time", build.getTime() != null ? build.getTime().toString() : null);
            return res;
        }

        // Fallbacks: Paket-Info oder Default
        String version = Optional
                .ofNullable(getClass().getPackage().getImplementationVersion())
                .orElse("unknown");

        res.put("version", version);
        // This is the request time, not a build time, so it changes on every call.
        res.put("time", Instant.now().toString()); // Fallback: aktuelle Zeit
        return res;
    }
}
