/*
 * Compares the plugin's own version with one scraped from a project web page, and logs a warning
 * when the page shows a newer one. checkAsync reads a config switch and runs the blocking HTTP
 * work as an async scheduler task, keeping network waits off the server thread. checkNow fetches
 * the page, extractLatestVersion pulls a version string from the HTML, and compareVersions decides
 * by numeric parts whether it is newer. Failures end the check silently or with a single warning,
 * and nothing is returned to the caller.
 */
package me.yourname.dragonbuff.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Bukkit;

public class DragonVersionChecker {
    private static final String PROJECT_URL = "https://www.curseforge.com/minecraft/bukkit-plugins/dragonbuffplugin";
    /**
     * The project name must be followed within 20 non-digit characters by a dotted version of two
     * or three numbers, case ignored; "DragonBuff v1.4.2" gives 1.4.2.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?i)(?:dragonbuffplugin|dragonbuff)[^0-9]{0,20}(\\d+\\.\\d+(?:\\.\\d+)?)");
    /**
     * Matches any two- or three-part dotted number anywhere in the page.
     */
    private static final Pattern FALLBACK_PATTERN = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)");

    private final DragonBuffPlugin plugin;

    public DragonVersionChecker(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkAsync() {
        // Checking is on unless updates.check-on-startup is set to false.
        if (!plugin.getConfig().getBoolean("updates.check-on-startup", true)) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::checkNow);
    }

    private void checkNow() {
        // The page address can be overridden in config; an unset key uses the built-in constant.
        String projectUrl = plugin.getConfig().getString("updates.project-url", PROJECT_URL);
        try {
            // Redirects are followed, and timeouts of 10 seconds to connect and 15 for the request
            // bound how long the async task can wait.
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            HttpRequest request = HttpRequest.newBuilder(URI.create(projectUrl))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "DragonBuff/" + plugin.getDescription().getVersion())
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Non-2xx responses end the check with no message.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return;
            }

            Optional<String> latestVersion = extractLatestVersion(response.body());
            if (latestVersion.isEmpty()) {
                return;
            }

            String currentVersion = plugin.getDescription().getVersion();
            String remoteVersion = latestVersion.get();
            // Only a strictly greater remote version warns; equal or older versions stay silent.
            if (compareVersions(remoteVersion, currentVersion) > 0) {
                plugin.getLogger().warning("A newer DragonBuff version is available: " + remoteVersion + " (current " + currentVersion + ")");
                plugin.getLogger().warning("Project page: " + projectUrl);
            }
        } catch (IOException | InterruptedException ignored) {
        } catch (Exception exception) {
            // Network I/O errors and interruption are swallowed above; other errors land here,
            // such as a malformed configured URL making URI.create throw.
            plugin.getLogger().warning("Version check failed: " + exception.getMessage());
        }
    }

    private Optional<String> extractLatestVersion(String html) {
        if (html == null || html.isBlank()) {
            return Optional.empty();
        }

        Matcher strictMatcher = VERSION_PATTERN.matcher(html);
        // The first strict match wins, even if a higher one appears later on the page.
        if (strictMatcher.find()) {
            return Optional.of(strictMatcher.group(1));
        }

        // Otherwise the highest dotted number on the page is taken; among 1.2 and 1.10 it picks
        // 1.10. Unrelated numbers on the page can be chosen this way.
        Matcher fallbackMatcher = FALLBACK_PATTERN.matcher(html);
        String best = null;
        while (fallbackMatcher.find()) {
            String candidate = fallbackMatcher.group(1);
            if (best == null || compareVersions(candidate, best) > 0) {
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Parts compare as integers, with the shorter version padded by zeros, so 1.2 equals 1.2.0 and
     * 1.10 beats 1.9. The sign of the result follows Integer.compare.
     */
    private int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int length = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < length; i++) {
            int leftValue = i < leftParts.length ? parsePart(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? parsePart(rightParts[i]) : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return 0;
    }

    /**
     * Non-digits are stripped first, so "3-SNAPSHOT" reads as 3; an empty or overflowing result
     * yields 0.
     */
    private int parsePart(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }
}
