// Part of the library stand-ins written for this project (stubs/libs): the account that the
// sign-in stand-ins (Twitter Kit, ASNE Facebook, Google Plus) hand back. It is read from the system
// property stubs.<network>.account, e.g.
//   -Dstubs.twitter.account="id=42;screenName=alice;name=Alice;friends=7,9"
// so a test (System.setProperty) or the start command chooses who signs in. Unset: sign-in fails.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class StandInAccount {
    private final Map<String, String> values = new HashMap<>();

    private StandInAccount() {
    }

    /** The account set for a network ("twitter", "facebook", "google"), or null when none is set. */
    public static StandInAccount of(String network) {
        String setting = System.getProperty("stubs." + network + ".account");
        if (setting == null || setting.trim().isEmpty()) {
            return null;
        }
        StandInAccount account = new StandInAccount();
        for (String pair : setting.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                account.values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return account;
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String fallback) {
        String value = values.get(key);
        return value != null ? value : fallback;
    }

    /** A comma-separated value as a list; empty when the key is missing. */
    public String[] list(String key) {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
