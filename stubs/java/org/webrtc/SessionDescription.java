// Stand-in for org.webrtc.SessionDescription (WebRTC Android SDK): an SDP text and its type.
package org.webrtc;

import java.util.Locale;

/**
 * Type lacks the SDK's PRANSWER and ROLLBACK values.
 */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
